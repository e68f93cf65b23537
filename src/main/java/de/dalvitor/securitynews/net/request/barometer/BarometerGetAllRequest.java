/*
 * Loads all barometers from a start timestamp onward from the server and stores them locally. The
 * constructor reads the start timestamp and an optional origin from the intent. startRequest
 * passes them to BarometerResource together with the C2DM registration id and the app version
 * code. The handler writes received barometers through BarometerDataSource. Success and failure
 * are both reported as a broadcast on BarometerResource.INTENT, carrying either the received count
 * or the error code and message.
 */
package de.dalvitor.securitynews.net.request.barometer;

import android.content.Context;
import android.content.Intent;

import com.google.android.c2dm.C2DMessaging;

import de.dalvitor.securitynews.dao.BarometerDataSource;
import de.dalvitor.securitynews.dto.BarometerDTO;
import de.dalvitor.securitynews.net.ResourceResultIntent;
import de.dalvitor.securitynews.net.handler.data.BarometerDataHandler;
import de.dalvitor.securitynews.net.request.RequestRunnable;
import de.dalvitor.securitynews.net.resources.BarometerResource;
import de.dalvitor.securitynews.util.Logger;
import de.dalvitor.securitynews.util.Utilities;

/**
 * Klasse, die das Request-Runnable implementiert, um alle Barometer eines bestimmten Zeitraums neu
 * vom Server zu laden.
 * 
 */

public class BarometerGetAllRequest extends RequestRunnable {

    /**
     * Start timestamp for the query; it is 0 when the intent has no PARAM_START_TS extra.
     */
    private int mStartTs;
    private String mRequestOrigin;

    public BarometerGetAllRequest(Context context, Intent intent) {
        super(context);
        mStartTs = intent.getIntExtra(BarometerResource.PARAM_START_TS,
                0);
        // May be null; startRequest then sends an empty string as the origin.
        mRequestOrigin = intent.getStringExtra(BarometerResource.EXTRA_ORIGIN);
    }

    @Override
    protected void startRequest() {
        Logger.i(BarometerGetAllRequest.class.getSimpleName());
        BarometerResource bRes = new BarometerResource();
        // The registration id and version code are read when the request starts, not in the
        // constructor.
        bRes.getBarometers(mStartTs, C2DMessaging.getRegistrationId(mContext),
                Utilities.getVersionCodeAsString(mContext),
                mRequestOrigin != null ? mRequestOrigin : "", getDataHandler());
    }

    private BarometerDataHandler getDataHandler() {
        return new BarometerDataHandler() {

            // Both outcomes use the same BarometerResource.INTENT, so receivers tell them apart by
            // the extras: error code and message here, received count below.
            @Override
            public void handleError(int statusCode, String message) {
                Logger.e(LOG_TAG, "Fehler beim Abruf der Barometer.");
                // Fehler per Broadcast melden
                mContext.sendBroadcast(new Intent(BarometerResource.INTENT)
                        .putExtra(ResourceResultIntent.INTENT_EXTRA_ERROR_CODE, statusCode).putExtra(ResourceResultIntent.INTENT_EXTRA_ERROR_MSG, message));
            }

            @Override
            public void handleBarometerArray(BarometerDTO[] baroArray) {
                // baroArray must be non-null. An empty array still reaches the store and is
                // broadcast as a count of 0.
                Logger.i(LOG_TAG, baroArray.length + " Barometer empfangen.");
                // Barometer in DB speichern
                BarometerDataSource barometerStore = new BarometerDataSource(mContext);
                barometerStore.addBarometerArray(baroArray);

                // Anzahl per Broadcast melden
                mContext.sendBroadcast(new Intent(BarometerResource.INTENT)
                        .putExtra(ResourceResultIntent.INTENT_EXTRA_RECEIVED_COUNT, baroArray.length));
            }
        };
    }
}
