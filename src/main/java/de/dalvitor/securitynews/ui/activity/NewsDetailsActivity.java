/*
 * Receives a parcelled News list and a start position, shows the item at mPosition and lets the
 * two buttons step through the list. Read changes go in a background task to NewsDataSource for a
 * NewsDTO and to ChannelProviderDAO otherwise, and favourites go through SetBookmark. The list,
 * the position and the altered flag are saved under the same keys as the intent extras, so
 * onCreate reads either bundle the same way. Each change to the shown item calls
 * supportInvalidateOptionsMenu, so the bookmark icon and the link item follow it.
 */
package de.dalvitor.securitynews.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.dalvitor.securitynews.R;
import de.dalvitor.securitynews.dao.ChannelProviderDAO;
import de.dalvitor.securitynews.dao.NewsDataSource;
import de.dalvitor.securitynews.dto.ChannelProviderNewsDTO;
import de.dalvitor.securitynews.dto.NewsDTO;
import de.dalvitor.securitynews.model.News;
import de.dalvitor.securitynews.ui.adapter.FeedAdapter;
import de.dalvitor.securitynews.ui.task.SetBookmark;
import de.dalvitor.securitynews.util.DateFormatter;
import de.dalvitor.securitynews.util.Utilities;

import java.util.ArrayList;

/**
 * Shows one news item of the list it was started with; previous and next move through that list.
 * The shown item is marked as read. If a read or favourite state changed, the result is
 * ALTERED_NEWS_STATE, so the caller reloads its list.
 */
public class NewsDetailsActivity extends BaseActivity {

    /**
     * Handed to setResult as soon as any read or favourite state changes here; nothing resets it
     * afterwards.
     */
    private static final int ALTERED_NEWS_STATE = 1;

    private static final String EXTRA_POSITION = "position";
    private static final String EXTRA_NEWS = "news";
    /**
     * Saved-state key only. The intent never carries it, so getBoolean yields false on first
     * creation.
     */
    private static final String STATE_ALTERED_NEWS_STATE = "alteredNewsState";

    private ArrayList<News> mNewsData;
    private int mPosition;
    private boolean mAlteredNewsState;

    private NewsDataSource mNewsDataSource;
    private ChannelProviderDAO mChannelProviderSource;
    /**
     * SetBookmark hands the changed list to a FeedAdapter; this one is not shown.
     */
    private FeedAdapter mFeedAdapter;
    private DateFormatter mDateFormatter = new DateFormatter();

    private TextView mTitle;
    private TextView mDate;
    private TextView mContent;
    private Button mBtnPrevious;
    private Button mBtnNext;

    /**
     * @param callerAction NewsFragment.INTENT_ACTION_NEWS_FRAGMENT or
     *                     FavoritenActivity.INTENT_ACTION_FAVOURITE_NEWS, set as the intent's action
     */
    public static Intent getNewsDetailsIntent(Context ctx, int position, ArrayList<News> news, String callerAction) {
        Intent intent = new Intent(ctx, NewsDetailsActivity.class);
        // setupToolbar reads this action to choose between the favourites and the news title.
        intent.setAction(callerAction);
        intent.putExtra(EXTRA_POSITION, position);
        intent.putParcelableArrayListExtra(EXTRA_NEWS, news);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_details);

        // After a recreation the saved list keeps the read and favourite states changed here.
        Bundle state = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        mNewsData = state.getParcelableArrayList(EXTRA_NEWS);
        mPosition = state.getInt(EXTRA_POSITION);
        // setResult is called again so the recreated instance returns ALTERED_NEWS_STATE, as the
        // earlier one would have.
        if (state.getBoolean(STATE_ALTERED_NEWS_STATE)) {
            setAlteredNewsState();
        }

        mNewsDataSource = new NewsDataSource(mContext);
        mChannelProviderSource = new ChannelProviderDAO(mContext);
        mFeedAdapter = new FeedAdapter(mContext, null);

        mTitle = (TextView) findViewById(R.id.tv_news_details_title);
        mDate = (TextView) findViewById(R.id.tv_news_details_date);
        mContent = (TextView) findViewById(R.id.tv_news_details_content);
        mBtnPrevious = (Button) findViewById(R.id.btn_news_details_previous);
        mBtnNext = (Button) findViewById(R.id.btn_news_details_next);

        mBtnPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays in range because showNews disables previous at position 0 and next at the
                // last index.
                mPosition--;
                showNews();
            }
        });
        mBtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPosition++;
                showNews();
            }
        });

        showNews();
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();

        ActionBar actionBar = getSupportActionBar();
        // Any other or missing action, NewsFragment's included, falls back to the news title.
        actionBar.setTitle(FavoritenActivity.INTENT_ACTION_FAVOURITE_NEWS.equals(getIntent().getAction())
                ? R.string.title_favoriten : R.string.title_news);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(EXTRA_NEWS, mNewsData);
        outState.putInt(EXTRA_POSITION, mPosition);
        outState.putBoolean(STATE_ALTERED_NEWS_STATE, mAlteredNewsState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.optn_menu_news_details, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs again after each supportInvalidateOptionsMenu, so the icon and link visibility
        // always match the current item.
        News news = mNewsData.get(mPosition);
        menu.findItem(R.id.menu_news_details_bookmark).setIcon(
                news.isFavourite ? R.drawable.ic_menu_bookmark_selected : R.drawable.ic_menu_bookmark);
        menu.findItem(R.id.menu_news_details_open_link).setVisible(getNewsUrl(news) != null);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        News news = mNewsData.get(mPosition);

        switch (item.getItemId()) {
            case R.id.menu_news_details_bookmark:
                // onFinish sets the result and rebuilds the menu, so onPrepareOptionsMenu reads
                // the item's favourite state again.
                new SetBookmark(mContext, mNewsData, mNewsDataSource, mChannelProviderSource, mFeedAdapter) {
                    @Override
                    protected void onFinish(Integer position) {
                        setAlteredNewsState();
                        supportInvalidateOptionsMenu();
                    }
                }.execute(new Object[] {news, mPosition});
                return true;
            case R.id.menu_news_details_share:
                startActivity(Utilities.getShareIntent(mContext, news));
                return true;
            case R.id.menu_news_details_open_link:
                // Reachable only with a non-null address, because onPrepareOptionsMenu hides this
                // item otherwise.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getNewsUrl(news))));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void showNews() {
        News news = mNewsData.get(mPosition);

        mTitle.setText(news.title);
        mDate.setText(mDateFormatter.parseDTOtoAppFormat(news.date));
        mContent.setText(news.content);

        mBtnPrevious.setEnabled(mPosition > 0);
        // For three items at positions 0 to 2, position 0 enables only next and position 2 only
        // previous. A one-item list disables both.
        mBtnNext.setEnabled(mPosition < mNewsData.size() - 1);
        supportInvalidateOptionsMenu();

        // The in-memory flag is set at once, so revisiting this item starts no second task, and
        // the saved list keeps it as read.
        if (!news.read) {
            news.read = true;
            setAlteredNewsState();
            new MarkAsReadTask().execute(news);
        }
    }

    private void setAlteredNewsState() {
        mAlteredNewsState = true;
        setResult(ALTERED_NEWS_STATE);
    }

    /**
     * @return the article's address: detailsUrl of a NewsDTO, the first url of a channel provider
     *         news, or null if there is none
     */
    private String getNewsUrl(News news) {
        String url = null;
        if (news instanceof NewsDTO) {
            url = ((NewsDTO) news).detailsUrl;
        } else {
            // Anything that is not a NewsDTO is cast as a ChannelProviderNewsDTO, whose urls may
            // be null or empty.
            String[] urls = ((ChannelProviderNewsDTO) news).urls;
            if (urls != null && urls.length > 0) {
                url = urls[0];
            }
        }
        // An empty string counts as no address; for example, a detailsUrl of "" hides the
        // open-link item.
        return url == null || url.isEmpty() ? null : url;
    }

    private class MarkAsReadTask extends AsyncTask<News, Void, Void> {
        @Override
        protected Void doInBackground(News... params) {
            // Written to the store the item came from, like "mark all read" in NewsFragment.
            if (params[0] instanceof NewsDTO) {
                mNewsDataSource.updateReadStatus(params[0].id, 1);
            } else {
                mChannelProviderSource.updateReadStatus(params[0].id, 1);
            }
            return null;
        }
    }
}
