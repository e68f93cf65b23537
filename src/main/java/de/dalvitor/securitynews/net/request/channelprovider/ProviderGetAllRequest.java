/*
 * Fetches the complete list of Channel Providers and saves it in SQLite. startRequest marks the
 * provider connection as processing in the shared ConnectionObserver and asks
 * ChannelProviderResource for providers. It passes a handler built with the same connection id.
 * The handler inserts a non-empty list through ChannelProviderDAO and sets the provider topicality
 * in ChanProvPrefManager to 1. An error sets the topicality to 0, and a null or empty list changes
 * nothing.
 */
package de.dalvitor.securitynews.net.request.channelprovider;

import android.content.Context;
import android.os.Message;

import de.dalvitor.securitynews.dao.ChannelProviderDAO;
import de.dalvitor.securitynews.dto.ChannelProviderDTO;
import de.dalvitor.securitynews.manager.ChanProvPrefManager;
import de.dalvitor.securitynews.net.handler.data.ChannelProviderDataHandler;
import de.dalvitor.securitynews.net.request.RequestRunnable;
import de.dalvitor.securitynews.net.resources.ChannelProviderResource;
import de.dalvitor.securitynews.net.util.ConnectionObserver;
import de.dalvitor.securitynews.util.Logger;

import java.util.ArrayList;

/**
 * Klasse zum Abruf von allen Channel-Providern in der Plattform.
 * 
 */
public class ProviderGetAllRequest extends RequestRunnable {

    private static final String LOG_TAG = ProviderGetAllRequest.class.getSimpleName();
    /**
     * Created in the constructor and written only from the handler callbacks.
     */
    private ChanProvPrefManager mPrefManager;

    public ProviderGetAllRequest(Context context) {
        super(context);
        mPrefManager = new ChanProvPrefManager(mContext);

    }

    @Override
    protected void startRequest() {
        Logger.i(LOG_TAG);
        ChannelProviderResource.getConnectionObserver().setJobState(
                ChannelProviderResource.CONNECTION_ID_PROVIDER, ConnectionObserver.JOB_PROCESSING);
        ChannelProviderResource cpRes = new ChannelProviderResource(mContext);
        cpRes.getProvider(getDataHandler());
    }

    private ChannelProviderDataHandler getDataHandler() {
        return new ChannelProviderDataHandler(mContext,
                ChannelProviderResource.CONNECTION_ID_PROVIDER, this) {

            @Override
            @SuppressWarnings("unchecked")
            public void handleChannelProviderData(Message msg) {
                // msg.obj must be an ArrayList. The unchecked cast does not check the element
                // type, so wrong elements fail only when they are read.
                ArrayList<ChannelProviderDTO> result = (ArrayList<ChannelProviderDTO>)msg.obj;

                // Returning here leaves the topicality flag at its previous value.
                if (result == null || result.isEmpty()) {
                    Logger.i(LOG_TAG, "Es wurden keine Channel Provider empfangen.");
                    return;
                }

                Logger.i(LOG_TAG, "Es wurden " + result.size()
                        + " Channel Provider empfangen. Speichere in SQLite...");

                // Alle empfangenen Channel Provider in SQLite speichern.
                ChannelProviderDAO dao = new ChannelProviderDAO(mContext);
                dao.insertChannelProvider(result);
                // 1 marks the stored providers as current. TagGetAllRequest writes the same flag.
                mPrefManager.setProviderTopicality(1);
            }

            @Override
            public void handleErrorMsg(Message msg) {
                Logger.e(LOG_TAG, "Fehler beim Abruf der Channel Provider.");
                // A failure sets the flag to 0. Whichever provider or tag request finishes last
                // decides the final value.
                mPrefManager.setProviderTopicality(0);
            }
        };
    }

}
