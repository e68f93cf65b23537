package de.dalvitor.securitynews.net.handler.data;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import de.dalvitor.securitynews.constants.HttpConstants;
import de.dalvitor.securitynews.dto.AdDTO;

/**
 * One-shot handler: it quits the current thread's Looper after the first message. It must run on a
 * worker thread with its own Looper, because the main looper cannot be quit.
 */
public abstract class AdDataHandler extends Handler implements HttpConstants {

	/**
	 * Class specific Log-Tag
	 */
	protected static final String LOG_TAG = AdDataHandler.class.getSimpleName();

	@Override
	public void handleMessage(Message msg) {
		// Only 200 counts as success, and then msg.obj must be an AdDTO array or the cast fails.
		// Any other code, including negative network codes, goes to handleError, with "" for a
		// missing text.
		if (msg.what == HTTP_STATUS_CODE_OK) {
			AdDTO[] ads = (AdDTO[]) msg.obj;
			handleAdArray(ads);
		} else {
			String errorMsg = msg.obj != null ? msg.obj.toString() : "";
			handleError(msg.what, errorMsg);
		}
		// Quittet den Looper des aktuellen Threads.
		Looper.myLooper().quit();
		
	}
	
	/**
	 * Method will be called, if receiving data from server was successful.
	 * 
	 * @param ads
	 */
	public abstract void handleAdArray(AdDTO[] ads);
	
	/**
	 * Method will be called, if receiving data from server wasn't successful.
	 * 
	 * @param errorCode
	 *            {@link Integer} code of error
	 * @param errorMessage
	 *            {@link String} human-readable exception message
	 */
	public abstract void handleError(int errorCode, String errorMessage);

}
