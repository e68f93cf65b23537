package de.dalvitor.securitynews.net.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import de.dalvitor.securitynews.constants.ErrorConstants;

public abstract class BotschafterBroadcastReceiver extends BroadcastReceiver implements ErrorConstants {

	private static final String LOG_TAG = BotschafterBroadcastReceiver.class.getSimpleName();

	private static final String INTENT = "de.dalvitor.securityNews.BOTSCHAFTER_BROADCAST";

	private static final String ACTION_RECEIVED = LOG_TAG + "ActionBotschafterReceived";
	private static final String ACTION_ERROR = LOG_TAG + "ActionBotschafterError";

	private static final String EXTRA_ZIPCODE = "extraZipcode";
	private static final String EXTRA_COUNT = "extraCount";
	private static final String EXTRA_ERROR_CODE = "extraErrorCode";

	/**
	 * The static block adds both actions once. Sent intents carry only the action given to
	 * setAction, not INTENT.
	 */
	public static final IntentFilter INTENT_FILTER_BOTSCHAFTER = new IntentFilter(INTENT);

	static {
		INTENT_FILTER_BOTSCHAFTER.addAction(ACTION_RECEIVED);
		INTENT_FILTER_BOTSCHAFTER.addAction(ACTION_ERROR);
	}

	/**
	 * Method to be implemented by the subclass receiver of the {@link BotschafterBroadcastReceiver}.
	 *
	 * @param zipcode
	 * 		contains the zipcode, the num of Botschafter was requested for.
	 * @param numOfBotschafter
	 * 		contains the number of found Botschafter for the given zipcode.
	 */
	public abstract void handleReceivedBotschafter(String zipcode, int numOfBotschafter);

	public abstract void handleError(int errorCode);

	@Override
	public void onReceive(Context ctx, Intent intent) {
		String intentAction = intent.getAction();
		// An intent without an action is ignored rather than failing on equals.
		if (intentAction != null) {
			if (intent.getAction().equals(ACTION_RECEIVED)) {
				// If the extras are missing, this passes a null zipcode and a count of 0.
				handleReceivedBotschafter(intent.getStringExtra(EXTRA_ZIPCODE), intent.getIntExtra(EXTRA_COUNT, 0));
			}
			else if (intent.getAction().equals(ACTION_ERROR)) {
				// -3 is passed on when the sender put no error code.
				handleError(intent.getIntExtra(EXTRA_ERROR_CODE, ERROR_CODE_DEFAULT));
			}
		}
	}

	/**
	 * Convenient Method to send a broadcast, that indicates that the {@link BotschafterBroadcastReceiver} should receive
	 * that a new request for given zipcode has been answered.
	 *
	 * @param ctx
	 * @param zipcode
	 * @param numOfBotschafter
	 */
	public static void doBotschafterReceivedBroadcast(Context ctx, String zipcode, int numOfBotschafter) {
		// setPackage keeps the broadcast inside this app. Zipcode and count are read back by
		// onReceive under the same keys.
		Intent i = new Intent(INTENT);
		i.setAction(ACTION_RECEIVED);
		i.putExtra(EXTRA_ZIPCODE, zipcode);
		i.putExtra(EXTRA_COUNT, numOfBotschafter);
		i.setPackage(ctx.getPackageName());
		ctx.sendBroadcast(i);
	}

	/**
	 * Method to send a error broadcast, that indicates that the {@link BotschafterBroadcastReceiver} should call its
	 * handleError(int) method to allow the application to handle errors concerning the Botschafter requests.
	 *
	 * @param ctx
	 * @param errorCode
	 */
	public static void doBotschafterErrorBroadcast(Context ctx, int errorCode) {
		// Always puts the error code, so receivers only see -3 when another sender leaves it out.
		Intent i = new Intent(INTENT);
		i.setAction(ACTION_ERROR);
		i.putExtra(EXTRA_ERROR_CODE, errorCode);
		i.setPackage(ctx.getPackageName());
		ctx.sendBroadcast(i);
	}
}
