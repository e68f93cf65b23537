package de.dalvitor.securitynews.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import de.dalvitor.securitynews.R;
import de.dalvitor.securitynews.ui.fragment.DienstleisterFragment;

public class DienstleisterActivity extends BaseNavDrawerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_singleframe_drawer);
        getSupportActionBar().setTitle(getString(R.string.title_dienstleister));
        // The fragment is added only on first creation. After recreation the fragment manager
        // restores the existing one, and adding another would stack a second copy.
        if (savedInstanceState == null) {
            DienstleisterFragment f = new DienstleisterFragment();

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.content_frame, f);
            ft.commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        setDrawerItemChecked(R.id.drawer_menu_dienstleister);
    }
}
