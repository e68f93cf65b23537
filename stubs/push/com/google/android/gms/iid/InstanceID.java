// Stand-in for the push service (GCM instance id), which no reachable registry serves. The token
// is made on the device (UUID based) and kept in preferences.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private final SharedPreferences mPrefs;

    private InstanceID(Context context) {
        mPrefs = context.getSharedPreferences("pushStandIn", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getToken(String authorizedEntity, String scope, Bundle options) throws IOException {
        String token = mPrefs.getString("gcmToken", null);
        if (token == null) {
            token = "gcm-" + UUID.randomUUID();
            mPrefs.edit().putString("gcmToken", token).commit();
        }
        return token;
    }
}
