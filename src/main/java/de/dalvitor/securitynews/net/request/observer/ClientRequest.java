package de.dalvitor.securitynews.net.request.observer;

import android.content.Context;
import android.content.Intent;

import de.dalvitor.securitynews.dto.observer.ObserverClientDTO;
import de.dalvitor.securitynews.net.intent.ObserverResourceIntent;
import de.dalvitor.securitynews.net.request.RequestRunnable;
import de.dalvitor.securitynews.util.Logger;

/**
 * Basis Klasse zur Verarbeitung von Requests, bei denen ein Client zur Übertragung mitgesendet wird
 * 
 *
 */
public abstract class ClientRequest extends RequestRunnable {

	private static final String LOG_TAG = ClientRequest.class.getSimpleName();
	
	/**
	 * ObserverClientDTO-Objekt, welches vom Request von Interesse ist.
	 */
	protected ObserverClientDTO mClient;

	public ClientRequest(Context context, Intent intent) {
		super(context);
		// Null when the intent has no "clientDto" extra, in which case startRequest refuses to
		// run.
		mClient = intent.getParcelableExtra(ObserverResourceIntent.PARAM_CLIENT_DTO);
	}
	
	/**
	 * Überprüft, ob das Client-Objekt gesetzt ist.
	 * Leitet den Request an die konkrete Klasse weiter, wenn das der Fall ist
	 */
	@Override
	protected void startRequest(){
		// Subclasses may rely on mClient being non-null in startClientRequest and their handlers.
		// A null client ends the work as failed through workIsDone(false) without contacting the
		// server.
		if (mClient != null) {
			startClientRequest();
		} else {
			Logger.e(LOG_TAG, "Request konnte nicht gesendet werden. Client ist null.");
			workIsDone(false);
		}
	}
	
	/**
	 * Startet die Verarbeitung des Requests. Die Logik ist von Request zu Request verschieden.
	 */
	protected abstract void startClientRequest();

}
