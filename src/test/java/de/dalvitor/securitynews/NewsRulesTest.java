/*
 * Covers rules of the news list and the news services: when news are pulled again after an error,
 * how read items and deselected tags are hidden, how channel news are paged, and how a pushed
 * message is stored while notifications are off. Each test first resets the app's static news
 * state and then starts a local backend. tearDown waits for the connection jobs to finish before
 * it stops the server. Shared titles and list helpers come from NewsTest.
 */
package de.dalvitor.securitynews;

import static de.dalvitor.securitynews.NewsTest.CHANNEL;
import static de.dalvitor.securitynews.NewsTest.OWN;
import static de.dalvitor.securitynews.NewsTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import de.dalvitor.securitynews.dao.ChannelProviderDAO;
import de.dalvitor.securitynews.dao.NewsDataSource;
import de.dalvitor.securitynews.gcm.GcmListener;
import de.dalvitor.securitynews.manager.ChanProvPrefManager;
import de.dalvitor.securitynews.net.resources.ChannelProviderResource;
import de.dalvitor.securitynews.stubs.BackendStandIn;
import de.dalvitor.securitynews.ui.activity.AndroidSecurityNewsActivity;
import de.dalvitor.securitynews.util.PrefUtil;

@RunWith(RobolectricTestRunner.class)
public class NewsRulesTest {

    private HttpServer mServer;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // This runs before the server starts or any activity is built, because a request from an
        // earlier test may have left jobs marked as running.
        AppHost.resetNewsState(mApp);
        mServer = AppHost.startBackend();
    }

    @After
    public void tearDown() throws Exception {
        // The wait's result is not checked; the server is stopped even if jobs are still running
        // after 30 seconds.
        AppHost.runUntil(() -> !ChannelProviderResource.getConnectionObserver().jobsProcessing(), 30000);
        mServer.stop(0);
    }

    @Test
    public void newsPulledOnceOnResumeAndAgainAfterError() throws Exception {
        // A second server on a loopback port makes the first news pull fail.
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/", ex -> {
            // A length of -1 sends the headers with no body, so every path gets an empty 500
            // answer.
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        failing.start();
        // The working backend's URL is kept so the test can switch back after the failure.
        String backend = System.getProperty("securitynews.server");
        System.setProperty("securitynews.server", "http://127.0.0.1:" + failing.getAddress().getPort());
        try {
            ActivityController<AndroidSecurityNewsActivity> c = Robolectric.buildActivity(AndroidSecurityNewsActivity.class).setup();
            // The connection_error toast is the signal that the failed pull has been handled.
            assertTrue(AppHost.runUntil(() -> mApp.getString(R.string.connection_error).equals(ShadowToast.getTextOfLatestToast()), 30000));

            System.setProperty("securitynews.server", backend);
            c.pause().resume();
            // runUntil takes started services off the list as it runs them, so newsPulls counts
            // only what this resume started: one pull after the error.
            assertEquals(1, newsPulls());
            ListView list = NewsTest.newsList(c);
            assertTrue(AppHost.runUntil(() -> titles(list).contains(OWN), 30000));

            c.pause().resume();
            // After a successful pull, one more resume must start no new pull.
            assertEquals(0, newsPulls());
        } finally {
            failing.stop(0);
        }
    }

    @Test
    public void hiddenReadNewsAndDeselectedTag() throws Exception {
        ListView list = NewsTest.newsList(NewsTest.startNews());
        // Marks the own news item with id 152 as read; with checkBoxHideNews set, read items must
        // leave the list.
        new NewsDataSource(mApp).updateReadStatus(152, 1);
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("checkBoxHideNews", true).commit();
        assertTrue(AppHost.runUntil(() -> !titles(list).contains(OWN), 30000));
        // An unread own news item must stay listed while the read one is hidden.
        assertTrue(titles(list).contains("Neue Betrugsmasche am Telefon"));

        // Deselecting tag 4 must hide the own news item filed under it, while channel news stay.
        new ChanProvPrefManager(mApp).putTagSelectedState(4, false);
        assertTrue(AppHost.runUntil(() -> !titles(list).contains("Neue Betrugsmasche am Telefon"), 30000));
        assertTrue(titles(list).contains(CHANNEL));
    }

    @Test
    public void channelNewsFirstPageOnlyThenAllPages() throws Exception {
        ChannelProviderDAO dao = new ChannelProviderDAO(mApp);
        ChannelProviderResource.requestChannelProviderNews(mApp, 0, "test");
        assertTrue(AppHost.runUntil(() -> dao.getChannelProviderNews(false) != null
                && !ChannelProviderResource.getConnectionObserver().jobsProcessing(), 30000));
        // With no earlier channel request stored, only the first page is fetched, so the unread
        // count equals the backend's PAGE_SIZE.
        assertEquals(BackendStandIn.PAGE_SIZE, dao.getAllUnreadNewsCount());

        // Once a latest request of 1 is stored, the next request must fetch all pages, five
        // channel news in the backend data.
        PrefUtil.setLatestChanProvNewsRequest(mApp, 1);
        ChannelProviderResource.requestChannelProviderNews(mApp, 0, "test");
        assertTrue(AppHost.runUntil(() -> dao.getAllUnreadNewsCount() == 5, 30000));
    }

    @Test
    public void pushedNewsStoredWithoutNotificationWhenTurnedOff() throws Exception {
        // Background data on and checkBoxNotification off are the two conditions of this case.
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("checkBoxNotification", false).commit();
        // A push message built as an Intent: a topic sender plus event_type and event_request_type
        // extras.
        Intent message = new Intent(mApp, GcmListener.class).putExtra("from", "/topics/push")
                .putExtra("event_type", "0").putExtra("event_request_type", "0");
        // The service is built and started directly rather than through AppHost; a latest news
        // request above 0 shows that the pushed news were fetched.
        Robolectric.buildService(GcmListener.class, message).create().startCommand(0, 1);
        assertTrue(AppHost.runUntil(() -> PrefUtil.getLatestNewsRequest(mApp) > 0, 30000));
        assertFalse(new NewsDataSource(mApp).getAllNews().isEmpty());
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // The news are stored, yet no notification may be posted.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    /**
     * Counts the started service Intents whose action extra is newsGetItems, among those that
     * runUntil has not yet taken and run.
     */
    private int newsPulls() {
        int pulls = 0;
        for (Intent intent : shadowOf(mApp).getAllStartedServices()) {
            if ("newsGetItems".equals(intent.getStringExtra("action"))) {
                pulls++;
            }
        }
        return pulls;
    }
}
