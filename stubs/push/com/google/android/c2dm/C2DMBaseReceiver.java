// Stand-in for the push service (C2DM), which no reachable registry serves. No message arrives by
// itself: a message comes by starting the app's C2DMReceiver with the message's extras, as the push
// service would. An intent with action REGISTRATION_INTENT carries a registration result instead:
// the extra "registration_id", "unregistered" or "error".
package com.google.android.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class C2DMBaseReceiver extends IntentService {

    public static final String REGISTRATION_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_UNREGISTERED = "unregistered";
    public static final String EXTRA_ERROR = "error";

    public C2DMBaseReceiver(String senderId) {
        super(senderId);
    }

    public abstract void onMessage(Context context, Intent intent);

    public abstract void onError(Context context, String errorId);

    public void onRegistered(Context context, String registrationId) {
    }

    public void onUnregistered(Context context) {
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!REGISTRATION_INTENT.equals(intent.getAction())) {
            onMessage(this, intent);
        } else if (intent.getStringExtra(EXTRA_ERROR) != null) {
            onError(this, intent.getStringExtra(EXTRA_ERROR));
        } else if (intent.getStringExtra(EXTRA_UNREGISTERED) != null) {
            // The app still reads the old id while it unregisters.
            onUnregistered(this);
            C2DMessaging.clearRegistrationId(this);
        } else {
            onRegistered(this, intent.getStringExtra(EXTRA_REGISTRATION_ID));
        }
    }
}
