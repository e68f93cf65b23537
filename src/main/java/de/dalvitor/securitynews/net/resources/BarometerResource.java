/*
 * Fetches barometer entries from a fixed endpoint and delivers them as a BarometerDTO array
 * through the HttpResponseHandler base. getBarometers puts the start timestamp, app version and
 * origin in the query string and sends the registration id as a POST form body. One static client
 * and one static mapper, set up once in the static initializer, serve every call. The inner
 * handler supplies only the parsing step, and the caller's BarometerDataHandler goes to the base
 * constructor. buildBarometerIntent creates the matching DataService intent with the timestamp,
 * action and origin extras.
 */
package de.dalvitor.securitynews.net.resources;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import de.dalvitor.securitynews.dto.BarometerDTO;
import de.dalvitor.securitynews.net.ResourceResultIntent;
import de.dalvitor.securitynews.net.handler.data.BarometerDataHandler;
import de.dalvitor.securitynews.net.handler.response.HttpResponseHandler;
import de.dalvitor.securitynews.net.service.DataService;
import de.dalvitor.securitynews.net.util.ServerUrl;
import de.dalvitor.securitynews.util.Logger;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;

public class BarometerResource implements ResourceResultIntent {
    private static final String LOG_TAG = BarometerResource.class
	    .getSimpleName();

    /**
     * REQUEST url parameter. Most recent bulletin timestamp
     */
    public static final String PARAM_START_TS = "start";
    /**
     * Used both as the query parameter name and as the intent extra key for the origin.
     */
    public static final String EXTRA_ORIGIN = "origin";

    public static final String ACTION_GET_BAROMETERS = "getBarometers";

    public static final String INTENT = "de.dalvitor.securitynews.NEW_BAROMETER_DATA_ARRIVED";
    public static final IntentFilter INTENT_FILTER = new IntentFilter(INTENT);

    private static final String URL = "https://www.portal.example/barometer12/clients/android/1/barometer-android/www/baro.php";

    private static AsyncHttpClient sClient;

    private static ObjectMapper sMapper = new ObjectMapper();
    
    static{
    	// Set up once when the class loads, so every response handler shares a mapper that ignores
    	// unknown JSON properties.
    	sClient = new AsyncHttpClient();
        sMapper.configure(
		    DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES,
		    false);
    }

    public void getBarometers(int startTS, String registrationId,
	    String appVersion, String origin, BarometerDataHandler resultHandler) {
	
		RequestParams getParams = new RequestParams();
		getParams.put(PARAM_START_TS, Integer.toString(startTS));
		getParams.put(DataService.PARAM_APP_VERSION, appVersion);
		getParams.put(EXTRA_ORIGIN, origin);
	
		RequestParams postParams = new RequestParams();
		// A null registration id is sent as an empty string, so the POST parameter is always
		// present.
		postParams.put(DataService.PARAM_REG_ID, registrationId != null ? registrationId : "");
	
		Logger.i(LOG_TAG, "Abruf mit lokalen Timestamp " + startTS);
	
		// getUrlWithQueryString with true appends the GET parameters to the URL, so one request
		// carries both query parameters and a form body; startTS 0 becomes start=0 in the query.
		sClient.post(AsyncHttpClient.getUrlWithQueryString(true, ServerUrl.of(URL), getParams),
			    postParams, new BarometerHttpResponseHandler(resultHandler));
    }

    public static Intent buildBarometerIntent(Context context, int startTS,
	    String origin) {
	Intent intent = new Intent(context, DataService.class);
	// Kept as an int extra, while the request itself sends it as a string.
	intent.putExtra(PARAM_START_TS, startTS);
	intent.putExtra(DataService.EXTRA_ACTION, ACTION_GET_BAROMETERS);
	intent.putExtra(EXTRA_ORIGIN, origin);

	return intent;
    }

    private class BarometerHttpResponseHandler extends HttpResponseHandler {
	public BarometerHttpResponseHandler(Handler handler) {
	    super(handler);
	}

	@Override
	public Object processReceivedData(String receivedData)
		throws JSONException, JsonMappingException, JsonParseException,
		IOException {
	    // A body that is not a BarometerDTO array throws one of the declared exceptions, and the
	    // error is left to HttpResponseHandler.
	    return sMapper.readValue(receivedData, BarometerDTO[].class);
	}
    }
}
