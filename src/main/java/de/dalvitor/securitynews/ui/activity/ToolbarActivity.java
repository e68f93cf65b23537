/*
 * Abstract base for screens with a custom toolbar and an optional logo footer. onCreate keeps a
 * fixed order: initWindowFeature before super.onCreate, since window features must be requested
 * before content is set, then the subclass's layout from getActivityLayoutResourceId, then the
 * toolbar from getToolbarResourceId, then the footer. Subclasses switch the toolbar spinner and
 * the footer on or off by overriding useSpinnerToolbar and showFooter, and the getters return
 * those views once onCreate has run. The footer's ViewFlipper is filled by a background task that
 * may refresh the logo data and then hands the flipper to LogoManager on the UI thread.
 */
package de.dalvitor.securitynews.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import de.dalvitor.securitynews.R;
import de.dalvitor.securitynews.manager.LogoManager;
import de.dalvitor.securitynews.net.resources.LogoResource;

public abstract class ToolbarActivity extends ActionBarActivity {

    /**
     * Set to this in onCreate; subclasses and the background logo task use it only after that
     * point.
     */
    protected Context mContext;

    private Spinner      mToolbarSpinner;
    private TextView     mToolbarTitle;
    private Toolbar      mToolbar;
    private ViewFlipper  mViewFlipper;
    private LinearLayout mSpinnerContainer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        initWindowFeature();
        super.onCreate(savedInstanceState);
        mContext = this;
        initActivityLayout();
        initToolbar();
        initFooter();
    }

    public Spinner getToolbarSpinner() {
        return mToolbarSpinner;
    }

    public LinearLayout getToolbarSpinnerContainer() {
        return mSpinnerContainer;
    }

    public TextView getToolbarTitle() {
        return mToolbarTitle;
    }

    public ViewFlipper getFooterFlipper() {
        return mViewFlipper;
    }

    public void setToolbarTitle(String title) {
        mToolbarTitle.setText(title);
    }


    private void initActivityLayout() {
        int activityLayoutResourceId = getActivityLayoutResourceId();

        // An id of 0 is rejected with IllegalArgumentException before setContentView would be
        // called.
        if (activityLayoutResourceId == 0) {
            throw new IllegalArgumentException("Resource id for activity layout can't be 0.");
        }

        setContentView(activityLayoutResourceId);
    }


    protected void initToolbar() {

        int resourceIdToolbar = getToolbarResourceId();

        if (resourceIdToolbar == 0) {
            throw new IllegalArgumentException("Resource id for toolbar can't be 0.");
        }

        mToolbar         = (Toolbar) findViewById(resourceIdToolbar);
        // setToolbarTitle writes into this view, so it works only after initToolbar has run.
        mToolbarTitle    = (TextView) mToolbar.findViewById(R.id.tv_toolbar_title);

        // The spinner views are looked up only when a subclass opts in; otherwise
        // getToolbarSpinner and getToolbarSpinnerContainer return null.
        if(useSpinnerToolbar()) {
            mToolbarSpinner = (Spinner) mToolbar.findViewById(R.id.sp_toolbar_spinner);
            mSpinnerContainer = (LinearLayout) mToolbar.findViewById(R.id.ll_toolbar_spinner_container);

            //set arrow gone from spinner on lollipop
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ImageView spArrow = (ImageView) mSpinnerContainer.findViewById(R.id.iv_toolbar_spinner_arrow);
                spArrow.setVisibility(View.GONE);
            }
        }

        // Clears the Toolbar's own title before it becomes the support action bar; the visible
        // title is the separate tv_toolbar_title view.
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
    }


    private void initFooter() {
        // With showFooter false, mViewFlipper stays null and no logo task is started.
        if(showFooter()) {
            mViewFlipper = (ViewFlipper) findViewById(R.id.vf_footer);
            ImageView iv = (ImageView) findViewById(R.id.iv_footer_ifis_static);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(getString(R.string.url_ifis)));
                    startActivity(i);
                }
            });
            // The false is passed to the task as params[0] and reaches LogoManager.init as its
            // second argument.
            initLogoManager(false);
        }
    }

    public void initWindowFeature() {
        // Do nothing by default, just here to give subclasses the possibility
        // of using window features.
    }


    /**
     * Must return a non-zero layout id, or onCreate throws.
     */
    public abstract int getActivityLayoutResourceId();

    public abstract int getToolbarResourceId();

    /**
     * Default is no spinner; subclasses override this to get the spinner views looked up.
     */
    public boolean useSpinnerToolbar() {
        return false;
    }

    public boolean showFooter() {
        return true;
    }

    protected void initLogoManager(final boolean removeStaticLogo) {
        new AsyncTask<Boolean, Void, Void>() {

            @Override
            protected Void doInBackground(Boolean... params) {

                // logo json may be refreshed at most once a day
                long possbileUpdateAt = LogoManager.getLastUpdateTime(mContext)
                        + LogoManager.LOGO_DATA_UPDATE_INTERVALL;

                if (possbileUpdateAt < System.currentTimeMillis()) {
                    LogoResource.startLogoJsonUpdate(mContext,
                            LogoManager.getLastModifiedForLogoJson(mContext));
                }

                LogoManager lm = LogoManager.getManager(mContext);
                lm.init(false, params[0]);

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // onPostExecute runs on the UI thread, so the footer flipper can be filled here
                // after the background work has finished.
                LogoManager lm = LogoManager.getManager(mContext);
                lm.initLogoFlipper(mContext, mViewFlipper);
            }

        }.execute(removeStaticLogo);
    }

}
