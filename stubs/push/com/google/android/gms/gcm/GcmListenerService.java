// Stand-in for the push service (GCM), which no reachable registry serves. No message arrives by
// itself: a message comes by starting the listener service with the message's extras, as the push
// service would; the extra "from" names the sender or topic.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final Bundle data = (intent != null && intent.getExtras() != null) ? intent.getExtras() : new Bundle();
        final String from = data.getString("from");
        data.remove("from");
        // Like the push service, the message is handled off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                onMessageReceived(from, data);
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(String from, Bundle data) {
    }
}
