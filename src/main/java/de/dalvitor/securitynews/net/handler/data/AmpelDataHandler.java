package de.dalvitor.securitynews.net.handler.data;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import de.dalvitor.securitynews.constants.HttpConstants;

/**
 * Abstract class as template for connection response
 * handler regarding schwachstellenanmpel.
 * 
 *
 */
public abstract class AmpelDataHandler extends Handler implements HttpConstants {
	
	/**
	 * Class specific Log-Tag
	 */
	protected static final String LOG_TAG = AmpelDataHandler.class.getSimpleName();
	
	/**
	 * Serves exactly one response: after either callback the current thread's Looper quits, so it
	 * must not be bound to the main looper.
	 */
	@Override
	public void handleMessage(Message msg) {
		// On 200, msg.obj must be the raw JSON string. On error, a missing text becomes "".
		if(msg.what == HTTP_STATUS_CODE_OK) {
			String jsonMsg = (String) msg.obj;
			handleSchwachstellenampelMsg(jsonMsg);
		} else {
			String errorMsg = msg.obj != null ? msg.obj.toString() : "";
			handleError(msg.what, errorMsg);
		}
		// Quittet den Looper des aktuellen Threads.
		Looper.myLooper().quit();
	}
	
	/**
	 * Method will be called if msg was successful.
	 * @param jsonMsg
	 */
	public abstract void handleSchwachstellenampelMsg(String jsonMsg);
	
	/**
	 * Method will be called on error.
	 * @param errorCode
	 * @param errorMessage
	 */
	public abstract void handleError(int errorCode, String errorMessage);
	
	

}
