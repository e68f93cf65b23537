/*
 * Fetches every Channel-Provider tag and saves them in SQLite. startRequest marks the tags
 * connection as processing in the shared ConnectionObserver and calls
 * ChannelProviderResource.getTags with a handler bound to the same connection id. A non-empty
 * result goes to TagDAO and sets the provider topicality to 1, and an error sets it to 0. This is
 * the same flag that ProviderGetAllRequest writes.
 */
package de.dalvitor.securitynews.net.request.channelprovider;

import android.content.Context;
import android.os.Message;

import de.dalvitor.securitynews.dao.TagDAO;
import de.dalvitor.securitynews.dto.TagDTO;
import de.dalvitor.securitynews.manager.ChanProvPrefManager;
import de.dalvitor.securitynews.net.handler.data.ChannelProviderDataHandler;
import de.dalvitor.securitynews.net.request.RequestRunnable;
import de.dalvitor.securitynews.net.resources.ChannelProviderResource;
import de.dalvitor.securitynews.net.util.ConnectionObserver;
import de.dalvitor.securitynews.util.Logger;

import java.util.ArrayList;

/**
 * Klasse für den Request, um alle Tags abzurufen. Dabei wird kein Datum- oder ID-Parameter beachtet,
 * sondern es werden alle Tags abgerufen und danach in der Datenbank gespeichert.
 *
 */
public class TagGetAllRequest extends RequestRunnable {

    private static final String LOG_TAG = TagGetAllRequest.class.getSimpleName();

    /**
     * A separate instance from the one in ProviderGetAllRequest, but both write the provider
     * topicality.
     */
    private ChanProvPrefManager mPrefManager;

    public TagGetAllRequest(Context context) {
        super(context);
        mPrefManager = new ChanProvPrefManager(mContext);
    }

    @Override
    protected void startRequest() {
        Logger.i(LOG_TAG);
        ChannelProviderResource.getConnectionObserver().setJobState(
                ChannelProviderResource.CONNECTION_ID_TAGS, ConnectionObserver.JOB_PROCESSING);
        ChannelProviderResource cpRes = new ChannelProviderResource(mContext);
        cpRes.getTags(getDataHandler());
    }

    private ChannelProviderDataHandler getDataHandler() {
        return new ChannelProviderDataHandler(mContext,
                ChannelProviderResource.CONNECTION_ID_TAGS, this) {

            @Override
            @SuppressWarnings("unchecked")
            public void handleChannelProviderData(Message msg) {
                // The unchecked cast does not check the element type; elements that are not TagDTO
                // fail only when they are read.
                ArrayList<TagDTO> result = (ArrayList<TagDTO>)msg.obj;

                // A null or empty list neither clears the stored tags nor touches the topicality.
                if (result == null || result.isEmpty()) {
                    Logger.i(LOG_TAG, "Es wurden keine Channel Provider-Tags empfangen.");
                    return;
                }

                Logger.i(LOG_TAG, "Es wurden " + result.size()
                        + " Tags empfangen. Speichere in SQLite...");

                // Alle empfangenen Tags in SQLite speichern.
                TagDAO dao = new TagDAO(mContext);
                dao.insertTags(result);
                // The flag is also set when tags arrive, so a successful tag pull alone marks it
                // as current.
                mPrefManager.setProviderTopicality(1);
            }

            @Override
            public void handleErrorMsg(Message msg) {
                Logger.e(LOG_TAG, "Fehler beim Abrufen der Channel Provider-Tags");
                // An error resets the flag to 0 even if a provider pull set it to 1 earlier.
                mPrefManager.setProviderTopicality(0);
            }
        };
    }
}
