package de.dalvitor.securitynews.net.handler.data;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import de.dalvitor.securitynews.constants.HttpConstants;
import de.dalvitor.securitynews.util.Logger;

public abstract class LogoDataHandler extends Handler {
	/**
	 * Class specific Log-Tag
	 */
	public static final String LOG_TAG = LogoDataHandler.class.getSimpleName();

	/**
	 * Time and Date stamp of last modification
	 */
	private String mLastModified;

	@Override
	public void handleMessage(Message msg) {
		// A null message is only logged, and the looper below still quits.
		if (msg != null) {
			if (msg.what == HttpConstants.HTTP_STATUS_CODE_OK) {
				handleReceivedData(msg.obj);
			} else {
				// Unlike the other data handlers, msg.obj is cast to String directly, so errorMsg
				// may be null and a non-String obj fails the cast.
				handleError(msg.what, (String) msg.obj);
			}
		} else {
			Logger.e(LOG_TAG, "Failed to receive the message.");
		}

		// Quittet den Looper des aktuellen Threads.
		Looper.myLooper().quit();
	}

	/**
	 * Kept for callers; this class never reads it.
	 */
	public void setLastModified(String lastModified) {
		mLastModified = lastModified;
	}

	public String getLastModified() {
		return mLastModified;
	}

	/**
	 * Called when the request to the server was successful.
	 * 
	 * @param objectWithData
	 *            {@link Object} depends on the implementation of
	 *            {@link Handler} which handles the logic of the application
	 */
	public abstract void handleReceivedData(Object objectWithData);

	/**
	 * Called in exceptional cases. Handles all information about the error.
	 * 
	 * @param errorType
	 *            {@link Integer} the error type
	 * @param errorMsg
	 *            {@link String} the error message
	 */
	public abstract void handleError(int errorType, String errorMsg);
}
