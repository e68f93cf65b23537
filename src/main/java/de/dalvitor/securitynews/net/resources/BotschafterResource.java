/*
 * Looks up Botschafter entries for a plz value with a GET to a fixed portal URL and parses the
 * JSON array into BotschafterDTO objects. The result goes to the given data handler through an
 * anonymous HttpResponseHandler. The static client and mapper are created once when the class
 * loads. buildGetBotschafterForPlzIntent builds the DataService intent with the action and plz
 * extras.
 */
package de.dalvitor.securitynews.net.resources;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.loopj.android.http.AsyncHttpClient;

import de.dalvitor.securitynews.dto.BotschafterDTO;
import de.dalvitor.securitynews.net.handler.data.BotschafterDataHandler;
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

public class BotschafterResource {

    public static final String ACTION_BOTSCHAFTER_GET_FOR_ZIPCODE = "actionGetBotschafterForPlz";
    public static final String PARAM_PLZ = "paramPlz";
    public static final String LOG_TAG = BotschafterResource.class.getSimpleName();

    private static AsyncHttpClient sClient;
    private static ObjectMapper sMapper = new ObjectMapper();
    /**
     * Set by the constructor.
     */
    private Context mContext;
    
    static{
    	sClient = new AsyncHttpClient();
        sMapper.configure(
		    DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES,
		    false);
    }
    
    public BotschafterResource(Context ctx) {
	mContext = ctx;
    }

    public void getBotschafterForPlz(String plz,
	    BotschafterDataHandler resultHandler) {
	// Uri.encode percent-escapes the plz value so that spaces or ampersands cannot break the
	// query; for example "12 34" becomes "12%2034".
	String url = "https://www.portal.example/index.php?id=691&tx_ishandwerk_botschafter[plz]="+Uri.encode(plz);
	Logger.i(LOG_TAG, "Rufe Botschafter für " + plz + " ab...");
	// Each call creates a new anonymous handler that only supplies the parsing step; the base
	// class delivers the outcome to resultHandler.
	sClient.get(ServerUrl.of(url),
		new HttpResponseHandler(resultHandler) {

		    @Override
		    public Object processReceivedData(String receivedData)
			    throws JSONException, JsonMappingException,
			    JsonParseException, IOException {
			// A body that is not a JSON array of BotschafterDTO throws, and the exception goes to
			// the base handler.
			return sMapper.readValue(receivedData,
				BotschafterDTO[].class);
		    }
		});
    }

    public static Intent buildGetBotschafterForPlzIntent(Context ctx, String plz) {
    	Intent intent = new Intent(ctx, DataService.class);
    	intent.putExtra(DataService.EXTRA_ACTION, ACTION_BOTSCHAFTER_GET_FOR_ZIPCODE);
        intent.putExtra(PARAM_PLZ, plz);
        return intent;
    }

}
