package de.dalvitor.securitynews.net.handler.data;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import de.dalvitor.securitynews.constants.HttpConstants;
import de.dalvitor.securitynews.dto.NewsDTO;

public abstract class NewsDataHandler extends Handler implements HttpConstants {
	/**
	 * Class specific Log-Tag
	 */
	protected static final String LOG_TAG = NewsDataHandler.class.getSimpleName();

	/**
	 * Success requires code 200 and a NewsDTO array in msg.obj. After either callback the thread's
	 * Looper quits, so the handler serves one response and must not run on the main looper.
	 */
	@Override
	public void handleMessage(Message msg) {
		if (msg.what == HTTP_STATUS_CODE_OK) {
			NewsDTO[] newsArray = (NewsDTO[]) msg.obj;
			handleNewsArray(newsArray);
		} else {
			String errorMsg = msg.obj != null ? msg.obj.toString() : "";
			handleError(msg.what, errorMsg);
		}
		// Quittet den Looper des aktuellen Threads.
		Looper.myLooper().quit();
	}
	
	/**
	 * Method will be called on a successful response from the server 
	 * and contains all received news objects
	 * @param newsArray
	 *           {@link NewsDTO} list of news
	 */
	public abstract void handleNewsArray(NewsDTO[] newsArray);
	
	/**
	 * Method will be called on error response from the server.
	 * @param errorCode
	 *            {@link Integer} error code
	 * @param errorMsg
	 *            {@link String} description of the error
	 */
	public abstract void handleError(int errorCode, String errorMsg);

}
