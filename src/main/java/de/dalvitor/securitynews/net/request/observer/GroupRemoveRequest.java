/*
 * Deletes the group carried in the intent from the server. A success or a not-found answer removes
 * the group locally and sends a deletion broadcast. Any other error is sent to the group receiver
 * with its code.
 */
package de.dalvitor.securitynews.net.request.observer;

import android.content.Context;
import android.content.Intent;

import de.dalvitor.securitynews.dao.ObserverDataSource;
import de.dalvitor.securitynews.manager.ObserverAuthManager;
import de.dalvitor.securitynews.net.broadcastreceiver.GroupBroadcastReceiver;
import de.dalvitor.securitynews.net.handler.data.ObserverDataHandler;
import de.dalvitor.securitynews.net.resources.ObserverResource;
import de.dalvitor.securitynews.util.Logger;

/**
 * Löscht eine Gruppe vom Server
 */
public class GroupRemoveRequest extends GroupRequest{

    private static final String LOG_TAG = GroupRemoveRequest.class.getSimpleName();


    public GroupRemoveRequest(Context context, Intent intent) {
        super(context, intent);
    }

    @Override
    protected void startGroupRequest() {
        Logger.i(LOG_TAG);
        ObserverResource resource = new ObserverResource(mContext,
                ObserverAuthManager.getAuthToken(mContext));
        // The whole group DTO is passed, not just its id.
        resource.removeGroup(mGroup, getDataHandler());
    }

    private ObserverDataHandler getDataHandler(){
        return new ObserverDataHandler(mContext, this){
            @Override
            public void handleObserverData(Object observerData) {
                // The id comes from the group in the intent, not from the response, so this method
                // also works when it is called with null from handleError.
                int deletedGroupId = mGroup.groupId;

                Logger.i(LOG_TAG, "Gruppe \"" + mGroup.groupName + "\" mit der Id "
                        + deletedGroupId + " wurde erfolgreich gelöscht.");

                // Lokaler Datensatz löschen
                new ObserverDataSource(GroupRemoveRequest.this.mContext).removeGroup(deletedGroupId);

                // Löschung per Broadcast melden
                GroupBroadcastReceiver.doDeletedGroupBroadcast(GroupRemoveRequest.this.mContext, deletedGroupId);
            }

            @Override
            public void handleError(int errorCode, String errorMessage) {
                // A group the server no longer has counts as already deleted, so the local copy
                // and the UI are brought into line. For example, a server error with code 500
                // instead reaches the receiver as 500, and the local record stays.
                if(errorCode == HTTP_STATUS_CODE_NOT_FOUND){
                    // Wenn die Gruppe am Server nicht mehr zu finden ist,
                    // wird sie auch lokal gelöscht
                    handleObserverData(null);

                }else {
                    // Ansonsten Fehlermeldung per Broadcast senden
                    GroupBroadcastReceiver.doErrorBroadcast(GroupRemoveRequest.this.mContext, errorCode);
                }
            }

        };
    }
}
