/*
 * Requests the ad list from a fixed server endpoint and reports the outcome to an Android Handler
 * as a Message. getAdsByTimestamp sends a GET with an action and a start timestamp through one
 * shared AsyncHttpClient. The inner response handler parses the body into an AdDTO array with a
 * shared Jackson mapper. On success it posts the array with what set to the OK status code; on a
 * parse or network failure it posts an error code and a German text instead.
 * buildAdByTimestampIntent builds a DataService intent that carries the same action string and
 * timestamp under the same key names as the request.
 */
package de.dalvitor.securitynews.net.resources;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import de.dalvitor.securitynews.constants.ErrorConstants;
import de.dalvitor.securitynews.constants.HttpConstants;
import de.dalvitor.securitynews.dto.AdDTO;
import de.dalvitor.securitynews.net.ResourceResultIntent;
import de.dalvitor.securitynews.net.handler.data.AdDataHandler;
import de.dalvitor.securitynews.net.service.DataService;
import de.dalvitor.securitynews.net.util.MySSLSocketFactory;
import de.dalvitor.securitynews.net.util.ServerUrl;
import de.dalvitor.securitynews.util.Utilities;

import java.net.ConnectException;

import org.apache.http.client.HttpResponseException;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * 
 * Klasse AdResource<br />
 * <br />
 * Rest-Schnittstelle zur Anfrage und Weitergabe der Werbe-Informationen.<br />
 * 
 * 
 */
public class AdResource implements ResourceResultIntent {
    /**
     * REQUEST url parameter. Most recent bulletin timestamp
     */
    public static final String PARAM_START_TS = "start";

    /**
     * Serves as the action request parameter and as the DataService intent extra, so both paths
     * name the same operation.
     */
    public static final String ACTION_GET_ALL_ADS = "adsGetAllItems";

    public static final String INTENT = "de.dalvitor.securitynews.NEW_ADS_ARRIVED";
    public static final IntentFilter INTENT_FILTER = new IntentFilter(INTENT);

    private static final String URL = "https://203.0.113.12/barometer/barometer-android/dev/www/ad.php";

    /**
     * Shared by all instances, so every ad request and its socket setup go through this one
     * client.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    /**
     * Shared mapper; each response handler turns off failure on unknown JSON properties when it is
     * built, so extra server fields are ignored.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    @SuppressWarnings("deprecation")
	public void getAdsByTimestamp(int startTs, AdDataHandler resultHandler) {
		RequestParams getParams = new RequestParams();
		// For example, startTs 1400 yields the query action=adsGetAllItems&start=1400.
		getParams.put(DataService.PARAM_ACTION, ACTION_GET_ALL_ADS);
		getParams.put(PARAM_START_TS, Integer.toString(startTs));
		
		// Applied to the shared client right before each request, so every call sets it up again.
		MySSLSocketFactory.fixClient(client);

		// The caller gets the result asynchronously through the Message posted by the inner
		// handler, not through a return value.
		client.get(ServerUrl.of(URL), getParams,
				new JSONAdArrayHttpResponseHandler(resultHandler));
	}

    public static Intent buildAdByTimestampIntent(Context context,
	    int startTs) {
	Intent intent = new Intent(context, DataService.class);
	intent.putExtra(DataService.EXTRA_ACTION, ACTION_GET_ALL_ADS);
	// Stored as an int extra, while the HTTP request sends the same value as a string.
	intent.putExtra(PARAM_START_TS, startTs);
	return intent;
    }

    private class JSONAdArrayHttpResponseHandler extends AsyncHttpResponseHandler {
	Handler listHandler;

	public JSONAdArrayHttpResponseHandler(Handler listHandler) {
	    this.listHandler = listHandler;
	    mapper.configure(
		    DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES,
		    false);
	}

	@Override
	public void onSuccess(String content) {
	    // Message.obtain takes a message from the pool; sendMessage below hands it to listHandler.
	    Message msg = Message.obtain();

	    try {
	    	// The whole body must be a JSON array of ad objects; any exception while reading it
	    	// lands in the catch and becomes what = -1.
	    	AdDTO[] list = mapper.readValue(content,
	    			AdDTO[].class);
		msg.what = HttpConstants.HTTP_STATUS_CODE_OK;
		msg.obj = list;
	    } catch (Exception e) {
		msg.what = -1;
		msg.obj = "Fehler beim Lesen der empfangenen Daten.";
	    }
	    listHandler.sendMessage(msg);
		// The parent callback runs only after the result message is queued.
		super.onSuccess(content);
	}

	@Override
	public void onFailure(Throwable error) {
		Message msg = Message.obtain();
		Utilities.logError("sna", "error'd :"+ error.toString());
	    // An HTTP error passes the server status code on as what, for example 404; a refused
	    // connection gets ERROR_CODE_SERVER_UNREACHABLE.
	    if (error instanceof HttpResponseException) {
		msg.what = ((HttpResponseException) error).getStatusCode();
		msg.obj = "Fehler beim Ausführen der aktuellen Operation.";
	    } else if (error instanceof ConnectException) {
		msg.what = ErrorConstants.ERROR_CODE_SERVER_UNREACHABLE;
		msg.obj = "Keine Verbindung zum Server möglich.";
	    }
	    listHandler.sendMessage(msg);
	    super.onFailure(error);
	}
    }

}
