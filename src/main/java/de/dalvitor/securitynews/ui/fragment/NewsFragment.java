/*
 * Shows a swipe-refreshable list that merges category news from the local news store with channel
 * provider news, sorted together, and keeps it in step with preferences, network broadcasts and
 * child activities. onCreate builds the two data sources, onCreateView binds the views, and
 * onActivityCreated loads the preferences and wires the adapter, listeners and receiver, then
 * starts the first GetNewsTask. Every reload path runs GetNewsTask, which reads both sources off
 * the main thread, replaces mNewsData and refreshes the adapter and the drawer unread counter.
 * These paths are a preference change, a broadcast with new items, result code 1 from a child
 * activity and a removal. Menu and list actions change read, bookmark or removal state in the data
 * sources and patch mNewsData directly.
 */
package de.dalvitor.securitynews.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.dalvitor.securitynews.R;
import de.dalvitor.securitynews.dao.ChannelProviderDAO;
import de.dalvitor.securitynews.dao.NewsDataSource;
import de.dalvitor.securitynews.dto.NewsDTO;
import de.dalvitor.securitynews.manager.ChanProvPrefManager;
import de.dalvitor.securitynews.manager.DrawerCounterManager;
import de.dalvitor.securitynews.model.News;
import de.dalvitor.securitynews.net.broadcastreceiver.DSBroadcastReceiver;
import de.dalvitor.securitynews.net.resources.ChannelProviderResource;
import de.dalvitor.securitynews.net.resources.NewsResource;
import de.dalvitor.securitynews.ui.activity.FavoritenActivity;
import de.dalvitor.securitynews.ui.activity.NewsDetailsActivity;
import de.dalvitor.securitynews.ui.activity.PreferencesActivity;
import de.dalvitor.securitynews.ui.adapter.FeedAdapter;
import de.dalvitor.securitynews.ui.dialog.ConfirmationDialog;
import de.dalvitor.securitynews.ui.dialog.InfoDialog;
import de.dalvitor.securitynews.ui.task.RemoveNews;
import de.dalvitor.securitynews.ui.task.SetBookmark;
import de.dalvitor.securitynews.util.Logger;
import de.dalvitor.securitynews.util.PrefUtil;
import de.dalvitor.securitynews.util.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fragment that shows the latest news together with the channel provider news.
 */
public class NewsFragment extends Fragment
    implements FeedAdapter.ItemOptionClickListener, SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String LOG_TAG = NewsFragment.class.getSimpleName();

    /**
     * Built from the simple class name, so its value is "NewsFragmentIntentAction"; it is handed
     * to the details activity as the action of the intent that opens it.
     */
    public static final String INTENT_ACTION_NEWS_FRAGMENT = LOG_TAG + "IntentAction";
    /**
     * Serves three roles with the value 1: the request code for the details activity, the result
     * code that triggers a reload in onActivityResult, and the read-status value written when all
     * news are marked read.
     */
    private static final int ALTERED_NEWS_STATE = 1;

    private ListView mNewsList;
    private SwipeRefreshLayout mSwipeLayout;
    private TextView mNoDataInfo;
    private ProgressBar mProgressBar;

    /**
     * Shared by the adapter, the context menu, the mark-all-read task, SetBookmark and the item
     * click handler; GetNewsTask replaces the whole list rather than filling it.
     */
    private ArrayList<News> mNewsData = new ArrayList<News>();
    private Context mContext;
    private NewsDataSource mNewsDataHelper;
    private ChannelProviderDAO mChannelProviderSource;
    private DSBroadcastReceiver mBroadcastReceiver;
    private BroadcastReceiver mUpdateLogoReceiver;

    private SharedPreferences mDefaultPrefs;
    private SharedPreferences mChanProvPrefs;
    /**
     * Category ids from the default preferences, cached here and passed to every GetNewsTask and
     * to the mark-all-read query; refreshed only when a category or hide preference changes.
     */
    private int[] mSelectedCats;

    private FeedAdapter mFeedAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // The hosting activity is kept as the context for the data sources, preferences, toasts
        // and broadcasts for the rest of the fragment's life.
        mContext = getActivity();
        mNewsDataHelper = new NewsDataSource(mContext);
        mChannelProviderSource = new ChannelProviderDAO(mContext);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news, container, false);

        mNewsList = (ListView) view.findViewById(R.id.newsList);
        // Makes a long press on a row open the context menu built in onCreateContextMenu.
        registerForContextMenu(mNewsList);
        mSwipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        mNoDataInfo = (TextView) view.findViewById(R.id.tv_news_no_data_available_info);
        mProgressBar = (ProgressBar) view.findViewById(R.id.pgb_news);

        mSwipeLayout.setColorSchemeResources(
                R.color.ifis_violet,
                R.color.ifis_blue_dark,
                R.color.ifis_blue_light,
                R.color.ifis_grey_dark);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Preferences are loaded here and not in onCreate; initSelectedNewsCats and the listeners
        // below depend on them, and onDestroy assumes they are set.
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        mChanProvPrefs = ChanProvPrefManager.getPreferences(mContext);

        initSelectedNewsCats();

        mFeedAdapter = new FeedAdapter(mContext, this);
        mFeedAdapter.markItemsAsRead(true);

        mNewsList.setAdapter(mFeedAdapter);

        initListener();
        initReceiver();

        // The first load reads only the local stores; network pulls are started separately from
        // onResume.
        new GetNewsTask().execute(new Object[] {mSelectedCats});
    }

    @Override
    public void onResume() {
        super.onResume();
        checkInitialNewsCall();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getActivity().getMenuInflater();
        // Only the news list registers for a context menu, so other views fall through with an
        // empty menu.
        if(v instanceof ListView) {
            inflater.inflate(R.menu.floating_menu_newslist, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId()) {
            case R.id.floating_menu_newslist_set_read_status:
                // The menu info id is used as the adapter position to find the pressed item.
                News newsItem = mFeedAdapter.getItem((int) info.id);

                // Only an item that is already read is changed, and it is flipped back to unread;
                // an unread item leaves the menu unhandled via break, yet handled is still true.
                if(newsItem.read) {
                    // NewsDTO items live in the news store, all other News items in the channel
                    // provider store, so the update goes to the matching DAO.
                    if(newsItem instanceof NewsDTO) {
                        mNewsDataHelper.updateReadStatus(newsItem.id, 0);
                    } else {
                        mChannelProviderSource.updateReadStatus(newsItem.id, 0);
                    }

                    // Every entry with the same id is updated, so duplicates of an item across the
                    // merged list stay consistent without a reload.
                    for (News news : mNewsData) {
                        if(newsItem.id == news.id) {
                            news.read = false;
                        }
                    }

                    // Passes 1 with the false flag, unlike setUnreadNewsCount, which passes the
                    // full unread count with true.
                    DrawerCounterManager.getInstance(mContext.getApplicationContext())
                            .setCounter(1, getString(R.string.title_news), false);
                    mFeedAdapter.notifyDataSetChanged();

                    return true;
                }
                break;
            default:
                handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first drops items contributed by the activity or other fragments, so only this
        // fragment's news menu shows.
        menu.clear();
        inflater.inflate(R.menu.optn_menu_news, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.menu_help:
                NewsInfoDialog dia = new NewsInfoDialog();
                dia.show(getActivity().getSupportFragmentManager(), NewsInfoDialog.TAG);
                break;
            case R.id.menu_favorit:
                Intent intent = new Intent(getActivity(), FavoritenActivity.class);
                // The favorites screen is started for a result so that onActivityResult can reload
                // the list when it reports changed news.
                startActivityForResult(intent, FavoritenActivity.REQ_CODE_ALTER_NEWS_STATE);
                break;
            case R.id.menu_newslist_set_all_read:
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // Both stores are updated on a worker thread: the news store only for the
                        // selected categories, the channel provider store for all its news.
                        mNewsDataHelper.updateReadStatusForSelectedNews(mSelectedCats, ALTERED_NEWS_STATE);
                        mChannelProviderSource.updateReadStatusForNews(ALTERED_NEWS_STATE);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        // When read news are hidden, marking all read leaves nothing to show, so
                        // the list is emptied and the no-data text shown instead of reloading.
                        if (mDefaultPrefs.contains("checkBoxHideNews")
                                && mDefaultPrefs.getBoolean("checkBoxHideNews", false)) {
                            mNewsData.clear();
                            setViewVisibileState(false);
                        } else {
                            for (News news : mNewsData) {
                                news.read = true;
                            }
                        }

                        DrawerCounterManager cm = DrawerCounterManager.getInstance(mContext.getApplicationContext());
                        // After everything is read the drawer badge for the news section is
                        // removed rather than set to zero.
                        cm.removeCounter(getString(R.string.title_news));
                        mFeedAdapter.notifyDataSetChanged();
                    }
                }.execute();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mDefaultPrefs.unregisterOnSharedPreferenceChangeListener(this);
        mChanProvPrefs.unregisterOnSharedPreferenceChangeListener(this);

        if (mUpdateLogoReceiver != null) {
            getActivity().unregisterReceiver(mUpdateLogoReceiver);
        }

        if (mBroadcastReceiver != null) {
            getActivity().unregisterReceiver(mBroadcastReceiver);
        }
    }

    /**
     * @param requestCode Specified in {@link #onOptionsItemSelected(android.view.MenuItem)}
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The switch tests only the result code, so either child activity returning 1 causes a
        // full reload whatever the request code was.
        switch (resultCode) {
            case NewsFragment.ALTERED_NEWS_STATE:
                new GetNewsTask().execute(new Object[] {mSelectedCats});
                break;
            default:
                // do nothing
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBookmarkClicked(News newsItem, int position) {
        // The task gets the live list, both data sources and the adapter to change the bookmark
        // state itself; nothing else is needed afterwards.
        new SetBookmark(mContext, mNewsData, mNewsDataHelper, mChannelProviderSource, mFeedAdapter) {
            @Override
            protected void onFinish(Integer position) {
                // no depending action necessary
            }
        }.execute(new Object[] {newsItem, position});
    }

    @Override
    public void onShareClicked(News newsItem) {
        startActivity(Utilities.getShareIntent(mContext, newsItem));
    }

    @Override
    public void onRemoveClicked(News newsItem, int position) {
        ConfirmationDialog.ConfirmationDialogListener listener = new ConfirmationDialog.ConfirmationDialogListener() {
            @Override
            public void onFinishConfirmationDialog() {
                // Removal runs only after the user confirms; RemoveNewsTask then reloads the list
                // when it finishes.
                new RemoveNewsTask().execute(new News[] {newsItem});
            }
        };
        ConfirmationDialog.showDialog(getActivity().getSupportFragmentManager(), "Wirklich löschen?", listener);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The same listener serves both preference files; only category, hide and channel provider
        // settings refresh the cached categories and reload, while other keys are ignored.
        if (key.startsWith("checkBoxCat")
                || key.startsWith("checkBoxHide")
                || key.startsWith("anbieterkanalEinstellung_")) {

            initSelectedNewsCats();
            new GetNewsTask().execute(new Object[] {mSelectedCats});
        }
    }

    /**
     * Reacts to results of the news service started in startNewsRequest, registered for
     * NewsResource.INTENT_FILTER and unregistered in onDestroy.
     */
    private void initReceiver() {
        mBroadcastReceiver = new DSBroadcastReceiver() {
            @Override
            public void onSuccess(int receivedCount) {
                Logger.i(LOG_TAG, "New Broadcast - Received News: " + receivedCount);

                // A reload from the stores is needed only when new items arrived; otherwise only
                // the pull-to-refresh spinner is stopped, since GetNewsTask also stops it on
                // completion.
                if (receivedCount > 0) {
                    new GetNewsTask().execute(new Object[] { mSelectedCats });
                } else {
                    hideSwipeLayoutRefreshing();
                }
            }

            @Override
            public void onError(int code, String message) {
                Logger.e(LOG_TAG, "Fehlercode: " + code + " " + message);
                Utilities.shortToast(mContext, getString(R.string.connection_error));
                hideSwipeLayoutRefreshing();
                // Resetting the pending marker to 0 lets the next onResume start the requests
                // again, because checkInitialNewsCall only skips them while the marker is 6.
                PrefUtil.setNewsPullPending(mContext, 0);
            }
        };
        getActivity().registerReceiver(mBroadcastReceiver, NewsResource.INTENT_FILTER);
    }
    private void initListener() {
        mDefaultPrefs.registerOnSharedPreferenceChangeListener(this);
        mChanProvPrefs.registerOnSharedPreferenceChangeListener(this);

        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Results in "NewsFragmentUser:list", telling the services that the pull came from
                // a swipe, while onResume pulls use "NewsFragmentOnResume".
                String requestOrigin = LOG_TAG + "User:list";
                startNewsRequest(requestOrigin);
                startChanProvNewsRequest(requestOrigin);
            }
        });

        mNewsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick (AdapterView<?> parent, View view, int position, long id){

                // The details screen receives the whole current list and the tapped position, so
                // it can page through the same data shown here.
                Intent intent = NewsDetailsActivity.getNewsDetailsIntent(mContext,
                        position,
                        mNewsData,
                        INTENT_ACTION_NEWS_FRAGMENT);

                // Using ALTERED_NEWS_STATE as the request code lets a result of 1 from the details
                // screen reload the list.
                startActivityForResult(intent, ALTERED_NEWS_STATE);
            }
        });
    }

    /**
     * Starts the news requests unless a pull is already marked as pending.
     */
    private void checkInitialNewsCall() {
        String requestOrigin = LOG_TAG + "OnResume";

        // The read and write of the pending marker share one lock on the news data source, so two
        // callers in this fragment cannot both see it unset and both start the requests.
        synchronized (mNewsDataHelper) {
            int pullPending = 0;
            try {
                // Keeps 0 if the stored value is of another type, which is then treated like any
                // non-6 value and starts the requests.
                pullPending = PrefUtil.getNewsPullPending(mContext);
            } catch (ClassCastException cce) {
                // only occur if value is not an int
            }

            // When the marker is not 6, it is set to 6 and both pulls start; when it is already 6
            // no news pull starts here until onError resets it.
            if (pullPending != 6) {
                PrefUtil.setNewsPullPending(mContext, 6);
                startNewsRequest(requestOrigin);
                startChanProvNewsRequest(requestOrigin);
                Logger.i(LOG_TAG, "Initialier Abruf der News in OnResume.");
            }
        }

        // Independently of the marker, a channel provider flag of 1 starts another channel
        // provider pull, so both may run on the same resume.
        if (PreferencesActivity.getChannelProviderFlag(mContext) == 1) {
            Logger.i(LOG_TAG, "Starte Channel Provider Requests");
            startChanProvNewsRequest(requestOrigin);
        }
    }

    private void setViewVisibileState(boolean showContent) {
        // The list and the no-data text are always shown exclusively: true shows the list and
        // hides the text, false does the reverse.
        mNewsList.setVisibility(showContent ? View.VISIBLE : View.GONE);
        mNoDataInfo.setVisibility(!showContent ? View.VISIBLE : View.GONE);
    }

    /**
     * Counts entries with read false, e.g. a list of five with two read gives 3, and writes that
     * count to the drawer badge for the news section.
     */
    private void setUnreadNewsCount(ArrayList<News> list) {
        int unreadCount = 0;
        for (News news : list) {
            if(!news.read) {
                unreadCount += 1;
            }
        }
        DrawerCounterManager cm = DrawerCounterManager.getInstance(mContext.getApplicationContext());
        cm.setCounter(unreadCount, mContext.getString(R.string.title_news), true);
    }

    private class GetNewsTask extends AsyncTask<Object, Void, ArrayList<News>> {

        @Override
        protected ArrayList<News> doInBackground(Object... params) {

            // The single parameter must be the int array of category ids; any other type fails the
            // cast on the worker thread.
            int[] cats = (int[]) params[0];
            ArrayList<News> news = getNews(cats);
            if(news == null) {
                news = new ArrayList<News>();
            }

            ArrayList<News> channel = getChannelProviderNews();
            if(channel == null) {
                channel = new ArrayList<News>();
            }

            // Channel provider items are appended to the category news list, and the whole list is
            // then sorted by the natural order of News.
            ArrayList<News> result = (ArrayList<News>) putTogether(news, channel);
            Collections.sort(result);
            // The badge is computed from the merged result, so hidden read items, when filtered
            // out, do not count.
            setUnreadNewsCount(result);

            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<News> result) {
            // The field now points to the new list, while SetBookmark tasks started earlier keep
            // the previous list they were given.
            mNewsData = result;

            boolean hasData = mNewsData.isEmpty() ? false : true;
            // The adapter only receives a non-empty result; for an empty one the list is hidden
            // and the no-data text shown.
            if (hasData) {
                mFeedAdapter.setData(mNewsData);
            }

            setViewVisibileState(hasData);
            hideFragmentProgressBar();
            hideSwipeLayoutRefreshing();
        }

        /**
         * Mutates and returns the first list, so no new list is allocated for the merged result.
         */
        private List<News> putTogether(List<News> news, List<News> channel) {
            for (News n : channel) {
                news.add(n);
            }
            return news;
        }

        private ArrayList<News> getNews(int[] cats) {
            ArrayList<News> news;
            // With the hide-read preference set, only unread news of the given categories are
            // read; otherwise every news item of those categories is returned.
            if (mDefaultPrefs.contains("checkBoxHideNews") && mDefaultPrefs.getBoolean("checkBoxHideNews", false)) {
                news = mNewsDataHelper.getUnreadNewsByCategory(cats);
            } else {
                // Get all news
                news = mNewsDataHelper.getNewsByCategory(cats);
            }
            return news;
        }

        private ArrayList<News> getChannelProviderNews() {
            ArrayList<News> channel = null;
            // Returns null when channel provider news are hidden, which doInBackground turns into
            // an empty list; otherwise the same hide-read setting selects unread-only.
            if (!mDefaultPrefs.getBoolean("checkBoxHideChannelProvider", false)) {
                boolean unreadNewsOnly = mDefaultPrefs.getBoolean("checkBoxHideNews", false);
                channel = mChannelProviderSource.getChannelProviderNews(unreadNewsOnly);
            }
            return channel;
        }
    }


    /**
     * Deletes through both data sources and, once done, reloads the list from the stores.
     */
    private class RemoveNewsTask extends RemoveNews {

        public RemoveNewsTask() {
            super(mNewsDataHelper, mChannelProviderSource);
        }

        @Override
        public void onFinishTask() {
            new GetNewsTask().execute(new Object[] {mSelectedCats});
        }
    };

    private void startNewsRequest(String origin) {
        // Categories are read fresh from the preferences here rather than taken from
        // mSelectedCats.
        getActivity().startService(NewsResource.buildNewsByCatIntent(
                getActivity(),
                PreferencesActivity.getSelectedCategories(mDefaultPrefs),
                origin));
    }

    private void startChanProvNewsRequest(String origin) {
        // The newest channel provider timestamp held locally is passed along with the request to
        // ChannelProviderResource.
        int latestTime = mChannelProviderSource.getLatestNewsTs();
        ChannelProviderResource.requestChannelProviderNews(mContext, latestTime, origin);
    }

    private void initSelectedNewsCats() {
        mSelectedCats = PreferencesActivity.getSelectedCategories(mDefaultPrefs);
    }


    private void hideFragmentProgressBar() {
        // Both helpers check view state first, so they are no-ops when the view is missing or
        // already hidden or idle, and may be called on every reload.
        if(mProgressBar != null && mProgressBar.getVisibility() == View.VISIBLE) {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    private void hideSwipeLayoutRefreshing() {
        if (mSwipeLayout != null && mSwipeLayout.isRefreshing()) {
            mSwipeLayout.setRefreshing(false);
        }
    }

    /**
     * Scrolls the list back to its first row; it is public so code outside the fragment can call
     * it.
     */
    public void jumpToTop() {
        mNewsList.setSelection(0);
    }

    /**
     * Nested public and static so that the fragment manager can recreate the dialog on its own; it
     * only supplies the news help layout and the news section title to InfoDialog.
     */
    public static class NewsInfoDialog extends InfoDialog {
        @Override
        public int getContentView() {
            return R.layout.layout_dialog_info_news;
        }

        @Override
        public String getSubTitle() {
            return getString(R.string.title_news);
        }
    }
}
