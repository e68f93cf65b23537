/*
 * Drives the main news list, the details and favourites screens and FeedAdapter under Robolectric
 * against a local backend. startNews builds the news activity and waits until the backend's own
 * news OWN and channel news CHANNEL are both listed. Tests then click rows, menu items and
 * dialogs, and follow the started Intents to the next screen. row scrolls a position into view
 * first, since a ListView has child views only for shown rows, while titles reads adapter items.
 * Other tests call the DAOs, DTOs and adapter directly to check storage, sorting, date display and
 * parceling.
 */
package de.dalvitor.securitynews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import de.dalvitor.securitynews.dao.ChannelProviderDAO;
import de.dalvitor.securitynews.dao.NewsDataSource;
import de.dalvitor.securitynews.dto.ChannelProviderNewsDTO;
import de.dalvitor.securitynews.dto.NewsDTO;
import de.dalvitor.securitynews.model.News;
import de.dalvitor.securitynews.net.resources.ChannelProviderResource;
import de.dalvitor.securitynews.net.resources.NewsResource;
import de.dalvitor.securitynews.ui.activity.AndroidSecurityNewsActivity;
import de.dalvitor.securitynews.ui.activity.FavoritenActivity;
import de.dalvitor.securitynews.ui.activity.NewsDetailsActivity;
import de.dalvitor.securitynews.ui.adapter.FeedAdapter;
import de.dalvitor.securitynews.util.PrefUtil;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    /**
     * Title of an own news item in the backend data; NewsRulesTest uses it too, and its link ends
     * in id 152.
     */
    static final String OWN = "Gefälschte Banking-Apps im Umlauf";
    /**
     * Title of a channel news item in the backend data; NewsRulesTest uses it too.
     */
    static final String CHANNEL = "Sprechstunde IT-Sicherheit";

    private HttpServer mServer;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // Must come before startBackend and any activity, so no job state or database instance
        // from an earlier test remains.
        AppHost.resetNewsState(mApp);
        mServer = AppHost.startBackend();
    }

    @After
    public void tearDown() throws Exception {
        // The wait's result is ignored; the server is stopped even if jobs are still running after
        // 30 seconds.
        AppHost.runUntil(() -> !ChannelProviderResource.getConnectionObserver().jobsProcessing(), 30000);
        mServer.stop(0);
    }

    @Test
    public void listShowsOwnAndChannelNewsAndReloadsOnPrefChange() throws Exception {
        ListView list = newsList(startNews());
        assertTrue(titles(list).contains(OWN));

        // The list must react to the preference change while it is shown, dropping channel news
        // and keeping own news.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("checkBoxHideChannelProvider", true).commit();
        assertTrue(AppHost.runUntil(() -> !titles(list).contains(CHANNEL), 30000));
        assertTrue(titles(list).contains(OWN));
    }

    @Test
    public void detailsMarkReadAndOfferBookmarkShareLink() throws Exception {
        ActivityController<AndroidSecurityNewsActivity> c = startNews();
        ListView list = newsList(c);
        // titles indexes adapter items, so pos serves as the adapter position for the click and as
        // the target that row scrolls to.
        int pos = titles(list).indexOf(OWN);
        list.performItemClick(row(list, pos), pos, pos);
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(NewsDetailsActivity.class.getName(), intent.getComponent().getClassName());

        NewsDetailsActivity details = Robolectric.buildActivity(NewsDetailsActivity.class, intent).setup().get();
        assertEquals(OWN, ((TextView) details.findViewById(R.id.tv_news_details_title)).getText().toString());
        // Opening the details must mark this item read, leaving 9 unread own news.
        assertTrue(AppHost.runUntil(() -> new NewsDataSource(mApp).getUnreadNewsCount() == 9, 30000));
        assertEquals(1, shadowOf(details).getResultCode());
        // Robolectric does not pass the result back by itself, so it is handed to the list
        // activity here; the item at pos must then show as read.
        shadowOf(c.get()).receiveResult(intent, 1, null);
        assertTrue(AppHost.runUntil(() -> ((News) list.getItemAtPosition(pos)).read, 30000));

        // Each menu action of the details screen is checked in turn: bookmark, then share, then
        // open link.
        shadowOf(details).clickMenuItem(R.id.menu_news_details_bookmark);
        assertTrue(AppHost.runUntil(() -> containsTitle(new NewsDataSource(mApp).getFavouriteNews(), OWN), 30000));
        shadowOf(details).clickMenuItem(R.id.menu_news_details_share);
        Intent share = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share subject is the title with the prefix "securityNews: ".
        assertEquals("securityNews: " + OWN, share.getStringExtra(Intent.EXTRA_SUBJECT));
        shadowOf(details).clickMenuItem(R.id.menu_news_details_open_link);
        Intent link = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The link opened is the item's URL in the backend data.
        assertEquals("https://www.portal.example/news/152", link.getDataString());
    }

    @Test
    public void bookmarkInRowShowsInFavourites() throws Exception {
        ActivityController<AndroidSecurityNewsActivity> c = startNews();
        ListView list = newsList(c);
        row(list, titles(list).indexOf(OWN)).findViewById(R.id.ib_news_list_item_bookmark).performClick();
        // The favourite_news_added toast shows that the bookmark button was handled.
        assertTrue(AppHost.runUntil(() -> mApp.getString(R.string.favourite_news_added).equals(ShadowToast.getTextOfLatestToast()), 30000));

        ListView favourites = (ListView) openFavourites(c).findViewById(R.id.lv_favoriten);
        // Equality with a one-element list means the favourites list holds exactly this item.
        assertTrue(AppHost.runUntil(() -> titles(favourites).equals(Collections.singletonList(OWN)), 30000));
    }

    @Test
    public void markAllReadAndOneUnread() throws Exception {
        ActivityController<AndroidSecurityNewsActivity> c = startNews();
        ListView list = newsList(c);
        shadowOf(c.get()).clickMenuItem(R.id.menu_newslist_set_all_read);
        assertTrue(AppHost.runUntil(() -> ((News) list.getItemAtPosition(0)).read, 30000));
        // Own and channel unread counts are added together, so both must be 0 after mark-all-read.
        assertEquals(0, new NewsDataSource(mApp).getUnreadNewsCount() + new ChannelProviderDAO(mApp).getAllUnreadNewsCount());

        // A long click on the first row opens a list dialog; its first entry is expected to read
        // "Als ungelesen markieren".
        row(list, 0).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Als ungelesen markieren", menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        // Choosing that entry must leave exactly one unread own news item, and the row's item must
        // no longer be read.
        assertTrue(AppHost.runUntil(() -> new NewsDataSource(mApp).getUnreadNewsCount() == 1, 30000));
        assertFalse(((News) list.getItemAtPosition(0)).read);
    }

    @Test
    public void removeButtonDeletesAfterConfirmation() throws Exception {
        ActivityController<AndroidSecurityNewsActivity> c = startNews();
        ListView list = newsList(c);
        // The remove button only opens a confirmation dialog; confirm clicks its positive action.
        row(list, titles(list).indexOf(OWN)).findViewById(R.id.ib_news_list_item_remove).performClick();
        confirm(c.get());
        assertTrue(AppHost.runUntil(() -> !titles(list).contains(OWN), 30000));
        // The item must be gone from the database as well as from the list.
        assertFalse(containsTitle(new ArrayList<News>(new NewsDataSource(mApp).getAllNews()), OWN));
    }

    @Test
    public void removedFavouriteLeavesFavouritesList() throws Exception {
        ActivityController<AndroidSecurityNewsActivity> c = startNews();
        ListView list = newsList(c);
        // One own and one channel item are marked as favourites directly in their DAOs, using the
        // ids of the items shown in the list.
        new NewsDataSource(mApp).setFavourite(((News) list.getItemAtPosition(titles(list).indexOf(OWN))).id, 1);
        new ChannelProviderDAO(mApp).setFavourite(((News) list.getItemAtPosition(titles(list).indexOf(CHANNEL))).id, 1);
        FavoritenActivity favouritesScreen = openFavourites(c);
        ListView favourites = (ListView) favouritesScreen.findViewById(R.id.lv_favoriten);
        assertTrue(AppHost.runUntil(() -> favourites.getCount() == 2, 30000));
        // Removes the channel favourite through its row button and the confirmation dialog.
        row(favourites, titles(favourites).indexOf(CHANNEL)).findViewById(R.id.ib_news_list_item_remove).performClick();
        confirm(favouritesScreen);
        assertTrue(AppHost.runUntil(() -> titles(favourites).equals(Collections.singletonList(OWN)), 30000));

        // Back reports the removal, so the news list drops the item too.
        favouritesScreen.onBackPressed();
        assertEquals(FavoritenActivity.ALTERED_NEWS_STATE, shadowOf(favouritesScreen).getResultCode());
        // Reuses the intent that started the favourites screen and passes ALTERED_NEWS_STATE back
        // to the news list, as the system would after Back.
        shadowOf(c.get()).receiveResult(favouritesScreen.getIntent(), FavoritenActivity.ALTERED_NEWS_STATE, null);
        assertTrue(AppHost.runUntil(() -> !titles(list).contains(CHANNEL) && titles(list).contains(OWN), 30000));
    }

    @Test
    public void rowsShowTheirOwnDatesWhenOwnAndChannelIdsMatch() {
        // An own item and a channel item share id 7 but have different dates; each row must show
        // its own item's date as day.month.year.
        NewsDTO own = new NewsDTO(7, "Eigene", "a", "u", "2024-06-22 10:00:00", 0, 0);
        own.catList = new int[] {0};
        ChannelProviderNewsDTO channel = new ChannelProviderNewsDTO();
        channel.id = 7;
        channel.title = "Kanal";
        channel.content = "b";
        channel.date = "2024-06-17 10:00:00";
        FeedAdapter adapter = new FeedAdapter(mApp, null);
        adapter.setData(new ArrayList<News>(Arrays.asList(own, channel)));
        ListView parent = new ListView(mApp);
        // The adapter builds each row with no recycled view, so the two rows cannot share state
        // through convertView.
        assertEquals("22.06.2024", ((TextView) adapter.getView(0, null, parent)
                .findViewById(R.id.tv_news_list_item_news_date)).getText().toString());
        assertEquals("17.06.2024", ((TextView) adapter.getView(1, null, parent)
                .findViewById(R.id.tv_news_list_item_news_date)).getText().toString());
    }

    @Test
    public void restoredFavouritesMatchWholeIds() throws Exception {
        // Saved by a database upgrade: 1122 is no longer delivered, 152 is.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("prefKeyFavourite", "1122;152;")
                .putBoolean("prefKeyRestoreFavourites", true).commit();
        // startNews runs the restore. Ids in the saved value end with ';', and only 152 is
        // delivered; exactly one favourite is expected, so no id may match a mere part of 1122.
        startNews();
        List<News> favourites = new NewsDataSource(mApp).getFavouriteNews();
        assertEquals(1, favourites.size());
        assertEquals(OWN, favourites.get(0).title);
    }

    @Test
    public void channelNewsLoadBeyondOneCursorWindowAndKeepFlagsWhenDeliveredAgain() {
        ChannelProviderDAO dao = new ChannelProviderDAO(mApp);
        // 30 rows of 100000 characters come to about 3 million characters, more than one SQLite
        // CursorWindow (2 MB by default) holds, so the loading must cover several windows.
        char[] text = new char[100000];
        Arrays.fill(text, 'x');
        ArrayList<ChannelProviderNewsDTO> news = new ArrayList<>();
        for (int i = 1; i <= 30; i++) {
            ChannelProviderNewsDTO n = new ChannelProviderNewsDTO();
            n.id = i;
            n.title = CHANNEL;
            n.content = new String(text);
            n.date = "2024-06-17 10:00:00";
            n.urls = new String[] {"https://www.kammer.example/sprechstunde"};
            n.tags = new int[] {1};
            news.add(n);
        }
        dao.insertChannelProviderNewsList(news);
        assertEquals(30, dao.getAllUnreadChannelProviderNews().size());

        // Id 1 is marked favourite and read and then inserted again; its flags must survive,
        // leaving one favourite and 29 of 30 unread.
        dao.setFavourite(1, 1);
        dao.updateReadStatus(1, 1);
        dao.insertChannelProviderNewsList(new ArrayList<>(news.subList(0, 1)));
        assertEquals(1, dao.getFavouriteChannelProviderNews().size());
        assertEquals(29, dao.getAllUnreadNewsCount());
    }

    @Test
    public void noonNewsSortsFirstOddDateShowsAsSentAndProviderIdSurvivesParcel() {
        NewsDTO morning = new NewsDTO(1, "Morgen", "a", "u", "2024-06-22 09:00:00", 0, 0);
        NewsDTO noon = new NewsDTO(2, "Mittag", "a", "u", "2024-06-22 12:30:00", 0, 0);
        List<News> news = new ArrayList<News>(Arrays.asList(morning, noon));
        // Collections.sort uses News' natural order; 12:30 must count as later than 09:00 on the
        // same day and come first.
        Collections.sort(news);
        assertEquals("Mittag", news.get(0).title);

        // A date that does not parse must be shown exactly as sent.
        morning.date = "gestern";
        morning.catList = new int[] {0};
        FeedAdapter adapter = new FeedAdapter(mApp, null);
        adapter.setData(new ArrayList<News>(Collections.singletonList(morning)));
        assertEquals("gestern", ((TextView) adapter.getView(0, null, new ListView(mApp))
                .findViewById(R.id.tv_news_list_item_news_date)).getText().toString());

        ChannelProviderNewsDTO channel = new ChannelProviderNewsDTO();
        channel.providerId = 2;
        Parcel parcel = Parcel.obtain();
        channel.writeToParcel(parcel, 0);
        // Writing moved the data position to the end, so it is set back to 0 before
        // createFromParcel reads; recycle returns the parcel to the pool.
        parcel.setDataPosition(0);
        assertEquals(2, ChannelProviderNewsDTO.CREATOR.createFromParcel(parcel).providerId);
        parcel.recycle();
    }

    @Test
    public void answerWithoutNewNewsHidesProgressBar() throws Exception {
        // The latest request is set to the largest int, so the answer is meant to bring no news
        // newer than it.
        PrefUtil.setLatestNewsRequest(mApp, Integer.MAX_VALUE);
        mApp.startService(NewsResource.buildNewsByCatIntent(mApp, new int[] {1}, "test"));
        // The request reuses one intent, so its extra holds the last state sent.
        assertTrue(AppHost.runUntil(() -> {
            // Only the first progress-bar broadcast is checked. Since it is one reused intent, its
            // extra holds the last state sent, which must be false; the default true makes a
            // missing extra fail.
            for (Intent sent : shadowOf(mApp).getBroadcastIntents()) {
                if (AndroidSecurityNewsActivity.INTENT_PROGRESSBAR_UPDATE.equals(sent.getAction())) {
                    return !sent.getBooleanExtra(AndroidSecurityNewsActivity.INTENT_PROGRESSBAR_UPDATE_KEY, true);
                }
            }
            return false;
        }, 10000));
    }

    @Test
    public void shareButtonSendsTitleAndLink() throws Exception {
        ListView list = newsList(startNews());
        row(list, titles(list).indexOf(CHANNEL)).findViewById(R.id.ib_news_list_item_share).performClick();
        Intent share = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("securityNews: " + CHANNEL, share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The share text must begin with the channel item's link.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("https://www.kammer.example/sprechstunde"));
    }

    private FavoritenActivity openFavourites(ActivityController<AndroidSecurityNewsActivity> c) {
        // The favourites menu item must start FavoritenActivity, and the screen is built from that
        // same intent.
        shadowOf(c.get()).clickMenuItem(R.id.menu_favorit);
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(FavoritenActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(FavoritenActivity.class, intent).setup().get();
    }

    private static void confirm(FragmentActivity activity) throws Exception {
        // The wait's result is not checked; the lookup below needs the fragment to exist.
        AppHost.runUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("ConfirmationDialog") != null, 5000);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ConfirmationDialog");
        // Clicks the dialog's positive text view, as a user confirming would.
        dialog.getView().findViewById(R.id.tv_dialog_positive).performClick();
    }

    /** Starts the news screen and waits until it shows the server's own news and channel news. */
    static ActivityController<AndroidSecurityNewsActivity> startNews() throws Exception {
        ActivityController<AndroidSecurityNewsActivity> c = Robolectric.buildActivity(AndroidSecurityNewsActivity.class).setup();
        ListView list = newsList(c);
        // Waits up to 30 seconds for both kinds of news, so every test starts from a list that
        // holds own and channel news.
        assertTrue(AppHost.runUntil(() -> titles(list).contains(OWN) && titles(list).contains(CHANNEL), 30000));
        return c;
    }

    static ListView newsList(ActivityController<AndroidSecurityNewsActivity> c) {
        return (ListView) c.get().findViewById(R.id.newsList);
    }

    /** The shown row at the position, scrolled into view. */
    static View row(ListView list, int pos) throws Exception {
        list.setSelection(pos);
        // setSelection takes effect only after layout, so the test waits until pos lies within the
        // visible range.
        assertTrue(AppHost.runUntil(() -> pos >= list.getFirstVisiblePosition() && pos <= list.getLastVisiblePosition(), 5000));
        // Child views are numbered from the first visible row: pos 12 with first visible 10 is
        // child 2.
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }

    static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        // While the ListView is not VISIBLE the result is empty, even when its adapter holds
        // items.
        if (list.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < list.getCount(); i++) {
                titles.add(((News) list.getItemAtPosition(i)).title);
            }
        }
        return titles;
    }

    private static boolean containsTitle(List<News> news, String title) {
        // A null list counts as not containing the title.
        if (news != null) {
            for (News n : news) {
                if (title.equals(n.title)) {
                    return true;
                }
            }
        }
        return false;
    }
}
