/*
 * Sends and receives in-package broadcasts naming a feature whose drawer counter needs updating;
 * subclasses implement handleUpdateCounter.
 */
package de.dalvitor.securitynews.net.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * A BroadcastReceiver to handle updates on services counters
 */
public abstract class DrawerCounterBroadcastReceiver extends BroadcastReceiver {

	public static final String LOG_TAG = DrawerCounterBroadcastReceiver.class
			.getSimpleName();
	public static final String INTENT_DRAWER_COUNTER_BROADCAST = "de.dalvitor.securityNews.DRAWER_COUNTER_BROADCAST";
	public static final String INTENT_ACTION_NEW_COUNTER = "actionNewCounter";
	public static final String INTENT_EXTRA_FEATURE_NAME = "featureName";

	public static final IntentFilter INTENT_FILTER_DRAWER_COUNTER = new IntentFilter(
			INTENT_DRAWER_COUNTER_BROADCAST);

	/**
	 * Each construction adds the action to the shared static filter, so a receiver must have been
	 * created before INTENT_FILTER_DRAWER_COUNTER matches the intents sent below.
	 */
	public DrawerCounterBroadcastReceiver() {
		INTENT_FILTER_DRAWER_COUNTER.addAction(INTENT_ACTION_NEW_COUNTER);
	}

	public abstract void handleUpdateCounter(String featureName);

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(INTENT_ACTION_NEW_COUNTER)) {
			handleUpdateCounter(intent.getExtras().getString(
					INTENT_EXTRA_FEATURE_NAME));
		}
	}

	/**
	 * setAction replaces the broadcast name given to the constructor, so the sent intent carries
	 * INTENT_ACTION_NEW_COUNTER, and setPackage keeps delivery within this app.
	 */
	public static void doUpdateCounterBroadcast(final Context ctx,
			final String featureName) {
		Intent i = new Intent(INTENT_DRAWER_COUNTER_BROADCAST);
		i.setAction(INTENT_ACTION_NEW_COUNTER);
		i.putExtra(INTENT_EXTRA_FEATURE_NAME, featureName);
		i.setPackage(ctx.getPackageName());
		ctx.sendBroadcast(i);
	}

}
