/*
 * Announces newly received scan results through broadcasts limited to the app's package, either
 * for one client id or as an array of client ids from the latest scans. The two static senders
 * attach the ids as extras. In a registered subclass, onReceive matches the action and hands the
 * ids to the abstract handlers. The constructor fills the shared static filter, so construct a
 * receiver before registering with INTENT_FILTER_SCANRESULT_BROADCAST.
 */
package de.dalvitor.securitynews.net.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class ScanResultBroadcastReceiver extends BroadcastReceiver {

    public static final String LOG_TAG = ScanResultBroadcastReceiver.class.getSimpleName();

    public static final String INTENT_SCANRESULT_BROADCAST = "de.dalvitor.securitynews.SCANRESULT_BROADCAST";

    private static final String INTENT_ACTION_RECEIVED_CLIENT_SCAN = "observerClientScanResult";
    private static final String INTENT_ACTION_RECEIVED_LATEST_SCANS = "observerLatestScans";

    public static final String INTENT_EXTRA_CLIENT_ID = "clientId";
    public static final String INTENT_EXTRA_CLIENT_IDS_FROM_LATEST_SCANS = "clientIds";

    public static final IntentFilter INTENT_FILTER_SCANRESULT_BROADCAST = new IntentFilter(INTENT_SCANRESULT_BROADCAST);

    /**
     * Each instance adds both actions again to the filter that all instances share.
     */
    public ScanResultBroadcastReceiver() {
        // Intent Filter setzen
        INTENT_FILTER_SCANRESULT_BROADCAST.addAction(INTENT_ACTION_RECEIVED_CLIENT_SCAN);
        INTENT_FILTER_SCANRESULT_BROADCAST.addAction(INTENT_ACTION_RECEIVED_LATEST_SCANS);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals(INTENT_ACTION_RECEIVED_CLIENT_SCAN)) {
            // A missing client id reads as 0.
            handleReceivedClientScanResult(intent.getExtras().getInt(INTENT_EXTRA_CLIENT_ID));
        }
        else if (intent.getAction().equals(INTENT_ACTION_RECEIVED_LATEST_SCANS)) {
            // getIntArray returns null when the extra is absent, so handleReceivedLatestScans can
            // be given null as well as an empty array.
            handleReceivedLatestScans(intent.getExtras().getIntArray(INTENT_EXTRA_CLIENT_IDS_FROM_LATEST_SCANS));
        }

    }

    public abstract void handleReceivedClientScanResult(int clientId);

    public abstract void handleReceivedLatestScans(int[] clientIds);

    public static void doReceivedClientScanResultBroadcast(Context ctx, int clientId) {
        Intent clientUpdatedIntent = new Intent(INTENT_SCANRESULT_BROADCAST);
        clientUpdatedIntent.setAction(INTENT_ACTION_RECEIVED_CLIENT_SCAN);
        clientUpdatedIntent.putExtra(INTENT_EXTRA_CLIENT_ID, clientId);
        clientUpdatedIntent.setPackage(ctx.getPackageName());
        ctx.sendBroadcast(clientUpdatedIntent);
    }

    /**
     * The array goes under INTENT_EXTRA_CLIENT_IDS_FROM_LATEST_SCANS, the key the latest-scans
     * branch of onReceive reads with getIntArray.
     */
    public static void doReceivedLatestScansBroadcast(Context ctx, int[] clientIds) {
        Intent latestScansReceivedIntent = new Intent(INTENT_SCANRESULT_BROADCAST);
        latestScansReceivedIntent.setAction(INTENT_ACTION_RECEIVED_LATEST_SCANS);
        latestScansReceivedIntent.putExtra(INTENT_EXTRA_CLIENT_IDS_FROM_LATEST_SCANS, clientIds);
        latestScansReceivedIntent.setPackage(ctx.getPackageName());
        ctx.sendBroadcast(latestScansReceivedIntent);
    }
}
