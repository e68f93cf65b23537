/*
 * Drives a progress dialog through broadcasts limited to the app's package: show it, update it
 * with an origin code, and hide it with a success flag. The static senders build the intents, and
 * a registered subclass receives them in onReceive, which calls the matching abstract handler.
 * Unlike the other receivers here, which fill their filters in a constructor, INTENT_FILTER is
 * filled in a static initializer. It therefore holds all its actions as soon as the class is
 * loaded, without any instance being created.
 */
package de.dalvitor.securitynews.net.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class ProgressBroadcastReceiver extends BroadcastReceiver {

    /**
     * Private, so intents for this receiver can only be built through the static senders; each
     * sender replaces this action with a specific one via setAction.
     */
    private static final String INTENT_PROGRESS_BROADCAST = "de.dalvitor.securitynews.PROGRESS_BROADCAST";

    private static final String ACTION_SHOW_PROGRESS = "showProgress";
    private static final String ACTION_HIDE_PROGRESS = "hideProgress";
    private static final String ACTION_UPDATE_PROGRESS = "updateProgress";
    private static final String ACTION_ERROR_PROGRESS = "errorProgress";

    public static final IntentFilter INTENT_FILTER = new IntentFilter(INTENT_PROGRESS_BROADCAST);

    /**
     * Private key shared by doHideProgressDialogBroadcast and the hide branch of onReceive.
     */
    private static final String INTENT_EXTRA_SUCCESS_STATE = "successStateProgress";
    public static final String INTENT_EXTRA_UPDATE_ORIGIN = "updateProgressOrigin";
    /**
     * Origin values a sender can pass to doUpdateProgressDialogBroadcast; onReceive forwards the
     * int unchanged, so other values also reach handleUpdateProgress.
     */
    public static final int UPDATE_ORIGIN_GROUP = 0;
    public static final int UPDATE_ORIGIN_CLIENT = 1;
    public static final int UPDATE_ORIGIN_SCAN = 2;

    static {
        // Runs once when the class is loaded, so the filter is complete before any registration,
        // however many receivers are created.
        INTENT_FILTER.addAction(ACTION_SHOW_PROGRESS);
        INTENT_FILTER.addAction(ACTION_HIDE_PROGRESS);
        INTENT_FILTER.addAction(ACTION_UPDATE_PROGRESS);
        INTENT_FILTER.addAction(ACTION_ERROR_PROGRESS);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(ACTION_SHOW_PROGRESS)) {
            handleShowProgressDialog();
        } else if (intent.getAction().equals(ACTION_HIDE_PROGRESS)) {
            // getBoolean defaults to false, so a hide broadcast without the flag is handled as an
            // unsuccessful sync.
            handleHideProgressDialog(intent.getExtras().getBoolean(INTENT_EXTRA_SUCCESS_STATE));
        } else if (intent.getAction().equals(ACTION_UPDATE_PROGRESS)) {
            // A missing origin reads as 0, the same value as UPDATE_ORIGIN_GROUP.
            handleUpdateProgress(intent.getExtras().getInt(INTENT_EXTRA_UPDATE_ORIGIN));
        }
    }

    public abstract void handleShowProgressDialog();

    public abstract void handleHideProgressDialog(boolean isSuccessSync);

    public abstract void handleUpdateProgress(int origin);

    public static void doShowProgressDialogBroadcast(Context ctx) {
        Intent showProgessIntent = new Intent(INTENT_PROGRESS_BROADCAST);
        showProgessIntent.setAction(ACTION_SHOW_PROGRESS);
        showProgessIntent.setPackage(ctx.getPackageName());
        ctx.sendBroadcast(showProgessIntent);
    }

    public static void doHideProgressDialogBroadcast(Context ctx, boolean isSuccessSync) {
        Intent hideProgressIntent = new Intent(INTENT_PROGRESS_BROADCAST);
        hideProgressIntent.setAction(ACTION_HIDE_PROGRESS);
        hideProgressIntent.putExtra(INTENT_EXTRA_SUCCESS_STATE, isSuccessSync);
        hideProgressIntent.setPackage(ctx.getPackageName());
        ctx.sendBroadcast(hideProgressIntent);
    }

    public static void doUpdateProgressDialogBroadcast(Context ctx, int origin) {
        Intent updateProgressIntent = new Intent(INTENT_PROGRESS_BROADCAST);
        updateProgressIntent.setAction(ACTION_UPDATE_PROGRESS);
        updateProgressIntent.putExtra(INTENT_EXTRA_UPDATE_ORIGIN, origin);
        updateProgressIntent.setPackage(ctx.getPackageName());
        ctx.sendBroadcast(updateProgressIntent);
    }

}
