package de.dalvitor.securitynews.net.intent;

import android.content.Context;
import android.content.Intent;

import de.dalvitor.securitynews.dto.observer.ObserverClientDTO;
import de.dalvitor.securitynews.dto.observer.ObserverGroupDTO;
import de.dalvitor.securitynews.net.service.DataService;

/**
 * <b>Project:</b> Security News<br>
 * <p/>
 * Stellt verschiedene Intent-Objekte für die Anfragen zum DataService zur Verfügung<br>
 * Kommuniziert mit dem Observer<br>
 */
public class ObserverResourceIntent {
    /**
     * Name des Parameters, welche angibt, welche Ressource erfragt wird
     */
    private static final String PARAM_ACTION = "action";

    // RESOURCEN-NAMEN

    // Authentifizierung
    public static final String ACTION_AUTH_GET_USER_TOKEN = "observerGetUserToken";
    /**
     * Shares the "action" key with ChannelProviderResourceIntent, so these values must not collide
     * with the channel provider actions.
     */
    public static final String ACTION_DEVICE_REGISTER = "observerAddDevice";
    public static final String ACTION_DEVICE_REMOVE = "observerRemoveDevice";

    // Client
    public static final String ACTION_CLIENT_GET_ALL = "observerGetClients";
    public static final String ACTION_CLIENT_ADD = "observerAddClient";
    public static final String ACTION_CLIENT_RENAME = "observerRenameClient";
    public static final String ACTION_CLIENT_REMOVE = "observerRemoveClient";

    // Scanergebnisse für Client
    public static final String ACTION_CLIENT_GET_LATEST_SCAN = "observerGetScanResult";
    /**
     * The value does not follow the constant's name. Whatever dispatches on the action compares
     * the value, so change it only together with the reader.
     */
    public static final String ACTION_CLIENT_REFRESH_SCAN = "observerClientReadyForData";

    // Gruppe
    public static final String ACTION_GROUP_GET_ALL = "observerGetGroups";
    public static final String ACTION_GROUP_ADD = "observerAddGroup";
    public static final String ACTION_GROUP_RENAME = "observerRenameGroup";
    public static final String ACTION_GROUP_REMOVE = "observerRemoveGroup";

    // Scanbergebnisse je Client (letztes Ergebnis)
    public static final String ACTION_SCAN_GET_ALL_LATEST = "observerGetLatestScans";



    // DTOs
    public static final String PARAM_CLIENT_DTO = "clientDto";
    /**
     * Passing DTOs through putExtra requires ObserverClientDTO and ObserverGroupDTO to be
     * Serializable or Parcelable.
     */
    public static final String PARAM_GROUP_DTO = "groupDto";

    // Sonstige Übergabeparameter für diverse Requests
    public static final String PARAM_AUTH_USERNAME = "username";    // Für Authentifizierung
    /**
     * Username, password and regType are set only by the deprecated device registration builder.
     */
    public static final String PARAM_AUTH_PASSWORD = "password";    // Für Authentifizierung
    public static final String PARAM_AUTH_REG_TYPE = "regType";     // Für Authentifizierung (deprecated)
    /**
     * Both device registration builders set the token. Only the deprecated one also sets device
     * name and credentials.
     */
    public static final String PARAM_AUTH_TOKEN = "authToken";      // Für Authentifizierung
    public static final String PARAM_AUTH_DEVICE_NAME = "deviceName";   // Für Authentifizierung

    // Parameter für ein Client
    public static final String PARAM_CLIENT_ID = "clientId";
    /**
     * The new name travels separately from the DTO, which is passed as given by the caller.
     */
    public static final String PARAM_CLIENT_UPDATED_NAME = "updatedClientName";
    public static final String PARAM_CLIENT_NAME = "clientName";

    // Parameter für eine Gruppe
    public static final String PARAM_GROUP_ID = "groupId";
    public static final String PARAM_GROUP_UPDATED_NAME = "updatedGroupName";
    public static final String PARAM_GROUP_NAME = "groupName";


    /**
     * Erzeugt einen Intent, um einen Client für einen Benutzer hinzuzufügen
     *
     * @param context
     * 		Kontext
     *
     * @return
     * 		Intent
     */
    public static Intent buildObserverAddClientIntent(Context context, ObserverClientDTO clientDto) {
        // The whole DTO is sent, not just an id or name.
        Intent i = new Intent(context, DataService.class);
        i.putExtra(PARAM_ACTION, ACTION_CLIENT_ADD);
        i.putExtra(PARAM_CLIENT_DTO, clientDto);
        return i;
    }

    /**
     * Erzeugt einen Intent, um einen Client für einen Benutzer umzubennen
     *
     * @param context
     * 		Kontext
     *
     * @return
     * 		Intent
     */
    public static Intent buildObserverRenameClientIntent(Context context, ObserverClientDTO clientDto, String updatedClientName) {
        // Carries both the DTO and the new name. A reader needs both extras.
        Intent i = new Intent(context, DataService.class);
        i.putExtra(PARAM_ACTION, ACTION_CLIENT_RENAME);
        i.putExtra(PARAM_CLIENT_DTO, clientDto);
        i.putExtra(PARAM_CLIENT_UPDATED_NAME, updatedClientName);
        return i;
    }

    /**
     * Erzeugt einen Intent, um einen Client für einen Benutzer zu entfernen
     *
     * @param context
     * 		Kontext
     *
     * @return
     * 		Intent
     */
    public static Intent buildObserverRemoveClientIntent(Context context, ObserverClientDTO clientDto) {
        Intent i = new Intent(context, DataService.class);
        i.putExtra(PARAM_ACTION, ACTION_CLIENT_REMOVE);
        i.putExtra(PARAM_CLIENT_DTO, clientDto);
        return i;
    }

    /**
     * Erzeugt einen Intent, um Clients für einen Benutzer zu erhalten
     *
     * @param context
     * 		Kontext
     *
     * @return
     * 		Intent
     */
    public static Intent buildObserverGetClientsIntent(Context context) {
        // Carries only the action. There is no user or token extra in this intent.
        Intent i = new Intent(context, DataService.class);
        i.putExtra(PARAM_ACTION, ACTION_CLIENT_GET_ALL);
        return i;
    }

    /**
     * Erzeugt einen Intent, um eine Gruppe für einen Benutzer hinzuzufügen
     *
     * @param context
     * 		Kontext
     *
     * @return
     * 		Intent
     */
    public static Intent buildObserverAddGroupIntent(Context context, ObserverGroupDTO groupDto) {
        Intent i = new Intent(context, DataService.class);
        i.putExtra(PARAM_ACTION, ACTION_GROUP_ADD);
        i.putExtra(PARAM_GROUP_DTO, groupDto);
        return i;
    }

    /**
     * Erzeugt einen Intent, um eine Gruppe für einen Benutzer umzubennen
     *
     * @param context
     * 		Kontext
     *
     * @return
     * 		Intent
     */
    public static Intent buildObserverRenameGroupIntent(Context context, ObserverGroupDTO groupDto, String updatedGroupname) {
        Intent i = new Intent(context, DataService.class);
        i.putExtra(PARAM_ACTION, ACTION_GROUP_RENAME);
        i.putExtra(PARAM_GROUP_DTO, groupDto);
        i.putExtra(PARAM_GROUP_UPDATED_NAME, updatedGroupname);
        return i;
    }

    /**
     * Erzeugt einen Intent, um eine Gruppe für einen Benutzer zu entfernen
     *
     * @param context
     * 		Kontext
     *
     * @return
     * 		Intent
     */
    public static Intent buildObserverRemoveGroupIntent(Context context, ObserverGroupDTO groupDto) {
        Intent i = new Intent(context, DataService.class);
        i.putExtra(PARAM_ACTION, ACTION_GROUP_REMOVE);
        i.putExtra(PARAM_GROUP_DTO, groupDto);
        return i;
    }

    /**
     * Erzeugt einen Intent, um Gruppen für einen Benutzer zu erhalten
     *
     * @param context
     * 		Kontext
     *
     * @return
     * 		Intent
     */
    public static Intent buildObserverGetGroupsIntent(Context context) {
        Intent i = new Intent(context, DataService.class);
        i.putExtra(PARAM_ACTION, ACTION_GROUP_GET_ALL);
        return i;
    }


    /**
     * Erzeugt einen Intent, um ein Gerät für einen Benutzer zu registrieren
     *
     * @param context
     * 		Kontext
     * @param deviceName
     * 		Name des Geräts
     * @param authToken
     * 		Token des Nutzers
     * @param username
     * 		Benutzername
     * @param password
     * 		Passwort
     * @param registrationType
     * 		Registrierungsart
     *
     * @return
     * 		Intent
     */
    @Deprecated
    public static Intent buildAddDeviceToServerIntent(Context context, String deviceName, String authToken,
                                                      String username, String password, int registrationType) {
        // The deprecated overload sets every registration extra, including credentials and
        // regType.
        Intent i = new Intent(context, DataService.class);
        i.putExtra(PARAM_ACTION, ACTION_DEVICE_REGISTER);
        i.putExtra(PARAM_AUTH_DEVICE_NAME, deviceName);
        i.putExtra(PARAM_AUTH_TOKEN, authToken);
        i.putExtra(PARAM_AUTH_USERNAME, username);
        i.putExtra(PARAM_AUTH_PASSWORD, password);
        // regType is an int extra and must be read with getIntExtra.
        i.putExtra(PARAM_AUTH_REG_TYPE, registrationType);
        return i;
    }

    /**
     * Erzeugt einen Intent, um ein Gerät für einen Benutzer zu registrieren
     *
     * @param context
     * 		Kontext
     * @param authToken
     * 		Token des Nutzers
     *
     * @return
     * 		Intent
     */
    public static Intent buildAddDeviceToServerIntent(Context context, String authToken) {
        // Sets only the action and the token. A getStringExtra read of device name, username or
        // password returns null for this intent.
        Intent i = new Intent(context, DataService.class);
        i.putExtra(PARAM_ACTION, ACTION_DEVICE_REGISTER);
        i.putExtra(PARAM_AUTH_TOKEN, authToken);
        return i;
    }

    /**
     * Erzeugt einen Intent, um ein Gerät für einen Benutzer zu deregistrieren
     *
     * @param context
     * 		Kontext
     *
     * @return
     * 		Intent
     */
    public static Intent buildRemoveDeviceIntent(Context context) {
        // Carries no extras besides the action.
        Intent i = new Intent(context, DataService.class);
        i.putExtra(PARAM_ACTION, ACTION_DEVICE_REMOVE);
        return i;
    }


    /**
     * Erzeugt einen Intent, um für einen Client ein Ergebnis zu erhalten
     *
     * @param context
     * 		Kontext
     * @param clientId
     * 		ID des Clients
     *
     * @return
     * 		Intent
     */
    public static Intent buildObserverGetLatestScanResultForClientIntent(Context context, int clientId) {
        Intent i = new Intent(context, DataService.class);
        i.putExtra(PARAM_ACTION, ACTION_CLIENT_GET_LATEST_SCAN);
        // An int extra, so it must be read with getIntExtra. A missing value yields the reader's
        // default, not an error.
        i.putExtra(PARAM_CLIENT_ID, clientId);
        return i;
    }

    /**
     * Erzeugt einen Intent, um für alle Clients eine Liste der Scanergebnisse
     * zu erfragen
     *
     * @param context
     * 		Kontext
     *
     * @return
     * 		Intent
     */
    public static Intent buildObserverGetLatestScansIntent(Context context) {
        Intent i = new Intent(context, DataService.class);
        i.putExtra(PARAM_ACTION, ACTION_SCAN_GET_ALL_LATEST);
        return i;
    }

    /**
     * Erzeugt einen Intent, welcher eine Aktualisierung des Scanergebnisses für den Client anstößt
     *
     * @param context
     * 		Kontext
     * @param clientDto
     * 		Client, welcher aktualisiert werden soll
     *
     * @return
     * 		Intent
     */
    public static Intent buildObserverRefreshScanIntent(Context context, ObserverClientDTO clientDto) {
        // Sends the whole client DTO rather than a client id.
        Intent i = new Intent(context, DataService.class);
        i.putExtra(PARAM_ACTION, ACTION_CLIENT_REFRESH_SCAN);
        i.putExtra(PARAM_CLIENT_DTO, clientDto);
        return i;
    }
}
