/*
 * Fetches the latest scans from the server with the stored auth token and stores them in the local
 * database. It collects the machine id of each scan. During the initial fetch of ObserverResource
 * it reports progress. Otherwise it broadcasts the scan arrival with those ids, and then a
 * groups-arrived notice. After a successful response it quits the current thread's Looper. Errors
 * report failed init progress and then go on to the base handler.
 */
package de.dalvitor.securitynews.net.request.observer;

import android.content.Context;
import android.os.Looper;

import de.dalvitor.securitynews.dao.ObserverDataSource;
import de.dalvitor.securitynews.dto.observer.ScanResultDTO;
import de.dalvitor.securitynews.manager.ObserverAuthManager;
import de.dalvitor.securitynews.net.broadcastreceiver.GroupBroadcastReceiver;
import de.dalvitor.securitynews.net.broadcastreceiver.ScanResultBroadcastReceiver;
import de.dalvitor.securitynews.net.handler.data.ObserverDataHandler;
import de.dalvitor.securitynews.net.request.RequestRunnable;
import de.dalvitor.securitynews.net.resources.ObserverResource;
import de.dalvitor.securitynews.util.Logger;

import java.util.ArrayList;

/**
 * Ruft die aktuellsten Scans vom Server ab und speichert sie lokal.
 */
public class ScanGetAllLatestRequest extends RequestRunnable{
    private static final String LOG_TAG = ScanGetAllLatestRequest.class.getSimpleName();
    
    public ScanGetAllLatestRequest(Context context) {
        super(context);
    }


    @Override
    protected void startRequest() {
        Logger.i(LOG_TAG);

        ObserverResource resource = new ObserverResource(mContext,
                ObserverAuthManager.getAuthToken(mContext));

        resource.getLatestScans(getDataHandler());
    }


    /**
     * Speichert die empfangenen Scans und meldet ihre Ankunft.
     */
    private ObserverDataHandler getDataHandler(){
        return new ObserverDataHandler(mContext, this){
            @Override
            public void handleObserverData(Object observerData) {
                // The unchecked cast relies on getLatestScans delivering a list of ScanResultDTO.
                ArrayList<ScanResultDTO> newScans = (ArrayList<ScanResultDTO>) observerData;

                Logger.i(LOG_TAG,
                        "Scans",
                        newScans.size()+" Scans wurden empfangen.");

                // Scans speichern
                new ObserverDataSource(ScanGetAllLatestRequest.this.mContext).insertScans(newScans);

                // Client-Ids der Scans sammeln
                int[] clientIds = new int[newScans.size()];
                // The ids keep the list order and duplicates are kept: scans with machine 4, 4 and
                // 7 give {4, 4, 7}.
                for(int i=0; i<newScans.size(); i++){
                    clientIds[i] = newScans.get(i).machine;
                }

                // Scan-Broadcast senden oder initialen Abruf tracken?
                if(ObserverResource.isInitProcessing()) {
                    ObserverResource.checkInitProgressInScanResponse(ScanGetAllLatestRequest.this.mContext, true);

                }else {
                    // Ankunft der Scans und Gruppen per Broadcast melden
                    ScanResultBroadcastReceiver.doReceivedLatestScansBroadcast(ScanGetAllLatestRequest.this.mContext, clientIds);

                    // The group notice follows the scan broadcast, so group views update after new
                    // scans too.
                    GroupBroadcastReceiver.doGroupsArrivedBroadcast(ScanGetAllLatestRequest.this.mContext);
                }

                // Ends the message loop of the thread running this handler; this happens only on
                // the success path, after storing and reporting.
                Looper.myLooper().quit();
            }

            @Override
            public void handleError(int errorCode, String errorMessage) {
                // Fehlschlag beim initialen Abruf vermerken
                ObserverResource.checkInitProgressInScanResponse(ScanGetAllLatestRequest.this.mContext, false);

                // The init failure is recorded before the default error handling of
                // ObserverDataHandler runs.
                super.handleError(errorCode, errorMessage);
            }
        };
    }
}
