package de.dalvitor.securitynews.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Utility class to manage all related things to shared preference storage.
 * Saves and reads the latest request timestamps to this storage.
 */
public class PrefUtil {
	private static final String NEWS_LAST_REQUEST = "lastNewsRequest";
    private static final String NEWS_CHAN_PROV_LAST_REQUEST = "lastChanProvNewsRequest";
    private static final String NEWS_PULL_PENDING = "newsPullPendingDBVersion";
    /**
     * -1 means not yet read; a stored value of -1 would be read again on every call.
     */
    private static int sNewsPullPending = -1;

    /**
     * Update news cache pending value to database version for given news type.
     *
     * @param ctx      Context to access SharedPreferences
     * @param dbVerion database version of news
     */
    public static void setNewsPullPending(Context ctx, int dbVerion) {
        // The in-memory copy that getNewsPullPending returns is kept in step with the stored value.
        sNewsPullPending = dbVerion;
        getEditor(ctx).putInt(NEWS_PULL_PENDING, dbVerion).commit();
    }

    /**
     * Get pending database version of news cache. The value is read from
     * SharedPreferences once and then kept in memory.
     *
     * @param ctx Context to access SharedPreferences
     * @return database version of news
     */
    public static int getNewsPullPending(Context ctx) {
        if (sNewsPullPending == -1) {
            // When nothing is stored yet, the value is 0.
            sNewsPullPending = getPrefs(ctx).getInt(NEWS_PULL_PENDING, 0);
        }


        return sNewsPullPending;
    }

    /**
	 * Save given timestamp of request to Shared Preferences.
	 *
	 * @param timestamp Timestamp to store
	 * @param ctx The application context to access to Shared Preferences
	 */
	public static void setLatestNewsRequest(Context ctx, int timestamp) {
		getEditor(ctx).putInt(NEWS_LAST_REQUEST, timestamp).commit();
	}

	/**
	 * Get stored timestamp of the latest news request.
	 *
	 * @param ctx The application context to access the Shared Preferences
	 * @return Timestamp of the latest news request
	 */
	public static int getLatestNewsRequest(Context ctx) {
		// The timestamp is stored as int and reads 0 when no request has been saved yet.
		return getPrefs(ctx).getInt(NEWS_LAST_REQUEST, 0);
	}

    /**
     * Save given timestamp of channel provider news request to Shared Preferences.
     *
     * @param timestamp Timestamp to store
     * @param ctx The application context to access to Shared Preferences
     */
    public static void setLatestChanProvNewsRequest(Context ctx, int timestamp) {
        getEditor(ctx).putInt(NEWS_CHAN_PROV_LAST_REQUEST, timestamp).commit();
    }

    /**
     * Get stored timestamp about news from channel provider.
     *
     * @param ctx The application context to access the Shared Preferences
     * @return Timestamp about news from the channel provider
     */
    public static int getLatestChanProvNewsRequest(Context ctx) {
        return getPrefs(ctx).getInt(NEWS_CHAN_PROV_LAST_REQUEST, 0);
    }


    private static SharedPreferences getPrefs(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	private static SharedPreferences.Editor getEditor(Context ctx) {
		return getPrefs(ctx).edit();
	}
}
