package de.dalvitor.securitynews.gcm;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * Listens for a new GCM Token.
 *
 */
public class InstanceIDListener extends InstanceIDListenerService {

    /**
     * If the token is changed registering the device again
     */
    @Override
    public void onTokenRefresh() {
        // A refreshed token reruns the full registration: the server post, the topic subscriptions
        // and the stored state.
        RegistrationIntentService.startService(this);
    }
}
