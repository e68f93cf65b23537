/*
 * Carries observer client events (data changed, renamed, removed and error) as broadcasts limited
 * to the app's own package. The static do...Broadcast methods put a provider id, group id, new
 * name, or client plus error code into extras keyed by this class's simple name. onReceive reads
 * these back by action and calls one of four abstract handlers. The four shared filters only gain
 * their actions when a receiver is constructed, so construction must happen before anything
 * registers with them.
 */
package de.dalvitor.securitynews.net.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import de.dalvitor.securitynews.constants.ErrorConstants;
import de.dalvitor.securitynews.dto.observer.ObserverClientDTO;

/**
 * Abstract {@link BroadcastReceiver} it can be used by activities to react
 * according to the finished of deleting or updating an observer client.
 */
public abstract class ClientBroadcastReceiver extends BroadcastReceiver implements ErrorConstants {

	public static final String LOG_TAG = ClientBroadcastReceiver.class
			.getSimpleName();
	public static final String INTENT_CLIENT_BROADCAST = "de.dalvitor.securityNews.CLIENT_BROADCAST";

	private static final String INTENT_BROADCAST_ACTION_CLIENT_DATA_CHANGED = "observerClientDataChanged";
	private static final String INTENT_BROADCAST_ACTION_CLIENT_RENAMED = "observerClientRenamed";
	private static final String INTENT_BROADCAST_ACTION_CLIENT_REMOVED = "observerClientRemoved";
	private static final String INTENT_BROADCAST_ACTION_CLIENT_ERROR = "observerClientError";

	/**
	 * Keys are the simple class name plus a suffix, for example ClientBroadcastReceiverProvId, so
	 * senders and onReceive must use these same constants.
	 */
	public static final String INTENT_EXTRA_PROVIDER_ID = LOG_TAG + "ProvId";
	public static final String INTENT_EXTRA_GROUP_ID = LOG_TAG + "GroupId";
	public static final String INTENT_EXTRA_UPDATED_CLIENT_NAME = LOG_TAG + "UpdatedClientName";
	private static final String INTENT_EXTRA_ERROR_CODE = LOG_TAG + "ErrorCode";
	private static final String INTENT_EXTRA_CLIENT = LOG_TAG + "Client";

	/**
	 * These filters cover subsets of the actions: all four; data changed and renamed; data changed
	 * and removed; and data changed only. Each one starts with the broadcast name as its sole
	 * action.
	 */
	public static final IntentFilter INTENT_FILTER_ALL_ACTIONS = new IntentFilter(
			INTENT_CLIENT_BROADCAST);
	public static final IntentFilter INTENT_FILTER_DATA_CHANGEND_AND_RENAMED = new IntentFilter(
			INTENT_CLIENT_BROADCAST);
	public static final IntentFilter INTENT_FILTER_DATA_CHANGED_REMOVED_ADDED = new IntentFilter(
			INTENT_CLIENT_BROADCAST);
	public static final IntentFilter INTENT_FILTER_CLIENT_DATA_CHANGED = new IntentFilter(
			INTENT_CLIENT_BROADCAST);

	/**
	 * Every construction adds the actions again to the same static filters. Before the first
	 * construction, the filters match only INTENT_CLIENT_BROADCAST, which no sender below keeps as
	 * its final action.
	 */
	public ClientBroadcastReceiver() {
		INTENT_FILTER_ALL_ACTIONS
				.addAction(INTENT_BROADCAST_ACTION_CLIENT_DATA_CHANGED);
		INTENT_FILTER_ALL_ACTIONS
				.addAction(INTENT_BROADCAST_ACTION_CLIENT_RENAMED);
		INTENT_FILTER_ALL_ACTIONS
				.addAction(INTENT_BROADCAST_ACTION_CLIENT_REMOVED);
		INTENT_FILTER_ALL_ACTIONS
				.addAction(INTENT_BROADCAST_ACTION_CLIENT_ERROR);
		INTENT_FILTER_DATA_CHANGEND_AND_RENAMED
				.addAction(INTENT_BROADCAST_ACTION_CLIENT_DATA_CHANGED);
		INTENT_FILTER_DATA_CHANGEND_AND_RENAMED
				.addAction(INTENT_BROADCAST_ACTION_CLIENT_RENAMED);
		INTENT_FILTER_DATA_CHANGED_REMOVED_ADDED
				.addAction(INTENT_BROADCAST_ACTION_CLIENT_DATA_CHANGED);
		INTENT_FILTER_DATA_CHANGED_REMOVED_ADDED
				.addAction(INTENT_BROADCAST_ACTION_CLIENT_REMOVED);
		INTENT_FILTER_CLIENT_DATA_CHANGED
				.addAction(INTENT_BROADCAST_ACTION_CLIENT_DATA_CHANGED);
	}

	/**
	 * An intent whose action matches none of the four is ignored.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(INTENT_BROADCAST_ACTION_CLIENT_DATA_CHANGED)) {
			// The group id extra is handed on as the groupId parameter. getInt returns 0 if it is
			// missing.
			handleClientDataChanged(intent.getExtras().getString(INTENT_EXTRA_PROVIDER_ID),
					intent.getExtras().getInt(INTENT_EXTRA_GROUP_ID));
		}
		else if (intent.getAction().equals(INTENT_BROADCAST_ACTION_CLIENT_RENAMED)) {
			// Renamed intents carry no group id, so only the provider id and the new name are
			// passed on.
			handleClientRenamed(intent.getExtras().getString(INTENT_EXTRA_PROVIDER_ID),
					intent.getExtras().getString(INTENT_EXTRA_UPDATED_CLIENT_NAME));
		}
		else if (intent.getAction().equals(INTENT_BROADCAST_ACTION_CLIENT_REMOVED)) {
			handleRemovedClient(intent.getExtras().getString(INTENT_EXTRA_PROVIDER_ID),
					intent.getExtras().getInt(INTENT_EXTRA_GROUP_ID));
		}
		else if (intent.getAction().equals(INTENT_BROADCAST_ACTION_CLIENT_ERROR)) {
			// The client is read back from the extra written by doErrorBroadcast, and the error
			// code reads as 0 if it is absent.
			handleError((ObserverClientDTO) intent.getParcelableExtra(INTENT_EXTRA_CLIENT),
					intent.getExtras().getInt(INTENT_EXTRA_ERROR_CODE));
		}
	}

	public abstract void handleClientDataChanged(String providerId, int groupId);

	public abstract void handleClientRenamed(String providerId, String updatedClientName);

	public abstract void handleRemovedClient(String providerId, int groupId);

	/*
	 * To allow Activities to react to errors concerning ObserverClientDTOs.
	 */
	public abstract void handleError(ObserverClientDTO correspondingClient, int errorCode);

	/**
	 * Sent only within this app's package. Receivers get groupId in
	 * handleClientDataChanged.
	 */
	public static void doClientDataChangedBroadcast(final Context ctx,
			final String providerId, final int groupId) {
		// setAction replaces the broadcast name given to the constructor, so the data-changed
		// action is the one receivers match on.
		Intent i = new Intent(INTENT_CLIENT_BROADCAST);
		i.setAction(INTENT_BROADCAST_ACTION_CLIENT_DATA_CHANGED);
		i.putExtra(INTENT_EXTRA_PROVIDER_ID,
				providerId);
		i.putExtra(INTENT_EXTRA_GROUP_ID, groupId);
		i.setPackage(ctx.getPackageName());
		ctx.sendBroadcast(i);
	}

	/**
	 * groupId is accepted here but is not put into the intent.
	 */
	public static void doClientRenamedBroadcast(final Context ctx,
			final String providerId, final int groupId,
			final String updatedClientName) {
		Intent i = new Intent(INTENT_CLIENT_BROADCAST);
		i.setAction(INTENT_BROADCAST_ACTION_CLIENT_RENAMED);
		i.putExtra(INTENT_EXTRA_PROVIDER_ID,
				providerId);
		i.putExtra(INTENT_EXTRA_UPDATED_CLIENT_NAME,
				updatedClientName);
		i.setPackage(ctx.getPackageName());
		ctx.sendBroadcast(i);
	}

	/**
	 * Uses the same extras as the data-changed broadcast, but the removed action routes it to
	 * handleRemovedClient.
	 */
	public static void doClientRemovedBroadcast(final Context ctx,
			final String providerId, final int groupId) {
		Intent i = new Intent(INTENT_CLIENT_BROADCAST);
		i.setAction(INTENT_BROADCAST_ACTION_CLIENT_REMOVED);
		i.putExtra(INTENT_EXTRA_PROVIDER_ID,
				providerId);
		i.putExtra(INTENT_EXTRA_GROUP_ID, groupId);
		i.setPackage(ctx.getPackageName());
		ctx.sendBroadcast(i);
	}

	/**
	 * The client travels as an extra that onReceive reads with getParcelableExtra and casts back
	 * to ObserverClientDTO, together with the error code.
	 */
	public static void doErrorBroadcast(final Context ctx, final ObserverClientDTO client, final int errorCode) {
		Intent i = new Intent(INTENT_CLIENT_BROADCAST);
		i.setAction(INTENT_BROADCAST_ACTION_CLIENT_ERROR);
		i.putExtra(INTENT_EXTRA_CLIENT, client);
		i.putExtra(INTENT_EXTRA_ERROR_CODE, errorCode);
		i.setPackage(ctx.getPackageName());
		ctx.sendBroadcast(i);
	}

}
