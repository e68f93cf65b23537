package de.dalvitor.securitynews.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import de.dalvitor.securitynews.R;
import de.dalvitor.securitynews.dao.ChannelProviderDAO;
import de.dalvitor.securitynews.dao.NewsDataSource;
import de.dalvitor.securitynews.ui.activity.PreferencesActivity;
import de.dalvitor.securitynews.util.Logger;

import java.util.Map;

/**
 * Stores the channel provider settings: which tags the user selected, the modification timestamp
 * of the stored tags and whether the last provider/tag request succeeded.
 */
public class ChanProvPrefManager {

    private static final String LOG_TAG = ChanProvPrefManager.class.getSimpleName();

    private static final String PREF_NAME = "anbieterkanalEinstellung";
    /**
     * Prefix of the per-tag keys, e.g. "anbieterkanalEinstellung_12". NewsFragment reloads its list
     * whenever a key with this prefix changes.
     */
    private static final String PREFIX_TAG = PREF_NAME + "_";
    private static final String PREF_KEY_TAGS_TIMESTAMP = "tagsTimestamp";
    private static final String PREF_KEY_PROVIDER_TOPICALITY = "providerTopicality";

    private static SharedPreferences.OnSharedPreferenceChangeListener sChannelProviderListener;

    private SharedPreferences mPrefs;

    public ChanProvPrefManager(Context ctx) {
        mPrefs = getPreferences(ctx);
    }

    public static SharedPreferences getPreferences(Context ctx) {
        return ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * While registered, every change of a tag selection updates the news counter in the drawer,
     * since the selected tags decide which channel provider news are counted.
     */
    public static synchronized void registerChannelProviderPreferenceListener(Context ctx) {
        if (sChannelProviderListener == null) {
            final Context appCtx = ctx.getApplicationContext();
            sChannelProviderListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    if (key.startsWith(PREFIX_TAG)) {
                        updateNewsCounter(appCtx);
                    }
                }
            };
            // SharedPreferences keeps listeners only weakly, the static field keeps this one alive.
            getPreferences(ctx).registerOnSharedPreferenceChangeListener(sChannelProviderListener);
        }
    }

    public static synchronized void unregisterChannelProviderPreferenceListener(Context ctx) {
        if (sChannelProviderListener != null) {
            getPreferences(ctx).unregisterOnSharedPreferenceChangeListener(sChannelProviderListener);
            sChannelProviderListener = null;
        }
    }

    /**
     * Counts like NewsGetByCatRequest, but only the channel provider news with a selected tag.
     */
    private static void updateNewsCounter(final Context ctx) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                int unreadCount = new NewsDataSource(ctx).getUnreadNewsCount();
                if (!PreferencesActivity.areChannelProviderNewsHidden(ctx)) {
                    unreadCount += new ChannelProviderDAO(ctx).getUnreadNewsCount();
                }
                DrawerCounterManager.getInstance(ctx)
                        .setCounter(unreadCount, ctx.getString(R.string.title_news), true);
                return null;
            }
        }.execute();
    }

    /**
     * @return true if the tag had no state yet and the given one was stored
     */
    public boolean putTagSelectedStateIfNotExists(int tagId, boolean selected) {
        boolean notExists = !mPrefs.contains(PREFIX_TAG + tagId);
        if (notExists) {
            putTagSelectedState(tagId, selected);
        }
        return notExists;
    }

    public void putTagSelectedState(int tagId, boolean selected) {
        mPrefs.edit().putBoolean(PREFIX_TAG + tagId, selected).commit();
    }

    public boolean getTagSelectedState(int tagId) {
        return mPrefs.getBoolean(PREFIX_TAG + tagId, false);
    }

    /**
     * @return the ids of all selected tags as an SQL list, e.g. "(3,7,9)", or "()" if none is
     *         selected
     */
    public String getSelectedTags(Context ctx) {
        StringBuilder result = new StringBuilder("(");
        for (Map.Entry<String, ?> entry : getPreferences(ctx).getAll().entrySet()) {
            if (entry.getKey().startsWith(PREFIX_TAG) && Boolean.TRUE.equals(entry.getValue())) {
                if (result.length() > 1) {
                    result.append(',');
                }
                // parsed as int so that only numbers get into the statement
                result.append(Integer.parseInt(entry.getKey().substring(PREFIX_TAG.length())));
            }
        }
        return result.append(')').toString();
    }

    /**
     * @param serverTagsTimestamp date_tags_modified as sent with the channel provider news
     * @return true if the stored tags are at least as new as the server's
     */
    public boolean tagsUpToDate(int serverTagsTimestamp) {
        return mPrefs.getInt(PREF_KEY_TAGS_TIMESTAMP, 0) >= serverTagsTimestamp;
    }

    /**
     * @param timestamp date_modified as sent with the tags
     */
    public void setTimestampForTags(int timestamp) {
        mPrefs.edit().putInt(PREF_KEY_TAGS_TIMESTAMP, timestamp).commit();
    }

    /**
     * @param topicality 1 if the last provider or tag request succeeded, 0 if it failed
     */
    public void setProviderTopicality(int topicality) {
        Logger.i(LOG_TAG, "Aktualitaet der Provider und Tags: " + topicality);
        mPrefs.edit().putInt(PREF_KEY_PROVIDER_TOPICALITY, topicality).commit();
    }
}
