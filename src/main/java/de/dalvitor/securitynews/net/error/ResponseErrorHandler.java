package de.dalvitor.securitynews.net.error;

import android.os.Handler;
import android.os.Message;

import de.dalvitor.securitynews.constants.ErrorConstants;
import de.dalvitor.securitynews.constants.HttpConstants;
import de.dalvitor.securitynews.util.Logger;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.client.HttpResponseException;

/**
 * Class is responsible for handling errors, which may occur during requests.
 * 
 */
public class ResponseErrorHandler implements HttpConstants, ErrorConstants {
	/**
	 * Class specific Log-Tag
	 */
	private static final String LOG_TAG = ResponseErrorHandler.class.getSimpleName();

	/**
	 * Every parsed error is sent to this handler, so it must not be null when handleError runs.
	 */
	protected Handler mDataReceiver;

	/**
	 * Constructor, which captures a given handler for data transmission.
	 * 
	 * @param receiverHandler
	 *            {@link Handler} data handler
	 */
	public ResponseErrorHandler(final Handler receiverHandler) {
		mDataReceiver = receiverHandler;
	}

	/**
	 * Method will be called, if an exception is caused.
	 * 
	 * @param error
	 *            {@link Throwable}
	 * @param content
	 *            {@link String}
	 */
	public void handleError(Throwable error, String content) {
		// parseError runs on the caller's thread. The receiver handles the message later on its
		// own looper.
		Message msg = parseError(error, content);
		Logger.e(LOG_TAG, "Code: " + msg.what + " - Message: " + msg.obj);
		mDataReceiver.sendMessage(msg);
	}

	/**
	 * Method is responsible for parsing the incoming error from the network
	 * request. Will be overwritten by the children of this class, if some extra
	 * data is intended to parse.
	 * 
	 * @param error
	 *            {@link Throwable}
	 * @param content
	 *            {@link String}
	 * @return {@link Message} intercepted object with parsed data
	 */
	protected Message parseError(Throwable error, String content) {
		// An obtained message starts with what 0, so a null error is delivered with code 0.
		Message msg = Message.obtain();
		if (error != null) {
			msg.obj = error.getMessage();
			// Codes are the HTTP status for server errors, -1 for a refused connection or a
			// timeout, -2 for an unknown host and -3 for anything else.
			if (error instanceof HttpResponseException) {
				msg.what = ((HttpResponseException) error).getStatusCode();
			} else if (error instanceof ConnectException || error instanceof SocketTimeoutException) {
				msg.what = ERROR_CODE_SERVER_UNREACHABLE;
			} else if (error instanceof UnknownHostException) {
				msg.what = ERROR_CODE_UNKNOWN_HOST;
			} else {
				msg.what = ERROR_CODE_DEFAULT;
			}
		} else {
			Logger.e(LOG_TAG, "Fehler beim Parsen des Fehlers.");
		}
		// The text "null" stands in for a missing message, so receivers can always call toString
		// on msg.obj.
		if(msg.obj == null) {
			msg.obj = "null";
		}
		return msg;
	}
}
