package de.dalvitor.securitynews.net.error;

import android.os.Handler;
import android.os.Message;

import de.dalvitor.securitynews.constants.JsonConstants;
import de.dalvitor.securitynews.util.Logger;

import org.apache.http.client.HttpResponseException;
import org.json.JSONObject;

/**
 * Class is responsible for handling errors, which may occur during requests for
 * members of user interest observer.
 * 
 */
public class ObserverResponseErrorHandler extends ResponseErrorHandler implements JsonConstants {
    /**
     * Class specific Log-Tag
     */
    private static final String LOG_TAG = ObserverResponseErrorHandler.class.getSimpleName();

    /**
     * Constructor, which captures a given handler for data transmission.
     * 
     * @param receiverHandler
     *            {@link Handler} data handler
     */
    public ObserverResponseErrorHandler(final Handler receiverHandler) {
        super(receiverHandler);
    }

    /**
     * Keeps the status code and fallback text from the base parser and only swaps msg.obj for the
     * "detail" field of a JSON error body.
     */
    @Override
    protected Message parseError(Throwable error, String content) {
        Message msg = super.parseError(error, content);

        if (error != null) {
            // Only HTTP errors carry a server body worth parsing, so network failures keep the
            // exception text.
            if (error instanceof HttpResponseException && content != null) {
                try {
                    JSONObject object = new JSONObject(content);
                    msg.obj = object.getString(JSON_KEY_DETAIL);
                } catch (Exception e) {
                    // A body that is not JSON or has no "detail" only logs a warning, and msg.obj
                    // keeps the base message.
                    Logger.w(LOG_TAG, e.getMessage());
                }
            }
        }
        return msg;
    }
}
