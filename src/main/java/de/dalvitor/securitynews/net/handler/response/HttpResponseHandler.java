package de.dalvitor.securitynews.net.handler.response;

import android.os.Handler;
import android.os.Message;

import com.loopj.android.http.AsyncHttpResponseHandler;

import de.dalvitor.securitynews.constants.ErrorConstants;
import de.dalvitor.securitynews.constants.HttpConstants;
import de.dalvitor.securitynews.net.error.ResponseErrorHandler;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.json.JSONException;

/**
 * <b>Project:</b> Security News<br>
 * <p/>
 * Grundklasse für mögliche Antworten von Server bei Abfrage mit Fehlerbehandlung<br>
 */
public abstract class HttpResponseHandler extends AsyncHttpResponseHandler
        implements HttpConstants, ErrorConstants {

    /**
     * Handler welche die Daten empfängt
     */
    private Handler mDataReceiver;

    /**
     * Konstruktor
     *
     * @param dataReceiver
     * 		Handler der Daten empfängt
     */
    public HttpResponseHandler(Handler dataReceiver) {
        mDataReceiver = dataReceiver;
    }

    @Override
    public void onSuccess(String response) {
        // Taken from the global message pool. Once sendMessage hands it over below, this instance
        // must not be touched again.
        Message msg = Message.obtain();

        try {
            // 200 marks a parsed result. Any exception from processReceivedData, runtime ones
            // included, turns into -4 instead.
            msg.what = HTTP_STATUS_CODE_OK;
            msg.obj = processReceivedData(response);
        } catch (Exception e) {
            // Fehler bei der Verarbeitung der empfangenen Daten
            msg.what = ERROR_CODE_PARSING;
            // getMessage() can be null, so receivers of a -4 message must accept a null obj.
            msg.obj = e.getMessage();
        }

        // mDataReceiver must be non-null. The constructor stores it unchecked.
        mDataReceiver.sendMessage(msg);
    }

    @Override
    public void onFailure(Throwable error, String content) {
        // Failures skip processReceivedData completely. ResponseErrorHandler decides what the data
        // receiver gets.
        ResponseErrorHandler rHandler = new ResponseErrorHandler(mDataReceiver);
        rHandler.handleError(error, content);
    }

    /**
     * Liefert den {@link Handler} welcher die Daten empfängt zurück
     *
     * @return
     * 		Handler
     */
    public Handler getDataReceiverHandler() {
        return mDataReceiver;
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
    public abstract Object processReceivedData(String responseString)
            throws JSONException, JsonMappingException, JsonParseException, IOException;
}
