package de.dalvitor.securitynews.net.handler.response;

import android.os.Handler;

import de.dalvitor.securitynews.net.error.ObserverResponseErrorHandler;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.json.JSONException;

/**
 * <b>Project:</b> Security News<br>
 * <p/>
 * Grundklasse für mögliche Antworten von Server bei Abfrage mit Fehlerbehandlung<br>
 * Hierbei geht es um den Rückgabe-Header des Observers<br>
 */
public abstract class ObserverHttpResponseHandler extends HttpResponseHandler {
    private static final String LOG_TAG = ObserverHttpResponseHandler.class.getSimpleName();
    // Spezifische Mitteilungen (als Content des Responsestrings)
    public static final String RESPONSE_CONTENT_INVALID_TOKEN = "Invalid token";
    /**
     * Kept apart from the invalid-token text so an expired token and a wrong token stay
     * distinguishable.
     */
    public static final String RESPONSE_CONTENT_OTT_EXPIRED = "Token expired";
    public static final String RESPONSE_CONTENT_INVALID_CREDENTIALS = "Invalid username/password";


    /**
     * Konstruktor
     *
     * @param dataReceiver
     * 		Handler der Daten empfängt
     */
    public ObserverHttpResponseHandler(Handler dataReceiver) {
        super(dataReceiver);
    }

    /**
     * Success handling is inherited unchanged. Only the failure route differs, going to
     * ObserverResponseErrorHandler instead of the base ResponseErrorHandler.
     */
    @Override
    public void onFailure(Throwable error, String content) {
        // Reuses the same data receiver as the success path, so one Handler gets both parsed
        // results and observer error messages.
        ObserverResponseErrorHandler eHandler = new ObserverResponseErrorHandler(getDataReceiverHandler());
        eHandler.handleError(error, content);
    }

    /**
     * Verarbeitet den String welcher durch den Server geliefert wurde und
     * liefert ein entsprechend des Requesttyps korrektes Dto zurück, welches
     * versendet werden kann
     *
     * @param responseString
     * 		String welcher die Antwort des Servers darstellt
     *
     * @return
     * 		Object welches das mögliche Ergebnis des Requests darstellt (kann völlig leer sein
     * 		oder eine PO/ODO Liste enthalten)
     */
    @Override
    public abstract Object processReceivedData(String responseString)
            throws JSONException, JsonMappingException, JsonParseException, IOException;
}
