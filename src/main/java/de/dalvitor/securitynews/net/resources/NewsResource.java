package de.dalvitor.securitynews.net.resources;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import de.dalvitor.securitynews.dto.NewsDTO;
import de.dalvitor.securitynews.net.ResourceResultIntent;
import de.dalvitor.securitynews.net.handler.data.NewsDataHandler;
import de.dalvitor.securitynews.net.handler.response.HttpResponseHandler;
import de.dalvitor.securitynews.net.service.DataService;
import de.dalvitor.securitynews.net.util.ServerUrl;
import de.dalvitor.securitynews.util.Logger;
import de.dalvitor.securitynews.util.Utilities;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;

public class NewsResource implements ResourceResultIntent {

	private final static String LOG_TAG = NewsResource.class.getSimpleName();

	public static final String ACTION_GET_ITEMS_BY_CATEGORY = "newsGetItems";
	public static final String INTENT = "de.dalvitor.securitynews.NEW_NEWS_ARRIVED";
	private static final String URL = "https://www.news-portal.example/barometer12/clients/android/1/barometer-android/www/news.php";

	/**
	 * Matches broadcasts sent with the INTENT action.
	 */
	public final static IntentFilter INTENT_FILTER = new IntentFilter(INTENT);
	public static final String PARAM_CATEGORIES = "categories";
	public static final String PARAM_START_TS = "start";

	// extras set by buildNewsByCatIntent
	public static final String EXTRA_ORIGIN = "origin";
	public static final String EXTRA_SHOW_NOTIFICATION = "showNotification";

	/**
	 * The client and mapper are static, so every NewsResource instance shares them.
	 */
	private static AsyncHttpClient sClient = new AsyncHttpClient();
	private static ObjectMapper sMapper = new ObjectMapper();

	static {
		// Unknown JSON properties are ignored, so extra fields in the server response do not make
		// deserialization fail.
		sMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	private Context mContext;

	public NewsResource(Context ctx) {
		this.mContext = ctx;
	}

	/**
	 * Requests the news in the categories specified by cats, starting at the given timestamp. <br/>
	 * The result will be put in the {@link NewsDataHandler#handleData(Object)}-method as a NewsDTO[]
	 * 
	 * @param cats
	 *            A valid array of category IDs
	 * @param startTime
	 *            The start timestamp
	 * @param registrationId
	 *            The registration id, sent as POST parameter
	 * @param currentAppVersion
	 *            current app version
	 * @param origin
	 *            specifying from where this request is sent
	 * @param handler
	 *            Data handler which provides data received from a request.
	 */
	public void getNewsByCat(int[] cats, int startTime, String registrationId, String currentAppVersion,
			String origin, NewsDataHandler handler) {

		RequestParams getParams = new RequestParams();
		RequestParams postParams = new RequestParams();

		getParams.put(DataService.PARAM_ACTION, ACTION_GET_ITEMS_BY_CATEGORY);
		getParams.put(PARAM_CATEGORIES, Utilities.implode(cats));
		getParams.put(PARAM_START_TS, Integer.toString(startTime));
		getParams.put(DataService.PARAM_APP_VERSION, currentAppVersion);
		getParams.put(DataService.PARAM_ORIGIN, origin);

		// A null registration id is sent as an empty string, so the reg_id POST parameter is
		// always present.
		postParams.put(DataService.PARAM_REG_ID, registrationId == null ? "" : registrationId);

		Logger.i(LOG_TAG, "Rufe News mit Timestamp " + startTime + " ab...");

		// Everything except reg_id travels in the query string; only reg_id goes in the POST body.
		sClient.post(AsyncHttpClient.getUrlWithQueryString(true, ServerUrl.of(URL), getParams), postParams, new NewsHttpResponseHandler(handler));
	}

	/**
	 * Builds a new intent that calls the Data Service with the params appended for {@link #getNewsByCat(int[], int, String, String, String, NewsDataHandler)}
	 * 
	 * @param ctx
	 *            calling context
	 * @param cats
	 *            category IDs
	 * @param origin
	 *            specifying from where this request is sent
	 * @param showNotification
	 *            whether to show a notification
	 * @return An Intent that can be used to call the Data Service
	 */
	public static Intent buildNewsByCatIntent(Context ctx, int[] cats, String origin, boolean showNotification) {
		Intent intent = new Intent(ctx, DataService.class);

		// The extra keys reuse the names of the request parameters ("categories", "action"), so a
		// receiver can read them back under those names.
		intent.putExtra(PARAM_CATEGORIES, cats);
		intent.putExtra(DataService.EXTRA_ACTION, ACTION_GET_ITEMS_BY_CATEGORY);
		intent.putExtra(EXTRA_ORIGIN, origin);
		intent.putExtra(EXTRA_SHOW_NOTIFICATION, showNotification);

		return intent;

	}

	/**
	 * Builds a new intent that calls the Data Service with the params appended for {@link #getNewsByCat(int[], int, String, String, String, NewsDataHandler)}
	 * 
	 * @param ctx
	 *            calling context
	 * @param cats
	 *            category IDs
	 * @param origin
	 *            specifying from where this request is sent
	 * @return An Intent that can be used to call the Data Service
	 */
	public static Intent buildNewsByCatIntent(Context ctx, int[] cats, String origin) {
		// Builds the same intent with the notification flag set to false.
		return buildNewsByCatIntent(ctx, cats, origin, false);
	}

	/**
	 * This is an inner class, so each instance holds a reference to its NewsResource.
	 */
	private class NewsHttpResponseHandler extends HttpResponseHandler {

		public NewsHttpResponseHandler(Handler handler) {
			super(handler);
		}

		@Override
		public Object processReceivedData(String receivedData) throws JSONException, JsonMappingException,
				JsonParseException, IOException {
			// The response body must be a JSON array of news objects. Mapping or parse failures
			// are thrown to HttpResponseHandler instead of being caught here.
			return sMapper.readValue(receivedData, NewsDTO[].class);
		}

	}

}
