/*
 * Exercises the app's remaining screens under Robolectric against a backend that is started before
 * each test and stopped after it. These are the ambassador lookup by zip code, service providers,
 * YouTube playlists, calendar, profile selection, feedback, cooperation, imprint, drawer and app
 * launch. Screens that load data off the main thread are checked by polling through
 * AppHost.runUntil with a 30000 ms limit, while local screens are checked after idling the main
 * looper. Started activities and services are only recorded, so tests read the intents from the
 * application shadow. The private helpers at the end read the drawer menu, list texts and footer
 * links, and simulate a failed offline load in the calendar WebView.
 */
package de.dalvitor.securitynews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.dalvitor.securitynews.dao.BotschafterDAO;
import de.dalvitor.securitynews.dto.BotschafterDTO;
import de.dalvitor.securitynews.manager.DrawerCounterManager;
import de.dalvitor.securitynews.net.broadcastreceiver.DrawerCounterBroadcastReceiver;
import de.dalvitor.securitynews.net.service.DataService;
import de.dalvitor.securitynews.ui.activity.AndroidSecurityNewsActivity;
import de.dalvitor.securitynews.ui.activity.BotschafterActivity;
import de.dalvitor.securitynews.ui.activity.CalendarActivity;
import de.dalvitor.securitynews.ui.activity.DienstleisterActivity;
import de.dalvitor.securitynews.ui.activity.FeedbackActivity;
import de.dalvitor.securitynews.ui.activity.ImpressumActivity;
import de.dalvitor.securitynews.ui.activity.KooperationActivity;
import de.dalvitor.securitynews.ui.activity.YoutubeActivity;
import de.dalvitor.securitynews.ui.dialog.ProfileSelectionDialog;
import de.dalvitor.securitynews.ui.dialog.WebViewDialog;
import de.dalvitor.securitynews.util.ProfileUtil;
import de.dalvitor.securitynews.view.ProfileSelectionSpinner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private HttpServer mServer;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        // The DAO singleton would keep the previous test's ambassadors.
        BotschafterDAO.destroyInstance();
        // The backend is started after the singleton is cleared, so this test's lookups fill a
        // fresh DAO.
        mServer = AppHost.startBackend();
        mApp = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    @Test
    public void botschafterForZipCodeShowsAmbassadors() throws Exception {
        // The drawer must list the ambassador entry once the Handwerk profile is active. The
        // profile test below checks that the entry is missing before Handwerk is chosen.
        ProfileUtil.setActiveProfile(mApp, ProfileUtil.PROFILE_ID_HANDWERK);
        Activity activity = Robolectric.buildActivity(BotschafterActivity.class).setup().get();
        assertNotNull(navMenu(activity).findItem(R.id.drawer_menu_botschafter));

        ((EditText) activity.findViewById(R.id.et_botschafter_welcome_input)).setText("10115");
        // Submitting zip code 10115 starts the lookup. The pager is polled until it holds two
        // pages and one of them shows "Jonas Krüger".
        activity.findViewById(R.id.btn_botschafter_welcome).performClick();
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.vp_botschafter);
        assertTrue(AppHost.runUntil(() -> pager.getAdapter().getCount() == 2
                && AppHost.texts(pager).contains("Jonas Krüger"), 30000));

        assertTrue(AppHost.texts(pager).contains("Anna Berger"));
        // The toast is the location-set string, a space and the entered zip code.
        assertEquals(mApp.getString(R.string.botschafter_toast_location_set) + " 10115",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void botschafterRejectsShortZipAndReportsNoAmbassador() throws Exception {
        ProfileUtil.setActiveProfile(mApp, ProfileUtil.PROFILE_ID_HANDWERK);
        Activity activity = Robolectric.buildActivity(BotschafterActivity.class).setup().get();
        EditText input = (EditText) activity.findViewById(R.id.et_botschafter_welcome_input);
        View submit = activity.findViewById(R.id.btn_botschafter_welcome);

        // A four-digit zip code must put an error on the field and start no DataService.
        input.setText("1011");
        submit.performClick();
        assertEquals(mApp.getString(R.string.dialog_botschafter_set_location_toast_input_too_short),
                String.valueOf(input.getError()));
        assertFalse(dataServiceStarted());

        // 99999 has the full length but is expected to find no ambassador. The no-ambassador toast
        // must appear, the welcome panel must stay visible and the pager must stay empty.
        input.setText("99999");
        submit.performClick();
        assertTrue(AppHost.runUntil(() -> mApp.getString(R.string.botschafter_toast_no_botschafter_found)
                .equals(ShadowToast.getTextOfLatestToast()), 30000));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.inc_botschafter_welcome).getVisibility());
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.vp_botschafter)).getAdapter().getCount());
    }

    @Test
    public void storedAmbassadorsReloadWholeAndAreRemovedWithoutImage() {
        // The first ambassador has an image file and the second has none. Both are stored through
        // the DAO.
        BotschafterDTO noFax = new BotschafterDTO();
        noFax.name = "Jonas Krüger";
        noFax.plz = "10247";
        noFax.img = "krueger.png";
        BotschafterDTO noImage = new BotschafterDTO();
        noImage.name = "Maria Huber";
        noImage.plz = "80331";
        BotschafterDAO.getInstance(mApp).addBotschafter(new BotschafterDTO[] {noFax, noImage});

        // As after a restart of the app.
        BotschafterDAO.destroyInstance();
        // A new instance has to read the data back from storage. Entry 0 keeps its zip code and
        // image name.
        BotschafterDAO dao = BotschafterDAO.getInstance(mApp);
        assertEquals("10247", dao.getBotschafter().get(0).plz);
        assertEquals("krueger.png", dao.getBotschafter().get(0).img);
        // After removeBotschafter, botschafterAvailable must report false.
        dao.removeBotschafter();
        assertFalse(dao.botschafterAvailable());
    }

    @Test
    public void dienstleisterListExpandsToContact() throws Exception {
        ProfileUtil.setActiveProfile(mApp, ProfileUtil.PROFILE_ID_HANDWERK);
        FragmentActivity activity = Robolectric.buildActivity(DienstleisterActivity.class).setup().get();
        final ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.lv_dienstleister);
        // The three providers arrive asynchronously, so the group count is polled for.
        assertTrue(AppHost.runUntil(() -> list.getCount() == 3, 30000));
        assertTrue(AppHost.texts(list).containsAll(Arrays.asList("Musterlabor Netzschutz - mln",
                "Prüfstelle Beispiel GmbH", "Muster AG")));

        // Expanding group 0 must show its contact lines, such as the institution and the address.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(AppHost.runUntil(() -> AppHost.texts(list).contains("Musterhochschule"), 30000));
        assertTrue(AppHost.texts(list).contains("D-12345 Musterstadt"));

        // Back from the back stack, the fragment's new list shows the providers again.
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.content_frame);
        // Detaching and reattaching with commitNow tears down and rebuilds the fragment's view
        // synchronously. The list is looked up again because the old view has been replaced.
        fm.beginTransaction().detach(fragment).commitNow();
        fm.beginTransaction().attach(fragment).commitNow();
        final ExpandableListView shown = (ExpandableListView) activity.findViewById(R.id.lv_dienstleister);
        assertTrue(AppHost.runUntil(() -> shown.getCount() == 3, 30000));
    }

    @Test
    public void youtubeShowsPlaylistsAndOpensVideo() throws Exception {
        Activity activity = Robolectric.buildActivity(YoutubeActivity.class).setup().get();
        final ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.elv_youtube_playlist);
        // The list is polled until getCount reports 5 rows, and then it must contain these three
        // titles.
        assertTrue(AppHost.runUntil(() -> list.getCount() == 5, 30000));
        assertTrue(AppHost.texts(list).containsAll(Arrays.asList("Sicher im Netz", "Sichere Passwörter",
                "Updates installieren")));

        // Clicking position 2 must start an ACTION_VIEW intent with that video's watch URL.
        list.performItemClick(list.getChildAt(2), 2, 2);
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://www.youtube.com/watch?v=vid00000002", started.getDataString());
    }

    @Test
    public void youtubeKeepsCacheWhenDownloadBreaksAndFetchesTheFileLater() throws Exception {
        Activity first = Robolectric.buildActivity(YoutubeActivity.class).setup().get();
        assertTrue(AppHost.runUntil(() -> youtubeTexts(first).contains("Sicher im Netz"), 30000));
        // A newer yt.json: its first download breaks off after one line, the next comes in full.
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // downloads counts the yt.json replies; only the first one is cut off.
            for (int downloads = 0; ; ) {
                try (Socket s = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    String line = in.readLine();
                    // The request line tells whether yt.json was asked for; any other path gets a
                    // 404.
                    boolean json = line != null && line.contains("yt.json");
                    // Reads the headers up to the blank line before answering.
                    while (line != null && !line.isEmpty()) {
                        line = in.readLine();
                    }
                    // This Last-Modified date is the date of the newer file that the screen is
                    // expected to fetch.
                    String head = "HTTP/1.1 " + (json ? "200 OK" : "404 Not Found")
                            + "\r\nLast-Modified: Tue, 01 Jan 2030 00:00:00 GMT\r\nContent-Type: application/json\r\n";
                    // The first yt.json reply is chunked, with one chunk of 0x10 = 16 bytes
                    // holding `{"playlists": [` and a newline, and no final chunk, so the body
                    // breaks off when the socket closes. Later replies send a complete JSON with
                    // the single playlist "Neu" and close the connection.
                    s.getOutputStream().write((json && downloads++ == 0
                            ? head + "Transfer-Encoding: chunked\r\n\r\n10\r\n{\"playlists\": [\n\r\n"
                            : head + "Connection: close\r\n\r\n{\"playlists\": [{\"title\": \"Neu\", \"description\": \"\","
                                    + " \"thumbnail\": \"\", \"content\": {\"items\": []}}]}").getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    // Closing the server socket in finally makes accept throw, which ends the
                    // thread.
                    return;
                }
            }
        }).start();
        String backend = System.getProperty("securitynews.server");
        // Points the app's server address at the local socket; the previous value is restored in
        // finally.
        System.setProperty("securitynews.server", "http://127.0.0.1:" + server.getLocalPort());
        try {
            Activity broken = Robolectric.buildActivity(YoutubeActivity.class).setup().get();
            // After the broken download, the cached playlists from the first screen must still
            // show.
            assertTrue(AppHost.runUntil(() -> youtubeTexts(broken).contains("Sicher im Netz"), 30000));
            Activity later = Robolectric.buildActivity(YoutubeActivity.class).setup().get();
            // The next screen must fetch the file again and show only the playlist "Neu".
            assertTrue(AppHost.runUntil(() -> youtubeTexts(later).equals(Arrays.asList("Neu")), 30000));
        } finally {
            System.setProperty("securitynews.server", backend);
            server.close();
        }
    }

    @Test
    public void calendarShowsListAndSwitchesToGrid() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(CalendarActivity.class).setup().get();
        // The list view loads the page with id=712, and after the menu switch the grid view loads
        // id=713.
        assertEquals("https://www.event-portal.example/index.php?id=712", calendarUrl(activity));
        // The spinner must stop after a failed load in both views.
        assertFalse(refreshingAfterFailedLoad(activity));

        shadowOf(activity).clickMenuItem(R.id.menu_calendar_switch_view);
        // Idling runs the work posted by the menu click before the URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://www.event-portal.example/index.php?id=713", calendarUrl(activity));
        assertFalse(refreshingAfterFailedLoad(activity));
    }

    @Test
    public void profileDialogAtAppStartSelectsHandwerkDrawerAndLogo() throws Exception {
        // Opened from the drawer, the news screen asks for no profile.
        FragmentActivity fromDrawer = Robolectric.buildActivity(AndroidSecurityNewsActivity.class).setup().get();
        // Idling lets any dialog transaction run, so the null check is meaningful.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(fromDrawer.getSupportFragmentManager().findFragmentByTag(ProfileSelectionDialog.TAG));

        // A start with ACTION_MAIN is the case in which the profile dialog is expected. The test
        // waits for the footer to be filled before it reads the dialog.
        FragmentActivity activity = Robolectric.buildActivity(AndroidSecurityNewsActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        final ViewFlipper footer = (ViewFlipper) activity.findViewById(R.id.vf_footer);
        assertTrue(AppHost.runUntil(() -> footer.getChildCount() > 0, 30000));
        ProfileSelectionDialog dialog = (ProfileSelectionDialog) activity.getSupportFragmentManager()
                .findFragmentByTag(ProfileSelectionDialog.TAG);
        // Before a profile is chosen, the drawer has no ambassador entry.
        assertNull(navMenu(activity).findItem(R.id.drawer_menu_botschafter));

        // The profile spinner's drop-down rows show the profile titles.
        ProfileSelectionSpinner spinner = new ProfileSelectionSpinner(activity);
        // Drop-down row 1 must contain a view whose text is "Handwerk".
        assertNotNull(findText(spinner.getAdapter().getDropDownView(1, null, spinner), "Handwerk"));

        View content = dialog.getView();
        ((View) findText(content, "Handwerk").getParent()).performClick();
        content.findViewById(R.id.tv_dialog_profile_selection_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(ProfileUtil.PROFILE_ID_HANDWERK, ProfileUtil.getActiveProfile(mApp));
        // The drawer must now offer both the ambassador and the service-provider entries.
        assertNotNull(navMenu(activity).findItem(R.id.drawer_menu_botschafter));
        assertNotNull(navMenu(activity).findItem(R.id.drawer_menu_dienstleister));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(ProfileSelectionDialog.TAG));
        String handwerk = mApp.getString(R.string.url_dalvitor_handwerk);
        // The footer links change asynchronously after the switch, so the check polls until one of
        // them is the Handwerk URL.
        assertTrue(AppHost.runUntil(() -> footerLinks(footer).contains(handwerk), 30000));
    }

    @Test
    public void feedbackMailLinkOpensMailChooser() {
        Activity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        activity.findViewById(R.id.feedback_email_link_tv).performClick();

        // The mail link must start a chooser wrapping an ACTION_SEND intent addressed to exactly
        // one recipient.
        Intent chooser = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Arrays.asList("apps@project.example"), Arrays.asList(send.getStringArrayExtra(Intent.EXTRA_EMAIL)));
    }

    @Test
    public void kooperationRowOpensPartnerSite() {
        Activity activity = Robolectric.buildActivity(KooperationActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) activity.findViewById(R.id.listview);
        // The list must hold exactly one partner, and clicking its layout opens url_bsi.
        assertEquals(1, list.getCount());
        list.getChildAt(0).findViewById(R.id.rl_layout_kooperation_layout).performClick();

        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(mApp.getString(R.string.url_bsi), started.getDataString());
    }

    @Test
    public void impressumListsLicencesAndOpensPrivacy() {
        FragmentActivity activity = Robolectric.buildActivity(ImpressumActivity.class).setup().get();
        ViewGroup licences = (ViewGroup) activity.findViewById(R.id.ll_impressum__container_licences);
        // There must be one licence row per entry of lib_names, and each must show a non-empty
        // name.
        assertEquals(mApp.getResources().getStringArray(R.array.lib_names).length, licences.getChildCount());
        for (int i = 0; i < licences.getChildCount(); i++) {
            TextView name = (TextView) licences.getChildAt(i).findViewById(R.id.tv_item_impressum_licence_name);
            assertTrue(name.getText().length() > 0);
        }

        // The privacy link opens a WebViewDialog, and its WebView must have loaded url_privacy.
        activity.findViewById(R.id.impressum_privacy).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        WebViewDialog dialog = (WebViewDialog) activity.getSupportFragmentManager().findFragmentByTag(WebViewDialog.TAG);
        WebView page = (WebView) dialog.getView().findViewById(R.id.wv_dialog_observer_help);
        assertEquals(mApp.getString(R.string.url_privacy), shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void drawerStartsItemAfterDelayAndCounterReachesStartScreen() throws Exception {
        Activity activity = Robolectric.buildActivity(AndroidSecurityNewsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Clears the activities started during setup, so the next lookup sees only the one started
        // from the drawer.
        shadowOf(mApp).clearNextStartedActivities();

        navMenu(activity).performIdentifierAction(R.id.drawer_menu_calendar, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Nothing may start within the first 100 ms. After 300 ms in total the calendar has
        // started, so the delay is over 100 ms and at most 300 ms.
        assertNull(shadowOf(mApp).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(CalendarActivity.class.getName(),
                shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());

        String feature = mApp.getString(R.string.title_barometer);
        // Setting a counter must send a broadcast carrying the feature name. The test picks it out
        // by that extra and checks that a DrawerCounterBroadcastReceiver is registered for it.
        DrawerCounterManager.getInstance(mApp).setCounter(3, feature, true);
        // The recorded broadcasts are copied into a new list before streaming, so the stream does
        // not run over the shadow's own list.
        Intent counter = new ArrayList<>(shadowOf(mApp).getBroadcastIntents()).stream().filter(i -> feature.equals(
                i.getStringExtra(DrawerCounterBroadcastReceiver.INTENT_EXTRA_FEATURE_NAME))).findFirst().get();
        assertTrue(shadowOf(mApp).getReceiversForIntent(counter).stream()
                .anyMatch(r -> r instanceof DrawerCounterBroadcastReceiver));
    }

    @Test
    public void appStartsWithLauncherAndStandardProfile() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(mApp.getPackageName());
        List<ResolveInfo> found = mApp.getPackageManager().queryIntentActivities(launcher, 0);
        // The first activity resolved for the launcher intent must be the news screen.
        assertEquals(AndroidSecurityNewsActivity.class.getName(), found.get(0).activityInfo.name);

        assertTrue(mApp instanceof SecurityNewsApplication);
        ProfileUtil.setActiveProfile(mApp, ProfileUtil.PROFILE_ID_HANDWERK);
        // Sets Handwerk and runs onCreate again; the application must switch back to the standard
        // profile on start.
        mApp.onCreate();
        assertEquals(ProfileUtil.PROFILE_ID_STANDARD, ProfileUtil.getActiveProfile(mApp));
    }

    /**
     * Clicks each footer child and takes the data string of the activity it started. This uses up
     * those recorded intents, so each click must start exactly one activity.
     */
    private List<String> footerLinks(ViewFlipper footer) {
        List<String> links = new ArrayList<>();
        for (int i = 0; i < footer.getChildCount(); i++) {
            footer.getChildAt(i).performClick();
            links.add(shadowOf(mApp).getNextStartedActivity().getDataString());
        }
        return links;
    }

    private static Menu navMenu(Activity activity) {
        return ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu();
    }

    private static List<String> youtubeTexts(Activity activity) {
        return AppHost.texts(activity.findViewById(R.id.elv_youtube_playlist));
    }

    private static String calendarUrl(Activity activity) {
        // The WebView is looked up inside content_frame, which holds the calendar fragment.
        WebView page = (WebView) activity.findViewById(R.id.content_frame).findViewById(R.id.calendar_view);
        return shadowOf(page).getLastLoadedUrl();
    }

    /** A swipe whose page load fails offline: the spinner must stop so the user can swipe again. */
    private static boolean refreshingAfterFailedLoad(Activity activity) {
        View frame = activity.findViewById(R.id.content_frame);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) frame.findViewById(R.id.swipe_container);
        WebView page = (WebView) frame.findViewById(R.id.calendar_view);
        // Refreshing is switched on first, then an error and a page-finished event are delivered
        // as the WebView would deliver them. A true result means the spinner kept running.
        swipe.setRefreshing(true);
        WebViewClient client = shadowOf(page).getWebViewClient();
        client.onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "offline", calendarUrl(activity));
        client.onPageFinished(page, calendarUrl(activity));
        return swipe.isRefreshing();
    }

    /**
     * Drains the queue of started services and reports whether any of them targets DataService.
     * Because the queue is used up, a later call only sees services started after this one.
     */
    private boolean dataServiceStarted() {
        Intent intent;
        while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
            if (DataService.class.getName().equals(intent.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }

    private static TextView findText(View view, String text) {
        // contentEquals compares the characters of any CharSequence, so styled text matches too.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        // Searches depth-first in child order and returns the first match, or null if there is
        // none.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
