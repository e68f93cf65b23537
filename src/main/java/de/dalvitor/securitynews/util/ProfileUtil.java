package de.dalvitor.securitynews.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.dalvitor.securitynews.R;

/**
 * Supportive class to manage the different barometer profiles for the app.
 * All preference operations refer to a shared preference value which stores only a number (int) for specify the select profiles.
 *
 */
public class ProfileUtil {

    /** Profile id for standard barometer */
	public static final int PROFILE_ID_STANDARD = 0;
    /** Profile id for barometer with restricted data for handwerkskammer */
	public static final int PROFILE_ID_HANDWERK = 1;

    /** Shared preference key of the selected profile id */
	private static final String PREF_KEY_SELECTED_PROFILE = "selected_profile";
    /** Shared preference to lock dialog to select profiles */
	private static final String PREF_KEY_PROFILE_DIALOG_LOCK = "profile_dialog_lock_state";

    /**
     * Get {@link android.content.SharedPreferences} of current app to access the shared preference storage of profile data.
     *
     * @param ctx   The context of the calling activity
     * @return instance of {@link android.content.SharedPreferences} of the current app
     */
	private static SharedPreferences getSharedPreferences (Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}

    /**
     * Get id of current active barometer profile.
     *
     * @param ctx   The context of the calling activity
     * @return id of current profile
     */
	public static int getActiveProfile(Context ctx) {
		return getSharedPreferences(ctx).getInt(PREF_KEY_SELECTED_PROFILE, PROFILE_ID_STANDARD);
	}

    /**
     * Set an new profile id as current active profile.
     *
     * @param ctx               The context of the calling activity
     * @param activeProfile     id of new active profile
     */
	public static void setActiveProfile (Context ctx, int activeProfile) {
		SharedPreferences sp = getSharedPreferences(ctx);
		sp.edit().putInt(PREF_KEY_SELECTED_PROFILE, activeProfile).commit();
	}

    /**
     * Check if given key equals to shared preference key for selecting a barometer profiles.
     *
     * @param key   key of shared preference to check
     * @return true if given key contain the stored value of selected profile, otherwise false
     */
	public static boolean isKeyForProfile(String key) {
		// Throws NullPointerException if key is null.
		return key.equals(PREF_KEY_SELECTED_PROFILE);
	}


    /**
     * Lock dialog to select barometer profile. Set a flag in shared preference.
     *
     * @param ctx   The context of the calling activity
     */
	public static void lockProfileDialog(Context ctx) {
		SharedPreferences sp = getSharedPreferences(ctx);
		// The stored value is irrelevant: isProfileDialogLocked checks only whether the key
		// exists, and nothing here removes it.
		sp.edit().putInt(PREF_KEY_PROFILE_DIALOG_LOCK, 1).commit();
	}

    /**
     * Check if dialog to select barometer profile are locked.
     *
     * @param ctx   The context of the calling activity
     * @return true is dialog are locked, otherwise false
     */
	public static boolean isProfileDialogLocked (Context ctx) {
		// Any stored value under the lock key counts as locked.
		return getSharedPreferences(ctx).contains(PREF_KEY_PROFILE_DIALOG_LOCK);
	}

    /**
     * Get name of barometer profile from resource principles.
     *
     * @param ctx                   The context of the calling activity
     * @param profileId             id of selected profile
     * @return String of barometer profile name by the given profile id, if this id is out of range return null
     */
    public static String getProfileName(Context ctx, int profileId) {
        String[] profileNames = ctx.getResources().getStringArray(R.array.profiles);

        // Profile ids index the profiles string array directly, so their order must match.
        if (profileId >= 0 && profileId < profileNames.length)
            return profileNames[profileId];
        else
            return null;
    }

    /**
     * Get url of barometer profile from resource principles.
     *
     * @param context               The context of the calling activity
     * @param profileId             id of selected profile
     * @return String of page url from a specific barometer profile by the given profile id
     */
    public static String getProfileUrl(Context context, int profileId) {
        switch (profileId) {
            case PROFILE_ID_HANDWERK:
                return context.getString(R.string.url_dalvitor_handwerk);

            // Every id other than HANDWERK, including unknown ones, gets the standard URL.
            default:
                return context.getString(R.string.url_dalvitor);
        }
    }

    /**
     * Get image or profile logo from resource principles.
     *
     * @param profileId             id of selected profile
     * @return Int value of image resource from a specific barometer profile by the given profile id
     */
    public static int getProfileImgRessource (int profileId) {
        int imgRes;

        switch (profileId) {
            case PROFILE_ID_HANDWERK:
                imgRes = R.drawable.itsih_logo;
                break;

            // Unknown ids share the standard logo.
            default:
            case PROFILE_ID_STANDARD:
                imgRes = R.drawable.logo_dalvitor_transparent;
                break;
        }

        return imgRes;
    }
}
