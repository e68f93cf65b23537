/*
 * Fetches a logo JSON document from a fixed URL and starts FooterLogoService work through intents.
 * updateLogoJson sets an If-Modified-Since header on the shared client and sends a GET. Its
 * handler copies the Last-Modified response header into the LogoDataHandler before the
 * HttpResponseHandler base processes the body, which passes through unparsed as a String.
 * startLogoJsonUpdate and startLogoDownload build the service intents, and the action and extra
 * names are derived from the class's simple name.
 */
package de.dalvitor.securitynews.net.resources;

import android.content.Context;
import android.content.Intent;

import com.loopj.android.http.AsyncHttpClient;

import de.dalvitor.securitynews.constants.HttpConstants;
import de.dalvitor.securitynews.net.handler.data.LogoDataHandler;
import de.dalvitor.securitynews.net.handler.response.HttpResponseHandler;
import de.dalvitor.securitynews.net.service.FooterLogoService;
import de.dalvitor.securitynews.net.util.ServerUrl;
import de.dalvitor.securitynews.util.Logger;
import de.dalvitor.securitynews.util.Utilities;

import java.io.IOException;

import org.apache.http.Header;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.json.JSONException;

/**
 * 
 * Klasse LogoResource<br /> <br /> Rest-Schnittstelle zur Anfrage und
 * Weitergabe des Footer-Logo-Json-Files und des Logo selbst (Bild).<br />
 * 
 * 
 */
public class LogoResource implements HttpConstants {

    private static final String LOG_TAG = LogoResource.class.getSimpleName();

    /**
     * Since LOG_TAG is the simple class name, this value is "LogoResourceUpdate".
     */
    public static final String ACTION_UPDATE_JSON = LOG_TAG + "Update";

    public static final String ACTION_DOWNLOAD_LOGO = LOG_TAG + "Download";

    /**
     * Evaluates to "LogoResourceLastModified"; the other extras follow the same pattern.
     */
    public static final String INTENT_EXTRA_LAST_MODIFIED = LOG_TAG
	    + "LastModified";
    public static final String INTENT_EXTRA_IMG_NAME = LOG_TAG + "ImgName";
    public static final String INTENT_EXTRA_IMG_URL = LOG_TAG + "ImgUrl";

    /**
     * A header added through addHeader stays on this client and goes out with every later request
     * it makes.
     */
    private static AsyncHttpClient sHttpClient = new AsyncHttpClient();

    private Context mContext;

    public LogoResource(Context ctx) {
	mContext = ctx;
    }

    public void updateLogoJson(LogoDataHandler handler) {
	long timestamp = 0;
	Logger.i(LOG_TAG, "Update Logo-Json mit Timestamp " + timestamp);
	// The header value is the timestamp formatted as a date by Utilities.parseTimestampToDate.
	sHttpClient.addHeader(HTTP_HEADER_IF_MODIFIED_SINCE, Utilities.parseTimestampToDate(timestamp));
	sHttpClient.get(ServerUrl.of("https://www.portal.example/fileadmin/sn/logos/logo.json"),
		new LogoJsonHttpResponseHandler(handler));
    }

    public static void startLogoJsonUpdate(Context ctx, long timestamp) {
	Intent i = new Intent(ctx, FooterLogoService.class);
	i.setAction(ACTION_UPDATE_JSON);
	// Stored as a long extra, so the reading side must use a long getter.
	i.putExtra(INTENT_EXTRA_LAST_MODIFIED, timestamp);
	ctx.startService(i);
    }

    public static void startLogoDownload(Context ctx, String imgName, String url) {
	Intent i = new Intent(ctx, FooterLogoService.class);
	i.setAction(ACTION_DOWNLOAD_LOGO);
	i.putExtra(INTENT_EXTRA_IMG_NAME, imgName);
	i.putExtra(INTENT_EXTRA_IMG_URL, url);
	ctx.startService(i);
    }

    private class LogoJsonHttpResponseHandler extends HttpResponseHandler {
	public LogoJsonHttpResponseHandler(LogoDataHandler handler) {
	    super(handler);
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, String content) {
	    // Header names are compared ignoring case, as HTTP defines them; if several headers match,
	    // the last one wins.
	    for (Header h : headers) {
		if (h.getName().equalsIgnoreCase(HTTP_HEADER_LAST_MODIFIED)) {
		    // The cast relies on the constructor having received a LogoDataHandler.
		    LogoDataHandler handler = (LogoDataHandler) getDataReceiverHandler();
		    handler.setLastModified(h.getValue());
		}
	    }
	    // Last-Modified is stored before the base call, so the data handler already has it when
	    // the body is processed.
	    super.onSuccess(statusCode, headers, content);
	}

	@Override
	public Object processReceivedData(String receivedData)
	    throws JSONException, JsonMappingException, JsonParseException,
	    IOException {
	    // The body is returned unchanged, so the data handler receives the raw JSON text.
	    return receivedData;
	}
    }
}
