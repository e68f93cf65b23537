/*
 * Dispatches a result broadcast to onError or onSuccess using the ResourceResultIntent extra keys,
 * and logs a warning for every intent it receives.
 */
package de.dalvitor.securitynews.net.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.dalvitor.securitynews.net.ResourceResultIntent;
import de.dalvitor.securitynews.util.Utilities;

public abstract class DSBroadcastReceiver extends BroadcastReceiver {

	private final static String LOG_TAG = DSBroadcastReceiver.class.getName();

	public abstract void onError(int errorCode, String errorMsg);

	public abstract void onSuccess(int receivedCount);

	@Override
	public void onReceive(Context context, Intent intent) {
		Utilities.logWarning(LOG_TAG, "BROAAAADCAAAAAAST!!!!!111");
		// The presence of the error code extra alone selects the error path. Otherwise the
		// received count is read, and like the error code it defaults to -404 when absent.
		if (intent.hasExtra(ResourceResultIntent.INTENT_EXTRA_ERROR_CODE)) {
			onError(intent.getIntExtra(ResourceResultIntent.INTENT_EXTRA_ERROR_CODE, -404),
					intent.getStringExtra(ResourceResultIntent.INTENT_EXTRA_ERROR_MSG));
		}
		else {
			onSuccess(intent.getIntExtra(ResourceResultIntent.INTENT_EXTRA_RECEIVED_COUNT, -404));
		}
	}
}
