package de.dalvitor.securitynews.net.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import de.dalvitor.securitynews.manager.ObserverSyncManager;
import de.dalvitor.securitynews.util.Logger;

/**
 * BroadcastReceiver that listens to changes in network state (i.e. from no connection to
 * connection (wifi/3G) and vice versa). If a connection is available, pending jobs are
 * checked; otherwise the sync service is stopped.
 */
public class NetworkStateChangedReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = NetworkStateChangedReceiver.class.getSimpleName();
    private ObserverSyncManager mObserverSyncManager;

    @Override
    public void onReceive(Context context, Intent intent) {

        // A new manager is built from the receiving context on every broadcast. Nothing from an
        // earlier broadcast is reused.
        mObserverSyncManager = new ObserverSyncManager(context);
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // A null or not yet connected active network means there is no usable connection. Any
        // connected network, whatever its type, triggers the pending-job check.
        if (activeNetwork != null && activeNetwork.isConnected()) {
            Logger.i(LOG_TAG, "Aktives Netz: " + activeNetwork.getTypeName());
            mObserverSyncManager.checkPendingJobs();
        } else {
            mObserverSyncManager.stopSyncService();
            Logger.i(LOG_TAG, "Kein aktives Netz.");
        }
    }
}
