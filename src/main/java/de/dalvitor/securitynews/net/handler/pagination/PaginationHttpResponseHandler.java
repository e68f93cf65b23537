package de.dalvitor.securitynews.net.handler.pagination;

import com.loopj.android.http.AsyncHttpResponseHandler;

import de.dalvitor.securitynews.constants.ErrorConstants;
import de.dalvitor.securitynews.constants.JsonConstants;
import de.dalvitor.securitynews.util.Utilities;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.apache.http.client.HttpResponseException;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class, which is responsible for handling unspecific request responses (e.g.
 * newsfeed, botschafter...). The necessary content will be forwarded to an own
 * {@link PaginationDataHandler}.
 * 
 */
public abstract class PaginationHttpResponseHandler extends AsyncHttpResponseHandler implements JsonConstants,
        ErrorConstants {
    /**
     * Class specific Log-Tag
     */
    private static final String LOG_TAG = PaginationHttpResponseHandler.class.getSimpleName();

    /**
     * org.json's getString returns the text "null" when "next" is JSON null, so that text marks
     * the last page.
     */
    public static final String PAGINATION_FINISH = "null";

    /**
     * Handler with special abilities for pagination handling.
     */
    private PaginationDataHandler mPaginationDataHandler;

    /**
     * Constructor, which captures the {@link PaginationDataHandler}.
     * 
     * @param paginationDataHandler
     *            {@link PaginationDataHandler} pagination data handler
     */
    public PaginationHttpResponseHandler(PaginationDataHandler paginationDataHandler) {
        mPaginationDataHandler = paginationDataHandler;
    }

    /**
     * Assists the data, which was received from the service, pass to the
     * received data handler.
     * 
     * @param content
     *            {@link String}
     */
    @Override
    public void onSuccess(String content) {
        // The body must be an object with a "results" array and a "next" key. A missing key, a
        // parse failure or an exception in processReceivedData is reported as code -4 with the
        // exception message.
        try {
            JSONObject o = new JSONObject(content);

            String result = o.getJSONArray(JSON_KEY_RESULTS).toString();
            String next = o.getString(JSON_KEY_NEXT);

            // Prozessiert die Daten, welche aus "results" stammen.
            ArrayList<?> data = processReceivedData(result);

            // Sendet diese Daten an den DataHandler, welcher sie in einer
            // ArrayList sammelt.
            mPaginationDataHandler.sendReceivedData(data);

            // The data is already queued, and the next URL or done message follows it in the same
            // queue. So the data handler stores the page before deciding whether to fetch more.
            if (!next.equals(PAGINATION_FINISH)) {
                mPaginationDataHandler.sendNextUrl(next);
            } else {
                mPaginationDataHandler.workIsDone();
            }
        } catch (Exception e) {
            mPaginationDataHandler.sendError(ERROR_CODE_PARSING, e.getMessage());
        }
    }

    /**
     * Method will be called, if the request (e.g.
     * {@link AsyncHttpClient#get(String, RequestParams, AsyncHttpResponseHandler)
     * get}) fails.
     * 
     * @param error
     *            the underlying cause of the failure
     * @param content
     *            the response body, if any
     */
    @Override
    public void onFailure(Throwable error, String content) {
        // error is dereferenced at once, so it must not be null. Codes match ResponseErrorHandler,
        // except that a SocketTimeoutException is not singled out and gets -3.
        String message = error.getMessage();
        int errorCode = ERROR_CODE_DEFAULT;
        if (error instanceof HttpResponseException) {
            errorCode = ((HttpResponseException) error).getStatusCode();
        } else if (error instanceof ConnectException) {
            errorCode = ERROR_CODE_SERVER_UNREACHABLE;
        } else if (error instanceof UnknownHostException) {
            errorCode = ERROR_CODE_UNKNOWN_HOST;
        }
        // Same placeholder as ResponseErrorHandler, so the receiver always gets a non-null text.
        if (message == null) {
            message = "null";
        }
        Utilities.logError(LOG_TAG, "Code: " + errorCode + " Message: " + message);
        mPaginationDataHandler.sendError(errorCode, message);
    }

    /**
     * Returns the data handler.
     * 
     * @return {@link PaginationDataHandler} pagination data handler
     */
    public PaginationDataHandler getPaginationDataHandler() {
        return mPaginationDataHandler;
    }

    /**
     * Method will be called to process the received json string. Must be
     * overwritten, because every service support another data objects
     * (serialization target in {@link ObjectMapper#readValue(String, Class)
     * readValue}).
     * 
     * @param jsonString
     *            {@link String} string with json object
     * @return {@link ArrayList} of generic data objects
     * @throws JsonMappingException
     * @throws JsonParseException
     * @throws IOException
     */
    public abstract ArrayList<?> processReceivedData(String jsonString)
            throws JsonParseException, JsonMappingException, JSONException, IOException;
}
