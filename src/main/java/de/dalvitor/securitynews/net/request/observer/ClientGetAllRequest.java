/*
 * Fetches all of the user's observer clients and stores them locally. The insert is tried once,
 * and if it fails it is retried up to five more times. The outcome then goes either to the
 * init-progress check, while an observer initialisation is running, or out as a groups-arrived
 * broadcast.
 */
package de.dalvitor.securitynews.net.request.observer;

import android.content.Context;

import de.dalvitor.securitynews.dao.ObserverDataSource;
import de.dalvitor.securitynews.dto.observer.ObserverClientDTO;
import de.dalvitor.securitynews.manager.ObserverAuthManager;
import de.dalvitor.securitynews.net.broadcastreceiver.GroupBroadcastReceiver;
import de.dalvitor.securitynews.net.handler.data.ObserverDataHandler;
import de.dalvitor.securitynews.net.request.RequestRunnable;
import de.dalvitor.securitynews.net.resources.ObserverResource;
import de.dalvitor.securitynews.util.Logger;

import java.util.ArrayList;

/**
 * Abrufen aller Clients des Benutzers
 * 
 *
 */
public class ClientGetAllRequest extends RequestRunnable {
	
	private final static String LOG_TAG = ClientGetAllRequest.class.getSimpleName();
	
	

	public ClientGetAllRequest(Context context) {
		super(context);
	}

	@Override
	protected void startRequest() {
		Logger.i(LOG_TAG);
		new ObserverResource(mContext, ObserverAuthManager.getAuthToken(mContext)).getClients(getDataHandler());
	}

	private ObserverDataHandler getDataHandler() {
		return new ObserverDataHandler(mContext, this) {
			@SuppressWarnings("unchecked")
			@Override
			public void handleObserverData(Object obj) {
				ArrayList<ObserverClientDTO> clients = (ArrayList<ObserverClientDTO>) obj;
				ObserverDataSource observerDataSource = new ObserverDataSource(mContext);
				
				Logger.i(LOG_TAG, "Clients", clients.size() + " Clients wurden empfangen.");
				
				boolean isSucceeded = observerDataSource.insertReceivedClients(clients);
				if (!isSucceeded) {
					// The loop stops at the first success, so there are at most six inserts in
					// all. If the first retry succeeds, the log shows "Retry: 1 true" and the loop
					// ends.
					for (int index = 0; isSucceeded == false && index < 5; index++) {
						isSucceeded = observerDataSource
								.insertReceivedClients(clients);
						Logger.i(LOG_TAG, "Clients einfügen - Retry: " + (index + 1)
								+ " " + isSucceeded);
					}
				}
					// While an initialisation is running, its progress check gets the final insert
					// result. Otherwise the UI is told that groups arrived, whether the insert
					// succeeded or not.
					if (ObserverResource.isInitProcessing()) {
						ObserverResource.checkInitProgressInClientResponse(mContext, isSucceeded);
					} else {
						GroupBroadcastReceiver.doGroupsArrivedBroadcast(mContext);
					}
			}

			@Override
			public void handleError(int statusCode, String errorMessage) {
				// Reports a failed step to the init-progress check without testing
				// isInitProcessing, unlike the success path.
				ObserverResource.checkInitProgressInClientResponse(mContext, false);
			}

		};
	}

}
