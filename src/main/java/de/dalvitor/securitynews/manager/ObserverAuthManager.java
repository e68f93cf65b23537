package de.dalvitor.securitynews.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.dalvitor.securitynews.util.Utilities;

/**
 * Keeps the observer auth token and the coupling flag in SharedPreferences.
 */
public class ObserverAuthManager {
    private static final String PREF_KEY_OBSERVER_AUTH_TOKEN = "prefKeyObserverAuthToken";
    private static final String PREF_KEY_DEVICE_COUPLING_STATE = "prefKeyObserverDeviceAdded";
    private static final String LOG_TAG = ObserverAuthManager.class.getSimpleName();

    private SharedPreferences pref;

    public ObserverAuthManager(Context ctx) {
        pref = PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    /**
     * Accepts any preferences instance. The static getAuthToken(Context) always reads the default
     * preferences, so both getters agree only when the default instance is passed.
     */
    public ObserverAuthManager(SharedPreferences preferences) {
        pref = preferences;
    }

    /**
     * Two separate commits: the token is written first, then the flag, so the two are not updated
     * atomically.
     */
    public void enableCoupling(String token) {
        addAuthToken(token);
        setCouplingState(true);
    }

    public void disableCoupling() {
        removeAuthToken();
        setCouplingState(false);
    }

    /**
     * Returns the stored value including the "Token " prefix, or an empty string if none is
     * stored.
     */
    public String getAuthToken() {
        return pref.getString(ObserverAuthManager.PREF_KEY_OBSERVER_AUTH_TOKEN, "");
    }

    public boolean getCouplingState() {
        return pref.getBoolean(ObserverAuthManager.PREF_KEY_DEVICE_COUPLING_STATE, false);
    }

    private void addAuthToken(String token) {
        // The value is stored with a "Token " prefix, and both getters return it in that form.
        // Only the token's length is logged, never its content.
        pref.edit().putString(ObserverAuthManager.PREF_KEY_OBSERVER_AUTH_TOKEN, "Token " + token).commit();
        Utilities.logInfo(LOG_TAG, "Token (Length: " + token.length() + ") wurde erfolgreich hinzugefügt.");
    }

    private void removeAuthToken() {
        // After removal, both getters return an empty string.
        pref.edit().remove(ObserverAuthManager.PREF_KEY_OBSERVER_AUTH_TOKEN).commit();
        Utilities.logInfo(LOG_TAG, "Token erfolgreich entfernt!");
    }

    private void setCouplingState(boolean state) {
        pref.edit().putBoolean(ObserverAuthManager.PREF_KEY_DEVICE_COUPLING_STATE, state).commit();
        Utilities.logInfo(LOG_TAG, "Kopplung ist nun " + (state ? "aktiv." : "inaktiv."));
    }

    /**
     * A static version of this method is implemented for convenience, so that
     * no additional instance of the manager must be created.
     *
     * @param context Context that is used to retrieve the preferences
     * @return Current authentication token or an empty string if either
     *         {@link #enableCoupling(String)} wasn't called yet or
     *         {@link #disableCoupling()} was called later.
     */
    public static String getAuthToken(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        return pref.getString(ObserverAuthManager.PREF_KEY_OBSERVER_AUTH_TOKEN, "");
    }
}
