package de.dalvitor.securitynews.net.request.observer;

import android.content.Context;
import android.content.Intent;

import de.dalvitor.securitynews.dao.ObserverDataSource;
import de.dalvitor.securitynews.dto.observer.ObserverGroupDTO;
import de.dalvitor.securitynews.manager.ObserverAuthManager;
import de.dalvitor.securitynews.net.broadcastreceiver.GroupBroadcastReceiver;
import de.dalvitor.securitynews.net.handler.data.ObserverDataHandler;
import de.dalvitor.securitynews.net.resources.ObserverResource;
import de.dalvitor.securitynews.net.service.ObserverSyncService;
import de.dalvitor.securitynews.util.Logger;

/**
 * Erstellt eine Gruppe auf dem Server, wenn sie lokal neu erzeugt wurde.
 * Das Ergebnis wird über den GroupBroadcastReceiver gemeldet.
 */
public class GroupAddRequest extends GroupRequest{

    private static final String LOG_TAG = GroupAddRequest.class.getSimpleName();

    public GroupAddRequest(Context context, Intent intent) {
        super(context, intent);
    }

    @Override
    protected void startGroupRequest() {
        Logger.i(LOG_TAG);

        // Client-Seitiges Hinzufügen der Gruppe zum Server
        ObserverResource resource = new ObserverResource(mContext,
                ObserverAuthManager.getAuthToken(mContext));
        // Only the name is sent. The server assigns its own group id, which is returned in the
        // response.
        resource.addGroup(mGroup.groupName, getDataHandler());
    }

    private ObserverDataHandler getDataHandler(){
        return new ObserverDataHandler(mContext, this){
            @Override
            public void handleObserverData(Object observerData) {
                // The payload is the group as the server stored it, carrying the id the server
                // assigned.
                ObserverGroupDTO receivedGroup = (ObserverGroupDTO) observerData;

                Logger.i(LOG_TAG, "Gruppe erfolgreich hinzugefügt ["+receivedGroup.toString()+"].");

                //Gruppe mit gerade vergebener GroupId in der DB updaten
                ObserverDataSource dataSource = new ObserverDataSource(GroupAddRequest.this.mContext);
                // The local row is found by the local id in mGroup and updated with the received
                // group. The broadcast sends both ids so receivers can map the old id to the new
                // one.
                dataSource.updateReceivedGroup(mGroup.groupId, receivedGroup);

                // Per Broadcast melden, dass die Gruppe erfolgreich synchronisiert wurde.
                GroupBroadcastReceiver.doSyncedGroupBroadcast(GroupAddRequest.this.mContext, receivedGroup.groupId,
                        mGroup.groupId);
            }

            // No broadcast is sent on error. The group stays local, and a job keyed by its local
            // id (as a string) is stored so the add can be retried later.
            @Override
            public void handleError(int errorCode, String errorMessage) {
                // Job anlegen, damit die Gruppe auch zu einem späteren
                // Zeitpunkt synchronisiert wird
                new ObserverDataSource(GroupAddRequest.this.mContext)
                        .insertObserverJob(Integer.toString(mGroup.groupId),
                                ObserverSyncService.JOB_TYPE_ADD_OBJECT, ObserverSyncService.OBJECT_TYPE_GROUP);

                Logger.i(LOG_TAG, "Fehler beim Hinzufügen der Gruppe. Es wurde ein Job für dafür erstellt.");
            }

            @Override
            public void handleUnauthorizedRequest(){

                // Lokal gespeicherte Gruppe wird gelöscht
                new ObserverDataSource(GroupAddRequest.this.mContext).removeGroup(mGroup.groupId);

                // -> Removal schicken
                GroupBroadcastReceiver.doDeletedGroupBroadcast(GroupAddRequest.this.mContext, mGroup.groupId);

                // The local group is deleted and its removal broadcast before the base class
                // handles the unauthorized response.
                super.handleUnauthorizedRequest();
            }
        };
    }
}
