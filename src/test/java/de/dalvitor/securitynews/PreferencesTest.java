/*
 * Drives the settings screens under Robolectric against a backend that is started before each test
 * and stopped after it. The tests click list rows and check what ends up in the default shared
 * preferences. Rows 1 and 2 of the overview screen start the news-category screen and the
 * provider/channel screen. A test checks the started intent and then builds that activity from the
 * intent itself. The row helper scrolls a position into view before returning it, because a list
 * only has child views for its visible rows.
 */
package de.dalvitor.securitynews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;

import de.dalvitor.securitynews.dao.ChannelProviderDAO;
import de.dalvitor.securitynews.dao.TagDAO;
import de.dalvitor.securitynews.manager.ChanProvPrefManager;
import de.dalvitor.securitynews.ui.activity.AnbieterkanalEinstellungActivity;
import de.dalvitor.securitynews.ui.activity.PreferencesActivity;
import de.dalvitor.securitynews.ui.activity.PreferencesNewsActivity;
import de.dalvitor.securitynews.util.Category;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    private HttpServer mServer;
    private Application mApp;
    private SharedPreferences mPrefs;

    @Before
    public void setUp() throws Exception {
        mServer = AppHost.startBackend();
        mApp = RuntimeEnvironment.getApplication();
        // The assertions read the app's default shared preferences, where the clicked checkboxes
        // are expected to be stored.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
    }

    @After
    public void tearDown() {
        // Stops the server with no delay, so it does not outlive the test.
        mServer.stop(0);
    }

    @Test
    public void overviewCheckboxesWritePreferences() {
        Activity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        AbsListView list = (AbsListView) activity.findViewById(R.id.listview);

        // Rows 4 to 6 are each toggled once. The first two are expected to switch on from false
        // and the notification row to switch off from true.
        row(list, 4).performClick();
        row(list, 5).performClick();
        row(list, 6).performClick();

        // Each default is the opposite of the expected value, so a key that was never written
        // fails the assertion.
        assertTrue(mPrefs.getBoolean(PreferencesActivity.PREF_HIDE_READ_NEWS, false));
        assertTrue(mPrefs.getBoolean(PreferencesActivity.PREF_HIDE_CHANNEL_PROVIDER, false));
        assertFalse(mPrefs.getBoolean(PreferencesActivity.PREF_KEY_NOTIFICATION, true));
    }

    @Test
    public void newsCategoryCheckboxesWritePreferences() {
        Activity overview = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        row((AbsListView) overview.findViewById(R.id.listview), 1).performClick();
        // Robolectric records started activities without launching them, so the intent is taken
        // from the application shadow.
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(PreferencesNewsActivity.class.getName(), started.getComponent().getClassName());

        Activity activity = Robolectric.buildActivity(PreferencesNewsActivity.class, started).setup().get();
        AbsListView list = (AbsListView) activity.findViewById(R.id.listview);
        // Rows 1 and 3 switch off the Linux and Mobile categories. After that,
        // getSelectedCategories must return exactly {1, 3}.
        row(list, 1).performClick();
        row(list, 3).performClick();

        assertFalse(mPrefs.getBoolean(PreferencesActivity.PREF_CAT_LINUX, true));
        assertFalse(mPrefs.getBoolean(PreferencesActivity.PREF_CAT_MOBILE, true));
        assertTrue(Arrays.equals(new int[] {1, 3}, PreferencesActivity.getSelectedCategories(mApp)));
        assertEquals("Windows", Category.getCategory(Category.CATEGORY_ID_WINDOWS).name);
        assertEquals("Mobile", Category.getCategory(Category.CATEGORY_ID_MOBILE).name);
    }

    @Test
    public void channelProviderTagCheckboxChangesSelection() throws Exception {
        Activity overview = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        row((AbsListView) overview.findViewById(R.id.listview), 2).performClick();
        final Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(AnbieterkanalEinstellungActivity.class.getName(), started.getComponent().getClassName());

        // With nothing stored the screen requests the data; it shows it when opened again.
        Robolectric.buildActivity(AnbieterkanalEinstellungActivity.class, started).setup();
        // Polls for up to 30000 ms until both the provider list and the enabled tags for provider
        // 2 can be read from the database.
        assertTrue(AppHost.runUntil(() -> new ChannelProviderDAO(mApp).getAllChannelProvider() != null
                && new TagDAO(mApp).getEnabledTagsForProviderId(2) != null, 30000));

        Activity activity = Robolectric.buildActivity(AnbieterkanalEinstellungActivity.class, started).setup().get();
        final ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.elv_anbieterkanaleinstellung);
        // The list is filled asynchronously, so its two provider groups are polled for.
        assertTrue(AppHost.runUntil(() -> list.getCount() == 2, 30000));
        assertTrue(AppHost.texts(list).containsAll(Arrays.asList("Handwerkskammer Beispielstadt",
                "Verband Sichere IT")));

        // Clicking group 0 expands it. Its tags appear later, and "Intern" is expected not to be
        // listed.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(AppHost.runUntil(() -> AppHost.texts(list).contains("Veranstaltung"), 30000));
        assertTrue(AppHost.texts(list).contains("Warnung"));
        assertFalse(AppHost.texts(list).contains("Intern"));

        ChanProvPrefManager prefManager = new ChanProvPrefManager(mApp);
        // Tag 1 starts out selected, and clicking the checkbox in child row 1 clears it.
        assertTrue(prefManager.getTagSelectedState(1));
        list.getChildAt(1).findViewById(R.id.cb_anbieterkanaleinstellung_child_item).performClick();
        assertFalse(prefManager.getTagSelectedState(1));
        String selected = prefManager.getSelectedTags(mApp);
        // The order of the remaining tags 2 and 4 is not fixed, so both orderings are accepted.
        assertTrue(selected.equals("(2,4)") || selected.equals("(4,2)"));
    }

    /** Scrolls the row into view as a user would and returns its view. */
    private static View row(AbsListView list, int position) {
        list.setSelection(position);
        // Idling the main looper for 100 ms lets the list lay out the newly selected position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Child views are indexed from the first visible row: position 5 with first visible
        // position 2 is child 3.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull(row);
        return row;
    }
}
