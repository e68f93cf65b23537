/*
 * mShowGrid records which of the two fragments fills the content frame. It starts false to match
 * the list fragment added on first creation. It is saved and restored across recreation, and it is
 * flipped before each swap so the menu, rebuilt through supportInvalidateOptionsMenu, labels the
 * other view.
 */
package de.dalvitor.securitynews.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

import de.dalvitor.securitynews.R;
import de.dalvitor.securitynews.ui.fragment.CalendarGridFragment;
import de.dalvitor.securitynews.ui.fragment.CalendarListFragment;

/**
 * Shows the event calendar, either as list (CalendarListFragment) or as grid
 * (CalendarGridFragment). One options item switches between the two.
 */
public class CalendarActivity extends BaseNavDrawerActivity {

    private static final String STATE_SHOW_GRID = "stateShowGrid";

    private boolean mShowGrid = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_singleframe_drawer);
        getSupportActionBar().setTitle(getString(R.string.title_calendar));

        // On recreation the fragment manager restores the fragment shown before.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.content_frame, new CalendarListFragment());
            ft.commit();
        } else {
            // The fragment manager brings back the fragment itself, so only the flag needs
            // restoring. Without it a restored grid would count as a list, and both the item title
            // and the next toggle would be wrong.
            mShowGrid = savedInstanceState.getBoolean(STATE_SHOW_GRID);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        setDrawerItemChecked(R.id.drawer_menu_calendar);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_SHOW_GRID, mShowGrid);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.optn_menu_calendar, menu);
        // The item names the view it switches to.
        menu.findItem(R.id.menu_calendar_switch_view)
                .setTitle(mShowGrid ? R.string.calendar_show_list : R.string.calendar_show_grid);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_calendar_switch_view:
                // Flipped first, so the new value picks the fragment and, after invalidation, the
                // item title. For example, false to true shows the grid and labels the item
                // calendar_show_list.
                mShowGrid = !mShowGrid;
                Fragment f = mShowGrid ? new CalendarGridFragment() : new CalendarListFragment();

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                // replace drops whichever fragment is in the frame, so only one calendar view
                // exists at a time.
                ft.replace(R.id.content_frame, f);
                ft.commit();

                supportInvalidateOptionsMenu();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
