package de.dalvitor.securitynews.net.request.ad;

import android.content.Context;
import android.content.Intent;

import de.dalvitor.securitynews.dao.AdDataSource;
import de.dalvitor.securitynews.dto.AdDTO;
import de.dalvitor.securitynews.net.ResourceResultIntent;
import de.dalvitor.securitynews.net.handler.data.AdDataHandler;
import de.dalvitor.securitynews.net.request.RequestRunnable;
import de.dalvitor.securitynews.net.resources.AdResource;
import de.dalvitor.securitynews.util.Logger;

/**
 * <b>Project:</b> Security News<br>
 * <p/>
 * Führt die Anfrage für Werbung aus<br>
 */
public class AdvertisingGetRequest extends RequestRunnable {

    /**
     * Zeitpunkt, von welchem neue Werbung angeschaut werden soll
     */
    private int mStartTs;

    /**
     * Konstruktor
     *
     * @param context
     * 		Android-Kontext
     * @param intent
     * 		Enthält den mStartTs-Übergabeparameter
     */
    public AdvertisingGetRequest(Context context, Intent intent) {
        super(context);
        // Without a "start" extra the timestamp is 0.
        mStartTs = intent.getIntExtra(AdResource.PARAM_START_TS, 0);
    }

    @Override
    protected void startRequest() {
        Logger.i(AdvertisingGetRequest.class.getSimpleName());
        // Lädt neu Werbung herunter und verarbeitet diese
        new AdResource().getAdsByTimestamp(mStartTs, getDataHandler());
    }

    /**
     * Liefert einen AdDataHandler, welcher angeforderte Werbung annimmt und verarbeitet
     *
     * @return
     * 		AdDataHandler
     */
    private AdDataHandler getDataHandler() {
        // A new handler is built for every request. It uses mContext for database access and
        // broadcasts.
        return new AdDataHandler() {
            @Override
            public void handleError(int errorCode, String errorMsg) {
                // Fehlerbehandlung -> Sende Broadcast, in diesem Fall mit Errorcode und Fehlertext

                mContext.sendBroadcast(new Intent(AdResource.INTENT)
                                .putExtra(ResourceResultIntent.INTENT_EXTRA_ERROR_CODE, errorCode)
                                .putExtra(ResourceResultIntent.INTENT_EXTRA_ERROR_MSG, errorMsg)
                );
            }

            @Override
            public void handleAdArray(AdDTO[] ads) {
                // Wenn Ads empfangen wurden -> Speichere sie in die DB

                if (ads != null) {
                    Logger.i(LOG_TAG, "Anzahl empfangener Werbung: " + ads.length);
                    // An empty array stores nothing and sends no broadcast, so listeners hear
                    // nothing for that case.
                    if (ads.length > 0) {
                        new AdDataSource(mContext).addAdArray(ads);

                        // Same action as the error broadcast. Receivers tell them apart by
                        // receivedCount versus errorCode. This is sent only after the ads are
                        // stored.
                        mContext.sendBroadcast(new Intent(AdResource.INTENT)
                                .putExtra(ResourceResultIntent.INTENT_EXTRA_RECEIVED_COUNT, ads.length));
                    }
                } else {
                    // A null array is only logged. No broadcast is sent.
                    Logger.e(LOG_TAG, "Array ist null.");
                }
            }
        };
    }
}
