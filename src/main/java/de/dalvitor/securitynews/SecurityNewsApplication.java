package de.dalvitor.securitynews;

import android.app.Application;

import de.dalvitor.securitynews.util.ProfileUtil;

/**
 * Startklasse der App. Setzt beim Start das aktive Profil zurueck.
 */
public class SecurityNewsApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Runs on every process start, so the active profile is reset to 0 each time.
		ProfileUtil.setActiveProfile(getApplicationContext(), 0);
	}

}
