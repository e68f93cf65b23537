/*
 * Adds the client carried by the starting intent to the observer server, using the stored auth
 * token. ClientRequest calls startClientRequest only when that client is non-null. On success, the
 * client returned by the server is inserted locally, client and group change broadcasts update the
 * UI, and a scan refresh for the new client is started as a service. On an error, a sync job is
 * stored so the add can be retried later. On an unauthorized response, the local entry is removed
 * before the base handler runs.
 */
package de.dalvitor.securitynews.net.request.observer;

import android.content.Context;
import android.content.Intent;

import de.dalvitor.securitynews.dao.ObserverDataSource;
import de.dalvitor.securitynews.dto.observer.ObserverClientDTO;
import de.dalvitor.securitynews.manager.ObserverAuthManager;
import de.dalvitor.securitynews.net.broadcastreceiver.ClientBroadcastReceiver;
import de.dalvitor.securitynews.net.broadcastreceiver.GroupBroadcastReceiver;
import de.dalvitor.securitynews.net.handler.data.ObserverDataHandler;
import de.dalvitor.securitynews.net.intent.ObserverResourceIntent;
import de.dalvitor.securitynews.net.resources.ObserverResource;
import de.dalvitor.securitynews.net.service.ObserverSyncService;
import de.dalvitor.securitynews.util.Logger;

public class ClientAddRequest extends ClientRequest {
	
	private final static String LOG_TAG = ClientAddRequest.class.getSimpleName();
	
	public ClientAddRequest(Context context, Intent intent){
		super(context, intent);
	}

	@Override
	protected void startClientRequest() {
		Logger.i(LOG_TAG);
		new ObserverResource(mContext, ObserverAuthManager.getAuthToken(mContext)).addClient(mClient, getDataHandler());
	}
	
	private ObserverDataHandler getDataHandler(){
		return new ObserverDataHandler(mContext, this){

			@Override
			public void handleObserverData(Object obj) {
				// The server's answer is used from here on, not mClient, so the stored row and the
				// broadcasts carry the values the server returned.
				ObserverClientDTO dto = (ObserverClientDTO) obj;
				Logger.i(LOG_TAG, "{" + dto.toString() + "} wurde erfolgreich dem Server hinzugefügt.");
				// Fügt den Client in die Datenbank ein
				new ObserverDataSource(mContext).insertClient(dto, LOG_TAG);
				
				// Sendet ein Broadcast, um die UI zu informieren, dass ein neuer Client hinzugefügt wurde
				ClientBroadcastReceiver.doClientDataChangedBroadcast(mContext, dto.providerIdentifer, dto.groupId);
				GroupBroadcastReceiver.doGroupClientsChanged(mContext, dto.groupId);
				
				// Fordert nach der Erstellung des Clients einen Scan bei observer-server an
				mContext.startService(ObserverResourceIntent.buildObserverRefreshScanIntent(mContext, dto));
			}

			@Override
			public void handleError(int errorCode, String errorBody) {
				// Legt einen ObserverJob an, um das Hinzufügen des Clients zu wiederholen
				new ObserverDataSource(mContext).insertObserverJob(mClient.providerIdentifer, ObserverSyncService.JOB_TYPE_ADD_OBJECT, ObserverSyncService.OBJECT_TYPE_CLIENT);
				Logger.w(LOG_TAG, "Fehler beim Hinzufügen des Clients. Es wurde ein Job für den Client erstellt.");
			}
			
			@Override
			public void handleUnauthorizedRequest(){
				// The local entry and the UI are cleaned up before super.handleUnauthorizedRequest
				// runs the base handling.
				new ObserverDataSource(mContext).removeClient(mClient);
				ClientBroadcastReceiver.doClientRemovedBroadcast(mContext, mClient.providerIdentifer, mClient.groupId);
				super.handleUnauthorizedRequest();
			}
			
		};
	}

}
