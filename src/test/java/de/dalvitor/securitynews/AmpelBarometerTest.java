/*
 * Drives the Schwachstellenampel and barometer screens under Robolectric against a local HTTP
 * backend that setUp starts and tearDown stops for each test. Each UI test builds an activity and
 * waits with AppHost.runUntil until its list is filled. It then clicks a row or grid cell, takes
 * the started Intent from the application shadow and builds the next activity from that Intent.
 * One test passes JSON straight to the Ampel and YouTube parsers to check empty, malformed and
 * partial input. The helper ampel wraps vendor entries in a complete Ampel document.
 */
package de.dalvitor.securitynews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import de.dalvitor.securitynews.dao.SchwachstellenampelDataSource;
import de.dalvitor.securitynews.dto.BarometerDTO;
import de.dalvitor.securitynews.dto.HerstellerDTO;
import de.dalvitor.securitynews.json.SchwachstellenampelJSONParser;
import de.dalvitor.securitynews.json.YoutubeJsonParser;
import de.dalvitor.securitynews.net.broadcastreceiver.AmpelBroadcastReceiver;
import de.dalvitor.securitynews.ui.activity.BarometerActivity;
import de.dalvitor.securitynews.ui.activity.BarometerCategoryDetailsActivity;
import de.dalvitor.securitynews.ui.activity.BarometerDetailsActivity;
import de.dalvitor.securitynews.ui.activity.SchwachstellenAmpelDetailsActivity;
import de.dalvitor.securitynews.ui.activity.SchwachstellenampelActivity;

/** J7 Schwachstellenampel and J8 Barometer against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class AmpelBarometerTest {

    /**
     * One vendor's JSON value: a Produkt with closed and open vulnerability counts, a
     * Gesamtbewertung and a bulletins string. Tests put a quoted vendor name and a colon before it
     * to form one entry of the products object.
     */
    private static final String VENDOR = "{\"Produkt\": {\"closed vulnerabilities\": {\"all\": 3, \"marked as critical\": 1},"
            + " \"open vulnerabilities\": {\"all\": 1, \"marked as critical\": 0}},"
            + " \"Gesamtbewertung\": {\"all\": 1, \"marked as critical\": 0}, \"bulletins\": \"b\"}";

    /**
     * A new server is started before every test and stopped after it, so no test reaches a server
     * left from an earlier one.
     */
    private HttpServer mServer;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        // startBackend binds a free port and sets securitynews.server to it, so the app's requests
        // go to this server.
        mServer = AppHost.startBackend();
        mApp = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once without waiting for open exchanges.
        mServer.stop(0);
    }

    @Test
    public void ampelShowsVendorsAndCellOpensDetails() throws Exception {
        // setup() takes the activity through create, start and resume, so it begins loading at
        // once.
        ActivityController<SchwachstellenampelActivity> controller =
                Robolectric.buildActivity(SchwachstellenampelActivity.class).setup();
        Activity activity = controller.get();
        final ListView list = (ListView) activity.findViewById(R.id.schwachstellenliste);
        // Both the adapter count and the laid-out child count must reach 4, so rows exist as views
        // before their texts are read; runUntil keeps running services and the main looper until
        // then, for at most 30 seconds.
        assertTrue(AppHost.runUntil(() -> list.getCount() == 4 && list.getChildCount() == 4, 30000));
        assertTrue(AppHost.texts(list).containsAll(Arrays.asList("Microsoft", "Adobe", "Mozilla", "Internet Explorer")));

        // The grid of the vendor in row 1 is taken, and its second cell is clicked; the details
        // below expect exactly two bulletin URLs for that cell.
        GridView microsoft = (GridView) list.getChildAt(1).findViewById(R.id.gv_ampel_item);
        microsoft.getChildAt(1).performClick();
        // getNextStartedActivity hands back the Intent that the click started, so its target can
        // be checked and it can build the details screen.
        Intent details = shadowOf(mApp).getNextStartedActivity();
        assertEquals(SchwachstellenAmpelDetailsActivity.class.getName(), details.getComponent().getClassName());

        Activity shown = Robolectric.buildActivity(SchwachstellenAmpelDetailsActivity.class, details).setup().get();
        List<String> texts = AppHost.texts(shown.getWindow().getDecorView());
        // texts reads only visible TextViews, so each number and URL must really be shown, not
        // just held in a hidden view.
        assertTrue(texts.containsAll(Arrays.asList("Internet Explorer", "5", "2", "91", "84",
                "https://www.portal.example/bulletins/ms-1", "https://www.portal.example/bulletins/ms-2")));
        // Microsoft has two bulletins: the missing third slot shows no row.
        assertFalse(texts.contains("null"));

        // A dialog pauses the screen twice without stopping it; after a restart one receiver listens.
        controller.pause().resume().pause().stop().start().resume();
        // Only AmpelBroadcastReceiver registrations are counted; exactly one after two
        // pause/resume pairs and a stop/start shows that registrations neither pile up nor get
        // lost.
        long receivers = shadowOf(mApp).getRegisteredReceivers().stream()
                .filter(r -> r.getBroadcastReceiver() instanceof AmpelBroadcastReceiver).count();
        assertEquals(1, receivers);
    }

    @Test
    public void ampelEmptyAnswerKeepsStoredAmpel() throws Exception {
        // The served ampel.json is read only for its last modified value, so the Ampel stored next
        // carries the same value as the server's.
        String served = new String(Files.readAllBytes(Paths.get("stubs/backend/data/ampel.json")), StandardCharsets.UTF_8);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
        // Stores, before the screen opens, an Ampel that has the served last modified value but
        // only one vendor.
        new SchwachstellenampelDataSource(mApp).insertSchwachstellenampel(new SchwachstellenampelJSONParser()
                .parseAmpel(ampel(new JSONObject(served).getString("last modified"), "\"Apple\": " + VENDOR), mApp, prefs));
        prefs.edit().putLong("ampelPullPending", System.currentTimeMillis()).commit();
        Activity activity = Robolectric.buildActivity(SchwachstellenampelActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.schwachstellenliste);
        // A count of 2, against 4 for the served data, shows that the list was built from the
        // stored one-vendor Ampel.
        assertTrue(AppHost.runUntil(() -> list.getCount() == 2, 30000));

        // The key is removed and then awaited again; the test takes its return as the sign that
        // the refresh has run.
        prefs.edit().remove("ampelPullPending").commit();
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        assertTrue(AppHost.runUntil(() -> prefs.contains("ampelPullPending"), 30000));

        // After the refresh the stored Ampel must be unchanged: one vendor in the database, and
        // the same vendor still on screen.
        List<HerstellerDTO> stored = new SchwachstellenampelDataSource(mApp).getSchwachstellenampel().herstellerItems;
        assertEquals(1, stored.size());
        assertEquals("Apple", stored.get(0).herstellerName);
        assertTrue(AppHost.texts(list).contains("Apple"));
    }

    @Test
    public void parsersOnAMalformedOrMissingPart() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
        SchwachstellenampelJSONParser parser = new SchwachstellenampelJSONParser();
        // An empty answer gives null instead of throwing.
        assertNull(parser.parseAmpel("", mApp, prefs));

        // A malformed vendor makes the whole Ampel unreadable; no part of it stands for the whole.
        assertNull(parser.parseAmpel(ampel("2024-01-01 00:00:00.0", "\"Gut\": " + VENDOR
                + ", \"Kaputt\": {\"Produkt\": {\"closed vulnerabilities\": {}}}, \"Danach\": " + VENDOR), mApp, prefs));
        // A vendor with only a Gesamtbewertung and no Produkt part still parses, and its toString
        // begins with the vendor name.
        HerstellerDTO ohne = parser.parseAmpel(ampel("2024-01-01 00:00:00.0",
                "\"Ohne\": {\"Gesamtbewertung\": {\"all\": 0, \"marked as critical\": 0}}"), mApp, prefs).herstellerItems.get(0);
        assertTrue(ohne.toString().startsWith("Ohne"));

        // A minimal playlist item: a snippet with title, description, publishedAt, a medium
        // thumbnail URL and a resourceId with the video id.
        String video = "{\"snippet\": {\"title\": \"V\", \"description\": \"d\", \"publishedAt\": \"2024\","
                + " \"thumbnails\": {\"medium\": {\"url\": \"u\"}}, \"resourceId\": {\"videoId\": \"x\"}}}";
        // The second playlist's content has no items list, so only the first playlist is expected
        // in the result.
        YoutubeJsonParser videos = new YoutubeJsonParser("{\"playlists\": ["
                + "{\"title\": \"Eins\", \"description\": \"d\", \"thumbnail\": \"t\", \"content\": {\"items\": [" + video + "]}},"
                + "{\"title\": \"Zwei\", \"description\": \"d\", \"thumbnail\": \"t\", \"content\": {}}]}");
        assertEquals(1, videos.getPlaylist().size());
        assertEquals("Eins", videos.getPlaylist().get(0).getTitle());
        // An answer that is not JSON gives an empty playlist list, not an exception.
        assertTrue(new YoutubeJsonParser("<html>Fehler</html>").getPlaylist().isEmpty());
    }

    @Test
    public void barometerShowsCategoriesAndOpensEntries() throws Exception {
        Activity activity = Robolectric.buildActivity(BarometerActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.barometer_list);
        // Waits for four laid-out rows and also for the red bar in row 1 to become VISIBLE, so the
        // bar chart is filled before its views are checked.
        assertTrue(AppHost.runUntil(() -> list.getChildCount() == 4 && list.getChildAt(1)
                .findViewById(R.id.ll_barometer_item_barchart_red).getVisibility() == View.VISIBLE, 30000));
        assertTrue(AppHost.texts(list).containsAll(Arrays.asList(activity.getString(R.string.barometer_cat_1),
                activity.getString(R.string.barometer_cat_2), activity.getString(R.string.barometer_cat_3))));
        // Category 3 has no valid trend in the seed data: no arrow.
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.iv_barometer_item_chart_trend).getVisibility());
        // Exactly INVISIBLE is expected, so the assertion also fails if the arrow is GONE.
        assertEquals(View.INVISIBLE, list.getChildAt(3).findViewById(R.id.iv_barometer_item_chart_trend).getVisibility());

        // Position and id 1 select the first category row; the entry opened from it must carry
        // catID 1.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent category = shadowOf(mApp).getNextStartedActivity();
        Activity categoryScreen = Robolectric.buildActivity(BarometerCategoryDetailsActivity.class, category).setup().get();
        final ListView entries = (ListView) categoryScreen.findViewById(R.id.barometer_cat_details_list);
        assertTrue(AppHost.runUntil(() -> entries.getChildCount() > 0, 30000));

        entries.performItemClick(entries.getChildAt(0), 0, 0);
        Intent details = shadowOf(mApp).getNextStartedActivity();
        // The clicked entry travels as a serializable extra under BARO_ITEM, and its fields give
        // the texts that the details screen must show.
        BarometerDTO entry = (BarometerDTO) details.getSerializableExtra(BarometerCategoryDetailsActivity.BARO_ITEM);
        assertEquals(1, entry.catID);
        assertTrue(AppHost.texts(entries).contains(entry.shortName));

        Activity detailScreen = Robolectric.buildActivity(BarometerDetailsActivity.class, details).setup().get();
        List<String> shown = AppHost.texts(detailScreen.getWindow().getDecorView());
        // The percentage is truncated by the int cast: risklevel 2 of 3 levels gives 0.666… × 100
        // = 66.6…, shown as "66 %". The float cast avoids integer division, which would give 0 for
        // any level below the maximum.
        assertTrue(shown.containsAll(Arrays.asList(entry.name, entry.home,
                "Barometer: " + (int) ((float) entry.risklevel / entry.levels * 100) + " %")));
    }

    /**
     * Builds a full Ampel document around the given vendor entries, so a test chooses only the
     * last modified value and the contents of products.
     */
    private static String ampel(String lastModified, String vendors) {
        return "{\"publisher_s\": \"p\", \"publisher_l\": \"P\", \"topic\": \"t\", \"version\": 1, \"from date\": \"a\","
                + " \"to date\": \"b\", \"last modified\": \"" + lastModified + "\", \"products\": {" + vendors + "}}";
    }
}
