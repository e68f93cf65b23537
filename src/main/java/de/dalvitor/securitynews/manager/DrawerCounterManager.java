package de.dalvitor.securitynews.manager;

import android.content.Context;

import de.dalvitor.securitynews.net.broadcastreceiver.DrawerCounterBroadcastReceiver;
import de.dalvitor.securitynews.util.Logger;

import java.util.HashMap;

/**
 * Keeps one counter per feature (e.g. unread news), keyed by the feature's localized title. Every
 * change is announced to the navigation drawer with a DrawerCounterBroadcastReceiver broadcast.
 */
public class DrawerCounterManager {

    private static final String LOG_TAG = DrawerCounterManager.class.getSimpleName();

    private static DrawerCounterManager sInstance;

    private Context mContext;

    private HashMap<String, Integer> mCounters = new HashMap<String, Integer>();

    private DrawerCounterManager(Context appCtx) {
        mContext = appCtx;
    }

    /**
     * @param appCtx the application context, kept for the whole process
     */
    public static synchronized DrawerCounterManager getInstance(Context appCtx) {
        if (sInstance == null) {
            sInstance = new DrawerCounterManager(appCtx);
        }
        return sInstance;
    }

    /**
     * @param absolute true sets the counter to count, false adds count to the current value
     */
    public synchronized void setCounter(int count, String featureName, boolean absolute) {
        Integer current = mCounters.get(featureName);
        int newCount = (absolute || current == null) ? count : current + count;

        mCounters.put(featureName, newCount);
        Logger.i(LOG_TAG, "Zaehler fuer " + featureName + ": " + newCount);
        DrawerCounterBroadcastReceiver.doUpdateCounterBroadcast(mContext, featureName);
    }

    public synchronized void removeCounter(String featureName) {
        mCounters.remove(featureName);
        Logger.i(LOG_TAG, "Zaehler fuer " + featureName + " entfernt");
        DrawerCounterBroadcastReceiver.doUpdateCounterBroadcast(mContext, featureName);
    }
}
