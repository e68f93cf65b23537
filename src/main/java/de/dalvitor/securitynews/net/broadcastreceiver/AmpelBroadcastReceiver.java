package de.dalvitor.securitynews.net.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class AmpelBroadcastReceiver extends BroadcastReceiver {

	private static final String LOG_TAG = AmpelBroadcastReceiver.class.getSimpleName();

	private static final String INTENT = "de.dalvitor.securitynews.AMPEL_BROADCAST";

	private static final String ACTION_RECEIVED = LOG_TAG + "ActionReceived";
	private static final String ACTION_ERROR = LOG_TAG + "ActionError";

	private static final String EXTRA_RESULT = LOG_TAG + "ExtraResult";

	/**
	 * The filter holds INTENT plus both actions. Sent intents carry only the action set through
	 * setAction, which replaces INTENT.
	 */
	public static final IntentFilter INTENT_FILTER = new IntentFilter(INTENT);

	static {
		INTENT_FILTER.addAction(ACTION_RECEIVED);
		INTENT_FILTER.addAction(ACTION_ERROR);
	}

	/**
	 * Method to be implemented by the subclass receiver of the
	 * {@link AmpelBroadcastReceiver}.
	 *
	 * @param isFresh
	 */
	public abstract void onReceivedAmpel(boolean isFresh);

	public abstract void onReceivedError();

	@Override
	public void onReceive(Context context, Intent intent) {
		// A received action without the result extra is ignored, so the default of true is only a
		// fallback.
		if (intent.getAction().equals(ACTION_RECEIVED) && intent.hasExtra(EXTRA_RESULT)) {
			onReceivedAmpel(intent.getBooleanExtra(EXTRA_RESULT, true));
		}
		else if (intent.getAction().equals(ACTION_ERROR)) {
			onReceivedError();
		}
	}

	/**
	 * Convenient Method to send a broadcast, that indicates that the
	 * {@link AmpelBroadcastReceiver} should receive that a new traffic light
	 * value has been received.
	 *
	 * @param ctx
	 * @param isFresh
	 */
	public static void doReceivedAmpelBroadcast(Context ctx, boolean isFresh) {
		Intent i = new Intent(INTENT);
		i.setAction(ACTION_RECEIVED);
		i.putExtra(EXTRA_RESULT, isFresh);
		// setPackage limits delivery to receivers inside this app.
		i.setPackage(ctx.getPackageName());
		ctx.sendBroadcast(i);
	}

	public static void doAmpelErrorBroadcast(Context ctx) {
		Intent i = new Intent(INTENT);
		i.setAction(ACTION_ERROR);
		i.setPackage(ctx.getPackageName());
		ctx.sendBroadcast(i);
	}

	/**
	 * Uses the shared static filter. The same context must later unregister this receiver.
	 */
	public void registerReceiver(Context ctx) {
		ctx.registerReceiver(this, INTENT_FILTER);
	}
}
