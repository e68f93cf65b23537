package de.dalvitor.securitynews.net.handler.data;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import de.dalvitor.securitynews.constants.HttpConstants;
import de.dalvitor.securitynews.dto.BarometerDTO;

public abstract class BarometerDataHandler extends Handler implements HttpConstants  {
	/**
	 * Class specific Log-Tag
	 */
	protected static final String LOG_TAG = BarometerDataHandler.class.getSimpleName();
	
	/**
	 * Serves exactly one response: after either callback the thread's Looper quits, so it must not
	 * be bound to the main looper.
	 */
	@Override
	public void handleMessage(Message msg) {
		// On 200, msg.obj must be a BarometerDTO array. Otherwise a missing error text becomes "".
		if(msg.what == HTTP_STATUS_CODE_OK) {
			BarometerDTO[] barometerArray = (BarometerDTO[]) msg.obj;
			handleBarometerArray(barometerArray);
		} else {
			String errorMsg = msg.obj != null ? msg.obj.toString() : "";
			handleError(msg.what, errorMsg);
		}
		// Quittet den Looper des aktuellen Threads.
		Looper.myLooper().quit();
	}
	
	/**
	 * Method will be called if receiving data was successful.
	 * @param barometer
	 */
	public abstract void handleBarometerArray(BarometerDTO[] barometer);
	
	/**
	 * Method will be called on error.
	 * @param errorCode
	 * @param errorMessage
	 */
	public abstract void handleError(int errorCode, String errorMessage);
	
}
