/*
 * Shows the barometer screen in the navigation drawer layout, adding a BarometerFragment only on
 * first creation so a recreated activity keeps its restored fragment instead of stacking another,
 * and marks the barometer drawer item checked on every start.
 */
package de.dalvitor.securitynews.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import de.dalvitor.securitynews.R;
import de.dalvitor.securitynews.ui.fragment.BarometerFragment;

public class BarometerActivity extends BaseNavDrawerActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_singleframe_drawer);
		getSupportActionBar().setTitle(getString(R.string.title_barometer));
		
		if (savedInstanceState == null) {
			// init and add barometerfragment
			BarometerFragment f = new BarometerFragment();
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.content_frame, f);
			ft.commit();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		setDrawerItemChecked(R.id.drawer_menu_barometer);
	}
}
