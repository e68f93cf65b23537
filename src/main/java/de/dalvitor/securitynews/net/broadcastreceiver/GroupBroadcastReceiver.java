/*
 * Carries group-related events between parts of the app as broadcasts limited to the app's own
 * package. A sender calls one of the static do...Broadcast methods, which builds an intent whose
 * action names the event and whose extras hold the ids, the name or the error code. A registered
 * subclass gets the intent in onReceive, which matches the action string and calls the matching
 * abstract handler with the extras unpacked. The shared static INTENT_FILTER_ALL_ACTIONS lists the
 * event actions only after a receiver has been constructed, so create the receiver before
 * registering it with that filter.
 */
package de.dalvitor.securitynews.net.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Abstract BroadcastReceiver that handles messages that are broadcast when something changes
 * in groups. For example if a group is synced with the server and has now a remote id.
 * Use doXYZBroadcast() methods to send the corresponding broadcast.
 */
public abstract class GroupBroadcastReceiver extends BroadcastReceiver {

    public static final String LOG_TAG = GroupBroadcastReceiver.class.getSimpleName();

    /**
     * Passed to each Intent constructor below, but every do...Broadcast method then calls
     * setAction with an event action, so the sent intents carry the event action instead of this
     * string.
     */
    public static final String INTENT_GROUP_BROADCAST = "de.dalvitor.securityNews.GROUP_BROADCAST";

    /**
     * Action strings that name each event; onReceive dispatches on them, and the filter must list
     * each one for that broadcast to be delivered.
     */
    private static final String INTENT_BROADCAST_ACTION_SYNCED_GROUP = "handleSyncedGroup";
    private static final String INTENT_BROADCAST_ACTION_RENAMED_GROUP = "handleRenamedGroup";
    private static final String INTENT_BROADCAST_ACTION_DELETED_GROUP = "handleDeletedGroup";
    private static final String INTENT_BROADCAST_ACTION_ARRIVED_GROUPS = "handleArrivedGroupsFromServer";
    private static final String INTENT_BROADCAST_ACTION_REMOVED_DEVICE = "handleDeletedData";
    private static final String INTENT_BROADCAST_ACTION_GROUP_CLIENTS_CHANGED = "handleGroupClientsChanged";
    private static final String INTENT_BROADCAST_ACTION_GROUP_ERROR = "handleGroupError";

    /**
     * Extra keys shared by the senders and onReceive; if the keys don't match, getInt falls back
     * to 0.
     */
    public static final String INTENT_EXTRA_REMOTE_ID = "remoteId";
    public static final String INTENT_EXTRA_LOCAL_ID = "localId";
    public static final String INTENT_EXTRA_GROUP_NAME = "groupName";
    public static final String INTENT_EXTRA_GROUP_ID = "groupId";
    public static final String INTENT_EXTRA_GROUP_ERROR_CODE = "groupErrorCode";

    /**
     * Static and shared by all instances; it starts with only INTENT_GROUP_BROADCAST and gains the
     * event actions in the constructor.
     */
    public static final IntentFilter INTENT_FILTER_ALL_ACTIONS = new IntentFilter(INTENT_GROUP_BROADCAST);

    /**
     * Each construction adds the seven event actions to the shared static filter, so registering
     * with INTENT_FILTER_ALL_ACTIONS matches events only once an instance exists.
     */
    public GroupBroadcastReceiver() {
        // Intent Filter setzen
        INTENT_FILTER_ALL_ACTIONS.addAction(INTENT_BROADCAST_ACTION_SYNCED_GROUP);
        INTENT_FILTER_ALL_ACTIONS.addAction(INTENT_BROADCAST_ACTION_RENAMED_GROUP);
        INTENT_FILTER_ALL_ACTIONS.addAction(INTENT_BROADCAST_ACTION_DELETED_GROUP);
        INTENT_FILTER_ALL_ACTIONS.addAction(INTENT_BROADCAST_ACTION_ARRIVED_GROUPS);
        INTENT_FILTER_ALL_ACTIONS.addAction(INTENT_BROADCAST_ACTION_REMOVED_DEVICE);
        INTENT_FILTER_ALL_ACTIONS.addAction(INTENT_BROADCAST_ACTION_GROUP_CLIENTS_CHANGED);
        INTENT_FILTER_ALL_ACTIONS.addAction(INTENT_BROADCAST_ACTION_GROUP_ERROR);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Compares the action against each event in turn; an action that matches none of them is
        // ignored.
        if (intent.getAction().equals(INTENT_BROADCAST_ACTION_SYNCED_GROUP)) {
            // Reads the ids by key, so the handler gets them as (local, remote) whatever argument
            // order the sender used; a missing extra reads as 0.
            handleSyncedGroup(intent.getExtras().getInt(INTENT_EXTRA_LOCAL_ID), intent.getExtras().getInt(INTENT_EXTRA_REMOTE_ID));
        } else if (intent.getAction().equals(INTENT_BROADCAST_ACTION_RENAMED_GROUP)) {
            handleRenamedGroup(intent.getExtras().getInt(INTENT_EXTRA_GROUP_ID), intent.getExtras().getString(INTENT_EXTRA_GROUP_NAME));
        } else if (intent.getAction().equals(INTENT_BROADCAST_ACTION_DELETED_GROUP)) {
            handleRemovedGroup(intent.getExtras().getInt(INTENT_EXTRA_GROUP_ID));
        } else if (intent.getAction().equals(INTENT_BROADCAST_ACTION_ARRIVED_GROUPS)) {
            handleArrivedGroupsFromServer();
        } else if (intent.getAction().equals(INTENT_BROADCAST_ACTION_REMOVED_DEVICE)) {
            handleRemovedDevice();
        } else if (intent.getAction().equals(INTENT_BROADCAST_ACTION_GROUP_CLIENTS_CHANGED)) {
            handleGroupClientsChanged(intent.getExtras().getInt(INTENT_EXTRA_GROUP_ID));
        } else if (intent.getAction().equals(INTENT_BROADCAST_ACTION_GROUP_ERROR)) {
            // Unlike the other branches, this one reads through getIntExtra with a default of -1,
            // so an error broadcast without a code reaches handleError as -1 rather than 0.
            handleError(intent.getIntExtra(INTENT_EXTRA_GROUP_ERROR_CODE, -1));
        }
    }

    public abstract void handleRemovedDevice();

    public abstract void handleArrivedGroupsFromServer();

    public static void doGroupsArrivedBroadcast(Context ctx) {
        Intent groupsArrivedIntent = new Intent(INTENT_GROUP_BROADCAST);
        groupsArrivedIntent.setAction(INTENT_BROADCAST_ACTION_ARRIVED_GROUPS);
        // Restricting the intent to the app's own package keeps the broadcast from being delivered
        // to receivers in other apps.
        groupsArrivedIntent.setPackage(ctx.getPackageName());
        ctx.sendBroadcast(groupsArrivedIntent);
    }

    public abstract void handleSyncedGroup(int localId, int remoteId);

    /**
     * Takes the remote id first and the local id second, while handleSyncedGroup gets them the
     * other way round: doSyncedGroupBroadcast(ctx, 42, 7) ends in handleSyncedGroup(7, 42).
     */
    public static void doSyncedGroupBroadcast(Context ctx, int receivedGroupId, int localGroupId) {
        Intent syncedGroupIntent = new Intent(INTENT_GROUP_BROADCAST);
        syncedGroupIntent.setAction(INTENT_BROADCAST_ACTION_SYNCED_GROUP);
        syncedGroupIntent.putExtra(INTENT_EXTRA_REMOTE_ID, receivedGroupId);
        syncedGroupIntent.putExtra(INTENT_EXTRA_LOCAL_ID, localGroupId);
        syncedGroupIntent.setPackage(ctx.getPackageName());
        ctx.sendBroadcast(syncedGroupIntent);
    }

    /**
     * Sends the handleDeletedData action, which onReceive routes to handleRemovedDevice; no extras
     * are attached.
     */
    public static void doDeviceRemovedBroadcast(Context ctx) {
        Intent deviceRemovedIntent = new Intent(INTENT_GROUP_BROADCAST);
        deviceRemovedIntent.setAction(INTENT_BROADCAST_ACTION_REMOVED_DEVICE);
        deviceRemovedIntent.setPackage(ctx.getPackageName());
        ctx.sendBroadcast(deviceRemovedIntent);
    }

    public abstract void handleRenamedGroup(int renamedGroupId, String renamedGroupName);

    public static void doRenameGroupBroadcast(Context ctx, int renamedGroupId, String renamedGroupName) {
        Intent groupRenamedIntent = new Intent(INTENT_GROUP_BROADCAST);
        groupRenamedIntent.setAction(INTENT_BROADCAST_ACTION_RENAMED_GROUP);
        groupRenamedIntent.putExtra(INTENT_EXTRA_GROUP_ID, renamedGroupId);
        groupRenamedIntent.putExtra(INTENT_EXTRA_GROUP_NAME, renamedGroupName);
        groupRenamedIntent.setPackage(ctx.getPackageName());
        ctx.sendBroadcast(groupRenamedIntent);
    }

    public abstract void handleRemovedGroup(int groupId);

    public static void doDeletedGroupBroadcast(Context ctx, int groupId) {
        Intent deletedGroupIntent = new Intent(INTENT_GROUP_BROADCAST);
        deletedGroupIntent.setAction(INTENT_BROADCAST_ACTION_DELETED_GROUP);
        deletedGroupIntent.putExtra(INTENT_EXTRA_GROUP_ID, groupId);
        deletedGroupIntent.setPackage(ctx.getPackageName());
        ctx.sendBroadcast(deletedGroupIntent);
    }

    public abstract void handleGroupClientsChanged(int groupId);

    /**
     * Only the group id travels as an extra, under INTENT_EXTRA_GROUP_ID, and
     * handleGroupClientsChanged receives it.
     */
    public static void doGroupClientsChanged(Context ctx, int groupId) {
        Intent groupClientsChangedIntent = new Intent(INTENT_GROUP_BROADCAST);
        groupClientsChangedIntent.setAction(INTENT_BROADCAST_ACTION_GROUP_CLIENTS_CHANGED);
        groupClientsChangedIntent.putExtra(INTENT_EXTRA_GROUP_ID, groupId);
        groupClientsChangedIntent.setPackage(ctx.getPackageName());
        ctx.sendBroadcast(groupClientsChangedIntent);
    }

    /**
     * The code goes under INTENT_EXTRA_GROUP_ERROR_CODE, the key onReceive reads with its -1
     * default.
     */
    public static void doErrorBroadcast(Context ctx, int errorCode) {
        Intent errorIntent = new Intent(INTENT_GROUP_BROADCAST);
        errorIntent.setAction(INTENT_BROADCAST_ACTION_GROUP_ERROR);
        errorIntent.putExtra(INTENT_EXTRA_GROUP_ERROR_CODE, errorCode);
        errorIntent.setPackage(ctx.getPackageName());
        ctx.sendBroadcast(errorIntent);
    }

    public abstract void handleError(int errorCode);
}
