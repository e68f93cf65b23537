/*
 * Hosts the observer screen in the drawer layout. onCreate sets the layout and title and places an
 * ObserverFragment into content_frame, and onStart marks the observer drawer entry as checked each
 * time the screen becomes visible.
 */
package de.dalvitor.securitynews.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import de.dalvitor.securitynews.R;

public class ObserverActivity extends BaseNavDrawerActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_singleframe_drawer);
		getSupportActionBar().setTitle(getString(R.string.title_observer));
		
		// On recreation the fragment manager restores the fragment itself, so adding it again
		// would stack a second copy.
		if (savedInstanceState == null) {
			ObserverFragment fragment = new ObserverFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add( R.id.content_frame, fragment);
            transaction.commit();
        }
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		setDrawerItemChecked(R.id.drawer_menu_observer);
	}
	
}
