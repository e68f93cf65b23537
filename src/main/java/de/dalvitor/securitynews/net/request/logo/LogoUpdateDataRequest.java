package de.dalvitor.securitynews.net.request.logo;

import android.content.Context;
import android.content.Intent;

import de.dalvitor.securitynews.manager.LogoManager;
import de.dalvitor.securitynews.net.handler.data.LogoDataHandler;
import de.dalvitor.securitynews.net.request.RequestRunnable;
import de.dalvitor.securitynews.net.resources.LogoResource;
import de.dalvitor.securitynews.util.Logger;

/**
 * Abrufen des aktuellen logo-JSON's
 * 
 *
 */
public class LogoUpdateDataRequest extends RequestRunnable {

	private static final String LOG_TAG = LogoUpdateDataRequest.class.getSimpleName();
	
	public LogoUpdateDataRequest(Context context, Intent intent){
		super(context);
	}
	
	@Override
	protected void startRequest() {
		Logger.i(LOG_TAG);
		LogoResource logoResource = new LogoResource(mContext);
		logoResource.updateLogoJson(getDataHandler());
	}
	
	private LogoDataHandler getDataHandler() {
		return new LogoDataHandler() {
			
			@Override
			public void handleReceivedData(Object receivedData) {
				String lastModified = getLastModified();
				// Both the body and the Last-Modified value must be present. If either is null,
				// nothing is stored and the manager is not reinitialised.
				if (receivedData != null && lastModified != null) {
					Logger.i(LOG_TAG, "Neue Logodaten empfangen.");
					Logger.i(LOG_TAG, (String) receivedData);
					
					// Schreiben des Rückgabewerts von lastModified in die
					// Preferences zum ETag
					LogoManager.saveLastModifiedForLogoJson(mContext, lastModified);

					// Speichere die empfangenen Logo-Daten (Schreiben in einen
					// String).
					LogoManager.storeLogoData(mContext, (String) receivedData);

					// Speichere, wann das Logo-Update das letzte Mal durchgeführt wurde
					LogoManager.storeLatestUpdateTime(mContext, System.currentTimeMillis());

					// Starte neu Initialisierung des LogoManagers im Anschluss
					LogoManager lm = LogoManager.getManager(mContext);
					// The cache lock and the blacklist are reset before init(true, false) runs, so
					// init starts with both cleared.
					lm.unlockCacheInit();
					lm.clearBlacklist();
					lm.init(true, false);
				}
			}

			@Override
			public void handleError(int statusCode,
					String additionalMessage) {
				// A 304 means the stored JSON is still current. The check still counts as an
				// update, so only the timestamp is refreshed. Any other status leaves the stored
				// logo data and the timestamp untouched.
				if ( statusCode == 304 ){
					// Aktualisiere den Zeitpunkt der letzten Aktualisierung
					LogoManager.storeLatestUpdateTime(mContext, System.currentTimeMillis());
					Logger.i(LOG_TAG, "Logo-Json ist up-to-date.");
				}
					
			}
		};
	}

}
