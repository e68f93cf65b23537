/*
 * Hosts a registration web page in a WebView inside a toolbar activity and steers where its links
 * go. The privacy link opens a dialog instead of loading, reaching the login-with-pairing page
 * closes the activity, and every other link is loaded in the same view. A load error hides the
 * view and shows a connection toast. The failing URL is kept in a field so that the failed page's
 * own finish callback does not show the view again.
 */
package de.dalvitor.securitynews.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import de.dalvitor.securitynews.R;
import de.dalvitor.securitynews.ui.dialog.WebViewDialog;
import de.dalvitor.securitynews.util.Logger;

public class ObserverCreateAccountActivity extends ToolbarActivity {

    private final static String LOG_TAG = ObserverCreateAccountActivity.class.getSimpleName();

    private final static String URL = "https://www.portal.example/portal/accounts/register/";
    /**
     * Matched by exact string equality, so any difference in scheme, query or trailing slash means
     * the page is simply loaded and the activity stays open.
     */
    private final static String REGISTRATION_COMPLETE = "https://www.portal.example/portal/accounts/login/?next=/portal/pair/";
    private final static String URL_REG_COMPLETE = "https://www.portal.example/portal/accounts/pair/";

    private WebView mWebView;
    /**
     * Written only by onReceivedError and read by onPageFinished; it is null until the first error
     * and holds just the most recent failing URL.
     */
    private String mFailingUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mWebView = (WebView) findViewById(R.id.wv_observer_create_account);
        mWebView.loadUrl(URL);
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.i(LOG_TAG, url);
                if (url.equals(getString(R.string.url_privacy))) {
                    WebViewDialog d = WebViewDialog.getInstance(WebViewDialog.CONTENT_TYPE_PRIVACY);
                    d.show(getSupportFragmentManager(), WebViewDialog.TAG);
                } else if (url.equals(REGISTRATION_COMPLETE)) {
                    // the login page is reached once the registration is done
                    finish();
                } else {
                    view.loadUrl(url);
                }
                // Returning true tells WebView the navigation was handled here, so the privacy and
                // completion URLs never load in this view; every other URL is loaded by the
                // explicit loadUrl above.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // A failed load hides the view, and this shows it again once any later page
                // finishes. The failed page itself also finishes and stays hidden.
                if (url.equals(mFailingUrl)) {
                    return;
                }
                mWebView.setVisibility(View.VISIBLE);
                mWebView.requestFocus(View.FOCUS_DOWN);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Logger.e(LOG_TAG, "Fehler beim Laden der Hilfe. Code: " + errorCode + " Fehler: "
                        + description);
                mFailingUrl = failingUrl;
                mWebView.setVisibility(View.GONE);
                Toast.makeText(mContext, getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setToolbarTitle(getString(R.string.title_observer));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow behaves like the back key, returning to whichever screen
                // started this one rather than to a fixed parent.
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public int getToolbarResourceId() {
        return R.id.tb_observer_create_account;
    }

    @Override
    public int getActivityLayoutResourceId() {
        return R.layout.activity_observer_create_account;
    }

    @Override
    public boolean showFooter() {
        return false;
    }
}
