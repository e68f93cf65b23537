/*
 * Fetches the latest scan results for one client id and stores them. The id comes from the
 * starting intent. If any scans arrive, they are inserted, and scan-result and group-change
 * broadcasts follow. The group id for the group broadcast is looked up from the database by client
 * id. The handler ends by quitting the looper of the thread it runs on.
 */
package de.dalvitor.securitynews.net.request.observer;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import de.dalvitor.securitynews.dao.ObserverDataSource;
import de.dalvitor.securitynews.dto.observer.ScanResultDTO;
import de.dalvitor.securitynews.manager.ObserverAuthManager;
import de.dalvitor.securitynews.net.broadcastreceiver.GroupBroadcastReceiver;
import de.dalvitor.securitynews.net.broadcastreceiver.ScanResultBroadcastReceiver;
import de.dalvitor.securitynews.net.handler.data.ObserverDataHandler;
import de.dalvitor.securitynews.net.intent.ObserverResourceIntent;
import de.dalvitor.securitynews.net.request.RequestRunnable;
import de.dalvitor.securitynews.net.resources.ObserverResource;
import de.dalvitor.securitynews.util.Logger;

import java.util.ArrayList;

/**
 * Abrufen des letzten Scans durch einen Client
 * 
 *
 */
public class ClientGetLatestScanRequest extends RequestRunnable {

	private static final String LOG_TAG = ClientGetLatestScanRequest.class.getSimpleName();

	private int mClientId;
	
	public ClientGetLatestScanRequest(Context context, Intent intent) {
		super(context);
		// Bundle.getInt returns 0 when the extra is absent.
		mClientId = intent.getExtras().getInt(ObserverResourceIntent.PARAM_CLIENT_ID);
	}

	@Override
	protected void startRequest() {
		Logger.i(LOG_TAG);
		new ObserverResource(mContext, ObserverAuthManager.getAuthToken(mContext)).getLatestScanResultForClient(mClientId, getDataHandler());
	}
	
	@SuppressWarnings("unchecked")
	private ObserverDataHandler getDataHandler(){
		return new ObserverDataHandler(mContext, this){
			
			@Override
			public void handleObserverData(Object obj) {
				ArrayList<ScanResultDTO> scans = (ArrayList<ScanResultDTO>) obj;
				Logger.i(LOG_TAG, scans.size() + " Scans empfangen.");
				// An empty list writes nothing and sends no broadcast; it is only logged.
				if (scans.size() > 0){
					ObserverDataSource observerDataSource = new ObserverDataSource(mContext);
					observerDataSource.insertScans(scans);
					ScanResultBroadcastReceiver.doReceivedClientScanResultBroadcast(mContext, mClientId);
					// The group id is read from the local database, since the scan list alone does
					// not supply it to this code.
					GroupBroadcastReceiver.doGroupClientsChanged(mContext, observerDataSource.getGroupIdForClient(mClientId));
				}
				else {
					Logger.i(LOG_TAG, "Keine Scans für diesen Client vorhanden");
				}
				// Quits the current thread's message loop on both the empty and the non-empty
				// path. handleError is not overridden here, so this method is the only place that
				// quits.
				Looper.myLooper().quit();
			}
			
		};
	}

}
