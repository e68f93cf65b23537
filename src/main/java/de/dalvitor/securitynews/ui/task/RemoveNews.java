/*
 * Deletes one news item off the UI thread and reports success through a subclass callback.
 * doInBackground picks the store by the item's runtime type: a NewsDTO is removed by id through
 * NewsDataSource, a ChannelProviderNewsDTO through ChannelProviderDAO. Any other type leaves the
 * result false.
 */
package de.dalvitor.securitynews.ui.task;

import android.os.AsyncTask;

import de.dalvitor.securitynews.dao.ChannelProviderDAO;
import de.dalvitor.securitynews.dao.NewsDataSource;
import de.dalvitor.securitynews.dto.ChannelProviderNewsDTO;
import de.dalvitor.securitynews.dto.NewsDTO;
import de.dalvitor.securitynews.model.News;

/**
 * Task to remove selected news from database.
 */
public abstract class RemoveNews extends AsyncTask<News, Void, Boolean> {

    private NewsDataSource mNewsDataHelper;
    private ChannelProviderDAO mChannelProviderSource;


    public RemoveNews(NewsDataSource newsDs, ChannelProviderDAO chanProvDao) {
        mNewsDataHelper = newsDs;
        mChannelProviderSource = chanProvDao;
    }

    @Override
    protected Boolean doInBackground(News... params) {
        // Only the first item passed to execute is used; calling execute with no items throws
        // ArrayIndexOutOfBoundsException.
        News n = params[0];
        boolean isNewsDeleted = false;

        if(n instanceof NewsDTO) {
            isNewsDeleted = mNewsDataHelper.removeNews(n.id);
        } else if (n instanceof ChannelProviderNewsDTO) {
            // The id is narrowed with an int cast for the channel-provider store.
            isNewsDeleted = mChannelProviderSource.removeChannelProviderNews((int) n.id);
        }

        return isNewsDeleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // A false result means nothing was deleted or the type matched neither branch, and then
        // onFinishTask is skipped.
        if (result)
            onFinishTask();
    }

    /**
     * [abstract method] Delete action for selected news was successfully completed.
     */
    public abstract void onFinishTask();
}
