package de.dalvitor.securitynews.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import de.dalvitor.securitynews.R;
import de.dalvitor.securitynews.ui.fragment.BotschafterFragment;

public class BotschafterActivity extends BaseNavDrawerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_singleframe_drawer);
        getSupportActionBar().setTitle(getString(R.string.title_botschafter));
        // The fragment is added only on first creation. After recreation the fragment manager
        // restores the existing one, and adding another would stack a second copy.
        if (savedInstanceState == null) {
            BotschafterFragment f = new BotschafterFragment();

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.content_frame, f);
            ft.commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        setDrawerItemChecked(R.id.drawer_menu_botschafter);
    }
}
