/*
 * Toggles the bookmark flag of one news item. execute takes the News item and its Integer position
 * in the list the task holds. The background step writes the inverted flag to the matching store.
 * onPostExecute then flips the list entry at that position, refreshes the adapter, shows a toast
 * and calls onFinish.
 */
package de.dalvitor.securitynews.ui.task;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import de.dalvitor.securitynews.R;
import de.dalvitor.securitynews.dao.ChannelProviderDAO;
import de.dalvitor.securitynews.dao.NewsDataSource;
import de.dalvitor.securitynews.dto.NewsDTO;
import de.dalvitor.securitynews.model.News;
import de.dalvitor.securitynews.ui.adapter.FeedAdapter;

import java.util.ArrayList;

/**
 * Task to bookmark/unbookmark selected news.
 */
public abstract class SetBookmark extends AsyncTask<Object, Void, Integer> {
    private NewsDataSource mNewsDataHelper;
    private ChannelProviderDAO mChannelProviderSource;
    private ArrayList<News> mNewsData;
    private FeedAdapter mFeedAdapter;

    private Context mContext;

    public SetBookmark(Context ctx, ArrayList<News> newsData, NewsDataSource newsDs, ChannelProviderDAO chanProvDao, FeedAdapter adapter) {
        mNewsDataHelper = newsDs;
        mChannelProviderSource = chanProvDao;
        mNewsData = newsData;
        mFeedAdapter = adapter;
        mContext = ctx;
    }

    @Override
    protected Integer doInBackground(Object... params) {
        int state = 0;                          // argument for setFavourite() (0 = no fav, 1 = fav)
        // params[0] must be a News and params[1] an Integer, or these casts throw
        // ClassCastException.
        News dto = (News) params[0];
        int position = (Integer) params[1];

        // toggle
        if (!dto.isFavourite)
            state = 1;

        // set favourite in database
        if (dto instanceof NewsDTO) {
            mNewsDataHelper.setFavourite(dto.id, state);
        } else {
            // Every News that is not a NewsDTO goes to the channel-provider store.
            mChannelProviderSource.setFavourite(dto.id, state);
        }

        // The position is passed through so onPostExecute can find the same entry in the list.
        return position;
    }

    @Override
    protected void onPostExecute(Integer position) {
        // The in-memory flag changes only here, after the write, and the entry at position must be
        // the item written in doInBackground for list and database to agree.
        News dto = mNewsData.get(position);
        dto.isFavourite = !dto.isFavourite;
        mFeedAdapter.setData(mNewsData);

        // The message follows the flipped flag: an item that started unbookmarked writes state 1,
        // becomes true here and shows the added text.
        Toast.makeText(mContext, mContext.getString(dto.isFavourite ? R.string.favourite_news_added : R.string.favourite_news_deleted), Toast.LENGTH_SHORT).show();
        onFinish(position);
    }

    protected abstract void onFinish(Integer position);
}
