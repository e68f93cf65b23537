/*
 * Pulls Channel-Provider news newer than the last stored timestamp and saves them in SQLite. The
 * constructor reads that timestamp from PrefUtil and a notification flag from the intent.
 * startRequest marks the news connection as processing in the shared ConnectionObserver and asks
 * ChannelProviderResource for news. The handler may show a notification, then inserts the list,
 * moves the stored timestamp forward to the largest lastModified and refreshes the news counter in
 * the navigation drawer. The handler and setNewsDrawerCounter share the channelProviderDao field,
 * and setNewsDrawerCounter creates it if the handler has not.
 */
package de.dalvitor.securitynews.net.request.channelprovider;

import android.content.Context;
import android.content.Intent;
import android.os.Message;

import de.dalvitor.securitynews.R;
import de.dalvitor.securitynews.dao.ChannelProviderDAO;
import de.dalvitor.securitynews.dao.NewsDataSource;
import de.dalvitor.securitynews.dto.ChannelProviderNewsDTO;
import de.dalvitor.securitynews.manager.DrawerCounterManager;
import de.dalvitor.securitynews.manager.Notifier;
import de.dalvitor.securitynews.net.handler.data.ChannelProviderDataHandler;
import de.dalvitor.securitynews.net.intent.ChannelProviderResourceIntent;
import de.dalvitor.securitynews.net.request.RequestRunnable;
import de.dalvitor.securitynews.net.resources.ChannelProviderResource;
import de.dalvitor.securitynews.net.util.ConnectionObserver;
import de.dalvitor.securitynews.ui.activity.PreferencesActivity;
import de.dalvitor.securitynews.util.Logger;
import de.dalvitor.securitynews.util.PrefUtil;

import java.util.ArrayList;

/**
 * Klasse zum Abruf von allen Channel-Provider-News, die noch nicht in der lokalen SQlite-Datenbank
 * vorhanden sind.
 * 
 */
public class ChannelProviderNewsGetAllRequest extends RequestRunnable {

    private static final String LOG_TAG = ChannelProviderNewsGetAllRequest.class.getSimpleName();
    /**
     * Read once at construction, so a timestamp saved after this object was created does not
     * change its start point.
     */
    private int mStartTs;
    private boolean mShowNotification;
    /**
     * Set by the data handler and reused by setNewsDrawerCounter; it is null until one of them
     * creates it.
     */
    private ChannelProviderDAO channelProviderDao;

    public ChannelProviderNewsGetAllRequest(Context context, Intent intent) {
        super(context);
        mStartTs = PrefUtil.getLatestChanProvNewsRequest(mContext);
        mShowNotification = intent.getBooleanExtra(
                ChannelProviderResourceIntent.PARAM_NOTIFICATION, false);
    }

    @Override
    protected void startRequest() {
        Logger.i(LOG_TAG);
        // The job state is marked before the request is sent, and the handler below is built with
        // the same CONNECTION_ID_NEWS.
        ChannelProviderResource.getConnectionObserver().setJobState(
                ChannelProviderResource.CONNECTION_ID_NEWS, ConnectionObserver.JOB_PROCESSING);
        ChannelProviderResource cpRes = new ChannelProviderResource(mContext);
        cpRes.getNews(mStartTs, getDataHandler());
    }

    private ChannelProviderDataHandler getDataHandler() {
        return new ChannelProviderDataHandler(mContext,
                ChannelProviderResource.CONNECTION_ID_NEWS, this) {

            @Override
            @SuppressWarnings("unchecked")
            public void handleChannelProviderData(Message msg) {
                ArrayList<ChannelProviderNewsDTO> result = (ArrayList<ChannelProviderNewsDTO>)msg.obj;

                // When nothing is received, the stored timestamp and the drawer counter stay as
                // they are.
                if (result == null || result.isEmpty()) {
                    Logger.i(LOG_TAG, "Es wurden keine Channel Provider-News empfangen.");
                    return;
                }

                // Alle empfangenen News in SQLite speichern.
                Logger.i(LOG_TAG, "Es wurden " + result.size()
                        + " Channel-Provider-News empfangen. Speichere in SQLite...");
                newsCount = result.size();
                channelProviderDao = new ChannelProviderDAO(mContext);
                if (mShowNotification) {
                    // The notification uses the number of received items, not of unread ones, and
                    // is shown before the insert.
                    Notifier.showNotification(mContext, result.size());
                }
                channelProviderDao.insertChannelProviderNewsList(result);

                // Hole den höchsten Zeitstempel aus der Liste (oder 0 falls dieser nicht gesetzt
                // ist!)
                int latestTimestamp = 0;
                int newsTs;
                // Example: lastModified values 120, 450 and 300 give 450. If every value is 0 or
                // below, 0 is stored, so the next pull starts from 0.
                for (ChannelProviderNewsDTO n : result) {
                    newsTs = n.lastModified;
                    if (newsTs > latestTimestamp) {
                        latestTimestamp = newsTs;
                    }
                }
                // The next ChannelProviderNewsGetAllRequest reads this value in its constructor as
                // mStartTs.
                PrefUtil.setLatestChanProvNewsRequest(mContext, latestTimestamp);
                // The counter is refreshed only when news arrived; an empty result or an error
                // leaves it unchanged.
                setNewsDrawerCounter();
            }

            @Override
            public void handleErrorMsg(Message msg) {
                // This only logs. The stored timestamp stays, so the next pull asks again from the
                // same point.
                Logger.e(LOG_TAG, "Fehler beim Abrufen der Channel Provider-News.");
            }
        };
    }

    /**
     * Hilfsmethode, um in der Navigation Drawer das News-Item mit der richtigen Anzahl der Items
     * anzuzeigen.
     * 
     */
    private void setNewsDrawerCounter() {
        NewsDataSource newsDs = new NewsDataSource(mContext);
        // The count starts with unread security news; unread Channel-Provider news are added only
        // while they are not hidden in the preferences.
        int securityNewsCount = newsDs.getUnreadNewsCount();
        if (!PreferencesActivity.areChannelProviderNewsHidden(mContext)) {
            if (channelProviderDao == null) {
                channelProviderDao = new ChannelProviderDAO(mContext);
            }
            securityNewsCount += channelProviderDao.getAllUnreadNewsCount();
        }

        DrawerCounterManager cm = DrawerCounterManager
                .getInstance(mContext.getApplicationContext());
        // Example: 3 unread security news and 5 unread provider news give 8, or 3 when provider
        // news are hidden.
        cm.setCounter(securityNewsCount,
                mContext.getString(R.string.title_news), true);
    }
}
