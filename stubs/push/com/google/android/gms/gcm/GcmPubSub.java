// Stand-in for the push service (GCM topics), which no reachable registry serves. A subscription
// is only recorded on the device; nothing goes over the network.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class GcmPubSub {

    private final SharedPreferences mPrefs;

    private GcmPubSub(Context context) {
        mPrefs = context.getSharedPreferences("pushStandIn", Context.MODE_PRIVATE);
    }

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub(context);
    }

    public void subscribe(String token, String topic, Bundle extras) throws IOException {
        Set<String> topics = new HashSet<>(mPrefs.getStringSet("topics", new HashSet<String>()));
        topics.add(topic);
        mPrefs.edit().putStringSet("topics", topics).commit();
    }
}
