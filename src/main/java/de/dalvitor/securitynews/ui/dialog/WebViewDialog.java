/*
 * Shows one of four web pages (observer setup, observer info, the PC variant of setup, or privacy)
 * in a dialog without a title. The page is chosen by a content type that getInstance stores in the
 * fragment arguments. onCreate reads that type, onCreateView sets the header title from it, and
 * onStart loads the matching URL into the WebView. A client then routes every link the page opens:
 * app-scheme links start the account or phone activities, store links open the barcode scanner
 * listing, privacy source links go to an external viewer, and all other links load inside the
 * WebView.
 */
package de.dalvitor.securitynews.ui.dialog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.dalvitor.securitynews.R;
import de.dalvitor.securitynews.ui.activity.ObserverAddPhoneActivity;
import de.dalvitor.securitynews.ui.activity.ObserverCreateAccountActivity;
import de.dalvitor.securitynews.util.Utilities;

public class WebViewDialog extends DialogFragment {

	public static final String TAG = WebViewDialog.class.getSimpleName();
	public static final String ARG_CONTENT_TYPE = TAG + "ContentType";
	public static final int CONTENT_TYPE_OBSERVER_SETUP = 1;
	public static final int CONTENT_TYPE_OBSERVER_INFO = 2;
	public static final int CONTENT_TYPE_OBSERVER_SETUP_PC = 3;
	public static final int CONTENT_TYPE_PRIVACY = 4;
	/**
	 * Link prefixes matched with startsWith in shouldOverrideUrlLoading. A link that begins with
	 * one of these is passed to an activity instead of being loaded in the WebView.
	 */
	private static final String KEY_REGISTRATION = "securitynews://observer-registration";
	private static final String KEY_LOGIN = "securitynews://observer-login";

	private static final String KEY_MARKET = "market://";

	private static final String KEY_PRIVACY_SOURCE = "http://privacy-source.example";

	private static final String BARCODE_SCANNER = "com.google.zxing.client.android";
	/**
	 * The store-app URI is tried first. The web URL below is the fallback used when no activity
	 * can handle market links.
	 */
	private static final String URL_BARCODE_SCANNER_PLAY_STORE_APP = "market://details?id=" + BARCODE_SCANNER;
	private static final String URL_BARCODE_SCANNER_PLAY_STORE_WEB = "http://play.google.com/store/apps/details?id=" + BARCODE_SCANNER;

	private WebView mWebView;
	private int mContentType;
	private Context mContext;
	private ProgressBar mProgressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		mContext = getActivity();
		Bundle args = getArguments();
		if (args != null) {
			// Without arguments mContentType stays 0, which matches no constant, so the title
			// falls back to the generic help string.
			mContentType = args.getInt(ARG_CONTENT_TYPE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_dialog_observer_help, container, false);
		mWebView = (WebView) view.findViewById(R.id.wv_dialog_observer_help);
		mProgressBar = (ProgressBar) view.findViewById(R.id.pgb_dialog_observer_help);

		TextView title = (TextView) view.findViewById(R.id.tv_dialog_header_title);
		TextView subTitle = (TextView) view.findViewById(R.id.tv_dialog_header_sub);
		title.setText(getDialogTitle());
		subTitle.setVisibility(View.GONE);

		TextView btnNegative = (TextView) view.findViewById(R.id.tv_dialog_observer_help_negative);
		btnNegative.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();


		String contentUrl = getContentUrl();
		// The page is loaded again on every onStart, and each time a new client replaces the
		// previous one.
		mWebView.loadUrl(contentUrl);
		mWebView.setWebViewClient(new WebViewClient(){

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if(url.startsWith(KEY_REGISTRATION)){
					startActivity(new Intent(mContext, ObserverCreateAccountActivity.class));
				}else if(url.startsWith(KEY_LOGIN)){
					startActivity(new Intent(mContext, ObserverAddPhoneActivity.class));
				} else if(url.startsWith(KEY_MARKET)){
					try{
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL_BARCODE_SCANNER_PLAY_STORE_APP)));
					}catch (ActivityNotFoundException e){
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL_BARCODE_SCANNER_PLAY_STORE_WEB)));
					}
				} else if(url.startsWith(KEY_PRIVACY_SOURCE)){
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					startActivity(intent);
				} else {
					view.loadUrl(url);
				}

				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// The WebView is shown and the progress bar hidden only once a page finishes. On
				// an error both are hidden and a toast is shown instead.
				mProgressBar.setVisibility(View.GONE);
				mWebView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Utilities.logError(TAG, "Fehler beim Laden der Hilfe. Code: " + errorCode + " Fehler: " + description);
				mWebView.setVisibility(View.GONE);
				mProgressBar.setVisibility(View.GONE);
				Toast.makeText(mContext, getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Factory that puts the type into the arguments bundle. The framework restores the arguments
	 * when it recreates the fragment, so onCreate can read the type again.
	 */
	public static WebViewDialog getInstance(int type){
		WebViewDialog dialog = new WebViewDialog();
		Bundle bundle = new Bundle();
		bundle.putInt(ARG_CONTENT_TYPE, type);
		dialog.setArguments(bundle);
		return dialog;
	}

	private String getContentUrl() {
		String url;
		switch (mContentType) {
			case CONTENT_TYPE_OBSERVER_SETUP:
				url = getString(R.string.url_observer_setup);
				break;
			case CONTENT_TYPE_OBSERVER_INFO:
				url = getString(R.string.url_observer_info);
				break;
			case CONTENT_TYPE_OBSERVER_SETUP_PC:
				// The PC variant reuses the setup page with #pc appended, so it points into the
				// same document.
				url = getString(R.string.url_observer_setup) + "#pc";
				break;
			case CONTENT_TYPE_PRIVACY:
				url = getString(R.string.url_privacy);
				break;
			default:
				url = "";
		}
		return url;
	}

	private  String getDialogTitle(){

		String title;
		switch ( mContentType) {
			case CONTENT_TYPE_OBSERVER_SETUP:
				title = getString(R.string.dialog_observer_help_title);
				break;
			case CONTENT_TYPE_OBSERVER_INFO:
				title = getString(R.string.dialog_observer_information_title);
				break;
			case CONTENT_TYPE_OBSERVER_SETUP_PC:
				title = getString(R.string.dialog_observer_help_title_pc);
				break;
			case CONTENT_TYPE_PRIVACY:
				title = getString(R.string.dialog_webview_title_privacy);
				break;
			default:
				title = getString(R.string.help);
		}
		return title;
	}
}
