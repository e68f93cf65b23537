/*
 * Shows an event web page in a WebView, with swipe-to-refresh and a text notice in place of the
 * page when loading fails. onCreateView binds the views in init before initWebView loads LIST_URL,
 * because initWebView needs mWebView. Every swipe runs initWebView again and installs a new
 * client. That client toggles the notice, clears the spinner and progress bar in onPageFinished,
 * and opens detail links through ACTION_VIEW instead of inside the WebView.
 */
package de.dalvitor.securitynews.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.dalvitor.securitynews.R;

public class CalendarListFragment extends Fragment  {

    private static final String LIST_URL = "https://www.event-portal.example/index.php?id=712";
    /**
     * Links beginning with this prefix leave the WebView; the match uses startsWith.
     */
    private static final String DETAIL_URL = "https://www.event-portal.example/detail/";

    /**
     * These are null until init runs from onCreateView, which is why every helper below checks for
     * null first.
     */
    private WebView mWebView;
    private ProgressBar mProgressBar;
    private TextView mNoConnection;
    private SwipeRefreshLayout mSwipeLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container.
        View rootView = inflater.inflate(R.layout.layout_calendar, container, false);
        init(rootView);
        initWebView();
        return rootView;
    }

    /**
     * Each call reloads the page and installs a new client. Swipe refreshes depend on this,
     * because a new client resets the onSuccess flag.
     */
    private void initWebView() {
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        // A colour value of 0 is transparent, so the layout behind the WebView stays visible.
        mWebView.setBackgroundColor(0);
        mWebView.loadUrl(LIST_URL);
        mWebView.setWebViewClient(

                new WebViewClient() {

                    // After the first error this stays false for the life of this client. Pages
                    // that load later in the same WebView leave the notice shown until a swipe
                    // creates a new client.
                    boolean onSuccess = true;
                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        onSuccess = false;
                        showNoConnection();
                    }

                    public void onPageFinished(WebView view, String url) {
                        // The no-connection text is cleared only after an error-free load. The
                        // refresh spinner and the progress bar are hidden either way, so the user
                        // can swipe again.
                        if(onSuccess) {
                            hideNoConnection();
                        }
                        hideSwipeLayoutRefreshing();
                        hideFragmentProgressBar();
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // True keeps the WebView from loading the link, and the system picks an
                        // app for it instead. False, including for a null URL, lets the WebView
                        // load the link in place.
                        if (url != null && url.startsWith(DETAIL_URL))
                        {
                            view.getContext().startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                            return true;
                        } else
                        {
                            return false;
                        }
                    }
                }

        );
    }

    private void init(View rootView) {
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.calendar_progressbar);
        mWebView = (WebView) rootView.findViewById(R.id.calendar_view);
        mNoConnection = (TextView) rootView.findViewById(R.id.calendar_list_no_data_available_info);

        mSwipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        mSwipeLayout.setColorSchemeResources(R.color.ifis_violet, R.color.ifis_blue_dark,
                R.color.ifis_blue_light, R.color.ifis_grey_dark);
        // A swipe re-runs initWebView. The spinner it starts is cleared in onPageFinished.
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                initWebView();
            }
        });
    }

    /**
     * Hides the page and shows the notice, but changes each view only when it is bound and not
     * already in the target state.
     */
    private void showNoConnection() {
        if(mNoConnection != null && mNoConnection.getVisibility() == View.GONE) {
            mNoConnection.setVisibility(View.VISIBLE);
        }
        if(mWebView != null && mWebView.getVisibility() == View.VISIBLE) {
            mWebView.setVisibility(View.GONE);
        }
    }

    private void hideNoConnection() {
        if(mNoConnection != null && mNoConnection.getVisibility() == View.VISIBLE) {
            mNoConnection.setVisibility(View.GONE);
        }
        if(mWebView != null && mWebView.getVisibility() == View.GONE) {
            mWebView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * No code in this class shows the bar again, so swipe refreshes rely only on the swipe
     * spinner.
     */
    private void hideFragmentProgressBar() {
        if(mProgressBar != null && mProgressBar.getVisibility() == View.VISIBLE) {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Only a user swipe can set the refreshing state, because this class never calls
     * setRefreshing(true).
     */
    private void hideSwipeLayoutRefreshing() {
        if(mSwipeLayout != null && mSwipeLayout.isRefreshing()) {
            mSwipeLayout.setRefreshing(false);
        }
    }

}
