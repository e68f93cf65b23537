/*
 * Fetches all groups from the server with the stored auth token and writes them into the local
 * database. Where the result goes depends on whether ObserverResource is running its initial
 * fetch. During that fetch, success or failure is reported to its progress tracking. Otherwise the
 * arrival of the groups is announced to the group receiver.
 */
package de.dalvitor.securitynews.net.request.observer;

import android.content.Context;
import android.content.Intent;

import de.dalvitor.securitynews.dao.ObserverDataSource;
import de.dalvitor.securitynews.dto.observer.ObserverGroupDTO;
import de.dalvitor.securitynews.manager.ObserverAuthManager;
import de.dalvitor.securitynews.net.broadcastreceiver.GroupBroadcastReceiver;
import de.dalvitor.securitynews.net.handler.data.ObserverDataHandler;
import de.dalvitor.securitynews.net.request.RequestRunnable;
import de.dalvitor.securitynews.net.resources.ObserverResource;
import de.dalvitor.securitynews.util.Logger;

import java.util.ArrayList;

/**
 * Ruft die aktuell auf dem Server vorhandenen Gruppen ab und speichert sie lokal.
 */
public class GroupGetAllRequest extends RequestRunnable{
    private static final String LOG_TAG = GroupGetAllRequest.class.getSimpleName();

    /**
     * The intent is accepted but not read, because this request needs no group or parameter.
     */
    public GroupGetAllRequest(Context context, Intent intent) {
        super(context);
    }

    @Override
    protected void startRequest() {
        Logger.i(LOG_TAG);
        ObserverResource resource = new ObserverResource(mContext,
                ObserverAuthManager.getAuthToken(mContext));
        resource.getGroups(getDataHandler());
    }

    private ObserverDataHandler getDataHandler(){
        return new ObserverDataHandler(mContext, this){
            @Override
            public void handleObserverData(Object observerData) {
                // The server data is a raw ArrayList of group DTOs; the unchecked cast relies on
                // getGroups delivering that type.
                ArrayList<ObserverGroupDTO> receivedGroups = (ArrayList) observerData;

                Logger.i(LOG_TAG,
                        "Gruppen",
                        receivedGroups.size()+" Gruppen wurden empfangen.");

                // Empfangene Gruppen in die DB speichern
                new ObserverDataSource(GroupGetAllRequest.this.mContext).insertReceivedGroups(receivedGroups);

                // Initialen Abruf tracken oder UI aktualisieren?
                if(ObserverResource.isInitProcessing()){
                    // During the initial fetch no broadcast is sent here, and the progress
                    // tracking gets true for a finished group response.
                    ObserverResource.checkInitProgressInGroupResponse(GroupGetAllRequest.this.mContext, true);

                }else{
                    // Ankunft der Gruppen per Broadcast melden
                    GroupBroadcastReceiver.doGroupsArrivedBroadcast(GroupGetAllRequest.this.mContext);
                }
            }

            // Unlike the success path, a failure always reports false to the init progress
            // tracking, without checking isInitProcessing(), and sends no group broadcast.
            @Override
            public void handleError(int errorCode, String errorMessage) {
                // Fehlschlag beim initialen Abruf vermerken
                ObserverResource.checkInitProgressInGroupResponse(GroupGetAllRequest.this.mContext, false);
            }

        };
    }
}
