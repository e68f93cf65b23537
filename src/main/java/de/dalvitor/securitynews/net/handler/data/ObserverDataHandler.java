package de.dalvitor.securitynews.net.handler.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import de.dalvitor.securitynews.constants.ErrorConstants;
import de.dalvitor.securitynews.constants.HttpConstants;
import de.dalvitor.securitynews.net.broadcastreceiver.ObserverAccountBroadcastReceiver;
import de.dalvitor.securitynews.net.handler.response.ObserverHttpResponseHandler;
import de.dalvitor.securitynews.net.request.RequestRunnable;

/**
 * Abstract class for requests regarding observer members (user interests).
 *
 */
public abstract class ObserverDataHandler extends Handler implements HttpConstants, ErrorConstants {

	/**
	 * Class specific Log-Tag
	 */
	public static final String LOG_TAG = ObserverDataHandler.class.getSimpleName();
	
	/**
	 * Used only for the account error broadcast.
	 */
	private Context context;

	/**
	 * Request object
	 */
	private RequestRunnable mRequest;

	/**
	 * Constructor of the object. Takes a {@link RequestRunnable} object and attaches it
	 * to the {@link ObserverDataHandler}.
	 * 
	 * @param ctx
	 *          current context
	 * @param request
	 *            {@link RequestRunnable}
	 */
	public ObserverDataHandler(Context ctx, RequestRunnable request) {
		this.context = ctx;
		mRequest = request;
	}
	
	@Override
	public void handleMessage(Message msg) {
		boolean requestSucceded = false;
		// A 401 whose text is exactly "Invalid token" triggers the account broadcast instead of
		// handleError, and any other 401 is a plain error. msg.obj must be non-null on every
		// non-200 path because toString is called on it.
		if (msg.what == HTTP_STATUS_CODE_OK) {
			handleObserverData(msg.obj);
			requestSucceded = true;
		} else if (msg.what == HTTP_STATUS_CODE_UNAUTHORIZED && msg.obj.toString().equals(ObserverHttpResponseHandler.RESPONSE_CONTENT_INVALID_TOKEN)) {
			handleUnauthorizedRequest();
		} else {
			handleError(msg.what, msg.obj.toString());
		}

		// Only 200 reports success, so the unauthorized case counts as failed work.
		mRequest.workIsDone(requestSucceded);

		// Quittet den Looper des aktuellen Threads.
		Looper.myLooper().quit();
	}
	
	/**
	 * Receive data from request and process it.
	 * @param data the data to handle.
	 */
	public abstract void handleObserverData(Object data);
	
	/**
	 * Handle errors and give feedback.
	 * Default implementation of abstract class just quits the looper.
	 * @param what The message code to identify the error type.
	 * @param message Long error message.
	 */
	public void handleError(int what, String message) {
		// Overrides that skip super still have the looper quit by handleMessage.
		Looper.myLooper().quit();
	}
	
	/**
	 * Sends an broadcast to inform the user
	 */
	public void handleUnauthorizedRequest() {
		ObserverAccountBroadcastReceiver.doAccountErrorBroadcast(context, ObserverAccountBroadcastReceiver.ACCOUNT_ERROR_INVALID_TOKEN);
	}

}
