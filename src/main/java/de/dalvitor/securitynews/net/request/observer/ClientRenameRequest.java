/*
 * Renames the client from the starting intent to the name carried in the same intent. On success,
 * the local row is renamed and a rename broadcast goes out. On any error, the UI gets an error
 * broadcast.
 */
package de.dalvitor.securitynews.net.request.observer;

import android.content.Context;
import android.content.Intent;

import de.dalvitor.securitynews.dao.ObserverDataSource;
import de.dalvitor.securitynews.dto.observer.ObserverClientDTO;
import de.dalvitor.securitynews.manager.ObserverAuthManager;
import de.dalvitor.securitynews.net.broadcastreceiver.ClientBroadcastReceiver;
import de.dalvitor.securitynews.net.handler.data.ObserverDataHandler;
import de.dalvitor.securitynews.net.intent.ObserverResourceIntent;
import de.dalvitor.securitynews.net.resources.ObserverResource;
import de.dalvitor.securitynews.util.Logger;

/**
 * Benennt einen Client um
 * 
 *
 */
public class ClientRenameRequest extends ClientRequest {

	private static final String LOG_TAG = ClientRenameRequest.class
			.getSimpleName();

	private String mNewClientName;

	public ClientRenameRequest(Context context, Intent intent) {
		super(context, intent);
		// Read from the intent extras when the request is built. It is null if the extra is
		// missing.
		mNewClientName = intent.getExtras().getString(ObserverResourceIntent.PARAM_CLIENT_UPDATED_NAME);
	}

	@Override
	protected void startClientRequest() {
		Logger.i(LOG_TAG);
		new ObserverResource(mContext, ObserverAuthManager.getAuthToken(mContext)).renameClient(mClient, mNewClientName, getDataHandler());
	}

	private ObserverDataHandler getDataHandler() {
		return new ObserverDataHandler(mContext, this) {

			@Override
			public void handleObserverData(Object obj) {
				// The database and the broadcast use the name the server returned, not
				// mNewClientName. The log shows mClient's old name next to it.
				ObserverClientDTO receivedClient = (ObserverClientDTO) obj;
				Logger.i(LOG_TAG, "Client wurde erfolgreich von \""
						+ mClient.clientName + "\" in \"" + receivedClient.clientName + "\" umbenannt.");
				new ObserverDataSource(mContext).renameClient(receivedClient.providerIdentifer, receivedClient.clientName);
				ClientBroadcastReceiver.doClientRenamedBroadcast(mContext, receivedClient.providerIdentifer, receivedClient.groupId, receivedClient.clientName);
			}

			@Override
			public void handleError(int errorCode, String errorBody) {
				// Every error code, a 404 included, is reported as ERROR_CODE_DEFAULT, so
				// receivers can't tell failures apart.
				ClientBroadcastReceiver.doErrorBroadcast(mContext, mClient, ERROR_CODE_DEFAULT);
			}

		};
	}
}
