/*
 * Adds a start-side navigation drawer to activities that set their layout through the int overload
 * of setContentView. That call inflates the layout and then wires the DrawerLayout, the
 * NavigationView menu and an ActionBarDrawerToggle bound to the toolbar. The menu that is loaded
 * depends on the active profile returned by ProfileUtil. Selecting an item that is not already
 * checked builds an Intent for the matching activity, marks the item as checked and closes the
 * drawer. The activity itself starts a short time later through a Handler created in onCreate. The
 * toggle follows the drawer because every drawer callback and configuration change is forwarded to
 * it, so setContentView must run before any of those callbacks and before onPostCreate.
 */
package de.dalvitor.securitynews.ui.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import de.dalvitor.securitynews.R;
import de.dalvitor.securitynews.util.ProfileUtil;

/**
 * <p/>
 * Base {@link de.dalvitor.securitynews.ui.activity.BaseActivity} for all Activities with an Navigation.
 */
public abstract class BaseNavDrawerActivity extends BaseActivity implements DrawerLayout.DrawerListener,
        NavigationView.OnNavigationItemSelectedListener
{

    private static final String  TAG                     = BaseNavDrawerActivity.class.getSimpleName();
    private static final String  STATE_CHECKED_ITEM      = "state_checked_item";
    /**
     * Time in milliseconds between closing the drawer and starting the chosen activity, so the
     * close animation can play first.
     */
    private static final int     DRAWER_CLOSE_DELAY      = 250;
    /**
     * Created in onCreate and used only to post the delayed activity start in goToNavDrawerItem.
     */
    private              Handler mHandler                = null;
    /**
     * Id of the menu item currently shown as checked, where 0 means none. setDrawerItemChecked
     * reads it to clear the old check, and onNavigationItemSelected compares against it to detect
     * a tap on the current screen.
     */
    private              int     mCurrentCheckedDrawerItem = 0;
    private              DrawerLayout mDrawerLayout;
    private              ActionBarDrawerToggle mDrawerToggle;
    private              NavigationView mNavigationView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
    }

    @Override
    public void setContentView(int layoutResID)
    {
        // The drawer views exist only after the layout is inflated, so setupDrawer must come after
        // super.setContentView.
        super.setContentView(layoutResID);
        setupDrawer();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // The home button opens the drawer rather than navigating up.
                mDrawerLayout.openDrawer(Gravity.START);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Forwarded so the toggle can reload its configuration-dependent resources.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Runs after the activity state is restored, so the indicator matches the drawer's
        // restored open or closed state.
        mDrawerToggle.syncState();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_CHECKED_ITEM, mCurrentCheckedDrawerItem);
    }

    @Override
    public void onBackPressed()
    {
        // Back first closes an open drawer. Normal back handling runs only when the drawer is
        // already closed.
        if (isNavDrawerOpen())
        {
            closeNavDrawer();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    protected void setupToolbar()
    {
        super.setupToolbar();
        ActionBar ab = getSupportActionBar();
        // Shows the home indicator that the toggle draws; onOptionsItemSelected turns a tap on it
        // into opening the drawer.
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
    }


    /**
     * @param menuItemResId
     *         - the id of the {@link android.view.MenuItem} that shall be shown as focused.
     */
    public void setDrawerItemChecked(@IdRes int menuItemResId)
    {
        // The new item is looked up first, and its id is stored only after it is checked. This
        // keeps mCurrentCheckedDrawerItem equal to the last id passed in; for example, the first
        // call finds 0, skips the uncheck, and then stores the new id.
        MenuItem menuItem = mNavigationView.getMenu().findItem(menuItemResId);

        // uncheck current menu item
        if (mCurrentCheckedDrawerItem != 0)
        {
            // The previous item is cleared by hand, so only one drawer item shows as checked at a
            // time.
            getMenuItemFromDrawer(mCurrentCheckedDrawerItem).setChecked(false);
        }
        // The item must be made checkable first, because Android draws no check mark for an item
        // that is not checkable.
        menuItem.setCheckable(true);
        menuItem.setChecked(true);
        mCurrentCheckedDrawerItem = menuItemResId;
    }

    /**
     * Sets up the Navigation drawer
     */
    private void setupDrawer()
    {
        // The inflated layout must contain views with the ids drawer_layout and navigation_view.
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mNavigationView = (NavigationView) findViewById(R.id.navigation_view);
        setupResourcesForProfile();
        mNavigationView.setNavigationItemSelectedListener(this);
        // The activity registers itself as the single drawer listener and passes every event on to
        // the toggle.
        mDrawerLayout.setDrawerListener(this);
        // The toggle draws its indicator on the toolbar returned by getToolbar. The two strings
        // are the accessibility descriptions for the open and closed states.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, getToolbar(), R.string
                .navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawerToggle.syncState();
    }

    public void setupResourcesForProfile()
    {
        int menuResourceId;

        // For example, PROFILE_ID_HANDWERK selects drawer_menu_handwerk, and any other profile
        // value falls through to drawer_menu_default.
        switch (ProfileUtil.getActiveProfile(mContext))
        {
            case ProfileUtil.PROFILE_ID_HANDWERK:
                menuResourceId = R.menu.drawer_menu_handwerk;
                break;
            default:
                menuResourceId = R.menu.drawer_menu_default;
        }
        // The menu is cleared first because inflateMenu appends items. Without the clear, a second
        // call to this public method would duplicate the items instead of replacing them.
        mNavigationView.getMenu().clear();
        mNavigationView.inflateMenu(menuResourceId);
    }

    /**
     * @return true if the navigation drawer is opened
     */
    protected boolean isNavDrawerOpen()
    {
        return mDrawerLayout.isDrawerOpen(Gravity.START);
    }

    /**
     * Closes the navigation drawer.
     */
    protected void closeNavDrawer()
    {
        // The null guard lets this be called before setupDrawer has assigned the layout.
        if (mDrawerLayout != null)
        {
            mDrawerLayout.closeDrawer(Gravity.START);
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset)
    {
        // This and the next three callbacks only forward to the toggle, which animates its
        // indicator along with the drawer.
        mDrawerToggle.onDrawerSlide(drawerView, slideOffset);
    }

    @Override
    public void onDrawerOpened(View drawerView)
    {
        mDrawerToggle.onDrawerOpened(drawerView);
    }

    @Override
    public void onDrawerClosed(View drawerView)
    {
        mDrawerToggle.onDrawerClosed(drawerView);
    }

    @Override
    public void onDrawerStateChanged(int newState)
    {
        mDrawerToggle.onDrawerStateChanged(newState);
    }


    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem)
    {
        boolean result = true;
        int id = menuItem.getItemId();

        // Tapping the already checked item only closes the drawer. Returning false tells
        // NavigationView not to display it as the selected item.
        if (id == mCurrentCheckedDrawerItem)
        {
            mDrawerLayout.closeDrawers();
            result = false;
        }
        else
        {
            // Stays null for any id without a case below. goToNavDrawerItem then starts nothing,
            // but the item is still checked and the drawer still closes.
            Intent startIntent = null;
            switch (id)
            {

                case R.id.drawer_menu_news:
                    startIntent = new Intent(this, AndroidSecurityNewsActivity.class);
                    break;
                case R.id.drawer_menu_ampel:

                    startIntent = new Intent(this, SchwachstellenampelActivity.class);

                    break;
                case R.id.drawer_menu_barometer:
                    startIntent = new Intent(this, BarometerActivity.class);
                    break;
                case R.id.drawer_menu_youtube:
                    startIntent = new Intent(this, YoutubeActivity.class);
                    break;
                case R.id.drawer_menu_calendar:
                    startIntent = new Intent(this, CalendarActivity.class);

                    break;
                case R.id.drawer_menu_botschafter:
                    startIntent = new Intent(this, BotschafterActivity.class);
                    break;
                case R.id.drawer_menu_dienstleister:
                    startIntent = new Intent(this, DienstleisterActivity.class);
                    break;
                case R.id.drawer_menu_observer:
                    startIntent = new Intent(this, ObserverActivity.class);
                    break;
                case R.id.drawer_menu_feedback:
                    startIntent = new Intent(this, FeedbackActivity.class);
                    break;
                case R.id.drawer_menu_kooperation:
                    startIntent = new Intent(this, KooperationActivity.class);
                    break;
                case R.id.drawer_menu_preferences:
                    startIntent = new Intent(this, PreferencesActivity.class);
                    break;
                case R.id.drawer_menu_impressum:
                    startIntent = new Intent(this, ImpressumActivity.class);
                    break;
            }
            // This only schedules the start. Checking the item and closing the drawer happen right
            // away, and the activity launches DRAWER_CLOSE_DELAY ms later.
            goToNavDrawerItem(startIntent);
            setDrawerItemChecked(menuItem.getItemId());
            mDrawerLayout.closeDrawers();
        }
        return result;
    }

    /**
     * start the {@link android.app.Activity} that is set as {@link android.content.Intent} in its
     * component field after a {@link #DRAWER_CLOSE_DELAY}
     *
     * @param intent
     *         - the intent that defines the {@link android.app.Activity} to start
     */
    private void goToNavDrawerItem(Intent intent)
    {
        if (intent != null)
        {
            // Copied into a final local so the anonymous Runnable can capture it.
            final Intent finalStartIntent = intent;

            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    startActivity(finalStartIntent);
                    // Replaces the default transition of the launch just started with a fade in
                    // and fade out.
                    overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
                }
            }, DRAWER_CLOSE_DELAY);
        }

    }

    /**
     * get the {@link android.view.MenuItem} with the id provided as parameter if possible
     *
     * @param resId
     *         - id that should define the {@link android.view.MenuItem}
     *
     * @return the {@link android.view.MenuItem} if found
     */
    @Nullable
    private MenuItem getMenuItemFromDrawer(@IdRes int resId)
    {
        // findItem returns null when the id is not in the menu currently inflated.
        return mNavigationView.getMenu().findItem(resId);
    }
}
