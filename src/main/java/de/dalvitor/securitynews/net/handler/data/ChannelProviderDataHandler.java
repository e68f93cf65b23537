/*
 * Processes one channel-provider reply on the current thread's looper. A 200 message goes to the
 * subclass data hook, and any other code goes to its error hook. Either way, the job for this
 * connection id is marked stopped or failed in the shared ConnectionObserver, and a news broadcast
 * with the shared news count is sent if this is the last job. The request is then told the
 * outcome, and the current thread's looper is quit.
 */
package de.dalvitor.securitynews.net.handler.data;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import de.dalvitor.securitynews.constants.HttpConstants;
import de.dalvitor.securitynews.net.ResourceResultIntent;
import de.dalvitor.securitynews.net.request.RequestRunnable;
import de.dalvitor.securitynews.net.resources.ChannelProviderResource;
import de.dalvitor.securitynews.net.resources.NewsResource;
import de.dalvitor.securitynews.net.util.ConnectionObserver;
import de.dalvitor.securitynews.util.Logger;

public abstract class ChannelProviderDataHandler extends Handler implements
		HttpConstants {

	public static final String LOG_TAG = ChannelProviderDataHandler.class.getSimpleName();

	private RequestRunnable mRequest;
	/**
	 * Static, so every instance reads the same count; this class only reads it into the broadcast.
	 */
	protected static int newsCount = 0;
	private Context mContext;
	/**
	 * Key under which this job is recorded and checked in the ConnectionObserver.
	 */
	private int mConnectionId;

	public ChannelProviderDataHandler(Context context, int conId, RequestRunnable baseRequest) {
		mConnectionId = conId;
		mContext = context;
		mRequest = baseRequest;

	}

	@Override
	public void handleMessage(Message msg) {
		boolean requestSucceded = false;
		ConnectionObserver conObserver = ChannelProviderResource.getConnectionObserver();
		// The job state is recorded before the last-job check. The broadcast fires only when the
		// observer reports this id as the last job, also when it failed, so news from the others
		// is announced.
		if (msg.what == HTTP_STATUS_CODE_OK) {
			handleChannelProviderData(msg);

			conObserver.setJobState(mConnectionId, ConnectionObserver.JOB_STOP);

			if (conObserver.isLastJob(mConnectionId)) {
				mContext.sendBroadcast(new Intent(NewsResource.INTENT)
						.putExtra(ResourceResultIntent.INTENT_EXTRA_RECEIVED_COUNT, newsCount));
				Logger.i(LOG_TAG, "Broadcast from Id (" + mConnectionId + ")");
			}

			requestSucceded = true;
		} else {
			handleErrorMsg(msg);
			conObserver.setJobState(mConnectionId, ConnectionObserver.JOB_FAIL);

			if (conObserver.isLastJob(mConnectionId)) {
				mContext.sendBroadcast(new Intent(NewsResource.INTENT)
						.putExtra(ResourceResultIntent.INTENT_EXTRA_RECEIVED_COUNT, newsCount));
			}
		}
		// Receives true only on the 200 path, after any broadcast has been sent.
		mRequest.workIsDone(requestSucceded);

		// Quittet den Looper des aktuellen Threads.
		Looper.myLooper().quit();
	}

	public abstract void handleChannelProviderData(Message msg);
	
	public abstract void handleErrorMsg(Message msg);
}
