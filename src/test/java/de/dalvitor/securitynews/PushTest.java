package de.dalvitor.securitynews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.google.android.c2dm.C2DMessaging;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;

import de.dalvitor.securitynews.dao.NewsDataSource;
import de.dalvitor.securitynews.gcm.GcmListener;
import de.dalvitor.securitynews.manager.ObserverAuthManager;
import de.dalvitor.securitynews.stubs.BackendStandIn;
import de.dalvitor.securitynews.ui.activity.AndroidSecurityNewsActivity;

/** J31 push registration and J32 push handling, messages delivered as the push service would. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private HttpServer mServer;
    private Application mApp;
    private NotificationManager mNotifications;

    @Before
    public void setUp() throws Exception {
        mServer = AppHost.startBackend();
        mApp = RuntimeEnvironment.getApplication();
        // Notifications are read back through this manager's shadow.
        mNotifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // Since Android 4.0 the platform always answers true; Robolectric's default is false.
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    @Test
    public void startRegistersGcmToken() throws Exception {
        // Building the main activity starts the registration, and the test waits until a gcmToken
        // key appears in the default preferences.
        Robolectric.buildActivity(AndroidSecurityNewsActivity.class).setup();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
        assertTrue(AppHost.runUntil(() -> prefs.contains("gcmToken"), 30000));

        // Exactly one request to gcm.php must be recorded, carrying the stored token as reg_id.
        List<Map<String, String>> sent = BackendStandIn.RECORDED.get("gcm.php");
        assertEquals(1, sent.size());
        assertEquals(prefs.getString("gcmToken", null), sent.get(0).get("reg_id"));
        assertTrue(prefs.getBoolean("sentTokenToServer", false));
    }

    @Test
    public void newsPushFetchesAndStoresNews() throws Exception {
        // Event type 0 must lead to stored news and also to a notification.
        push("event_type", "0");
        final NewsDataSource news = new NewsDataSource(mApp);
        assertTrue(AppHost.runUntil(() -> !news.getAllNews().isEmpty(), 30000));
        assertTrue(AppHost.runUntil(() -> !shadowOf(mNotifications).getAllNotifications().isEmpty(), 30000));
    }

    @Test
    public void urlPushNotifiesAndCallsGewinnspiel() throws Exception {
        // Event type 4 carries a title, message, announcement and url. The notification must use
        // the title and open the url, and the url is also sent to gewinnspiel.php.
        push("event_type", "4", "event_title", "Gewinnspiel", "event_message", "Jetzt mitmachen",
                "event_announcement", "Neu", "event_url", "https://www.portal.example/gewinnspiel");
        assertTrue(AppHost.runUntil(() -> !shadowOf(mNotifications).getAllNotifications().isEmpty(), 30000));

        Notification shown = shadowOf(mNotifications).getAllNotifications().get(0);
        assertEquals("Gewinnspiel", shadowOf(shown).getContentTitle().toString());
        assertEquals("https://www.portal.example/gewinnspiel",
                shadowOf(shown.contentIntent).getSavedIntent().getDataString());
        assertTrue(AppHost.runUntil(() -> BackendStandIn.RECORDED.containsKey("gewinnspiel.php"), 30000));
        assertEquals("https://www.portal.example/gewinnspiel",
                BackendStandIn.RECORDED.get("gewinnspiel.php").get(0).get("url"));
    }

    @Test
    public void observerLogoutPushEndsCoupling() throws Exception {
        // Registering first gives the app a registration id that the logout hash can be computed
        // from.
        C2DMessaging.register(mApp, "sender");
        final ObserverAuthManager auth = new ObserverAuthManager(mApp);
        auth.enableCoupling("schluessel");
        // The hash is the SHA-1 of the registration id as 40 lowercase hex digits. BigInteger(1,
        // ...) keeps it positive, and %040x pads with zeros, so a digest whose first byte is 0x0a
        // still formats to 40 characters.
        byte[] hash = MessageDigest.getInstance("SHA-1")
                .digest(C2DMessaging.getRegistrationId(mApp).getBytes(StandardCharsets.UTF_8));
        push("event_type", "6", "event_hash", String.format("%040x", new BigInteger(1, hash)));

        assertTrue(AppHost.runUntil(() -> !auth.getCouplingState(), 30000));
        // Ending the coupling must also empty the stored auth token.
        assertEquals("", auth.getAuthToken());
        assertTrue(AppHost.runUntil(() -> !shadowOf(mNotifications).getAllNotifications().isEmpty(), 30000));
    }

    /**
     * Expects an even number of arguments; an odd count makes keysAndValues[i + 1] throw
     * ArrayIndexOutOfBoundsException.
     */
    private void push(String... keysAndValues) {
        // "from" is set before the caller's extras, so a caller that passes "from" replaces it.
        Intent message = new Intent(mApp, GcmListener.class).putExtra("from", "/topics/legacy_push");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        mApp.startService(message);
    }
}
