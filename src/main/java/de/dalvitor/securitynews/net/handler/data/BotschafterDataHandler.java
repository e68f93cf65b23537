package de.dalvitor.securitynews.net.handler.data;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import de.dalvitor.securitynews.constants.HttpConstants;

public abstract class BotschafterDataHandler extends Handler implements HttpConstants {

	/**
	 * Class specific Log-Tag
	 */
	protected final String LOG_TAG = BotschafterDataHandler.class.getSimpleName();

	@Override
	public void handleMessage(Message msg) {
		// A null message skips both callbacks but still quits the looper. Both callbacks get the
		// whole Message and read what and obj themselves.
		if (msg != null) {
			if (msg.what == HTTP_STATUS_CODE_OK) {
				handleSucceededMessage(msg);
			} else {
				handleErrorMessage(msg);
			}
		}
		
		// Quittet den Looper des aktuellen Threads.
		Looper.myLooper().quit();
		
		// Handler's own implementation does nothing, so this adds no behaviour.
		super.handleMessage(msg);
	}
	
	/**
	 * Method will be called on a success message (code 200).
	 * @param msg
	 *          content of the response
	 */
	public abstract void handleSucceededMessage(Message msg);
	
	/**
	 * Method will be called on error message.
	 * @param msg
	 *          content of the response
	 */
	public abstract void handleErrorMessage(Message msg);

}
