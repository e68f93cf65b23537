/*
 * Signals the steps of adding an observer device as broadcasts restricted to the app's package: a
 * received token, a completed addition or an error. The static do...Broadcast senders set the
 * matching action and, for errors, an error code. In a registered subclass, onReceive routes each
 * action to its abstract handler. The shared INTENT_FILTER_ADD_DEVICE_BROADCAST gains these
 * actions in the constructor, so construct the receiver before registering with it.
 */
package de.dalvitor.securitynews.net.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class ObserverAddDeviceBroadcastReceiver extends BroadcastReceiver {

    public static final String INTENT_ADD_DEVICE_BROADCAST = "de.dalvitor.securityNews.OBSERVER_ADD_DEVICE";

    public static final String INTENT_ACTION_TOKEN_RECEIVED = "observerAddDeviceTokenReceived";
    public static final String INTENT_ACTION_DEVICE_ADDED = "observerAddDeviceDeviceAdded";
    public static final String INTENT_ACTION_ERROR = "observerAddDeviceError";
    public static final IntentFilter INTENT_FILTER_ADD_DEVICE_BROADCAST = new IntentFilter(INTENT_ADD_DEVICE_BROADCAST);

    public static final String INTENT_EXTRA_ERROR_CODE = "errorCode";

    /**
     * Every new instance adds the three actions again to the static filter that all instances
     * share.
     */
    public ObserverAddDeviceBroadcastReceiver() {
        // Intent Filter setzen
        INTENT_FILTER_ADD_DEVICE_BROADCAST.addAction(INTENT_ACTION_TOKEN_RECEIVED);
        INTENT_FILTER_ADD_DEVICE_BROADCAST.addAction(INTENT_ACTION_DEVICE_ADDED);
        INTENT_FILTER_ADD_DEVICE_BROADCAST.addAction(INTENT_ACTION_ERROR);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Dispatches on the action alone; an action other than the three is ignored.
        if (intent.getAction().equals(INTENT_ACTION_TOKEN_RECEIVED)) {
            handleTokenReceivedMsg();
        } else if (intent.getAction().equals(INTENT_ACTION_DEVICE_ADDED)) {
            handleDeviceAddedMsg();
        } else if (intent.getAction().equals(INTENT_ACTION_ERROR)) {
            // Reads the code with Bundle.getInt, so an error broadcast sent without the extra
            // reaches handleError as 0.
            handleError(intent.getExtras().getInt(INTENT_EXTRA_ERROR_CODE));
        }

    }

    public abstract void handleDeviceAddedMsg();

    public abstract void handleTokenReceivedMsg();

    public static void doTokenReceivedBroadcast(Context ctx) {
        Intent tokenReceivedIntent = new Intent(INTENT_ADD_DEVICE_BROADCAST);
        tokenReceivedIntent.setAction(INTENT_ACTION_TOKEN_RECEIVED);
        tokenReceivedIntent.setPackage(ctx.getPackageName());
        ctx.sendBroadcast(tokenReceivedIntent);
    }

    public static void doDeviceAddedBroadcast(Context ctx) {
        Intent deviceAddedIntent = new Intent(INTENT_ADD_DEVICE_BROADCAST);
        deviceAddedIntent.setAction(INTENT_ACTION_DEVICE_ADDED);
        deviceAddedIntent.setPackage(ctx.getPackageName());
        ctx.sendBroadcast(deviceAddedIntent);
    }

    /**
     * The code goes under the public INTENT_EXTRA_ERROR_CODE key, which the error branch of
     * onReceive reads.
     */
    public static void doErrorBroadcast(Context ctx, int errorCode) {
        Intent errorIntent = new Intent(INTENT_ADD_DEVICE_BROADCAST);
        errorIntent.setAction(INTENT_ACTION_ERROR);
        errorIntent.putExtra(INTENT_EXTRA_ERROR_CODE, errorCode);
        errorIntent.setPackage(ctx.getPackageName());
        ctx.sendBroadcast(errorIntent);
    }

    public abstract void handleError(int errorCode);
}
