/*
 * Deletes the client from the starting intent on the observer server, and then locally. After a
 * success, or a 404, the local entry is removed, and client-removed and group-changed broadcasts
 * update the UI. Any other error is broadcast with its status code, and the local entry stays.
 */
package de.dalvitor.securitynews.net.request.observer;

import android.content.Context;
import android.content.Intent;

import de.dalvitor.securitynews.dao.ObserverDataSource;
import de.dalvitor.securitynews.manager.ObserverAuthManager;
import de.dalvitor.securitynews.net.broadcastreceiver.ClientBroadcastReceiver;
import de.dalvitor.securitynews.net.broadcastreceiver.GroupBroadcastReceiver;
import de.dalvitor.securitynews.net.handler.data.ObserverDataHandler;
import de.dalvitor.securitynews.net.resources.ObserverResource;
import de.dalvitor.securitynews.util.Logger;

/**
 * Entfernt ein Client serverseitig und loescht den clientseitigen Eintrag
 * 
 *
 */
public class ClientRemoveRequest extends ClientRequest {

	private final static String LOG_TAG = ClientRemoveRequest.class
			.getSimpleName();

	public ClientRemoveRequest(Context context, Intent intent) {
		super(context, intent);
	}

	@Override
	protected void startClientRequest() {
		Logger.i(LOG_TAG);
		new ObserverResource(mContext, ObserverAuthManager.getAuthToken(mContext)).removeClient(mClient, getDataHandler());
	}

	private ObserverDataHandler getDataHandler() {
		return new ObserverDataHandler(mContext, this) {

			@Override
			public void handleObserverData(Object obj) {
				// The local delete runs only after the server confirms, so a failed request leaves
				// the client listed.
				new ObserverDataSource(mContext).removeClient(mClient);
				Logger.i(LOG_TAG, "Client \"" + mClient.clientName + "\" mit der Id: " + mClient.clientId + " wurde erfolgreich gelöscht.");
				// doClientRemovedBroadcast sorgt für die Aktualisierungen in der UI
				ClientBroadcastReceiver.doClientRemovedBroadcast(mContext, mClient.providerIdentifer, mClient.groupId);
				GroupBroadcastReceiver.doGroupClientsChanged(mContext, mClient.groupId);
			}

			@Override
			public void handleError(int errorCode, String errorBody) {
				switch (errorCode) {
				// 404 means the server no longer knows the client. The local entry is removed by
				// id anyway, and the UI is told as after a removal.
				case HTTP_STATUS_CODE_NOT_FOUND:
					// This branch deletes by numeric id, while the success path passes the whole
					// DTO.
					new ObserverDataSource(mContext).removeClient(mClient.clientId.intValue());
					ClientBroadcastReceiver.doClientRemovedBroadcast(mContext, mClient.providerIdentifer, mClient.groupId);
					GroupBroadcastReceiver.doGroupClientsChanged(mContext, mClient.groupId);
					break;
				default:
					// The actual status code is passed on, unlike ClientRenameRequest, which
					// always sends ERROR_CODE_DEFAULT.
					ClientBroadcastReceiver.doErrorBroadcast(mContext, mClient, errorCode);
				}
			}
			
		};
	}

}
