package de.dalvitor.securitynews.net.resources;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import de.dalvitor.securitynews.net.handler.data.AmpelDataHandler;
import de.dalvitor.securitynews.net.handler.response.HttpResponseHandler;
import de.dalvitor.securitynews.net.service.DataService;
import de.dalvitor.securitynews.net.util.ServerUrl;
import de.dalvitor.securitynews.util.Logger;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.json.JSONException;

/**
 * Fetches the Ampel data from a fixed URL. The request is asynchronous, and the raw response goes
 * to the AmpelDataHandler passed to getSchwachstellenampel.
 */
public class SchwachstellenampelResource {

    // --------------------------------------------------------------------
    // C L A S S _ M E M B E R S (private)
    // --------------------------------------------------------------------

    private static final String LOG_TAG = SchwachstellenampelResource.class.getSimpleName();

    // --------------------------------------------------------------------
    // C O N S T A N T S (public)
    // --------------------------------------------------------------------

    public static final String ACTION_GET_SCHWACHSTELLENAMPELN = "schwachstellenampelGetAllItems";
    /**
     * The same key is used as the Intent extra name in buildSchwachstellenampelIntent and as the
     * query parameter name sent to the server.
     */
    public static final String PARAM_LAST_MODIFIED = "lastModified";
    public static final String INTENT = "de.dalvitor.securitynews.NEW_AMPEL_ARRIVED";
    /**
     * A shared static filter that matches only the INTENT action above.
     */
    public static final IntentFilter INTENT_FILTER = new IntentFilter(INTENT);
    public static final String PREF_AMPEL_PULL_PENDING = "ampelPullPending";

    // --------------------------------------------------------------------
    // C O N S T A N T S (private)
    // --------------------------------------------------------------------

    private static final String URL = "https://www.newsportal.example/barometer12/clients/android/1/barometer-android/www/ampel.php";

    // --------------------------------------------------------------------
    // M E M B E R S (private)
    // --------------------------------------------------------------------

    private static AsyncHttpClient sClient = new AsyncHttpClient();

    // --------------------------------------------------------------------
    // Inner class
    // --------------------------------------------------------------------

    private class SchwachstellenampelHttpResponseHandler extends HttpResponseHandler {

        public SchwachstellenampelHttpResponseHandler(Handler mainHandler) {
            super(mainHandler);
        }

        @Override
        public Object processReceivedData(String rawData) throws JSONException, JsonMappingException, JsonParseException, IOException {
            // The response is passed on unparsed as a String. Parsing happens on the handler side.
            return rawData;
        }

    }

    // --------------------------------------------------------------------
    // S T A T I C _ M E T H O D S     (public)
    // --------------------------------------------------------------------

    /**
     * Erzeugt den Intent für den Request nach der aktuellen Ampelinfo.
     * @param context Kontext
     * @param lastModified Zuletzt modifiziert
     * @return Intent mit den notwendigen Daten für den Request
     */

    public static Intent buildSchwachstellenampelIntent(Context context, String lastModified) {
        // DataService dispatches on the "action" extra. The value must equal the literal
        // DataService checks, which routes it to SchwachstellenampelGetRequest.
        Intent i = new Intent(context, DataService.class);
        i.putExtra(DataService.EXTRA_ACTION, ACTION_GET_SCHWACHSTELLENAMPELN);
        i.putExtra(SchwachstellenampelResource.PARAM_LAST_MODIFIED, lastModified);
        return i;
    }

    // --------------------------------------------------------------------
    // M E T H O D S      (public)
    // --------------------------------------------------------------------

    public void getSchwachstellenampel(String lastModified, AmpelDataHandler dataHandler) {

        Logger.i(LOG_TAG, "Rufe Ampel mit lastModified " + lastModified + " ab...");

        final RequestParams getParams = new RequestParams();
        getParams.put(PARAM_LAST_MODIFIED, lastModified);

        // The query string is built into the URL, so no params object is passed to get(). sClient
        // is static and shared by all instances.
        final String url = AsyncHttpClient.getUrlWithQueryString(true, ServerUrl.of(URL), getParams);
        // The handler is a non-static inner class, so it needs an instance of this class. The
        // AmpelDataHandler is passed to it as the main-thread Handler.
        sClient.get(url, new SchwachstellenampelHttpResponseHandler(dataHandler));
    }

}
