/*
 * Base class for the app's screens: it keeps the activity as mContext, and each time a layout is
 * set it installs the view R.id.toolbar as the action bar. Unless showFooter returns false, it
 * also wires the footer: the footer's static image opens the address from the url_ifis string.
 * initLogoManager then refreshes logo data in the background and fills the footer's ViewFlipper
 * with logos on the UI thread.
 */
package de.dalvitor.securitynews.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import de.dalvitor.securitynews.R;
import de.dalvitor.securitynews.manager.LogoManager;
import de.dalvitor.securitynews.net.resources.LogoResource;

public abstract class BaseActivity extends AppCompatActivity {

    private Toolbar mToolbar;

    private ViewFlipper mViewFlipper;

    protected Context mContext;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before subclasses continue their own setup after super.onCreate, so they can use
        // mContext in place of this.
        mContext = this;
    }

    @Override
    public void setContentView(int layoutResID) {
        // The toolbar and footer lookups must follow super.setContentView, because their views
        // only exist once the layout is inflated.
        super.setContentView(layoutResID);

        setupToolbar();
        initFooter();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval;

        switch (item.getItemId()) {
            // Default up handling closes the activity; subclasses may override it, as the
            // barometer screens do with onBackPressed.
            case android.R.id.home:
                finish();
                retval = true;
                break;
            default:
                retval = super.onOptionsItemSelected(item);
        }

        return retval;
    }

    protected void setupToolbar() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
    }

    protected Toolbar getToolbar() {
        return mToolbar;
    }

    /**
     * Subclasses return false to skip the footer setup, for layouts that have no footer views.
     */
    public boolean showFooter() {
        return true;
    }

    private void initFooter() {
        if (showFooter()) {
            mViewFlipper = (ViewFlipper) findViewById(R.id.vf_footer);

            ImageView footerImage = (ImageView) findViewById(R.id.iv_footer_ifis_static);
            footerImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(getString(R.string.url_ifis)));
                    startActivity(intent);
                }
            });

            initLogoManager(false);
        }
    }

    protected void initLogoManager(boolean removeStaticLogo) {
        new AsyncTask<Boolean, Void, Void>() {

            @Override
            protected Void doInBackground(Boolean... params) {
                long possbileUpdateAt = LogoManager.getLastUpdateTime(mContext) + LogoManager.LOGO_DATA_UPDATE_INTERVALL;
                if (possbileUpdateAt < System.currentTimeMillis()) {
                    LogoResource.startLogoJsonUpdate(mContext, LogoManager.getLastModifiedForLogoJson(mContext));
                }

                LogoManager lm = LogoManager.getManager(mContext);
                // Runs after the optional download on the same background thread, passing
                // removeStaticLogo as the second argument.
                lm.init(false, params[0]);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Flipper setup runs on the UI thread after init has returned, using the flipper
                // found in initFooter.
                LogoManager.getManager(mContext).initLogoFlipper(mContext, mViewFlipper);
            }
        }.execute(removeStaticLogo);
    }
}
