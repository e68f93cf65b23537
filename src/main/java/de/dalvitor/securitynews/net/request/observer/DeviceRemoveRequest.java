/*
 * Uncouples this device from the server with the stored auth token and the device's messaging
 * registration id. A null response data counts as success. It removes the local coupling, flags an
 * initial pull for the next start check, deletes all local records, notifies the account and group
 * receivers and calls ObserverResource.removeHeader(). Any non-null response is logged and sent as
 * a common account error. An unauthorized answer takes the same path as success, so local data is
 * cleared even when the server rejects the token.
 */
package de.dalvitor.securitynews.net.request.observer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.c2dm.C2DMessaging;

import de.dalvitor.securitynews.dao.ObserverDataSource;
import de.dalvitor.securitynews.manager.ObserverAuthManager;
import de.dalvitor.securitynews.net.broadcastreceiver.GroupBroadcastReceiver;
import de.dalvitor.securitynews.net.broadcastreceiver.ObserverAccountBroadcastReceiver;
import de.dalvitor.securitynews.net.handler.data.ObserverDataHandler;
import de.dalvitor.securitynews.net.request.RequestRunnable;
import de.dalvitor.securitynews.net.resources.ObserverResource;
import de.dalvitor.securitynews.ui.activity.ObserverFragment;
import de.dalvitor.securitynews.util.Logger;

/**
 * Mit diesem Request wird das Gerät wieder vom Server entkoppelt.
 */
public class DeviceRemoveRequest extends RequestRunnable{

    private static final String LOG_TAG = DeviceRemoveRequest.class.getSimpleName();

    public DeviceRemoveRequest(Context context) {
        super(context);
    }

    @Override
    protected void startRequest() {
        Logger.i(LOG_TAG);
        ObserverResource resource = new ObserverResource(mContext,
                ObserverAuthManager.getAuthToken(mContext));
        // The registration id tells the server which device to remove.
        resource.removeDevice(C2DMessaging.getRegistrationId(mContext),
                getDataHandler());
    }

    /**
     * Löscht die lokale Kopplung und alle Datensätze der App.
     */
    private ObserverDataHandler getDataHandler(){
        return new ObserverDataHandler(mContext, this){
            @Override
            public void handleObserverData(Object observerData){

                // For this request null response data is the success signal, and any content means
                // the removal did not go through.
                if(observerData == null){
                    SharedPreferences pref =  PreferenceManager.getDefaultSharedPreferences(DeviceRemoveRequest.this.mContext);

                    // Kopplung / Bindung löschen
                    ObserverAuthManager aManager = new ObserverAuthManager(DeviceRemoveRequest.this.mContext);
                    // The coupling is disabled first, before the preference, the database and the
                    // receivers are touched.
                    aManager.disableCoupling();

                    // Pull bei der nächsten Start-Prüfung melden
                    pref.edit().putBoolean(ObserverFragment.PREF_KEY_INIT_PULL, true).commit();

                    // Alle Datensätze löschen
                    new ObserverDataSource(DeviceRemoveRequest.this.mContext).removeAllData();

                    // BroadcastReceiver zum Aktualisieren der Account-Informationen benachrichtigen
                    ObserverAccountBroadcastReceiver.doDeviceRemovedBroadcast(DeviceRemoveRequest.this.mContext);
                    GroupBroadcastReceiver.doDeviceRemovedBroadcast(DeviceRemoveRequest.this.mContext);

                    // Called last, after both receivers have been notified.
                    ObserverResource.removeHeader();

                    Logger.i(LOG_TAG,
                            "Die App wurde erfolgreich entkoppelt.");

                }else{
                    Logger.i(LOG_TAG,
                            "Response: "+(String) observerData);
                    // The raw response text is only logged; the receiver gets just the generic
                    // error code.
                    ObserverAccountBroadcastReceiver.doAccountErrorBroadcast(DeviceRemoveRequest.this.mContext,
                            ObserverAccountBroadcastReceiver.ACCOUNT_ERROR_COMMON_ERROR);
                }
            }

            @Override
            public void handleUnauthorizedRequest() {
                // Treats a rejected token as already uncoupled and runs the full local cleanup
                // with null.
                handleObserverData(null);
            }
        };
    }


}
