// Stand-in for the push service (C2DM), which no reachable registry serves. The registration id
// is made on the device (UUID based), kept in preferences and handed to the app's C2DMReceiver as
// the push service would.
package com.google.android.c2dm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class C2DMessaging {

    private static final String PREF_REG_ID = "c2dmRegId";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("pushStandIn", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored registration id, or "" when the device is not registered.
     */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(PREF_REG_ID, "");
    }

    public static void register(Context context, String senderId) {
        String regId = getRegistrationId(context);
        if (regId.isEmpty()) {
            regId = "c2dm-" + UUID.randomUUID();
            prefs(context).edit().putString(PREF_REG_ID, regId).commit();
        }
        context.startService(new Intent(C2DMBaseReceiver.REGISTRATION_INTENT)
                .setClassName(context, context.getPackageName() + ".C2DMReceiver")
                .putExtra(C2DMBaseReceiver.EXTRA_REGISTRATION_ID, regId));
    }

    static void clearRegistrationId(Context context) {
        prefs(context).edit().remove(PREF_REG_ID).commit();
    }
}
