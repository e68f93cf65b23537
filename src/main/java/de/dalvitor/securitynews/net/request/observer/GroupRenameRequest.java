/*
 * Renames the group from the intent to the name given in the intent's extras on the server. On
 * success the local record is renamed and a broadcast sends the id and name that the server
 * returned. On error only the error code is broadcast, and the database stays unchanged.
 */
package de.dalvitor.securitynews.net.request.observer;

import android.content.Context;
import android.content.Intent;

import de.dalvitor.securitynews.dao.ObserverDataSource;
import de.dalvitor.securitynews.dto.observer.ObserverGroupDTO;
import de.dalvitor.securitynews.manager.ObserverAuthManager;
import de.dalvitor.securitynews.net.broadcastreceiver.GroupBroadcastReceiver;
import de.dalvitor.securitynews.net.handler.data.ObserverDataHandler;
import de.dalvitor.securitynews.net.intent.ObserverResourceIntent;
import de.dalvitor.securitynews.net.resources.ObserverResource;
import de.dalvitor.securitynews.util.Logger;

/**
 * Benennt eine Gruppe um. Das Ergebnis wird über den GroupBroadcastReceiver gemeldet.
 */
public class GroupRenameRequest extends GroupRequest{

    private static final String LOG_TAG = GroupRenameRequest.class.getSimpleName();

    private String mNewGroupName;


    public GroupRenameRequest(Context context, Intent intent) {
        super(context, intent);

        // The intent must carry extras; the new name is read directly from them.
        mNewGroupName = intent.getExtras().getString(ObserverResourceIntent.PARAM_GROUP_UPDATED_NAME);
    }

    @Override
    protected void startGroupRequest() {
        Logger.i(LOG_TAG);
        ObserverResource resource = new ObserverResource(mContext,
                ObserverAuthManager.getAuthToken(mContext));
        resource.renameGroup(mGroup, mNewGroupName, getDataHandler());
    }

    private ObserverDataHandler getDataHandler(){
        return new ObserverDataHandler(mContext, this){
            @Override
            public void handleObserverData(Object observerData) {
                // The database and the broadcast take the id and name from the server's answer,
                // not mNewGroupName, so the local record holds whatever name the server stored.
                ObserverGroupDTO resultDTO = (ObserverGroupDTO) observerData;
                // Name des Gruppendatensatzes in der Datenbank des Clients aktualisieren
                new ObserverDataSource(GroupRenameRequest.this.mContext).renameGroup(resultDTO.groupId, resultDTO.groupName);

                // mGroup still holds the name from before the rename, so the log shows the old and
                // the new name.
                Logger.i(LOG_TAG, "Gruppe \""+mGroup.groupName+"\" in \""+resultDTO.groupName
                        +"\" umbenannt.");

                // Umbenennung per Broadcast melden
                GroupBroadcastReceiver.doRenameGroupBroadcast(GroupRenameRequest.this.mContext, resultDTO.groupId,
                        resultDTO.groupName);
            }

            @Override
            public void handleError(int errorCode, String errorMessage) {
                // Fehler per Broadcast melden
                GroupBroadcastReceiver.doErrorBroadcast(GroupRenameRequest.this.mContext, errorCode);
            }

        };
    }
}
