/*
 * Handles push messages delivered through Google Cloud Messaging and turns each one into app work:
 * re-registration, news fetches, logo downloads, URL notifications, or observer client and device
 * handling. onMessageReceived sends "send_token" topic messages to RegistrationIntentService and
 * passes every other message to handleLegacyPush. handleLegacyPush reads a numeric "event_type"
 * from the bundle and switches on it, delegating to resource intents, DAOs, broadcast receivers
 * and the two notification helpers. Most network-bound events are skipped when the background data
 * setting is off. The URL notification and the observer log-out notification share one
 * notification id.
 */
package de.dalvitor.securitynews.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.google.android.c2dm.C2DMessaging;
import com.google.android.gms.gcm.GcmListenerService;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import de.dalvitor.securitynews.R;
import de.dalvitor.securitynews.constants.ErrorConstants;
import de.dalvitor.securitynews.dao.ChannelProviderDAO;
import de.dalvitor.securitynews.dao.ObserverDataSource;
import de.dalvitor.securitynews.dto.observer.ObserverClientDTO;
import de.dalvitor.securitynews.manager.ObserverAuthManager;
import de.dalvitor.securitynews.net.broadcastreceiver.ClientBroadcastReceiver;
import de.dalvitor.securitynews.net.broadcastreceiver.GroupBroadcastReceiver;
import de.dalvitor.securitynews.net.broadcastreceiver.ObserverAccountBroadcastReceiver;
import de.dalvitor.securitynews.net.intent.ObserverResourceIntent;
import de.dalvitor.securitynews.net.resources.ChannelProviderResource;
import de.dalvitor.securitynews.net.resources.NewsResource;
import de.dalvitor.securitynews.net.resources.ObserverResource;
import de.dalvitor.securitynews.net.service.LogoService;
import de.dalvitor.securitynews.net.util.ServerUrl;
import de.dalvitor.securitynews.ui.activity.AndroidSecurityNewsActivity;
import de.dalvitor.securitynews.ui.activity.PreferencesActivity;
import de.dalvitor.securitynews.util.Logger;

/**
 * Receives messages from Google Cloud Messaging Service.
 * Only works on devices that have the Google Services installed & activated.
 * 
 *
 */
public class GcmListener extends GcmListenerService {
	
	private static final String LOG_TAG = "GcmListener";
	/**
	 * Both showURLNotification and notifyObserverLogOut post under this id, so a newer
	 * notification of either kind replaces the one currently shown.
	 */
	private static final int OBSERVER_NOTIFICATION_ID = 3;
	
	private static final String TOPIC_PREFIX = "/topics/";
	
	private static final String TOPIC_PREFIX_LEGACY_PUSH = TOPIC_PREFIX + RegistrationIntentService.TOPIC_LEGACY_PUSH;
	private static final String TOPIC_PREFIX_SEND_TOKEN = TOPIC_PREFIX + RegistrationIntentService.TOPIC_SEND_TOKEN;
	
	/**
	 * Optional extra for EVENT_NEWS that chooses which news to fetch; when it is absent the
	 * request type falls back to PUSH_EXTRA_EVENT_NEWS_REQUEST_NEWS.
	 */
	private static final String PUSH_EXTRA_INTENT_KEY_EVENT_NEWS_REQUEST_TYPE = "event_request_type";
	/**
	 * Same key string as PUSH_EXTRA_INTENT_KEY_EVENT_OBSERVER_SCAN_FOR_CLIENT_ID; the event type
	 * decides how the value is read.
	 */
	private static final String PUSH_EXTRA_INTENT_KEY_EVENT_NEWS_REMOVE = "event_client_id";
	private static final String PUSH_EXTRA_INTENT_KEY_EVENT_OBSERVER_CLIENT_STATUS = "event_status";
	/**
	 * Carries a SHA-1 hex hash that is compared with the hash of this device's registration id
	 * before observer data is wiped.
	 */
	private static final String PUSH_EXTRA_INTENT_KEY_EVENT_OBSERVER_REMOVE_ANDROID_DEVICE_TOKEN_HASH = "event_hash";
	
	private static final String PUSH_EXTRA_INTENT_KEY_EVENT_OBSERVER_SCAN_FOR_CLIENT_ID = "event_client_id";
	
	/**
	 * Values of the "event_request_type" extra, parsed from its string form.
	 */
	private static final int PUSH_EXTRA_EVENT_NEWS_REQUEST_NEWS = 0;
	private static final int PUSH_EXTRA_EVENT_NEWS_REQUEST_CHANNEL_PROVIDER = 1;
	private static final int PUSH_EXTRA_EVENT_NEWS_REQUEST_BOTH = 2;
	
	/**
	 * Values of the "event_status" extra for a scan-for-client event; 0 is also used when the
	 * extra is missing or malformed.
	 */
	private static final int PUSH_EXTRA_OBSERVER_SCAN_FOR_CLIENT_OK = 0;
	private static final int PUSH_EXTRA_OBSERVER_SCAN_FOR_CLIENT_ERROR_WRONG_TOKEN = 1;
	private static final int PUSH_EXTRA_OBSERVER_SCAN_FOR_CLIENT_NETWORK_ERROR = 2;
	
	/**
	 * Values of the "event_type" extra. BARO and MESSAGE are accepted but do nothing, and values
	 * outside 0 to 9 match no case.
	 */
	private static final int EVENT_NEWS = 0;
	private static final int EVENT_BARO = 1;
	private static final int EVENT_LOGO = 2;
	private static final int EVENT_MESSAGE = 3;
	private static final int EVENT_URL = 4;
	private static final int EVENT_OBSERVER_SCAN_FOR_CLIENT = 5;
	private static final int EVENT_OBSERVER_REMOVE_ANDROID_DEVICE = 6;
	private static final int EVENT_NEWS_CHANNEL_PROVIDER = 7;
	private static final int EVENT_NEWS_BOTH = 8;
	private static final int EVENT_NEWS_REMOVE = 9;
	
	/**
	 * Static, so the network-error broadcast goes out at most once while this process lives. It is
	 * cleared after the first broadcast and is only reset when the process restarts.
	 */
	private static boolean SHOW_OBSERVER_NETWORK_ERROR_TOAST = true;
	
	@Override
	public void onMessageReceived(String from, Bundle data) {
		// The sender is compared case-insensitively with "/topics/send_token". Anything else,
		// including the legacy_push topic and direct sends, goes to the legacy handler.
		if (from.equalsIgnoreCase(GcmListener.TOPIC_PREFIX_SEND_TOKEN)) {
			Logger.d(LOG_TAG, GcmListener.TOPIC_PREFIX_SEND_TOKEN);
			RegistrationIntentService.startService(this);
		} else {
			Logger.d(LOG_TAG, "Unknown or legacy push received. From: " + from);
			handleLegacyPush(data);
		}
	};
	
	
	/**
	 * Handles legacy push message (direct push message from old Google Push servers).
	 * 
	 * @param bundle	Bundle with data.
	 */
	private void handleLegacyPush(Bundle bundle) {

		// Both data sources are created on every message, even for events that never use them.
		ChannelProviderDAO channelProviderSource = new ChannelProviderDAO(this);
		ObserverDataSource observerDataSource = new ObserverDataSource(this);

		Logger.i(LOG_TAG, "Received Msg: " + bundle.getString("event_type"));
		
		//Hintergrunddaten-Verfuegbarkeit pruefen
		ConnectivityManager conMan = (ConnectivityManager) getBaseContext().getSystemService(CONNECTIVITY_SERVICE);

		// -1 marks "no valid event". A missing "event_type" makes getString return null, and
		// Integer.parseInt(null) throws NumberFormatException, so the catch below leaves -1 and
		// nothing further runs.
		int eventType = -1;

		try {
			eventType = Integer.parseInt(bundle.getString("event_type"));
		} catch (NumberFormatException e) {
			Logger.e(LOG_TAG, "Fehler beim Parsen des Event-Typs: " + e.getMessage());
		}

		if (eventType != -1) {

			switch (eventType) {

			case EVENT_NEWS:

				// Every news branch checks the background data setting first and only logs a
				// warning when it is off.
				if (conMan.getBackgroundDataSetting()) {

					int requestType = PUSH_EXTRA_EVENT_NEWS_REQUEST_NEWS;

					if (bundle.containsKey(PUSH_EXTRA_INTENT_KEY_EVENT_NEWS_REQUEST_TYPE)) {

						// The value arrives as a string, for example "2", which parses to
						// PUSH_EXTRA_EVENT_NEWS_REQUEST_BOTH. A number outside 0 to 2 matches no
						// case, and nothing is fetched.
						requestType = Integer.parseInt(bundle.getString(PUSH_EXTRA_INTENT_KEY_EVENT_NEWS_REQUEST_TYPE));
					}

					Logger.i(LOG_TAG, "Request-Type News: " + requestType);

					switch (requestType) {

					case PUSH_EXTRA_EVENT_NEWS_REQUEST_NEWS:

						int[] cats = PreferencesActivity
								.getSelectedCategories(PreferenceManager
										.getDefaultSharedPreferences(getBaseContext()));

						// Fetches news for the categories chosen in preferences, tagged with the
						// "push" origin. getBothNews starts the same intent before it adds the
						// channel-provider request.
						startService(NewsResource.buildNewsByCatIntent(this, cats, "push", true));

						break;

					case PUSH_EXTRA_EVENT_NEWS_REQUEST_CHANNEL_PROVIDER:

						getChannelProviderNews(channelProviderSource);

						break;

					case PUSH_EXTRA_EVENT_NEWS_REQUEST_BOTH:

						getBothNews(channelProviderSource);
						break;

					}

				} else {

					Logger.w(LOG_TAG, "Hintergrunddaten deaktiviert. Push ignoriert.");
				}

				break;

			case EVENT_NEWS_CHANNEL_PROVIDER:

				// Ueberbringertitel abrufen
				if (conMan.getBackgroundDataSetting()) {

					getChannelProviderNews(channelProviderSource);

				} else {

					Logger.w(LOG_TAG, "Hintergrunddaten deaktiviert. Push ignoriert.");
				}

				break;

			case EVENT_NEWS_BOTH:

				// Beide Newstypen abfragen
				if (conMan.getBackgroundDataSetting()) {

					getBothNews(channelProviderSource);

				} else {

					Logger.w(LOG_TAG, "Hintergrunddaten deaktiviert. Push ignoriert.");
				}

				break;

			case EVENT_LOGO:

				// Logo abrufen
				String json = bundle.getString("json");

				if (json != null) {

					Logger.w(LOG_TAG, json);

					startService(new Intent(this, LogoService.class).putExtra(
							"action", "getLogo").putExtra("json", json));

				}

				break;

			case EVENT_BARO:

				// Barometer-Push nicht implementiert
				break;

			case EVENT_MESSAGE:

				// Message-Push nicht implementiert
				break;

			case EVENT_URL:

				String msg = bundle.getString("event_message");
				String title = bundle.getString("event_title");
				String announcement = bundle.getString("event_announcement");
				String url = bundle.getString("event_url");
				String sLight = bundle.getString("event_light");
				// Light and sound default to on and are turned off only by the exact string "0".
				// Vibrate and auto-cancel default to off and are turned on only by "1". For
				// example, a bundle with only event_vibrate="1" gives light, sound and vibrate all
				// on, and auto-cancel off.
				boolean light = true;
				if ((sLight != null) && (sLight.equals("0"))) {
					light = false;
				}

				String sSound = bundle.getString("event_sound");
				boolean sound = true;
				if ((sSound != null) && (sSound.equals("0"))) {
					sound = false;
				}
				String sVibrate = bundle.getString("event_vibrate");
				boolean vibrate = false;
				if ((sVibrate != null) && (sVibrate.equals("1"))) {
					vibrate = true;
				}
				String sAutoCancel = bundle.getString("event_autocancel");
				boolean autoCancel = false;
				if ((sAutoCancel != null) && (sAutoCancel.equals("1"))) {
					autoCancel = true;
				}

				// All four of message, URL, title and announcement must be present and non-empty.
				// If any one is missing, no notification is shown and nothing is posted to the
				// server.
				if ((msg != null) && (msg.length() != 0) && (url != null) && (url.length() != 0) && (title != null) && (title.length() != 0) && (announcement != null) && (announcement.length() != 0)) {

					showURLNotification(title, msg, announcement, url, light, sound, vibrate, autoCancel);

					// Verbindung zum Server aufbauen
					RequestParams p = new RequestParams();
					String regId = C2DMessaging.getRegistrationId(getBaseContext());

					// The registration id is sent only when one is stored, but the URL is always
					// posted. The post is asynchronous, and its outcome is never observed.
					if (regId != null && !"".equals(regId)) {
						p.put("id", regId);
					}

					p.put("url", url);
					new AsyncHttpClient().post(ServerUrl.of("https://push.example/barometer/dev/barometer-android/www/gewinnspiel.php"), p, new AsyncHttpResponseHandler());

				}

				break;

			case EVENT_OBSERVER_SCAN_FOR_CLIENT:

				//Hintergrunddaten-Verfuegbarkeit pruefen
				if (conMan.getBackgroundDataSetting()) {
					
					// The client id is parsed before the status is checked, so it is available to
					// every status branch below.
					int clientId =  Integer.parseInt(bundle.getString(PUSH_EXTRA_INTENT_KEY_EVENT_OBSERVER_SCAN_FOR_CLIENT_ID));
					// A status that is missing or unparsable stays 0, so the client's latest scan
					// result is fetched.
					int statusCode = PUSH_EXTRA_OBSERVER_SCAN_FOR_CLIENT_OK;

					if (bundle.containsKey(PUSH_EXTRA_INTENT_KEY_EVENT_OBSERVER_CLIENT_STATUS)) {
						try {
							statusCode = Integer.parseInt(bundle.getString(PUSH_EXTRA_INTENT_KEY_EVENT_OBSERVER_CLIENT_STATUS));
						} catch (NumberFormatException e) {
							Logger.e(LOG_TAG, "Fehler beim Parsen des Client Error: " + e.getMessage());
						}
					}

					Logger.i(LOG_TAG, "Status für Client: " + statusCode);

					switch (statusCode) {

					case PUSH_EXTRA_OBSERVER_SCAN_FOR_CLIENT_OK:

						Logger.i(LOG_TAG, "Scan for client (" + clientId + ") ready!");

						startService(ObserverResourceIntent.buildObserverGetLatestScanResultForClientIntent(getBaseContext(), clientId));

						break;
						
					case PUSH_EXTRA_OBSERVER_SCAN_FOR_CLIENT_ERROR_WRONG_TOKEN:
						
						Logger.i(LOG_TAG, "Handle wrong client (" + clientId + ")...");
						
						// Looks up the locally stored client. A push for a client that is unknown
						// here is only logged.
						ObserverClientDTO client = observerDataSource.getClientById(clientId);
						
						if (client != null) {
							
							//Wrong Token setzen
							client.clientId = -2;
							// The altered client is written back before the broadcasts, so
							// receivers that reload clients already see the wrong-token marker.
							observerDataSource.insertClient(client, LOG_TAG);
							
							//Broadcast an Client
							ClientBroadcastReceiver.doErrorBroadcast(getBaseContext(), client, ErrorConstants.ERROR_CODE_OBSERVER_WRONG_TOKEN);
							
							//Handler an GroupView ändern
							GroupBroadcastReceiver.doGroupClientsChanged(getBaseContext(), client.groupId);
							
						} else {
							
							Logger.i(LOG_TAG, "Client (" + clientId + ") not found...");
						}
						
						break;
						
					case PUSH_EXTRA_OBSERVER_SCAN_FOR_CLIENT_NETWORK_ERROR:
						
						Logger.i(LOG_TAG, "Provider nicht erreichbar. Scan kann nicht abgerufen werden. Zeige " + (SHOW_OBSERVER_NETWORK_ERROR_TOAST ? "" : "keinen ") + "Toast.");
						
						if (SHOW_OBSERVER_NETWORK_ERROR_TOAST) {
							
							// A null client marks the error as provider-wide rather than tied to
							// one client.
							ClientBroadcastReceiver.doErrorBroadcast(getBaseContext(), null, ErrorConstants.ERROR_CODE_OBSERVER_PROVIDER_NETWORK_ERROR);
							
							//Toast wurde angezeigt, nicht weiterhin anzeigen
							SHOW_OBSERVER_NETWORK_ERROR_TOAST = false;
						}
						
						break;
					}

				} else {

					Logger.w(LOG_TAG, "Hintergrunddaten deaktiviert. Push ignoriert.");
				}

				break;

			case EVENT_OBSERVER_REMOVE_ANDROID_DEVICE:

				// The current registration id is hashed with SHA-1 into a hex string. The removal
				// below runs only if this hash equals the pushed "event_hash" exactly, so pushes
				// meant for other devices are ignored.
				String token = C2DMessaging.getRegistrationId(getBaseContext());

				String hash = ObserverResource.getHashHexString(token, "SHA-1");

				if (bundle != null && bundle.containsKey(PUSH_EXTRA_INTENT_KEY_EVENT_OBSERVER_REMOVE_ANDROID_DEVICE_TOKEN_HASH)) {

					String tokenHashParcel = bundle.getString(PUSH_EXTRA_INTENT_KEY_EVENT_OBSERVER_REMOVE_ANDROID_DEVICE_TOKEN_HASH);

					if (tokenHashParcel.equals(hash)) {

						SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

						ObserverAuthManager manager = new ObserverAuthManager(getBaseContext());

						// Kopplung hier aufheben
						manager.disableCoupling();
						// commit writes synchronously, so the flag is stored before the local
						// observer data is removed.
						pref.edit().putBoolean("observerInitPullPrefKey", true).commit();

						observerDataSource.removeAllData();

						ObserverAccountBroadcastReceiver.doDeviceRemovedBroadcast(getBaseContext());
						GroupBroadcastReceiver.doDeviceRemovedBroadcast(getBaseContext());
						ObserverAccountBroadcastReceiver.doDeviceRemovedBroadcast(getBaseContext());

						// Clears the header that ObserverResource keeps, after the local data is
						// removed and the listeners are told.
						ObserverResource.removeHeader();
						
						// Posts under OBSERVER_NOTIFICATION_ID, which replaces any URL
						// notification currently shown.
						notifyObserverLogOut(this);
					}
				}

				break;
				
			case EVENT_NEWS_REMOVE:

				if (bundle.containsKey(PUSH_EXTRA_INTENT_KEY_EVENT_NEWS_REMOVE)) {

					// If the id fails to parse, it stays 0, and the removal is still called with
					// 0.
					int clientId = 0;

					try {

						clientId = Integer.parseInt(bundle.getString(PUSH_EXTRA_INTENT_KEY_EVENT_NEWS_REMOVE));

					} catch (NumberFormatException e) {

						Logger.w(LOG_TAG, "Fehler beim Parsen der zu loeschenden Client-Id.");
					}

					// Runs only when the client-id extra exists. Otherwise the event is ignored
					// without logging.
					channelProviderSource.removeChannelProviderNews(clientId);
				}

				break;

			}

		}

	}

	private void showURLNotification(String title, String message,
                                     String announcement, String url, boolean light, boolean sound,
                                     boolean vibrate, boolean autoCancel) {

		// Tapping the notification opens the pushed URL through ACTION_VIEW in whichever app
		// handles it.
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i, 0);

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
				this)
				.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle(title)
				.setContentText(message)
				.setAutoCancel(autoCancel)
				.setDefaults(
						(sound ? Notification.DEFAULT_SOUND : 0)
								| (light ? Notification.DEFAULT_LIGHTS : 0)
								| (vibrate ? Notification.DEFAULT_VIBRATE : 0))
				.setContentIntent(contentIntent);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		notificationManager.notify(OBSERVER_NOTIFICATION_ID, notificationBuilder.build());
	}

	/**
	 * Starts an {@link android.app.IntentService} call to the SecurityNews Server to receive new Channel Provider news.
	 * 
	 * @param channelProviderSource
	 */
	private void getChannelProviderNews(ChannelProviderDAO channelProviderSource) {
		
		// Passes the DAO's latest stored news timestamp to the request, along with this class's
		// log tag.
		ChannelProviderResource.requestChannelProviderNews(getBaseContext(), channelProviderSource.getLatestNewsTs(), LOG_TAG);
	}
	
	/**
	 * Starts an {@link android.app.IntentService} call to the SecurityNews Server to receive new News and Channel Provider News.
	 * 
	 * @param channelProviderSource
	 */
	private void getBothNews(ChannelProviderDAO channelProviderSource) {
		startService(NewsResource.buildNewsByCatIntent(getBaseContext(),
				PreferencesActivity
						.getSelectedCategories(PreferenceManager
								.getDefaultSharedPreferences(getBaseContext())),
				"push", true));

		// The category news intent is started first, then the channel-provider request. The two
		// run independently.
		getChannelProviderNews(channelProviderSource);
	}
	
	private void notifyObserverLogOut(Context context) {
		
		//Creates an explicit intent for an Activity in the app
		Intent resultIntent = new Intent(context, AndroidSecurityNewsActivity.class);

		/*
		*  The stack builder object will contain an artificial back stack for the
		*  started Activity.
		*  This ensures that navigating backward from the Activity leads out of
		*  the app to the Home screen.
		*/
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

		// Adds the back stack for the Intent (but not the Intent itself)
		stackBuilder.addParentStack(AndroidSecurityNewsActivity.class);

		// Adds the Intent that starts the Activity to the top of the stack
		stackBuilder.addNextIntent(resultIntent);
		// FLAG_UPDATE_CURRENT keeps one pending intent for request code 0 and updates its extras
		// instead of creating a new one.
		PendingIntent resultPendingIntent =
				stackBuilder.getPendingIntent(
						0,
						PendingIntent.FLAG_UPDATE_CURRENT
				);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle(getString(R.string.observer_feature_name))
				.setContentText(getString(R.string.observer_noti_auto_log_out));
		builder.setContentIntent(resultPendingIntent);
		
		NotificationManager nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
		
		Notification n = builder.build();
		
		// Assigning this flag makes the notification dismiss itself when tapped.
		n.flags = Notification.FLAG_AUTO_CANCEL;
		
		nm.notify(OBSERVER_NOTIFICATION_ID, n);
	}
	
}
