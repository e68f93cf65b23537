package de.dalvitor.securitynews.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;

import de.dalvitor.securitynews.R;
import de.dalvitor.securitynews.constants.HttpConstants;
import de.dalvitor.securitynews.net.util.ServerUrl;
import de.dalvitor.securitynews.util.Logger;
import de.dalvitor.securitynews.util.Utilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Registers at Google Data Server for GCM Push with topics "send_token" and "legacy_push".
 * Sends the google token to the app server for registration at Google Cloud Messaging Server.
 *
 */
public class RegistrationIntentService extends IntentService {
    public static final String TOPIC_LEGACY_PUSH = "legacy_push";
    public static final String TOPIC_SEND_TOKEN = "send_token";
    public static final String[] TOPICS = {TOPIC_LEGACY_PUSH, TOPIC_SEND_TOKEN};
    /**
     * The order-sensitive hash of TOPICS is stored after a successful registration. initGCM
     * compares against it, so adding, removing or reordering topics forces a re-registration.
     */
    public static final int TOPICS_HASH = Arrays.hashCode(TOPICS);

    public static final String PREF_SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String PREF_REGISTRATION_COMPLETE = "registrationComplete";
    public static final String PREF_TOKEN = "gcmToken";
    public static final String PREF_TOPICS_HASH = "topicsHash";

    private static final String TAG = "RegistrationIntentService";
    public static final String GCM_ENDPOINT = "https://push.example/barometer12/clients/android/1/barometer-android/www/gcm.php";

    /**
     * The name is given to the IntentService worker thread.
     */
    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            // getToken blocks on the network. It runs on the IntentService worker thread, never
            // the main thread.
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId), "GCM", null);

            Logger.i(TAG, "GCM Registration Token received");

            // Send registration to third-party server.
            sendRegistrationToServer(token, Utilities.getVersionCodeAsString(this));

            //Subscribe to topics / interest
            subscribeTopics(token);

            // State is stored only after the server accepted the token and every topic
            // subscription succeeded. Any exception clears the token and hash instead, so the next
            // initGCM call retries.
            sharedPreferences
                    .edit()
                    .putBoolean(PREF_SENT_TOKEN_TO_SERVER, true)
                    .putString(PREF_TOKEN, token)
                    .putInt(PREF_TOPICS_HASH, Arrays.hashCode(TOPICS))
                    .apply();
        } catch (Exception e) {
            Logger.d(TAG, "Failed to complete token refresh", e.toString());
            // If an exception happens while fetching the new token or updating our registration data
            // on a third-party server, this ensures that we'll attempt the update at a later time again.
            sharedPreferences
                    .edit()
                    .putBoolean(PREF_SENT_TOKEN_TO_SERVER, false)
                    .remove(PREF_TOKEN)
                    .remove(PREF_TOPICS_HASH)
                    .apply();
        }
        // Notify UI that registration is complete.
        Intent registrationComplete = new Intent(PREF_REGISTRATION_COMPLETE);
        // This broadcast is sent on success and on failure alike. Receivers must read
        // PREF_SENT_TOKEN_TO_SERVER to tell which.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    public static void sendRegistrationToServer(String token, String versionCode) throws IOException, HttpException {
        DefaultHttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(ServerUrl.of(GCM_ENDPOINT));
        List<NameValuePair> nameValuePairs = new ArrayList<>(2);
        nameValuePairs.add(new BasicNameValuePair("reg_id", token));
        nameValuePairs.add(new BasicNameValuePair("version_code", versionCode));
        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

        try {
            HttpResponse response = httpclient.execute(httppost);

            int statusCode = response.getStatusLine().getStatusCode();
            Logger.d(TAG, "Status code: " + statusCode);
            // Any status other than 200, redirects included, counts as failure. The resulting
            // exception makes onHandleIntent clear the stored token.
            if (statusCode != HttpConstants.HTTP_STATUS_CODE_OK) {
                throw new HttpException(response.getStatusLine().toString());
            }
        } finally {
            // The body isn't read; shutting the manager down closes the connection.
            httpclient.getConnectionManager().shutdown();
        }
    }

    private void subscribeTopics(String token) throws IOException {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : TOPICS) {
            // The "/topics/" prefix here must match the one GcmListener compares against the
            // incoming sender.
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }

    /**
     * Starts the RegistrationIntentService to register at the GCM Servers.
     *
     * @param context
     */
    public static void startService(Context context) {
        context.startService(new Intent(context, RegistrationIntentService.class));
    }

    public static boolean shouldResubscribeTopics(int storedTopicsHash) {
        return storedTopicsHash != TOPICS_HASH;
    }

    /**
     * Starts an IntentService to register the device at Google if no token is stored or the topics have changed.
     *
     * @param context
     */
    public static void initGCM(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing token alone forces registration, whatever the stored hash. A missing hash
        // reads as 0.
        int storedTopicsHash = sharedPreferences.getInt(PREF_TOPICS_HASH, 0);
        if (!sharedPreferences.contains(PREF_TOKEN) ||
                shouldResubscribeTopics(storedTopicsHash)) {
            // Google GCM ID noch nicht vorhanden
            Logger.d(TAG, "Starting RegistrationIntentService...");
            RegistrationIntentService.startService(context);
        }
    }

}
