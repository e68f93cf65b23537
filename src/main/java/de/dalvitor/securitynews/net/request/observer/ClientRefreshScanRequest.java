/*
 * Asks the observer server to start a new scan for the client from the starting intent, identified
 * by its clientId. A success is only logged.
 */
package de.dalvitor.securitynews.net.request.observer;

import android.content.Context;
import android.content.Intent;

import de.dalvitor.securitynews.manager.ObserverAuthManager;
import de.dalvitor.securitynews.net.broadcastreceiver.ClientBroadcastReceiver;
import de.dalvitor.securitynews.net.handler.data.ObserverDataHandler;
import de.dalvitor.securitynews.net.resources.ObserverResource;
import de.dalvitor.securitynews.util.Logger;

/**
 * Fordert einen neuen Scan des Clients an
 * 
 *
 */
public class ClientRefreshScanRequest extends ClientRequest {
	
	private static final String LOG_TAG = ClientRefreshScanRequest.class.getSimpleName();

	public ClientRefreshScanRequest(Context context, Intent intent) {
		super(context, intent);
	}

	@Override
	protected void startClientRequest() {
		Logger.i(LOG_TAG);
		new ObserverResource(mContext, ObserverAuthManager.getAuthToken(mContext)).refreshScanResult(mClient.clientId, getDataHandler());
	
	}
	
	private ObserverDataHandler getDataHandler(){
		return new ObserverDataHandler(mContext, this){
			
			/**
			 * Die Scandaten werden hier nicht in die Datenbank geschrieben, sie kommen per Push.
			 */
			@Override
			public void handleObserverData(Object obj) {
				Logger.i(LOG_TAG, "Aktualisierung des Scans erfolgreich angestoßen. Push INC!");
			}
			
			@Override
			public void handleError(int errorCode, String errorBody) {
				// Only HTTP_STATUS_CODE_TOO_MANY_REQUESTS reaches the UI, as an error broadcast
				// for this client. Every other error code is dropped without a broadcast or a log.
				switch (errorCode){
				case HTTP_STATUS_CODE_TOO_MANY_REQUESTS:
					ClientBroadcastReceiver.doErrorBroadcast(mContext, mClient, HTTP_STATUS_CODE_TOO_MANY_REQUESTS);
				}
			}
			
		};
	}

}
