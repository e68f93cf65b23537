/*
 * Lists bookmarked news items from two stores and lets the user open, share, unbookmark or delete
 * them. GetFavouriteNewsTask loads favourites from NewsDataSource and ChannelProviderDAO in the
 * background, merges and sorts them, and passes the list to the FeedAdapter. It then shows either
 * the list or a no-data panel. Any change made here, or any return from the detail screen, sets
 * mAlteredNewsState. Leaving through back or the up button then returns ALTERED_NEWS_STATE as the
 * result, so the caller can react. mNewsData is replaced on every reload and is shared by the
 * adapter, the item click handler and SetBookmark.
 */
package de.dalvitor.securitynews.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import de.dalvitor.securitynews.R;
import de.dalvitor.securitynews.dao.ChannelProviderDAO;
import de.dalvitor.securitynews.dao.NewsDataSource;
import de.dalvitor.securitynews.model.News;
import de.dalvitor.securitynews.ui.adapter.FeedAdapter;
import de.dalvitor.securitynews.ui.dialog.ConfirmationDialog;
import de.dalvitor.securitynews.ui.task.RemoveNews;
import de.dalvitor.securitynews.ui.task.SetBookmark;
import de.dalvitor.securitynews.util.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class shows all bookmarked news articles
 */
public class FavoritenActivity extends BaseActivity implements FeedAdapter.ItemOptionClickListener
{
    /**
     * Serves both as the request code when opening details and as the result code returned to the
     * caller.
     */
    public static final int ALTERED_NEWS_STATE        = 1;
    public static final int REQ_CODE_ALTER_NEWS_STATE = 2;
    private static final  String LOG_TAG = FavoritenActivity.class.getSimpleName();
    /**
     * Action string, prefixed with the class name, passed along with the list when
     * NewsDetailsActivity is opened.
     */
    public static final   String INTENT_ACTION_FAVOURITE_NEWS = LOG_TAG + "actionFavouriteNews";
    private ListView            mListView;
    private ViewGroup           mNoDataInfo;
    private FeedAdapter         mFeedAdapter;
    private ArrayList<News>     mNewsData;
    private NewsDataSource      mNewsDataSource;
    private Context             mContext;
    private ChannelProviderDAO  mChannelProviderSource;
    /**
     * Set whenever a favourite may have changed. It is read and reset in onBackPressed.
     */
    private boolean             mAlteredNewsState = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favoriten);
        mContext = getBaseContext();


        mNewsDataSource = new NewsDataSource(mContext);
        mChannelProviderSource = new ChannelProviderDAO(mContext);
        mListView = (ListView) findViewById(R.id.lv_favoriten);
        mNoDataInfo = (ViewGroup) findViewById(R.id.ll_favoriten_container_no_data_info);
        mFeedAdapter = new FeedAdapter(mContext, this);
        mFeedAdapter.markItemsAsRead(false);
        mListView.setAdapter(mFeedAdapter);

        initListener();

        // The list stays empty until this task finishes and onPostExecute fills mNewsData.
        new GetFavouriteNewsTask().execute();

    }

    @Override
    protected void setupToolbar()
    {
        super.setupToolbar();

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.title_favoriten);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Handles actions that result of a activity start.
     * A favorite state can have been changed in the {@link de.dalvitor.securitynews.ui.activity.NewsDetailsActivity}
     *
     * @param requestCode
     *         - param to identify results;
     * @param resultCode
     *         - the result code of the started activity
     * @param data
     *         - the {@link android.content.Intent} result
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // Matches the request code used in initListener. Any return from the detail screen
            // reloads the list and flags a change, whatever resultCode says.
            case ALTERED_NEWS_STATE:

                // --> update list by reloading all items
                new GetFavouriteNewsTask().execute();
                mAlteredNewsState = true;
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed()
    {
        if (mAlteredNewsState)
        {
            // The result is set only when something changed; otherwise the caller receives the
            // default result. The flag is reset so a later back does not report the change again.
            setResult(ALTERED_NEWS_STATE);
            mAlteredNewsState = false;
        }
        super.onBackPressed();
    }

    @Override
    public void onBookmarkClicked(News newsItem, int position)
    {
        // position is autoboxed to Integer so that both values fit in the Object array passed to
        // SetBookmark.
        Object[] params = {newsItem, position};

        new SetBookmark(mContext, mNewsData, mNewsDataSource, mChannelProviderSource,
                        mFeedAdapter)
        {
            @Override
            protected void onFinish(Integer position)
            {
                // When SetBookmark reports the position, that row is removed from the local list
                // directly instead of reloading from storage.
                mAlteredNewsState = true;
                removeItem(position);
            }
        }.execute(params);
    }

    @Override
    public void onShareClicked(News newsItem)
    {
        startActivity(Utilities.getShareIntent(mContext, newsItem));
    }

    @Override
    public void onRemoveClicked(final News newsItem, int position)
    {
        ConfirmationDialog.ConfirmationDialogListener listener = new ConfirmationDialog
                .ConfirmationDialogListener()
        {
            @Override
            public void onFinishConfirmationDialog()
            {
                // Deletion runs only after the user confirms. RemoveNewsTask then reloads the
                // whole list.
                new RemoveNewsTask().execute(newsItem);
            }
        };

        ConfirmationDialog.showDialog(getSupportFragmentManager(), "Wirklich l\u00f6schen?", listener);
    }


    private void initListener()
    {
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {

                // Passes the clicked position together with the whole current list, and uses
                // ALTERED_NEWS_STATE as the request code that onActivityResult checks.
                startActivityForResult(NewsDetailsActivity.getNewsDetailsIntent(mContext, position,
                                                                                mNewsData,
                                                                                INTENT_ACTION_FAVOURITE_NEWS),
                                       ALTERED_NEWS_STATE);

            }
        });
    }

    private void setViewVisibilityState(boolean showContent)
    {
        // The two views are always opposite: the list is visible when there is data, and the info
        // panel otherwise.
        mListView.setVisibility(showContent ? View.VISIBLE : View.GONE);
        mNoDataInfo.setVisibility(showContent ? View.GONE : View.VISIBLE);
    }



    private void removeItem(int position)
    {
        // For example, with three items, removing position 1 leaves two and the list stays
        // visible. Removing the last one shows the no-data panel.
        mNewsData.remove(position);
        mFeedAdapter.notifyDataSetChanged();
        setViewVisibilityState(!mNewsData.isEmpty());
    }

    private class GetFavouriteNewsTask extends AsyncTask<Void, Void, ArrayList<News>>
    {
        @Override
        protected ArrayList<News> doInBackground(Void... params)
        {
            ArrayList<News> news = mNewsDataSource.getFavouriteNews();
            // A null from either store becomes an empty list, so the merge and the sort never
            // receive null.
            if (news == null)
            {
                news = new ArrayList<News>();
            }
            ArrayList<News> channel = mChannelProviderSource.getFavouriteChannelProviderNews();
            if (channel == null)
            {
                channel = new ArrayList<News>();
            }

            // Channel items are appended in place to the news list. The cast holds because
            // putTogether returns the same ArrayList it was given.
            news = (ArrayList<News>) putTogether(news, channel);
            // Sorts by the natural order of News, so News must be Comparable.
            Collections.sort(news);
            return news;
        }

        // put the normal news and the channel provider news together
        private List<News> putTogether(List<News> news, List<News> channel)
        {
            for (News n : channel)
            {
                news.add(n);
            }
            return news;
        }

        @Override
        protected void onPostExecute(ArrayList<News> result)
        {
            boolean hasData;
            mNewsData = result;
            hasData = !mNewsData.isEmpty();

            // With no data the adapter keeps its previous items, but the list is hidden anyway.
            if (hasData)
            {
                mFeedAdapter.setData(mNewsData);
            }

            setViewVisibilityState(hasData);
        }
    }

    private class RemoveNewsTask extends RemoveNews
    {
        public RemoveNewsTask()
        {
            super(mNewsDataSource, mChannelProviderSource);
        }

        @Override
        public void onFinishTask()
        {
            // Flags the change so the caller is told on back, then reloads from both stores.
            mAlteredNewsState = true;
            new GetFavouriteNewsTask().execute();
        }
    }

}
