/*
 * Passes observer-account events (device added, device removed, account error) as broadcasts
 * limited to the app's package. The static do...Broadcast methods build and send the intents. A
 * registered subclass gets them in onReceive, which dispatches on the action to the abstract
 * handlers. Both static filters are filled by the constructor, so a receiver must be constructed
 * before either filter is used for registration.
 */
package de.dalvitor.securitynews.net.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class ObserverAccountBroadcastReceiver extends BroadcastReceiver {

    public static final String LOG_TAG = ObserverAccountBroadcastReceiver.class.getSimpleName();
    public static final String INTENT_OBSERVER_ACCOUNT_BROADCAST = "de.dalvitor.securitynews.OBSERVER_ACCOUNT_BROADCAST";

    public static final String INTENT_ACTION_DEVICE_REMOVED = "observerAccountDeviceRemoved";
    public static final String INTENT_ACTION_DEVICE_ADDED = "observerAccountDeviceAdded";
    public static final String INTENT_ACTION_ACCOUNT_ERROR = "observerAccountError";

    /**
     * Private key, so only doAccountErrorBroadcast can attach the code that onReceive reads.
     */
    private static final String INTENT_EXTRA_ERROR_CODE = "intentExtraErrorCode";
    /**
     * Error codes for handleAccountError; 0 is also the value used when the broadcast carries no
     * code.
     */
    public static final int ACCOUNT_ERROR_COMMON_ERROR = 0;
    public static final int ACCOUNT_ERROR_INVALID_TOKEN = 1;

    public static final IntentFilter INTENT_FILTER_OBSERVER_ACCOUNT_BROADCAST =
            new IntentFilter(INTENT_OBSERVER_ACCOUNT_BROADCAST);
    /**
     * Built by copying INTENT_FILTER_OBSERVER_ACCOUNT_BROADCAST during class initialisation, when
     * that filter holds only the base action. The constructor then adds only the error action, so
     * this filter does not match device-added or device-removed broadcasts.
     */
    public static final IntentFilter INTENT_FILTER_OBSERVER_ACCOUNT_ERROR =
            new IntentFilter(INTENT_FILTER_OBSERVER_ACCOUNT_BROADCAST);


    /**
     * Adds the actions to the shared static filters on every construction; before any instance
     * exists, they hold only the base action.
     */
    public ObserverAccountBroadcastReceiver() {
        // Intent Filter setzen
        INTENT_FILTER_OBSERVER_ACCOUNT_BROADCAST.addAction(INTENT_ACTION_DEVICE_ADDED);
        INTENT_FILTER_OBSERVER_ACCOUNT_BROADCAST.addAction(INTENT_ACTION_DEVICE_REMOVED);
        INTENT_FILTER_OBSERVER_ACCOUNT_BROADCAST.addAction(INTENT_ACTION_ACCOUNT_ERROR);
        INTENT_FILTER_OBSERVER_ACCOUNT_ERROR.addAction(INTENT_ACTION_ACCOUNT_ERROR);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals(INTENT_ACTION_DEVICE_ADDED)) {
            handleDeviceAdded();
        }
        else if (intent.getAction().equals(INTENT_ACTION_DEVICE_REMOVED)) {
            handleDeviceRemoved();
        } else if (intent.getAction().equals(INTENT_ACTION_ACCOUNT_ERROR)) {
            // Starts at ACCOUNT_ERROR_COMMON_ERROR, so a missing extras bundle or a missing key
            // still yields a valid code, and the null check keeps getExtras() from being
            // dereferenced when it returns null.
            int error = 0;
            if (intent.getExtras() != null && intent.getExtras().containsKey(INTENT_EXTRA_ERROR_CODE)) {
                error = intent.getExtras().getInt(INTENT_EXTRA_ERROR_CODE);
            }

            handleAccountError(error);
        }

    }

    public abstract void handleAccountError(int error);

    public abstract void handleDeviceRemoved();

    public abstract void handleDeviceAdded();


    public static void doDeviceRemovedBroadcast(Context ctx) {
        Intent deviceRemovedIntent = new Intent(INTENT_OBSERVER_ACCOUNT_BROADCAST);
        deviceRemovedIntent.setAction(INTENT_ACTION_DEVICE_REMOVED);
        deviceRemovedIntent.setPackage(ctx.getPackageName());
        ctx.sendBroadcast(deviceRemovedIntent);
    }

    public static void doDeviceAddedBroadcast(Context ctx) {
        Intent deviceAddedIntent = new Intent(INTENT_OBSERVER_ACCOUNT_BROADCAST);
        deviceAddedIntent.setAction(INTENT_ACTION_DEVICE_ADDED);
        deviceAddedIntent.setPackage(ctx.getPackageName());
        ctx.sendBroadcast(deviceAddedIntent);
    }

    /**
     * Pairs with the error branch of onReceive: an errorCode of 1 arrives there as
     * ACCOUNT_ERROR_INVALID_TOKEN.
     */
    public static void doAccountErrorBroadcast(Context ctx, int errorCode) {
        Intent errorIntent = new Intent(INTENT_OBSERVER_ACCOUNT_BROADCAST);
        errorIntent.setAction(INTENT_ACTION_ACCOUNT_ERROR);
        errorIntent.putExtra(INTENT_EXTRA_ERROR_CODE, errorCode);
        errorIntent.setPackage(ctx.getPackageName());
        ctx.sendBroadcast(errorIntent);
    }
}
