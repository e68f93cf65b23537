/*
 * Runs one pull of the Schwachstellenampel. The constructor reads a last-modified value from the
 * starting intent, and startRequest passes it with a data handler to SchwachstellenampelResource.
 * The handler parses any non-empty reply, stores it through SchwachstellenampelDataSource, sends a
 * received broadcast and records the pull time in the default shared preferences. An empty reply
 * keeps the stored Ampel but still broadcasts and records the time. handleError sends an error
 * broadcast instead and writes no timestamp.
 */
package de.dalvitor.securitynews.net.request.ampel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.dalvitor.securitynews.constants.ErrorConstants;
import de.dalvitor.securitynews.dao.SchwachstellenampelDataSource;
import de.dalvitor.securitynews.dto.SchwachstellenampelDTO;
import de.dalvitor.securitynews.json.SchwachstellenampelJSONParser;
import de.dalvitor.securitynews.net.broadcastreceiver.AmpelBroadcastReceiver;
import de.dalvitor.securitynews.net.handler.data.AmpelDataHandler;
import de.dalvitor.securitynews.net.request.RequestRunnable;
import de.dalvitor.securitynews.net.resources.SchwachstellenampelResource;
import de.dalvitor.securitynews.util.Logger;

import java.util.Date;

/**
 * Klasse für den Abruf der Schwachstellen-Ampel-Daten.
 */
public class SchwachstellenampelGetRequest extends RequestRunnable {

    /**
     * Last-modified value sent with the pull. It is null when the intent has no such extra,
     * because getStringExtra returns null in that case.
     */
    private String mLastModified;

    public SchwachstellenampelGetRequest(Context context, Intent intent) {
        super(context);
        mLastModified = intent.getStringExtra(SchwachstellenampelResource.PARAM_LAST_MODIFIED);
    }

    @Override
    protected void startRequest() {
        Logger.i(SchwachstellenampelGetRequest.class.getSimpleName());
        SchwachstellenampelResource amRes = new SchwachstellenampelResource();
        // This only starts the request; results arrive later in the handler built by
        // getDataHandler.
        amRes.getSchwachstellenampel(mLastModified, getDataHandler());
    }

    private AmpelDataHandler getDataHandler() {
        return new AmpelDataHandler() {

            @Override
            public void handleSchwachstellenampelMsg(String ampelStr) {
                SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(mContext);
                // An empty body means the server has nothing newer. Any non-empty string is parsed
                // as a new Ampel. A null string would throw here.
                boolean neueAmpel = ampelStr.length() > 0 ? true : false;
                if (neueAmpel) {
                    Logger.i(LOG_TAG, "Neue Ampel empfangen!");
                    // Variable ampelStr enthält die neuen Daten
                    SchwachstellenampelJSONParser parser = new SchwachstellenampelJSONParser();
                    SchwachstellenampelDTO dto = parser.parseAmpel(ampelStr, mContext,
                            PreferenceManager.getDefaultSharedPreferences(mContext));
                    // A malformed Ampel is handled as a failed pull; the stored one stays.
                    if (dto == null) {
                        // The early return skips both the received broadcast and the pull
                        // timestamp below, so only the error broadcast is sent.
                        handleError(ErrorConstants.ERROR_CODE_PARSING, "Ampel nicht lesbar.");
                        return;
                    }
                    SchwachstellenampelDataSource am = new SchwachstellenampelDataSource(
                            mContext);
                    am.insertSchwachstellenampel(dto);
                } else {
                    Logger.i(LOG_TAG, "Aktuelle Ampel bereits vorhanden.");
                }
                // neueAmpel tells receivers whether a new Ampel was stored (true) or the current
                // one was kept (false).
                AmpelBroadcastReceiver.doReceivedAmpelBroadcast(mContext, neueAmpel);
                // Stores the time of this pull as epoch milliseconds under
                // PREF_AMPEL_PULL_PENDING. commit writes synchronously on the calling thread.
                pm.edit().putLong(SchwachstellenampelResource.PREF_AMPEL_PULL_PENDING, new Date().getTime()).commit();
            }

            @Override
            public void handleError(int code, String msg) {
                // The parse check above also reaches this method. It touches neither the stored
                // Ampel nor the pull timestamp.
                AmpelBroadcastReceiver.doAmpelErrorBroadcast(mContext);
                Logger.e(LOG_TAG, "Fehler beim Abruf der Schwachstellenampel.");
            }
        };
    }
}
