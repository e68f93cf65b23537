package de.dalvitor.securitynews.net.resources;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.loopj.android.http.AsyncHttpClient;

import de.dalvitor.securitynews.constants.HttpConstants;
import de.dalvitor.securitynews.dao.ObserverDataSource;
import de.dalvitor.securitynews.dto.observer.ObserverClientDTO;
import de.dalvitor.securitynews.dto.observer.ObserverGroupDTO;
import de.dalvitor.securitynews.dto.observer.ScanResultDTO;
import de.dalvitor.securitynews.json.ObserverJsonParser;
import de.dalvitor.securitynews.manager.ObserverAuthManager;
import de.dalvitor.securitynews.net.broadcastreceiver.GroupBroadcastReceiver;
import de.dalvitor.securitynews.net.broadcastreceiver.ProgressBroadcastReceiver;
import de.dalvitor.securitynews.net.handler.data.ObserverDataHandler;
import de.dalvitor.securitynews.net.handler.pagination.PaginationDataHandler;
import de.dalvitor.securitynews.net.handler.response.ObserverHttpResponseHandler;
import de.dalvitor.securitynews.net.handler.response.ObserverPagionationHttpResponseHandler;
import de.dalvitor.securitynews.net.intent.ObserverResourceIntent;
import de.dalvitor.securitynews.net.util.ServerUrl;
import de.dalvitor.securitynews.ui.activity.ObserverFragment;
import de.dalvitor.securitynews.util.Logger;
import de.dalvitor.securitynews.util.Utilities;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObserverResource implements HttpConstants {

	private static final String LOG_TAG = ObserverResource.class
			.getSimpleName();

	private static AsyncHttpClient sClient = new AsyncHttpClient();
	private static final ObjectMapper MAPPER = new ObjectMapper();

	static {
		// unbekannte Felder in Server-Antworten ignorieren
		MAPPER.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	// Observer paths
	private static final String OBSERVER_BASE_URL = "https://www.app-backend.example/isik/";
	private static final String CLIENTS_PATH = "machines/";
	private static final String CLIENT_PATH = "machine/";
	private static final String GROUPS_PATH = "groups/";
	private static final String GROUP_PATH = "group/";
	private static final String LATEST_SCAN_RESULT = "scans/latest/";

	private static final String ANDROID_DEVICE = "androiddevice/";
	private static final String ANDROID_DEVICES = "androiddevices/";
	private static final String SCAN_RESULTS_LATEST_PATH = "scanresults/latest/";
	private static final String REFRESH_SCAN = "refresh/";

	// ####### authentication ############

	public static final int AUTH_TYPE_ONE_TIME_TOKEN = 0;
	public static final int AUTH_TYPE_CREDENTIALS = 1;

	private Context mContext;

	/**
	 * These static flags track one initial pull per process. The stages run in order: groups, then
	 * clients, then scans.
	 */
	private static boolean sInitGroupsProcessing = false;
	private static boolean sInitClientsProcessing = false;
	private static boolean sInitScansProcessing = false;
	private static boolean sInitGroupsSuccess;
	private static boolean sInitClientsSuccess;
	private static boolean sInitScansSuccess;

	/**
	 * This is shared by every request that uses the stored auth, including the static pagination
	 * handlers. It stays null until the token constructor has run.
	 */
	private static Header[] sRequestHeaderAuth;


	public ObserverResource(Context ctx) {
		mContext = ctx;
		// The client is static, so this header applies to every request from every instance.
		sClient.addHeader("app_version",
				Utilities.getVersionCodeAsString(mContext));
	}

	/**
	 * Setzt die Request-Header für authentifizierte Anfragen, falls noch
	 * keine gesetzt sind.
	 * 
	 * @param ctx
	 * @param authTokenHeader
	 *            value for the Authorization header
	 */
	public ObserverResource(Context ctx, String authTokenHeader) {

		this(ctx);

		// The auth headers are static and set only once. A later constructor call with a different
		// token leaves the old header in place until removeHeader() resets it to null.
		if (sRequestHeaderAuth == null) {
			BasicHeader clientAccept = new BasicHeader(HTTP_HEADER_ACCEPT,
					HTTP_CONTENT_TYPE_JSON);
			BasicHeader clientAuthorization = new BasicHeader(HTTP_HEADER_AUTHORIZATION,
					authTokenHeader);
			sRequestHeaderAuth = new Header[] { clientAccept, clientAuthorization };

		}
	}

	/**
	 * Fügt einen Client dem Server hinzu.<br/>
	 * 
	 * @param clientToAdd
	 *            - ein ausgefülltes ClientDTO. Pflicht sind groupId, provider
	 *            und providerIdentifier.
	 * @param handler
	 *            - [optional] Handler für Rückmeldungen
	 */
	public void addClient(ObserverClientDTO clientToAdd,
			ObserverDataHandler handler) {
		Logger.i(LOG_TAG, "Versuche Client [" + clientToAdd.toString()
				+ "] hinzuzufügen.");

		String jsonString = buildJsonForClientRequest(clientToAdd);
		StringEntity entity;
		try {
			entity = new StringEntity(jsonString, HTTP_CONTENT_TYPE_JSON, "UTF-8");
			sClient.post(
					mContext,
					ServerUrl.of(OBSERVER_BASE_URL + CLIENTS_PATH),
					sRequestHeaderAuth,
					entity,
					HTTP_CONTENT_TYPE_JSON,
					new ClientHttpResponseHandler(handler));
		} catch (UnsupportedEncodingException e) {
			// Here no request is sent and the handler gets no callback. The same applies to the
			// other encoding catches in this class.
			e.printStackTrace();
		}
	}

	/**
	 * Entfernt einen Client vom Server.<br/>
	 * 
	 * @param clientToDelete
	 *            ein ausgefülltes ClientDTO. Pflicht ist pk/clientId.
	 * @param handler
	 *            - [optional] Handler für Rückmeldungen
	 */
	public void removeClient(ObserverClientDTO clientToDelete,
			ObserverDataHandler handler) {

		Logger.i(LOG_TAG, "Versuche [" + clientToDelete.toString()
				+ "] zu löschen.");

		sClient.delete(mContext,
				ServerUrl.of(OBSERVER_BASE_URL + CLIENT_PATH + clientToDelete.clientId + "/"),
				sRequestHeaderAuth, new ObserverHttpResponseHandler(handler) {

					@Override
					public Object processReceivedData(String receivedData)
							throws JSONException, JsonMappingException,
							JsonParseException, IOException {
						// The delete responses carry nothing that is used; only the outcome
						// reaches the handler.
						return null;
					}
				});
	}

	/**
	 * Benennt den Client um.<br/>
	 * 
	 * @param clientToRename
	 *            ein ausgefülltes ClientDTO. Pflicht ist pk/clientId und groupId.
	 * @param updatedName
	 *            der neue Name 
	 * @param handler
	 *            - [optional] Handler für Rückmeldungen
	 */
	public void renameClient(ObserverClientDTO clientToRename, String updatedName,
			ObserverDataHandler handler) {
		Logger.i(LOG_TAG, "Versuche \"" + clientToRename.clientName
				+ "\" in \"" + updatedName + "\" umzubenennen...");
		// The caller's DTO is changed before the request is sent. It keeps the new name even if
		// the request fails or is never sent.
		clientToRename.clientName = updatedName;
		String jsonString = buildJsonForClientRequest(clientToRename);

		StringEntity entity;
		try {
			entity = new StringEntity(jsonString, HTTP_CONTENT_TYPE_JSON, "UTF-8");
			sClient.put(
					mContext,
					ServerUrl.of(OBSERVER_BASE_URL + CLIENT_PATH + clientToRename.clientId + "/"),
					sRequestHeaderAuth,
					entity,
					HTTP_CONTENT_TYPE_JSON,
					new ClientHttpResponseHandler(handler));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Holt alle Clients vom Server.<br/>
	 * 
	 * @param handler
	 *            - [optional] Handler für Rückmeldungen
	 */
	public void getClients(ObserverDataHandler handler) {


		ClientPaginationHandler cHandler = new ClientPaginationHandler(mContext, handler,
				OBSERVER_BASE_URL + CLIENTS_PATH, PaginationDataHandler.NO_ITEM_LIMIT,
				PaginationDataHandler.NO_PAGE_LIMIT);
		cHandler.start();

	}

	/**
	 * Holt alle Gruppen vom Server.<br/>
	 * 
	 * @param handler
	 *            - [optional] Handler für Rückmeldungen
	 */
	public void getGroups(ObserverDataHandler handler) {
		GroupPaginationHandler groupHandler = new GroupPaginationHandler(mContext, handler,
				OBSERVER_BASE_URL + GROUPS_PATH, PaginationDataHandler.NO_ITEM_LIMIT,
				PaginationDataHandler.NO_PAGE_LIMIT);
		groupHandler.start();

	}

	/**
	 * Fügt eine neue Gruppe auf dem Server hinzu.<br/>
	 * 
	 * @param groupName
	 *            - der Name der neuen Gruppe.
	 * @param handler
	 *            - [optional] Handler für Rückmeldungen
	 */
	public void addGroup(String groupName, ObserverDataHandler handler) {

		Logger.i(LOG_TAG, "Versuche Gruppe: " + groupName + " hinzuzufügen.");

		String jsonString = buildGroupNameJsonString(groupName);

		StringEntity entity;
		try {
			entity = new StringEntity(jsonString, HTTP_CONTENT_TYPE_JSON, "UTF-8");
			sClient.post(
					mContext,
					ServerUrl.of(OBSERVER_BASE_URL + GROUPS_PATH),
					sRequestHeaderAuth,
					entity,
					HTTP_CONTENT_TYPE_JSON,
					new GroupHttpResponseHandler(handler));

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Benennt eine bestehende Gruppe um
	 * @param groupToRename eine ausgefuelltes GroupDTO. Das Feld groupId ist erforderlich.
	 * @param updatedName der neue Name
	 * @param handler handler - [optional] Handler für Rückmeldungen
	 */
	public void renameGroup(ObserverGroupDTO groupToRename, String updatedName, ObserverDataHandler handler) {
		Logger.i(LOG_TAG, "Versuche \"" + groupToRename.groupName
				+ "\" in \"" + updatedName + "\" umzubennen.");
		
		// Unlike renameClient, this leaves the passed DTO unchanged; only the new name is sent.
		String jsonString = buildGroupNameJsonString(updatedName);
		StringEntity entity;
		try {
			entity = new StringEntity(jsonString, HTTP_CONTENT_TYPE_JSON, "UTF-8");
			sClient.put(
					mContext,
					ServerUrl.of(OBSERVER_BASE_URL + GROUP_PATH + groupToRename.groupId + "/"),
					sRequestHeaderAuth,
					entity,
					HTTP_CONTENT_TYPE_JSON,
					new GroupHttpResponseHandler(handler));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	
	}

	/**
	 * Entfernt eine Gruppe auf dem Server.<br/>
	 * 
	 * @param groupToDelete
	 *            ausgefüllte ObserverGroupDTO. Pflichtfeld: groupId
	 * @param handler
	 *            - [optional] Handler für Rückmeldungen
	 */
	public void removeGroup(ObserverGroupDTO groupToDelete,
			ObserverDataHandler handler) {
		Logger.i(LOG_TAG, "Versuche [" + groupToDelete.toString()
				+ "] zu löschen...");

		sClient.delete(mContext, ServerUrl.of(OBSERVER_BASE_URL + GROUP_PATH
				+ groupToDelete.groupId + "/"), sRequestHeaderAuth,
				new ObserverHttpResponseHandler(handler) {

					@Override
					public Object processReceivedData(String receivedData)
							throws JSONException, JsonMappingException,
							JsonParseException, IOException {
						return null;
					}
				});
	}

	/**
	 * Holt vom Server einen Auth-Token, mit dem sich ein Benutzer eindeutig
	 * auf dem Server authentifizieren lässt.
	 * 
	 * @param regId
	 *            - die Registration-Id dieses Geräts.
	 * @param deviceName
	 *            - Gerätename (wird nicht übertragen)
	 * @param authToken
	 *            - Token, wird nur bei AUTH_TYPE_ONE_TIME_TOKEN genutzt
	 * @param user
	 *            - Benutzername, wird nur bei AUTH_TYPE_CREDENTIALS genutzt
	 * @param pass
	 *            - Passwort, wird nur bei AUTH_TYPE_CREDENTIALS genutzt
	 * @param authType
	 *            - einer der konstanten AUTH_TYPE_*
	 * @param handler
	 *            - [optional] Handler für Rückmeldungen
	 */
	public void getUserToken(String regId, String deviceName, String authToken, String user, String pass,
			int authType, ObserverDataHandler handler) {

		Logger.i(LOG_TAG, "Versuche Gerät zu registrieren");
		// The raw registration id goes in a header, while the path uses its SHA-1 hex.
		// removeDevice builds the same path, so both address the same device resource.
		BasicHeader idHeader = new BasicHeader(HTTP_HEADER_ANDROID_REG_ID, regId);
		BasicHeader authHeader = getAuthHeader(authToken, user,
				pass, authType);


		sClient.get(
				mContext,
				ServerUrl.of(OBSERVER_BASE_URL + ANDROID_DEVICE
						+ getHashHexString(regId, "SHA-1") + "/"),
				new Header[] { authHeader, idHeader }, 
				null,
				new RegisterDeviceHttpResponseHandler(handler));
	}

	/**
	 * Registriert dieses Gerät auf dem Server.
	 * 
	 * @param regId
	 *            - die Registration-Id dieses Geräts.
	 * @param authTokenObserver
	 *            - Wert für den Authorization-Header.
	 * @param handler
	 *            - [optional] Handler für Rückmeldungen
	 */
	public void registerDevice(String regId, String authTokenObserver,
			ObserverDataHandler handler) {

		Logger.i(LOG_TAG, "Versuche Gerät (Registration-Id " + regId
				+ ") zu registrieren.");

		// Only Authorization is sent here; the Accept header from sRequestHeaderAuth is not
		// included.
		Header[] header = new Header[] { new BasicHeader(HTTP_HEADER_AUTHORIZATION,
				authTokenObserver) };

		StringEntity entity;
		try {
			entity = new StringEntity(
					buildAddDeviceToServerRequestBody(regId, " "));

			sClient.post(
					mContext,
					ServerUrl.of(OBSERVER_BASE_URL + ANDROID_DEVICES),
					header,
					entity,
					HTTP_CONTENT_TYPE_JSON,
					new RegisterDeviceHttpResponseHandler(handler) );
		} catch (UnsupportedEncodingException e) {
			Utilities.logError(LOG_TAG,
					"Fehler beim Erstellen des JSON-Strings.");
		}

	}

	/**
	 * Entfernt dieses Gerät auf dem Server.
	 * 
	 * @param regId
	 *            - die Registration-Id dieses Geräts
	 * @param handler
	 *            - [optional] Handler für Rückmeldungen
	 */
	public void removeDevice(String regId,
			ObserverDataHandler handler) {
		Logger.i(LOG_TAG, "Versuche Gerät zu entfernen...");

		sClient.delete(mContext,
				ServerUrl.of(OBSERVER_BASE_URL + ANDROID_DEVICE
						+ getHashHexString(regId, "SHA-1") + "/"),
				sRequestHeaderAuth, new ObserverHttpResponseHandler(handler) {

					@Override
					public Object processReceivedData(String receivedData)
							throws JSONException, JsonMappingException,
							JsonParseException, IOException {
						return null;
					}
				});
	}

	/**
	 * Holt von Observer den neusten Scan-Result für ein bestimmten Client.
	 * 
	 * @param clientId
	 *            ID des Clients, für den der Scan abgerufen werden soll.
	 * @param handler
	 *            - [optional] Handler für Rückmeldungen
	 */

	public void getLatestScanResultForClient(int clientId, ObserverDataHandler handler) {
		ScanPaginationHandler sHandler = new ScanPaginationHandler(mContext, handler, 
				OBSERVER_BASE_URL + CLIENT_PATH + clientId + "/" + LATEST_SCAN_RESULT,
				PaginationDataHandler.NO_ITEM_LIMIT, PaginationDataHandler.NO_PAGE_LIMIT);
		sHandler.start();
	}
	
	/**
	 * Holt von Observer den neusten Scan-Result für alle Clients.
	 * 
	 * @param handler
	 *            - [optional] Handler für Rückmeldungen
	 */
	public void getLatestScans(ObserverDataHandler handler) {
		ScanPaginationHandler sHandler = new ScanPaginationHandler(mContext, handler, 
				OBSERVER_BASE_URL + SCAN_RESULTS_LATEST_PATH, PaginationDataHandler.NO_ITEM_LIMIT, PaginationDataHandler.NO_PAGE_LIMIT);
		sHandler.start();
	}
	
	/**
	 * Fordert den Server auf, den Client erneut Scans durchführen.
	 * 
	 * @param clientId client, dem das Signal zum starten bekommt
	 * @param handler
	 *            - [optional] Handler für Rückmeldungen
	 */
	public void refreshScanResult(int clientId, ObserverDataHandler handler) {

		try {
			// The endpoint only needs the POST itself, so an empty JSON object is sent as the
			// body.
			StringEntity entity = new StringEntity("{}");
			sClient.post(mContext, ServerUrl.of(OBSERVER_BASE_URL + CLIENT_PATH
					+ Integer.toString(clientId) + "/"
					+ REFRESH_SCAN), sRequestHeaderAuth, entity,
					HTTP_CONTENT_TYPE_JSON, new ObserverHttpResponseHandler(handler) {
								@Override
								public Object processReceivedData(
										String receivedData)
										throws JSONException,
										JsonMappingException,
										JsonParseException, IOException {
									return null;
								}
							});

		} catch (UnsupportedEncodingException e) {
			Utilities.logWarning(
					LOG_TAG,
					"Fehler beim Erzeugen des Request-Body. - Message: "
							+ e.getMessage());
		}

	}
	
	/**
	 * Startet den initialen Abruf (Gruppen, danach Clients, danach Scans),
	 * sofern das Gerät gekoppelt ist und der Abruf noch aussteht.
	 */
	public static void doInitialRequests(Context ctx, String logString) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		ObserverAuthManager aManager =  new ObserverAuthManager(pref);
		
		// The pull starts only when the device is coupled, the init preference is still true (it
		// defaults to true), and no stage of an earlier pull is in flight.
		if (aManager.getCouplingState() && // ist authentifiziert?
				pref.getBoolean(ObserverFragment.PREF_KEY_INIT_PULL, true) 
				&& !isInitProcessing()) {

		if (logString != null && logString.length() > 0)
			Logger.i(LOG_TAG, logString +  " Let's do it!");
		
		// Only the groups stage is flagged here; the clients and scans stages are flagged later by
		// the response checks. The success flags are reset so results from an earlier pull do not
		// count.
		sInitGroupsProcessing = true;
		sInitGroupsSuccess = false;
		sInitClientsSuccess = false;
		sInitScansSuccess = false;

		// Progress-Dialog zur Ladeanzeige starten
		ProgressBroadcastReceiver.doShowProgressDialogBroadcast(ctx);
		// Only groups is requested here. Clients and scans are started from
		// checkInitProgressInGroupResponse and checkInitProgressInClientResponse, and only after
		// the previous stage succeeded.
		ctx.startService(ObserverResourceIntent
				.buildObserverGetGroupsIntent(ctx));
		} else {
			if (logString != null && logString.length() > 0)
			Logger.i(LOG_TAG, logString +  " IMPOSSIBLE!");
			
		}

	}

	/**
	 * Startet die Abrufe von Gruppen, Clients und neusten Scans.
	 */
	public static void doRefreshRequests(Context ctx, String logString) {
		if (logString != null && logString.length() > 0)
			Logger.i(LOG_TAG, logString);

		// These three requests start independently with no ordering, and they leave the init flags
		// untouched, so they never drive the progress dialog.
		ctx.startService(ObserverResourceIntent
				.buildObserverGetGroupsIntent(ctx));
		ctx.startService(ObserverResourceIntent
				.buildObserverGetClientsIntent(ctx));
		ctx.startService(ObserverResourceIntent
				.buildObserverGetLatestScansIntent(ctx));
	}



	/**
	 * Creates the JSON string for a ClientRequest
	 * 
	 * @param clientDto
	 * @return
	 */
	public static String buildJsonForClientRequest(ObserverClientDTO clientDto) {
		JSONObject jsonResult = new JSONObject();

		try {
			// org.json drops a key whose value is null, so a null field is left out of the body
			// rather than sent as null.
			jsonResult.put("group", clientDto.groupId);
			jsonResult.put("provider", clientDto.provider);
			jsonResult.put("identifier", clientDto.providerIdentifer);
			jsonResult.put("name", clientDto.clientName);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonResult.toString();
	}

	public static String buildGroupNameJsonString(String name) {
		JSONObject o = null;
		try {
			o = new JSONObject();
			o.put("name", name);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return o.toString();
	}

	private String buildAddDeviceToServerRequestBody(String regId, String name) {
		JSONObject jsonResult = new JSONObject();
		try {
			jsonResult.put("reg_id", regId);
			jsonResult.put("name", name);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonResult.toString();
	}

	/**
	 * Liefert den richtigen Header-String für einen der Autorisationtypen.
	 * 
	 * @param authToken
	 *            Token, genutzt bei AUTH_TYPE_ONE_TIME_TOKEN
	 * @param user
	 *            Benutzername, genutzt bei AUTH_TYPE_CREDENTIALS
	 * @param pass
	 *            Passwort, genutzt bei AUTH_TYPE_CREDENTIALS
	 * @param authType
	 *            einer der konstanten AUTH_TYPE_*
	 * @return das fertige Header-Objekt, oder null bei unbekanntem Typ
	 */
	private BasicHeader getAuthHeader(String authToken,
			String user, String pass, int authType) {
		// The result stays null for any authType other than the two AUTH_TYPE_* constants.
		BasicHeader result = null;
		switch (authType) {
		case AUTH_TYPE_ONE_TIME_TOKEN:
			Logger.i(LOG_TAG, "Reg mit Token");
			result = new BasicHeader(HTTP_HEADER_AUTHORIZATION, authToken);
			break;
		case AUTH_TYPE_CREDENTIALS:
			Logger.i(LOG_TAG, "Reg mit credentials");
			// NO_WRAP keeps line breaks out of the header value. For example "a:b" encodes to
			// "YTpi", which gives "Basic YTpi".
			String base64Auth = Base64.encodeToString(
					(user + ":" + pass).getBytes(), Base64.NO_WRAP);

			result = new BasicHeader(HTTP_HEADER_AUTHORIZATION, "Basic " + base64Auth);
			break;
		}

		return result;
	}

	/**
	 * Berechnet den Hash eines String im entsprechenden Algorithmus.<br/>
	 * 
	 * @param toHash
	 * @param algorithmus
	 * @return Hash im Hex-String-Format
	 */
	public static String getHashHexString(String toHash, String algorithmus) {
		StringBuffer sb = null;
		try {
			MessageDigest md = MessageDigest.getInstance(algorithmus);
			byte[] hash = md.digest(toHash.getBytes("UTF-8"));

			sb = new StringBuffer();
			for (int i = 0; i < hash.length; ++i) {
				// Each byte is masked to 0..255 and offset by 0x100, so it always has three hex
				// digits; substring(1) then keeps two, with the leading zero kept. For example
				// 0x0a becomes 266, then "10a", then "0a", and byte -1 becomes 511, then "1ff",
				// then "ff". SHA-1 yields 20 bytes, which gives 40 characters.
				sb.append(Integer.toString((hash[i] & 0xff) + 0x100, 16)
						.substring(1));
			}

			Logger.i(LOG_TAG, "erzeugter Hash: " + sb.toString());

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// If the algorithm or encoding is unavailable, this returns an empty string. A device path
		// built from it then has an empty hash segment.
		return (sb != null) ? sb.toString() : "";
	}

	/**
	 * Entfernt den Auth-Header, wenn keine Authentifizierung mehr vorliegt.
	 */
	public static void removeHeader() {
		sRequestHeaderAuth = null;
	}

	/**
	 * Checkt den initialen Abruf bezüglich Groups.
	 * 
	 * @param ctx
	 * @param result
	 *            ob alles ok war
	 */
	public static void checkInitProgressInGroupResponse(Context ctx,
			boolean result) {
		// Group responses that arrive outside an initial pull, such as those from
		// doRefreshRequests, are ignored here.
		if (sInitGroupsProcessing) {

			if (result) {
				sInitGroupsSuccess = true;
				// The clients stage is marked as running before the groups flag is cleared below.
				// This keeps isInitProcessing() true between stages, so checkInitProgress does not
				// end the pull after groups alone.
				sInitClientsProcessing = true;
				// Fortschritt: Gruppen geladen
				ProgressBroadcastReceiver.doUpdateProgressDialogBroadcast(ctx, ProgressBroadcastReceiver.UPDATE_ORIGIN_GROUP);
				Logger.i(LOG_TAG,
						"Gruppen erfolgreich empfangen. Initiiere Clients...");
				ctx.startService(ObserverResourceIntent
						.buildObserverGetClientsIntent(ctx));

			}

			// This is reached on success and on failure. On failure no next stage is flagged, so
			// checkInitProgress sees the pull as idle and ends it as failed.
			sInitGroupsProcessing = false;
			checkInitProgress(ctx);
		}
	}

	/**
	 * Checkt den initialen Abruf bezüglich Clients.
	 * 
	 * @param ctx
	 * @param result
	 *            ob alles ok war
	 */
	public static void checkInitProgressInClientResponse(Context ctx, boolean result) {
		if (sInitClientsProcessing) {
			if (result) {

				sInitClientsSuccess = true;
				// Same handover as in the groups step: scans are marked running before the clients
				// flag is cleared, so the pull is not seen as finished early.
				sInitScansProcessing = true;

				ProgressBroadcastReceiver.doUpdateProgressDialogBroadcast(ctx, ProgressBroadcastReceiver.UPDATE_ORIGIN_CLIENT);
				Logger.i(LOG_TAG, "Clients erfolgreich empfangen. Initiiere Scans...");
				ctx.startService(ObserverResourceIntent
						.buildObserverGetLatestScansIntent(ctx));
			}

			sInitClientsProcessing = false;
			checkInitProgress(ctx);
		}
	}

	/**
	 * Checkt den initialen Abruf bezüglich Scans.
	 * @param ctx
	 * @param result
	 */
	public static void checkInitProgressInScanResponse(Context ctx, boolean result ) {
		if (sInitScansProcessing) {
			// Scans is the last stage, so clearing the flag first leaves nothing running, and
			// checkInitProgress below always finishes the pull.
			sInitScansProcessing = false;
			if (result) {
				sInitScansSuccess = true;
				ProgressBroadcastReceiver.doUpdateProgressDialogBroadcast(ctx, ProgressBroadcastReceiver.UPDATE_ORIGIN_SCAN);

				Logger.i(LOG_TAG, "Scans erfolgreich empfangen. Beende Vorgang...");
			}

			checkInitProgress(ctx);
		}
	}

	/**
	 * Prüft ob der intiale abruf abgeschlossen ist.
	 */
	private static void checkInitProgress(Context ctx) {
		// This acts only when no stage is in flight, and it counts as success only if all three
		// stages succeeded. Success disables further initial pulls. Failure removes the init data
		// and leaves the preference set, so a later doInitialRequests starts a new pull.
		if (!isInitProcessing()) {
			boolean result = false;
			if (sInitGroupsSuccess && 
				sInitClientsSuccess && 
				sInitScansSuccess)
				result = true;
				
			ProgressBroadcastReceiver.doHideProgressDialogBroadcast(ctx, result);
			if (result) {
				Logger.i(LOG_TAG,
						"Erfolg! Initialer "
								+ "Abruf erfolgreich beendet. Sperre"
								+ " weitere initale Abrufe.");

				// This is the same key doInitialRequests checks. Setting it to false stops later
				// initial pulls.
				PreferenceManager.getDefaultSharedPreferences(ctx).edit()
						.putBoolean(ObserverFragment.PREF_KEY_INIT_PULL, false).commit();

			} else {
				Logger.e(LOG_TAG, "Fehler! Initaler Abruf nicht erfolgreich.");

				ObserverDataSource observerSource = new ObserverDataSource(ctx);
				 observerSource.removeInitData();
			}
			
			// This is sent when the pull ends, whether it succeeded or failed.
			GroupBroadcastReceiver.doGroupsArrivedBroadcast(ctx);
		}
	}

	/**
	 * This is true while any stage of the initial pull is in flight.
	 */
	public static boolean isInitProcessing() {
		return (sInitGroupsProcessing || sInitClientsProcessing || sInitScansProcessing);
	}

	// ################# INTERNAL CLASSES ##################//

	private class RegisterDeviceHttpResponseHandler extends
			ObserverHttpResponseHandler {

		public RegisterDeviceHttpResponseHandler(Handler handler) {
			super(handler);
		}

		@Override
		public Object processReceivedData(String receivedData)
				throws JSONException, JsonMappingException, JsonParseException,
				IOException {
			// The response must be a JSON object with a "key" field. If it is missing, getString
			// throws JSONException.
			return new JSONObject(receivedData).getString("key");
		}
	}

	private class ClientHttpResponseHandler extends ObserverHttpResponseHandler {

		public ClientHttpResponseHandler(Handler handler) {
			super(handler);
		}

		@Override
		public Object processReceivedData(String receivedData)
				throws JSONException, JsonMappingException, JsonParseException,
				IOException {

			return MAPPER.readValue(receivedData, ObserverClientDTO.class);
		}
	}

	private class GroupHttpResponseHandler extends ObserverHttpResponseHandler {

		public GroupHttpResponseHandler(Handler handler) {
			super(handler);
		}

		@Override
		public Object processReceivedData(String receivedData)
				throws JSONException, JsonMappingException, JsonParseException,
				IOException {

			return MAPPER.readValue(receivedData, ObserverGroupDTO.class);
		}
	}

	private static class ScanPaginationHandler extends PaginationDataHandler {
		
		public ScanPaginationHandler(Context ctx, Handler paginationResultHandler, String initialUrl, int maxItems, int maxPages) {
			super(ctx, paginationResultHandler, initialUrl, maxItems, maxPages, LOG_TAG + " Scans");
		}

		@Override
		public void doRequest(String url) {
			sClient.get(
					ctx, 
					url,
					sRequestHeaderAuth,
					null, 
					getHttpResponseHandler());		
		}
		
		private ObserverPagionationHttpResponseHandler getHttpResponseHandler() {
			ObserverPagionationHttpResponseHandler pHandler = new ObserverPagionationHttpResponseHandler(this) {
					
					@Override
					public ArrayList<?> processReceivedData(String data)
							throws JsonParseException, JsonMappingException,
							JSONException, IOException {
						JSONArray resultArray = new JSONArray(data);
						ObserverJsonParser jsonHelper = new ObserverJsonParser();
						// The array has one slot per entry, and every slot is filled before it is
						// wrapped below.
						ScanResultDTO[] scanResults = new ScanResultDTO[resultArray.length()];
						
						for (int i = 0; i < resultArray.length(); ++i) {
							ScanResultDTO dto = new ScanResultDTO();
							JSONObject scanResult = resultArray.getJSONObject(i);
							// Each entry's "data" field is itself a JSON string and is parsed
							// separately. The single parser is reused, so it must be given the new
							// string before each entry is read.
							jsonHelper.setJsonString(scanResult.getString("data"));
							
							// A missing field in any entry throws JSONException, so the whole page
							// fails rather than being returned in part.
							dto.id = scanResult.getInt("id");
							dto.machine = scanResult.getInt("machine");
							dto.dataRetrieved = scanResult.getString("date_retrieved");
							dto.systemOverview = jsonHelper.getSystemOverview();
							dto.products = jsonHelper.getClientProducts();
							
							scanResults[i] = dto;
						}
						
						return new ArrayList<ScanResultDTO>(Arrays.asList(scanResults));
					}
				};
				return pHandler;
		}
	}
	
	private static class ClientPaginationHandler extends PaginationDataHandler {

		public ClientPaginationHandler(Context ctx,
				Handler paginationResultHandler, String startUrl, int itemLimit,
				int pageLimit) {
			super(ctx, paginationResultHandler, startUrl, itemLimit, pageLimit, LOG_TAG + " Clients");
		}

		@Override
		public void doRequest(String url) {
			sClient.get(ctx, url, sRequestHeaderAuth,  null, getHttpResponseHandler());
		}
		
		private ObserverPagionationHttpResponseHandler getHttpResponseHandler() {
			ObserverPagionationHttpResponseHandler pHandler = new ObserverPagionationHttpResponseHandler(this) {
				
				@Override
				public ArrayList<?> processReceivedData(String data)
						throws JsonParseException, JsonMappingException,
						JSONException, IOException {
					return new ArrayList<>(Arrays.asList(MAPPER.readValue(data,
							ObserverClientDTO[].class)));
				}
			};
			return pHandler;
		}
	}
	
	private static class GroupPaginationHandler extends PaginationDataHandler {

		public GroupPaginationHandler(Context ctx, Handler handler,
				String initialUrl, int itemLimit, int pageLimit) {
			super(ctx, handler, initialUrl, itemLimit, pageLimit, LOG_TAG + " Groups");
		}
		
		@Override
		public void doRequest(String url) {
			ObserverPagionationHttpResponseHandler rHandler = 
					new ObserverPagionationHttpResponseHandler(this) {
				
				@Override
				public ArrayList<?> processReceivedData(String data)
						throws JsonParseException, JsonMappingException,
						JSONException, IOException {
					ObserverGroupDTO[] groups = MAPPER.readValue(data, ObserverGroupDTO[].class);
					return new ArrayList<>(Arrays.asList(groups));
				}
			};
			
			sClient.get(ctx, url, sRequestHeaderAuth, null,
					rHandler);			
		}
		
	}

}
