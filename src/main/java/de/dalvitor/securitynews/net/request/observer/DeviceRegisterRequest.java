/*
 * Sends this device's messaging registration id and an auth token from the starting intent to the
 * server, to couple the device with an observer account. On success the server returns a secret,
 * which is stored as the local coupling. Then two receivers are told the device was added, and the
 * initial data fetch starts. On failure the known server error texts are mapped to app error codes
 * and sent as an error broadcast.
 */
package de.dalvitor.securitynews.net.request.observer;

import android.content.Context;
import android.content.Intent;

import com.google.android.c2dm.C2DMessaging;

import de.dalvitor.securitynews.manager.ObserverAuthManager;
import de.dalvitor.securitynews.net.broadcastreceiver.ObserverAccountBroadcastReceiver;
import de.dalvitor.securitynews.net.broadcastreceiver.ObserverAddDeviceBroadcastReceiver;
import de.dalvitor.securitynews.net.handler.data.ObserverDataHandler;
import de.dalvitor.securitynews.net.handler.response.ObserverHttpResponseHandler;
import de.dalvitor.securitynews.net.intent.ObserverResourceIntent;
import de.dalvitor.securitynews.net.request.RequestRunnable;
import de.dalvitor.securitynews.net.resources.ObserverResource;
import de.dalvitor.securitynews.util.Logger;

/**
 * Registriert das Gerät beim Server. Mit diesem Request
 * wird auch die Übertragung der ersten Daten gestartet.
 */
public class DeviceRegisterRequest extends RequestRunnable{

    private static final String LOG_TAG = DeviceRegisterRequest.class.getSimpleName();

    private String mAuthToken;

    /**
     * The intent must carry extras with the auth token, because getExtras() is read directly.
     */
    public DeviceRegisterRequest(Context context, Intent intent) {
        super(context);
        mAuthToken = intent.getExtras().getString(ObserverResourceIntent.PARAM_AUTH_TOKEN);
    }

    @Override
    protected void startRequest() {
        Logger.i(LOG_TAG);
        ObserverResource resource = new ObserverResource(mContext);
        // Unlike the other observer requests, the resource here is built without a stored auth
        // token, because the device has no coupling yet; the token from the intent goes along with
        // the registration call.
        resource.registerDevice(C2DMessaging.getRegistrationId(mContext),
                mAuthToken,
                getDataHandler());
    }


    private ObserverDataHandler getDataHandler(){
        return new ObserverDataHandler(mContext, this){
            @Override
            public void handleObserverData(Object observerData) {
                Logger.i(LOG_TAG, "Authentifizierung erfolgreich.");
                // On success the server data is the coupling secret as a String, which is why it
                // is cast before handleDeviceAdded is called.
                handleDeviceAdded((String) observerData);
            }

            @Override
            public void handleError(int errorCode, String errorMessage) {
                Logger.e(LOG_TAG, "Authentifizierung gescheitert.");

                // Starts from the code passed in, so an error text that matches none of the three
                // checks keeps that original code in the broadcast.
                int responseCode = errorCode;

                // Je nach Response-String des Servers wird der entsprechende
                // Fehlercode per Broadcast gesendet.
                if(errorMessage.equals(ObserverHttpResponseHandler.RESPONSE_CONTENT_INVALID_TOKEN)){
                    // For example, a response whose content equals RESPONSE_CONTENT_OTT_EXPIRED is
                    // sent as ERROR_CODE_OBSERVER_OTT_EXPIRED, whatever the HTTP code was.
                    responseCode = ERROR_CODE_OBSERVER_INVALID_OTT;

                }else if(errorMessage.equals(ObserverHttpResponseHandler.RESPONSE_CONTENT_INVALID_CREDENTIALS)){
                    responseCode = ERROR_CODE_OBSERVER_INVALID_CREDENTIALS;

                }else if(errorMessage.equals(ObserverHttpResponseHandler.RESPONSE_CONTENT_OTT_EXPIRED)){
                    responseCode = ERROR_CODE_OBSERVER_OTT_EXPIRED;
                }

                // Only the add-device receiver gets errors; the account receiver is told only on
                // success.
                ObserverAddDeviceBroadcastReceiver.doErrorBroadcast(DeviceRegisterRequest.this.mContext, responseCode);
            }
        };
    }


    /**
     * Stellt die Kopplung auf dem Client her.
     * @param secret secret
     */
    private void handleDeviceAdded(String secret){
        // Kopplung herstellen
        ObserverAuthManager aManager = new ObserverAuthManager(mContext);
        // The secret is stored before the broadcasts and the initial fetch, so both of them run
        // with the coupling already enabled.
        aManager.enableCoupling(secret);

        // Erfolgs-Nachricht an die beiden BroadcastRecevier senden
        ObserverAddDeviceBroadcastReceiver.doDeviceAddedBroadcast(mContext);
        // The initial requests start only after both receivers have been told.
        ObserverAccountBroadcastReceiver.doDeviceAddedBroadcast(mContext);

        // Initialen Abruf starten
        ObserverResource.doInitialRequests(mContext,
                "Initialer Abruf der Daten vom Server im DataService.");
    }
}
