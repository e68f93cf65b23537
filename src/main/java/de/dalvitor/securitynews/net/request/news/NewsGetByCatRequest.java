/*
 * Fetches news for a set of categories from the server and stores it locally. The constructor
 * reads the categories, origin and notification flag from the starting intent, and the start
 * timestamp from preferences. startRequest shows the progress bar and sends the request with the
 * push registration id and the app version code. The data handler saves received news, broadcasts
 * the count, notifies if asked, moves the stored timestamp to the newest news and recomputes the
 * news drawer counter. The result path and the error path both broadcast to hide the progress bar.
 */
package de.dalvitor.securitynews.net.request.news;

import android.content.Context;
import android.content.Intent;

import com.google.android.c2dm.C2DMessaging;

import de.dalvitor.securitynews.R;
import de.dalvitor.securitynews.dao.ChannelProviderDAO;
import de.dalvitor.securitynews.dao.NewsDataSource;
import de.dalvitor.securitynews.dto.NewsDTO;
import de.dalvitor.securitynews.manager.DrawerCounterManager;
import de.dalvitor.securitynews.manager.Notifier;
import de.dalvitor.securitynews.net.ResourceResultIntent;
import de.dalvitor.securitynews.net.handler.data.NewsDataHandler;
import de.dalvitor.securitynews.net.request.RequestRunnable;
import de.dalvitor.securitynews.net.resources.NewsResource;
import de.dalvitor.securitynews.ui.activity.AndroidSecurityNewsActivity;
import de.dalvitor.securitynews.ui.activity.PreferencesActivity;
import de.dalvitor.securitynews.util.Logger;
import de.dalvitor.securitynews.util.PrefUtil;
import de.dalvitor.securitynews.util.Utilities;

/**
 * Übernimmt das Laden der News von den jeweiligen Kaetgorien.
 * 
 *
 */
public class NewsGetByCatRequest extends RequestRunnable {

	private static final String LOG_TAG = NewsGetByCatRequest.class
			.getSimpleName();

	private int[] mNewsCategories;
	/**
	 * Field initializers run after super(context) returns, so mContext is already set here. The
	 * timestamp is read once, when the request is built, not when it starts.
	 */
	private int mStartTs = PrefUtil.getLatestNewsRequest(mContext);
	private NewsDataSource mNewsDataSource;
	private Intent mUpdateProgressBar;
	private String mRequestOrigin;
	private boolean mShowNotification;

	public NewsGetByCatRequest(Context context, Intent intent) {
		super(context);
		mNewsCategories = intent.getIntArrayExtra(NewsResource.PARAM_CATEGORIES);
		mRequestOrigin = intent.getStringExtra(NewsResource.EXTRA_ORIGIN);
		// Defaults to false when the intent has no such extra, so a notification is shown only
		// when the starter asks for one.
		mShowNotification = intent.getBooleanExtra(NewsResource.EXTRA_SHOW_NOTIFICATION, false);
		// One intent object is reused for showing and for hiding, and each send overwrites its
		// boolean extra.
		mUpdateProgressBar = new Intent(AndroidSecurityNewsActivity.INTENT_PROGRESSBAR_UPDATE);
	}

	@Override
	protected void startRequest() {
		Logger.i(LOG_TAG);
		
		// Shown before the request and hidden again by the error handler or by any result.
		sendUpdateProgressBarBroadcast(true);
		NewsResource newsResource = new NewsResource(mContext);
		// A missing origin is sent as an empty string rather than null.
		newsResource.getNewsByCat(mNewsCategories, mStartTs,
				C2DMessaging.getRegistrationId(mContext),
				Utilities.getVersionCodeAsString(mContext),
				mRequestOrigin != null ? mRequestOrigin : "",
				getDataHandler());
	}

	private NewsDataHandler getDataHandler() {
		return new NewsDataHandler() {

			@Override
			public void handleNewsArray(NewsDTO[] newsArray) {
				sendUpdateProgressBarBroadcast(false);
				if (newsArray != null) {
					Logger.i(LOG_TAG,
							"Anzahl empfangener if(is)-News: "
									+ Integer.toString(newsArray.length));
					// A null or empty array changes nothing: no news broadcast, no notification, and
					// the stored start timestamp stays, so the next request starts from the same
					// point.
					if (newsArray.length > 0) {
						// Starts at 0 and keeps the largest dateTs seen. For news stamped 100, 250
						// and 180 it ends at 250, which becomes the start timestamp of the next
						// request.
						int latestTimestamp = 0;
						mNewsDataSource = new NewsDataSource(mContext);
						// News is stored before the count is broadcast and before
						// setNewsDrawerCounter runs, which reuses this data source to count unread
						// items.
						mNewsDataSource.addNewsArray(newsArray);
						mContext.sendBroadcast(
								new Intent(NewsResource.INTENT)
									.putExtra(ResourceResultIntent.INTENT_EXTRA_RECEIVED_COUNT, newsArray.length));
						if ( mShowNotification ){
							Notifier.showNotification(mContext, newsArray.length);
						}
						for (NewsDTO n : newsArray) {
							int newsTs = n.dateTs;
							if (newsTs > latestTimestamp) {
								latestTimestamp = newsTs;
							}
						}
						// sagt dem System, dass wir den letzten Timestamp der
						// gerade erhaltenen News bekommen wollen
						PrefUtil.setLatestNewsRequest(mContext, latestTimestamp);
						setNewsDrawerCounter();
					}
				}
			}

			@Override
			public void handleError(int errorCode,
					String errorBody) {
				// Errors go out on the same NewsResource.INTENT action as results, with the code
				// and body as extras instead of a received count.
				mContext.sendBroadcast(
						new Intent(NewsResource.INTENT)
							.putExtra(ResourceResultIntent.INTENT_EXTRA_ERROR_CODE, errorCode)
							.putExtra(ResourceResultIntent.INTENT_EXTRA_ERROR_MSG, errorBody)
						);
				sendUpdateProgressBarBroadcast(false);
			}
		};
	}
	
	// initialize NewsDrawerCounter
	private void setNewsDrawerCounter() {
		// Reuses the data source that handleNewsArray created, if there is one; otherwise it opens
		// a new one.
		if (mNewsDataSource == null) {
			mNewsDataSource = new NewsDataSource(mContext);
		}
		int unreadCount = mNewsDataSource.getUnreadNewsCount();
		// Unread channel provider news is added only when it is not hidden in the preferences. For
		// 3 unread news and 2 unread channel items, the drawer shows 5.
		if (!PreferencesActivity.areChannelProviderNewsHidden(mContext)) {
			ChannelProviderDAO dao = new ChannelProviderDAO(mContext);
			unreadCount += dao.getAllUnreadNewsCount();
		}
		DrawerCounterManager cm = DrawerCounterManager.getInstance(mContext
				.getApplicationContext());
		cm.setCounter(unreadCount, mContext.getString(R.string.title_news),
				true);
	}

	private void sendUpdateProgressBarBroadcast(boolean showProgressBar) {
		mContext.sendBroadcast(mUpdateProgressBar
				.putExtra(AndroidSecurityNewsActivity.INTENT_PROGRESSBAR_UPDATE_KEY, showProgressBar));
	}
}
