/*
 * Navigation-drawer screen that sets the single-frame drawer layout, titles the action bar and,
 * only on a fresh start with savedInstanceState null, adds a YoutubePlaylistFragment to
 * content_frame, since the fragment manager restores an existing one after recreation.
 */
package de.dalvitor.securitynews.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import de.dalvitor.securitynews.R;
import de.dalvitor.securitynews.ui.fragment.YoutubePlaylistFragment;

public class YoutubeActivity extends BaseNavDrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_singleframe_drawer);
        getSupportActionBar().setTitle(getString(R.string.title_youtube));

        if (savedInstanceState == null) {
            YoutubePlaylistFragment f = new YoutubePlaylistFragment();

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.content_frame, f);
            ft.commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Marks the YouTube drawer entry each time the screen becomes visible again.
        setDrawerItemChecked(R.id.drawer_menu_youtube);
    }
}
