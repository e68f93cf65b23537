/*
 * Receives C2DM pushes, registers the device with the news server, and turns each push into news
 * fetches, a URL notification or observer account changes. Registration starts in
 * handleRegistration, which either calls C2DMessaging.register or resubmits a known ID. The ID
 * reaches sendRegistration through onRegistered or submitRegistration, and the
 * PREF_REG_ID_SUBMITTED preference decides whether it is sent again. onMessage parses the
 * event_type extra into one of the EVENT_ codes and dispatches it, mostly by starting services or
 * calling the DAO and broadcast helpers. Every HTTP call except the URL tracking post goes through
 * one static AsyncHttpClient.
 */
package de.dalvitor.securitynews;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.google.android.c2dm.C2DMBaseReceiver;
import com.google.android.c2dm.C2DMessaging;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import de.dalvitor.securitynews.constants.ErrorConstants;
import de.dalvitor.securitynews.dao.ChannelProviderDAO;
import de.dalvitor.securitynews.dao.NewsDataSource;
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
import de.dalvitor.securitynews.util.Utilities;

/**
 * @class C2DMReceiver.java
 * 
 *        Diese Klasse handelt sobald der C2D Service bemuftragt wird.
 */

public class C2DMReceiver extends C2DMBaseReceiver implements ErrorConstants {

	private static final String LOG_TAG = "C2DM";

	public static final String SENDER = "c2dm-sender@mail.example";

	/**
	 * Registration endpoint, passed through ServerUrl.of for both the register and the unregister
	 * request.
	 */
	private static final String URL = "https://www.newsportal.example/barometer12/clients/android/1/barometer-android/www/c2dm.php";

	/**
	 * Event codes compared against the integer parsed from the push's event_type extra; onMessage
	 * handles codes 0, 2 and 4 to 9 and ignores any other value.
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
	 * Values of the optional event_request_type extra on an EVENT_NEWS push; a missing extra means
	 * 0, own news only.
	 */
	private static final int PUSH_EXTRA_EVENT_NEWS_REQUEST_NEWS = 0;
	private static final int PUSH_EXTRA_EVENT_NEWS_REQUEST_CHANNEL_PROVIDER = 1;
	private static final int PUSH_EXTRA_EVENT_NEWS_REQUEST_BOTH = 2;

	private static final int OBSERVER_NOTIFICATION_ID = 3;

	/**
	 * The same "event_client_id" string is also the key read for EVENT_NEWS_REMOVE, so both events
	 * take their client ID from one extra.
	 */
	private static final String PUSH_EXTRA_INTENT_KEY_EVENT_OBSERVER_SCAN_FOR_CLIENT_ID = "event_client_id";
	private static final String PUSH_EXTRA_INTENT_KEY_EVENT_OBSERVER_CLIENT_STATUS = "event_status";

	private static final String PUSH_EXTRA_INTENT_KEY_EVENT_OBSERVER_REMOVE_ANDROID_DEVICE_TOKEN_HASH = "event_hash";

	private static final String PUSH_EXTRA_INTENT_KEY_EVENT_NEWS_REQUEST_TYPE = "event_request_type";
	private static final String PUSH_EXTRA_INTENT_KEY_EVENT_NEWS_REMOVE = "event_client_id";

	/**
	 * Values of the optional event_status extra on an EVENT_OBSERVER_SCAN_FOR_CLIENT push; a
	 * missing or unparsable extra leaves 0, scan ready.
	 */
	private static final int PUSH_EXTRA_OBSERVER_SCAN_FOR_CLIENT_OK = 0;
	private static final int PUSH_EXTRA_OBSERVER_SCAN_FOR_CLIENT_ERROR_WRONG_TOKEN = 1;
	private static final int PUSH_EXTRA_OBSERVER_SCAN_FOR_CLIENT_NETWORK_ERROR = 2;

	/**
	 * Static, so it holds for the whole process: the first provider-network-error push broadcasts
	 * the error and clears it, and later ones in the same process are only logged.
	 */
	private static boolean SHOW_OBSERVER_NETWORK_ERROR_TOAST = true;

	/**
	 * True once the server has acknowledged the current registration ID; onRegistered resets it to
	 * false, and submitRegistration skips sending while it is true.
	 */
	public static final String PREF_REG_ID_SUBMITTED = "regIdSubmitted";
	/**
	 * Shared by every receiver instance and both background registration threads, so headers added
	 * to it apply to all later requests through it.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();

	/**
	 * Helfer um im Hintergrund Datenbank Tasks Ausfu#hren zu koennen.
	 */
	private NewsDataSource newsDataHelper = new NewsDataSource(this);

	/**
	 * Created in onCreate rather than here, because a Service gets its base context attached only
	 * after construction and before onCreate.
	 */
	private ChannelProviderDAO channelProviderSource;

	private ObserverDataSource observerDataSource = new ObserverDataSource(
			getBaseContext());

	/**
	 * The sender account is handed to the C2DM base class. The header added next goes onto the
	 * shared static client, and its value is an empty string whenever getAppVersionCode finds no
	 * base context yet.
	 */
	public C2DMReceiver() {
		super(SENDER);

		client.addHeader("app_version", getAppVersionCode());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		channelProviderSource = new ChannelProviderDAO(getBaseContext());
	}

	@Override
	public void onRegistered(Context context, String registration) {
		Utilities.logInfo(LOG_TAG, "reg" + registration);
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean(PREF_REG_ID_SUBMITTED, false).commit();
		submitRegistration(getBaseContext(), registration);
	}

	/**
	 * Sends only when the flag is false. handleRegistration uses this so an already registered
	 * device does not resubmit an ID the server has confirmed.
	 */
	private static void submitRegistration(Context ctx, String registration) {
		if (!PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(
				PREF_REG_ID_SUBMITTED, false)) {
			sendRegistration(ctx, registration);
		}
	}

	/**
	 * Uebertraegt die Registrierungs-ID im Hintergrund an den Server.
	 */
	public static void sendRegistration(final Context ctx,
			final String registration) {
		// The request runs on its own thread, which gets a Looper because the async response
		// handler delivers its callbacks through the calling thread's message queue.
		new Thread(new Runnable() {
			@Override
			public void run() {
				RequestParams params = new RequestParams();
				params.put("action", "register");
				params.put("id", registration);
				params.put("app_version",
						Utilities.getVersionCodeAsString(ctx));

				// Looper.prepare must come before client.get, which builds the response handler's
				// callback plumbing on this thread. Looper.loop then processes those callbacks
				// here.
				Looper.prepare();
				client.get(ServerUrl.of(URL), params, new AsyncHttpResponseHandler() {

					@Override
					public void onStart() {
						Utilities.logInfo(LOG_TAG, "onStart.");
						super.onStart();
					}

					@Override
					public void onFailure(Throwable error) {
						Utilities.logInfo(LOG_TAG,
								"onRegistered transmission failed.");
						// A failed transmission leaves the flag false, so the next
						// handleRegistration call sends the ID again.
						PreferenceManager
								.getDefaultSharedPreferences(ctx)
								.edit()
								.putBoolean(PREF_REG_ID_SUBMITTED, false)
								.commit();
						super.onFailure(error);
					}

					@Override
					public void onSuccess(String content) {
						Utilities.logInfo(LOG_TAG,
								"onRegistered succesfully transmitted.");
						// On success the flag becomes true and the current version code is stored
						// under prefKeyVersionCode, so later submitRegistration calls do nothing
						// until onRegistered clears the flag.
						PreferenceManager.getDefaultSharedPreferences(ctx)
								.edit()
								.putBoolean(PREF_REG_ID_SUBMITTED, true)
								.commit();
						PreferenceManager
								.getDefaultSharedPreferences(ctx)
								.edit()
								.putInt("prefKeyVersionCode",
										Utilities.getVersionCodeAsInt(ctx))
								.commit();
						super.onSuccess(content);
					}
				});
				Looper.loop();
			}
		}).start();

	}

	@Override
	public void onUnregistered(Context context) {
		// The registration ID is read on the calling thread before the worker starts, and it is
		// sent with action "unregister". The outcome is only logged and no preference is changed.
		final String deviceRegistrationID = C2DMessaging
				.getRegistrationId(context);

		new Thread(new Runnable() {
			@Override
			public void run() {
				RequestParams params = new RequestParams();
				params.put("action", "unregister");
				params.put("id", deviceRegistrationID);

				Looper.prepare();

				client.get(ServerUrl.of(URL), params, new AsyncHttpResponseHandler() {

					@Override
					public void onFailure(Throwable error) {
						Utilities.logInfo(LOG_TAG,
								"onUnregistered transmission failed.");
						super.onFailure(error);
					}

					@Override
					public void onSuccess(String content) {
						Utilities.logInfo(LOG_TAG,
								"onUnregisterd succesfully transmitted.");
						super.onSuccess(content);
					}
				});
				Looper.loop();
			}
		}).start();
	}

	@Override
	public void onError(Context context, String errorId) {

	}

	@Override
	public void onMessage(Context context, Intent intent) {
		Utilities.logInfo(LOG_TAG,
				"Received Msg: " + intent.getExtras().getString("event_type"));

		// Pruefe Hintergrunddaten
		ConnectivityManager conMan = (ConnectivityManager) getBaseContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// -1 marks "no valid event". If event_type is missing, getString yields null and
		// Integer.parseInt(null) throws NumberFormatException, so the value stays -1 and the push
		// is dropped.
		int eventType = -1;
		try {
			eventType = Integer.parseInt(intent.getExtras().getString(
					"event_type"));
		} catch (NumberFormatException e) {
			Utilities.logError(LOG_TAG, "Fehler beim Parsen des Event-Typs: "
					+ e.getMessage());
		}
		if (eventType != -1) {
			switch (eventType) {
			// Logo pushes skip the background-data check and pass the raw json extra to
			// LogoService with action getLogo; a push without json does nothing.
			case EVENT_LOGO:
				String json = intent.getStringExtra("json");
				if (json != null) {
					Utilities.logWarning(LOG_TAG, json);
					startService(new Intent(this, LogoService.class).putExtra(
							"action", "getLogo").putExtra("json", json));
				}
				break;

			case EVENT_NEWS_CHANNEL_PROVIDER:
				// Pruefe Hintergrunddaten
				if (conMan.getBackgroundDataSetting()) {
					getChannelProviderNews();
				} else {
					Utilities
							.logWarning(LOG_TAG,
									"Hintergrunddaten deaktiviert. Push ignoriert.");
				}

				break;

			case EVENT_NEWS:

				// Pruefe Hintergrunddaten
				if (conMan.getBackgroundDataSetting()) {
					int requestType = PUSH_EXTRA_EVENT_NEWS_REQUEST_NEWS;

					// Pruefe, ob Request-Typ-Parameter gesetzt ist
					if (intent
							.getExtras()
							.containsKey(PUSH_EXTRA_INTENT_KEY_EVENT_NEWS_REQUEST_TYPE)) {
						// Example: event_request_type "2" selects getBothNews, and "1" fetches
						// only channel-provider news. A value outside 0 to 2 matches no case, so
						// nothing is fetched.
						requestType = Integer
								.parseInt(intent
										.getExtras()
										.getString(
												PUSH_EXTRA_INTENT_KEY_EVENT_NEWS_REQUEST_TYPE));
					}
					Utilities.logInfo(LOG_TAG, "Request-Type News: "
							+ requestType);

					switch (requestType) {
					case PUSH_EXTRA_EVENT_NEWS_REQUEST_NEWS:
						// Requests own news for the categories chosen in the preferences, tagged
						// "push"; this is the same call getBothNews makes first.
						int[] cats = PreferencesActivity
								.getSelectedCategories(PreferenceManager
										.getDefaultSharedPreferences(getBaseContext()));
						startService(NewsResource.buildNewsByCatIntent(this,
								cats, "push", true));
						break;

					case PUSH_EXTRA_EVENT_NEWS_REQUEST_CHANNEL_PROVIDER:
						getChannelProviderNews();
						break;

					case PUSH_EXTRA_EVENT_NEWS_REQUEST_BOTH:
						getBothNews();
						break;
					}
				} else {
					Utilities
							.logWarning(LOG_TAG,
									"Hintergrunddaten deaktiviert. Push ignoriert.");
				}

				break;

			case EVENT_NEWS_BOTH:
				// Pruefe Hintergrunddaten
				if (conMan.getBackgroundDataSetting()) {
					getBothNews();
				} else {
					Utilities
							.logWarning(LOG_TAG,
									"Hintergrunddaten deaktiviert. Push ignoriert.");
				}

				break;

			case EVENT_NEWS_REMOVE:
				// Pruefe Parameter fuer Identifikation der Channel-Provider
				if (intent.getExtras().containsKey(
						PUSH_EXTRA_INTENT_KEY_EVENT_NEWS_REMOVE)) {

					// Stays 0 when the extra cannot be parsed, and removeChannelProviderNews is
					// then still called with 0.
					int clientId = 0;
					try {
						clientId = Integer
								.parseInt(intent
										.getExtras()
										.getString(
												PUSH_EXTRA_INTENT_KEY_EVENT_NEWS_REMOVE));
					} catch (NumberFormatException e) {
						Utilities
								.logError(LOG_TAG,
										"Fehler beim Parsen der zu loeschenden Client-Id.");
					}

					// Loesche News vom entscheidenen Channel-Provider
					channelProviderSource.removeChannelProviderNews(clientId);
				}

				break;

			case EVENT_URL:
				String msg = intent.getExtras().getString("event_message");
				String title = intent.getExtras().getString("event_title");
				String announcement = intent.getExtras().getString(
						"event_announcement");
				String url = intent.getExtras().getString("event_url");

				// Light and sound are on unless their extra is exactly "0"; vibration and
				// auto-cancel are off unless their extra is exactly "1". Example: event_light
				// "false" still leaves the light on.
				boolean light = true;
				String sLight = intent.getExtras().getString("event_light");
				if (sLight != null && sLight.equals("0")) {
					light = false;
				}

				boolean sound = true;
				String sSound = intent.getExtras().getString("event_sound");
				if (sSound != null && sSound.equals("0")) {
					sound = false;
				}

				boolean vibrate = false;
				String sVibrate = intent.getExtras().getString("event_vibrate");
				if (sVibrate != null && sVibrate.equals("1")) {
					vibrate = true;
				}

				boolean autoCancel = false;
				String sAutoCancel = intent.getExtras().getString(
						"event_autocancel");
				if (sAutoCancel != null && sAutoCancel.equals("1")) {
					autoCancel = true;
				}

				// Pruefe ob eine Nachricht und eine URL vorhanden ist
				if (msg != null && msg.length() != 0 && url != null
						&& url.length() != 0 && title != null
						&& title.length() != 0 && announcement != null
						&& announcement.length() != 0) {
					showURLNotification(title, msg, announcement, url, light,
							sound, vibrate, autoCancel);

					// Sende Track des Gewinnspiels an den Server
					RequestParams p = new RequestParams();
					String regId = C2DMessaging.getRegistrationId(
							getBaseContext());
					// The id is added only when the device is registered; the URL is always
					// posted. The response is not read.
					if (regId != null && !"".equals(regId)) {
						p.put("id", regId);
					}
					p.put("url", url);
					// A new client is used here, not the shared static one, so headers added to
					// the shared client do not go with this post.
					new AsyncHttpClient()
							.post(ServerUrl.of("https://www.newsportal.example/barometer/dev/barometer-android/www/gewinnspiel.php"),
									p, new AsyncHttpResponseHandler());

				}

				break;

			case EVENT_OBSERVER_SCAN_FOR_CLIENT:

				// Pruefe Hintergrunddaten
				if (conMan.getBackgroundDataSetting()) {
					// The client ID has no fallback. Only the status extra below is optional.
					int clientId = Integer.parseInt(intent.getExtras()
							.getString(
									PUSH_EXTRA_INTENT_KEY_EVENT_OBSERVER_SCAN_FOR_CLIENT_ID));
					int statusCode = PUSH_EXTRA_OBSERVER_SCAN_FOR_CLIENT_OK;

					// Pruefe, ob extra-Status-Code-Parameter gesetzt ist
					if (intent
							.getExtras()
							.containsKey(
									PUSH_EXTRA_INTENT_KEY_EVENT_OBSERVER_CLIENT_STATUS)) {

						try {
							statusCode = Integer
									.parseInt(intent
											.getStringExtra(PUSH_EXTRA_INTENT_KEY_EVENT_OBSERVER_CLIENT_STATUS));
						} catch (NumberFormatException e) {
							Utilities
									.logError(LOG_TAG,
											"Fehler beim Parsen des Client Error: "
													+ e.getMessage());
						}
					}

					Utilities.logInfo(LOG_TAG, "Status f\u00fcr Client: "
							+ statusCode);
					switch (statusCode) {
					case PUSH_EXTRA_OBSERVER_SCAN_FOR_CLIENT_OK:
						// Scan fertig

						// Hole Scan-Ergebnisse
						Utilities.logInfo(LOG_TAG, "Scan for client ("
								+ clientId + ") ready!");
						startService(ObserverResourceIntent
								.buildObserverGetLatestScanResultForClientIntent(
										getBaseContext(), clientId));

						break;

					case PUSH_EXTRA_OBSERVER_SCAN_FOR_CLIENT_ERROR_WRONG_TOKEN:
						// Anmelde-Token stimmt nicht mehr => Trennen
						Utilities.logInfo(LOG_TAG, "Handle wrong client ("
								+ clientId + ")...");
						// The stored client is rewritten with clientId -2 and saved again through
						// insertClient. The error and group-change broadcasts then let the UI show
						// the disconnected state.
						ObserverClientDTO dto = observerDataSource
								.getClientById(clientId);
						if (dto != null) {
							// Trenne
							dto.clientId = -2;
							observerDataSource.insertClient(dto, LOG_TAG);

							// Update UI
							// Notification
							ClientBroadcastReceiver.doErrorBroadcast(
									getBaseContext(), dto, ERROR_CODE_OBSERVER_WRONG_TOKEN);
							GroupBroadcastReceiver.doGroupClientsChanged(
									getBaseContext(), dto.groupId);
						} else {
							Utilities.logInfo(LOG_TAG, "Client (" + clientId
									+ ") not found...");
						}
						break;

					case PUSH_EXTRA_OBSERVER_SCAN_FOR_CLIENT_NETWORK_ERROR:
						// Hochbringen einer Fehlermeldung
						Logger.i(
								LOG_TAG,
								"Provider nicht erreichbar. Scan kann nicht abgerufen werden. Zeige "
										+ ((SHOW_OBSERVER_NETWORK_ERROR_TOAST) ? ""
												: "keinen ") + "Toast.");
						// Only the first network-error push in a process reaches the UI, because
						// the static flag is cleared right after the broadcast.
						if (SHOW_OBSERVER_NETWORK_ERROR_TOAST) {
							ClientBroadcastReceiver.doErrorBroadcast(
									getBaseContext(), null, ERROR_CODE_OBSERVER_PROVIDER_NETWORK_ERROR);
							SHOW_OBSERVER_NETWORK_ERROR_TOAST = false;
						}
						break;
					}
				} else {
					Utilities
							.logWarning(LOG_TAG,
									"Hintergrunddaten deaktiviert. Push ignoriert.");
				}

				break;

			case EVENT_OBSERVER_REMOVE_ANDROID_DEVICE:
				// The device's own registration ID is hashed as SHA-1 hex and compared with the
				// push's event_hash. Only an exact match runs the reset, so pushes meant for other
				// devices are ignored.
				String regIdHash = ObserverResource
						.getHashHexString(
								C2DMessaging.getRegistrationId(getBaseContext()),
								"SHA-1");

				// Pruefe Parameter fuer Identifikation des Zielgeraetes
				if (intent.getExtras() != null
						&& intent
								.getExtras()
								.containsKey(
										PUSH_EXTRA_INTENT_KEY_EVENT_OBSERVER_REMOVE_ANDROID_DEVICE_TOKEN_HASH)
						&& intent
								.getStringExtra(
										PUSH_EXTRA_INTENT_KEY_EVENT_OBSERVER_REMOVE_ANDROID_DEVICE_TOKEN_HASH)
								.equals(regIdHash)) {

					// Reset order: disable coupling, mark the initial observer pull as pending
					// again, delete all observer data, notify the account and group receivers,
					// then call ObserverResource.removeHeader and post the log-out notification.
					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(context);

					// Deaktiviere Observer-Kopplung
					ObserverAuthManager aManager = new ObserverAuthManager(
							getBaseContext());
					aManager.disableCoupling();

					// Setze Prefs zurueck
					prefs.edit()
							.putBoolean("observerInitPullPrefKey", true)
							.commit();

					// Loesche alle Observer-Daten
					observerDataSource.removeAllData();

					// Update UI
					// Gruppe getrennt
					ObserverAccountBroadcastReceiver
							.doDeviceRemovedBroadcast(getBaseContext());
					GroupBroadcastReceiver
							.doDeviceRemovedBroadcast(getBaseContext());
					// Client
					ObserverAccountBroadcastReceiver
							.doDeviceRemovedBroadcast(getBaseContext());

					ObserverResource.removeHeader();

					// Notification
					notifyObserverLogOut(context);
				}

				break;

			}
		}
	}

	/**
	 * Stellt sicher, dass das Geraet fure C2DM registriert wurde. Verwendet die
	 * Klasse C2DMessaging.
	 */
	public static void handleRegistration(final Context ctx) {

		// A stored, non-empty ID is resubmitted only if it was never acknowledged. Without one,
		// C2DMessaging.register starts registration, and the result comes back later through
		// onRegistered.
		String regId = C2DMessaging.getRegistrationId(ctx);
		if (regId != null && !"".equals(regId)) {
			Logger.i(LOG_TAG, "Already registered with " + regId);
			submitRegistration(ctx, regId);
		} else {
			Logger.i(LOG_TAG, "Registering...");
			C2DMessaging.register(ctx, SENDER);
		}
	}

	/**
	 * Zeigt eine Notification an, sofern eine Nachricht und eine URL von dem
	 * Server mitgeliefert werden.
	 */
	private void showURLNotification(String title, String message,
			String announcement, String url, boolean light, boolean sound,
			boolean vibrate, boolean autoCancel) {
		// Uses the old Notification constructor with the announcement as ticker text. A false
		// option ORs in 0, leaving the flags and defaults unchanged.
		long when = System.currentTimeMillis();

		Notification notification = new Notification(
				R.drawable.ic_notification, announcement, when);

		notification.flags |= autoCancel ? Notification.FLAG_AUTO_CANCEL : 0;
		notification.defaults |= light ? Notification.DEFAULT_LIGHTS : 0;
		notification.defaults |= sound ? Notification.DEFAULT_SOUND : 0;
		notification.defaults |= vibrate ? Notification.DEFAULT_VIBRATE : 0;

		Context context = getApplicationContext();

		// Tapping the notification opens the pushed URL through an ACTION_VIEW intent, handled by
		// whatever app resolves it.
		Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
		notificationIntent.setData(Uri.parse(url));

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);
		notification.setLatestEventInfo(context, title, message, contentIntent);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			// The ID 3 equals OBSERVER_NOTIFICATION_ID, so a URL notification and the observer
			// log-out notification replace each other. A SecurityException is logged and the
			// notification is not shown.
			notificationManager.notify(3, notification);
		} catch (SecurityException e) {
			Utilities.logWarning(LOG_TAG, "Notification problem: "
					+ e.getMessage());
		}
	}

	/**
	 * Gibt die aktuelle App-Version zurueck.
	 * 
	 * @return Aktuelle App-Version
	 */
	private String getAppVersionCode() {

		// Returns an empty string when no base context is attached or the package lookup fails;
		// otherwise it returns the manifest versionCode as text.
		String versionCode = "";
		if (getBaseContext() != null) {
			try {
				versionCode = Integer.toString(getBaseContext()
						.getPackageManager().getPackageInfo(
								getBaseContext().getPackageName(), 0).versionCode);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}

		return versionCode;
	}

	private void notifyObserverLogOut(Context context) {
		// Intent, um auf die App zurueckzukommen
		Intent resultIntent = new Intent(context,
				AndroidSecurityNewsActivity.class);

		// Built with NotificationCompat and string resources, so the log-out message follows the
		// app's localisation.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle(getString(R.string.observer_feature_name))
				.setContentText(
						getString(R.string.observer_noti_auto_log_out));
		
		// Stack erstellen
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		// Fuege Hauptaktivitaet zum Stack hinzu
		stackBuilder.addParentStack(AndroidSecurityNewsActivity.class);
		// addParentStack puts the manifest-declared parents of the main activity beneath
		// resultIntent, so Back from the opened activity follows that hierarchy.
		// FLAG_UPDATE_CURRENT updates an existing matching PendingIntent instead of creating
		// another.
		stackBuilder.addNextIntent(resultIntent);
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
				PendingIntent.FLAG_UPDATE_CURRENT);

		builder.setContentIntent(resultPendingIntent);
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification bauen
		Notification notification = builder.build();
		// Nachricht beim Antippen aus der Notificationbar entfernen
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		// Zeige Benachrichtigung
		nm.notify(OBSERVER_NOTIFICATION_ID, notification);
	}

	/**
	 * Passes the timestamp of the newest stored channel-provider news, taken from the DAO created
	 * in onCreate, together with the log tag.
	 */
	private void getChannelProviderNews() {
		ChannelProviderResource.requestChannelProviderNews(getBaseContext(),
				channelProviderSource.getLatestNewsTs(), LOG_TAG);
	}

	/**
	 * Fetches own news for the selected categories first, then channel-provider news. Both
	 * EVENT_NEWS_BOTH and request type 2 of EVENT_NEWS end up here.
	 */
	private void getBothNews() {
		// Rufe eigene News ab
		int[] cats = PreferencesActivity
				.getSelectedCategories(PreferenceManager
						.getDefaultSharedPreferences(getBaseContext()));
		startService(NewsResource.buildNewsByCatIntent(getBaseContext(), cats,
				"push", true));

		// Rufe News der Channel-Provider ab
		getChannelProviderNews();
	}
}
