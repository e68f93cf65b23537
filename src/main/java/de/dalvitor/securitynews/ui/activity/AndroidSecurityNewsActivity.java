package de.dalvitor.securitynews.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;

import com.google.android.c2dm.C2DMessaging;

import de.dalvitor.securitynews.C2DMReceiver;
import de.dalvitor.securitynews.R;
import de.dalvitor.securitynews.gcm.RegistrationIntentService;
import de.dalvitor.securitynews.manager.LogoManager;
import de.dalvitor.securitynews.net.broadcastreceiver.DrawerCounterBroadcastReceiver;
import de.dalvitor.securitynews.ui.dialog.ProfileSelectionDialog;
import de.dalvitor.securitynews.ui.fragment.NewsFragment;
import de.dalvitor.securitynews.util.Logger;
import de.dalvitor.securitynews.util.ProfileUtil;
import de.dalvitor.securitynews.util.Utilities;

/**
 * Main news screen; hosts NewsFragment in the drawer layout and listens for progress-bar and
 * drawer-counter broadcasts.
 */
public class AndroidSecurityNewsActivity extends BaseNavDrawerActivity
		implements ProfileSelectionDialog.ProfileSelectionDialogListener {

	private static final String LOG_TAG = AndroidSecurityNewsActivity.class.getSimpleName();

	/** key to save the fragment to the instancestate */
	private static final String BUNDLE_KEY_FRAGMENT = "onSaveInstanceFragment";

	/** String for the broadcastreceiver to update/show the indeterminate progressbar */
	public static final String INTENT_PROGRESSBAR_UPDATE = "de.dalvitor.securitynews.UPDATE_PROGRESSBAR";
	/** key for identify the extra in the broadcast */
	public static final String INTENT_PROGRESSBAR_UPDATE_KEY = "SHOW_PROGRESS_BAR";

	private BroadcastReceiver mProgressBarReceiver;

	private ProfileSelectionDialog mProfileDialog;

	private DrawerCounterBroadcastReceiver mDrawerCounterReceiver;

	private SharedPreferences mPreferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_singleframe_drawer);

		getSupportActionBar().setTitle("securityNews");

		// On recreation the fragment manager restores the existing NewsFragment, and adding
		// another would stack a second one.
		if (savedInstanceState == null) {
			// init fragment and add it to the view!
			NewsFragment f = new NewsFragment();
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.content_frame, f);
			ft.commit();
			// The profile is reset at each start of the app, so the dialog belongs to that start
			// (the launcher's MAIN intent), not to opening the news screen from the drawer.
			if (Intent.ACTION_MAIN.equals(getIntent().getAction())) {
				showProfileDialog();
			}
		}

		this.mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

		// Get the GCM-Service
		RegistrationIntentService.initGCM(this);

		initBroadcastReceiver();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// set current MenuItem to checked
		this.setDrawerItemChecked(R.id.drawer_menu_news);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Both receivers are registered in onCreate via initBroadcastReceiver. Unregistering a
		// receiver that was never registered throws IllegalArgumentException, so the two places
		// must stay paired.
		unregisterReceiver(mProgressBarReceiver);
		unregisterReceiver(mDrawerCounterReceiver);
	}

	/**
	 * Dismissing a DialogFragment after state has been saved commits its transaction too late and
	 * throws IllegalStateException, so this runs before super.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outStateBundle) {
		// dismiss the profile dialog if active
		if (this.mProfileDialog != null && this.mProfileDialog.isVisible()) {
			mProfileDialog.dismiss();
		}

		super.onSaveInstanceState(outStateBundle);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void initC2DM() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// Get the current C2DM ID
				String regId = C2DMessaging.getRegistrationId(mContext);
				if (regId != null && !"".equals(regId)) {
					// Get the stored App Version
					int oldVersion = mPreferences.getInt(PreferencesActivity.PREF_KEY_VERSION_CODE, 0);
					// Get current App Version
					int newVersion = Utilities.getVersionCodeAsInt(mContext);
					// Decide wether to sent or not
					if (oldVersion != newVersion) {
						// Send the registration id to the backend
						C2DMReceiver.sendRegistration(mContext, regId);
					}
				}
				C2DMReceiver.handleRegistration(getBaseContext());
				return null;
			}
		}.execute();
	}

	private void initBroadcastReceiver() {
		mProgressBarReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Senders must attach extras; a broadcast without the key counts as false and
				// hides the progress bar.
				if (intent.getExtras().getBoolean(INTENT_PROGRESSBAR_UPDATE_KEY, false)) {
					setProgressBarIndeterminateVisibility(Boolean.TRUE);
				} else {
					setProgressBarIndeterminateVisibility(Boolean.FALSE);
				}
			}
		};

		mDrawerCounterReceiver = new DrawerCounterBroadcastReceiver() {
			@Override
			public void handleUpdateCounter(String featureName) {
				Logger.i(LOG_TAG, featureName);
			}
		};

		registerReceiver(mDrawerCounterReceiver, DrawerCounterBroadcastReceiver.INTENT_FILTER_DRAWER_COUNTER);

		registerReceiver(mProgressBarReceiver, new IntentFilter(INTENT_PROGRESSBAR_UPDATE));
	}

	private void showProfileDialog() {
		if (!ProfileUtil.isProfileDialogLocked(mContext)) {
			this.mProfileDialog = ProfileSelectionDialog.create(0);
			this.mProfileDialog.show(getSupportFragmentManager(), ProfileSelectionDialog.TAG);
		}
	}

	@Override
	public void onFinishProfileSelectionDialog(int selectedProfileId) {
		ProfileUtil.setActiveProfile(mContext, selectedProfileId);
		// As in PreferencesActivity: a new profile brings its own static footer logo.
		LogoManager.getManager(mContext).unlockCacheInit();
		initLogoManager(true);
		// The menu is inflated anew, so the news item is checked again in it.
		setupResourcesForProfile();
		setDrawerItemChecked(R.id.drawer_menu_news);
	}
}
