/*
 * Keeps the downloaded logo image and its metadata current and shows them in an ImageView. The
 * "update" action asks for logo.json with an If-Modified-Since header built from the stored
 * last-modified time. On a 200 answer it runs the "getLogo" action directly with the body. That
 * action reads the expiry and click target, writes the image to the logo file, updates the Logo
 * data and broadcasts INTENT_LOGO_UPDATE. Static helpers start the update at most once per
 * UPDATE_INTERVAL and set up a view plus a receiver that redraws it on that broadcast.
 */
package de.dalvitor.securitynews.net.service;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import de.dalvitor.securitynews.net.util.ServerUrl;
import de.dalvitor.securitynews.util.Logger;
import de.dalvitor.securitynews.util.Logo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LogoService extends IntentService {

    // --------------------------------------------------------------------
    // C L A S S _ C O N S T A N T S (public)
    // --------------------------------------------------------------------

    public static final String INTENT_LOGO_UPDATE = "de.dalvitor.securitynews.UPDATE_LOGO";

    // --------------------------------------------------------------------
    // C L A S S _ C O N S T A N T S (private)
    // --------------------------------------------------------------------

    private static final String LOG_TAG = LogoService.class.getSimpleName();
    /**
     * Compared with differences of System.currentTimeMillis, so the unit is milliseconds.
     */
    private static final long UPDATE_INTERVAL = 1440000L; // 24 Minuten
    /**
     * Wall-clock time at which updateIfRequired last started an update; it throttles later starts.
     */
    private static final String PREF_LOGO_LAST_UPDATED = "logoLastUpdated";
    /**
     * Server Last-Modified of logo.json in epoch milliseconds, sent back as If-Modified-Since.
     */
    private static final String PREF_LOGO_LAST_MODIFIED = "logoLastModified";
    private static final String FIELD_EXPIRES = "expires";
    private static final String FIELD_ACTION_URL = "action_url";

    // --------------------------------------------------------------------
    // Konstruktoren
    // --------------------------------------------------------------------

    /** Creates an IntentService */
    public LogoService() {
        super(LOG_TAG);
    }

    // --------------------------------------------------------------------
    // IntentService
    // --------------------------------------------------------------------

    @Override
    protected void onHandleIntent(Intent intent) {
        // The two actions are tested by separate ifs, and "getLogo".equals(action) avoids a
        // NullPointerException when the extra is missing; any other value does nothing.
        String action = intent.getStringExtra("action");
        Logger.i(LOG_TAG, "action: " + action);

        if("getLogo".equals(action)) {
            final String jsonString = intent.getStringExtra("json");
            if(jsonString != null) {
                try {
                    JSONObject json = new JSONObject(jsonString);
                    // getLong and getString throw JSONException when a field is absent or has the
                    // wrong type, so the catch below then skips the whole download.
                    long expires = json.getLong(FIELD_EXPIRES);
                    String actionURL = json.getString(FIELD_ACTION_URL);
                    try {
                        DefaultHttpClient httpClient = new DefaultHttpClient();
                        // The query carries the screen density in dpi and the device, model and
                        // product names joined by spaces and URL-encoded.
                        HttpGet httpGet = new HttpGet(ServerUrl.of("https://www.newsportal.example/barometer12/clients/android/1/barometer-android/www/logo.php?s=a&dpi=" + this.getResources().getDisplayMetrics().densityDpi + "&model=" + URLEncoder.encode(Build.DEVICE + " " + Build.MODEL + " " + Build.PRODUCT)));
                        HttpResponse response = httpClient.execute(httpGet);
                        HttpEntity httpEntity = response.getEntity();
                        long length = httpEntity.getContentLength();
                        InputStream inputStream = httpEntity.getContent();
                        BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                        // Opening the output stream truncates the existing logo file, so the old
                        // image is gone even if the download below stops midway.
                        FileOutputStream fileOutputStream = new FileOutputStream(Logo.getLogoFile(this.getBaseContext()));
                        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
                        long start = System.currentTimeMillis();
                        // bei unbekannter Länge (-1) oder 0 den vollen Puffer verwenden
                        byte[] puffer = new byte[length > 0 ? (int) Math.min(8096L, length) : 8096];
                        int len;
                        try {
                            while ((len = bufferedInputStream.read(puffer)) != -1) {
                                bufferedOutputStream.write(puffer, 0, len);
                            }
                        } finally {
                            bufferedInputStream.close();
                            // Closing the buffered stream flushes its last bytes to the file.
                            bufferedOutputStream.close();
                        }
                        Logger.i(LOG_TAG, "took " + (System.currentTimeMillis() - start) + "ms.");
                        // Reached only after both streams are closed; an IOException anywhere
                        // above skips the metadata update, the cache clear and the broadcast.
                        Logo.updateLogoData(this.getBaseContext(), expires, actionURL);
                        Logo.clearCache();

                        // Receivers registered by setupViewAndReceiver reload the logo when this
                        // arrives.
                        this.sendBroadcast(new Intent(INTENT_LOGO_UPDATE));
                    } catch (IOException e) {
                        Logger.e(LOG_TAG, "Could not download logo: " + e.toString());
                    }
                } catch (JSONException e) {
                    Logger.e(LOG_TAG, "Could not parse JSON: " + jsonString + "\n" + e.toString());
                }
            }
        }

        if("update".equals(action)) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
            long lastUpdate = preferences.getLong(PREF_LOGO_LAST_MODIFIED, 0);
            Logger.i(LOG_TAG, "lastUpdate: " + lastUpdate);

            DefaultHttpClient httpClient = new DefaultHttpClient();

            HttpGet httpGet = new HttpGet(ServerUrl.of("https://www.newsportal.example/barometer12/clients/android/1/barometer-android/www/logo.json"));
            // With nothing stored yet, lastUpdate is 0 and the header carries the epoch date, so
            // any server copy counts as modified.
            String lastModified = DateUtils.formatDate(new Date(lastUpdate), "EEE, d MMM yyyy HH:mm:ss 'GMT'");
            httpGet.addHeader("If-Modified-Since", lastModified);
            try {
                HttpResponse response = httpClient.execute(httpGet);
                int statusCode = response.getStatusLine().getStatusCode();
                Logger.i(LOG_TAG, "get logo.json: " + statusCode);

                // Any other status, such as 304 Not Modified, leaves the file and the stored time
                // unchanged.
                if(statusCode == HttpStatus.SC_OK) { // == 200
                    Header lastModifiedHeader = response.getHeaders("last-modified")[0];
                    Logger.i(LOG_TAG, "lastModified: " + lastModifiedHeader.getValue());

                    // Calls the getLogo branch synchronously on this same worker thread instead of
                    // queueing a new intent, so that branch finishes before the timestamp below is
                    // written.
                    onHandleIntent(new Intent()
                                    .putExtra("action", "getLogo")
                                    .putExtra("json", EntityUtils.toString(response.getEntity(), "UTF-8"))
                    );
                    // getLogo catches its own IO and JSON errors, so this timestamp is stored even
                    // when that download did not succeed; it is skipped only if reading the body
                    // or parsing the date throws.
                    preferences
                            .edit()
                            .putLong(PREF_LOGO_LAST_MODIFIED, DateUtils.parseDate(lastModifiedHeader.getValue()).getTime())
                            .commit();
                }
            } catch (IOException e) {
                Logger.e(LOG_TAG, "Could not download logo data: " + e.toString());
            } catch(DateParseException e) {
                Logger.e(LOG_TAG, "Could not parse modified date of downloaded logo.");
            }
        }
    }

    // --------------------------------------------------------------------
    // M E T H O D S      (public)
    // --------------------------------------------------------------------

    public static void update(Context ctx) {
        // Only queues the work; the download runs later on the service's worker thread.
        ctx.startService(new Intent(ctx, LogoService.class).putExtra("action", "update"));
    }

    public static void updateIfRequired(Context ctx) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Example: a last start 1,200,000 ms ago is below 1,440,000, so no update happens; a
        // missing preference always leads to an update.
        if(!preferences.contains(PREF_LOGO_LAST_UPDATED) || System.currentTimeMillis() - preferences.getLong(PREF_LOGO_LAST_UPDATED, 0) >= UPDATE_INTERVAL) {
            Logger.i(LOG_TAG, "Last logo update was more than " + UPDATE_INTERVAL + "ms ago.");
            update(ctx);
            // The time is recorded when the service is started, not when the download succeeds, so
            // a failed attempt also waits a full interval.
            preferences.edit().putLong(PREF_LOGO_LAST_UPDATED, System.currentTimeMillis()).commit();
        } else {
            Logger.i(LOG_TAG, "Last logo update was less than " + UPDATE_INTERVAL + "ms ago. Not updating.");
        }
    }

    private static void refreshImageView(final Context ctx, final ImageView iv, final Logo l) {
        long now = new Date().getTime();
        Logger.i(LOG_TAG, "expires " + l.expires + ", now: " + now);
        // expires is compared with Date.getTime, so it is read as epoch milliseconds; an expired
        // or zero value clears the image and the click handler.
        if(now < l.expires) {
            final Uri url = Uri.parse(l.actionURL);
            iv.setImageDrawable(l.bitmapDrawable);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens actionURL with whichever app handles ACTION_VIEW for that URI.
                    ctx.startActivity(new Intent(Intent.ACTION_VIEW).setData(url));
                }
            });
        } else {
            iv.setImageDrawable(null);
            iv.setOnClickListener(null);
        }
    }

    public static BroadcastReceiver setupViewAndReceiver(final Context ctx, final ImageView iv) {

        // The view is filled from the current data at once, before any broadcast arrives.
        refreshImageView(ctx, iv, Logo.getLogo(ctx));

        BroadcastReceiver br = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                new AsyncTask<Void, Void, Logo>() {
                    @Override
                    protected Logo doInBackground(Void... params) {
                        // Loading runs off the main thread; onPostExecute then updates the view on
                        // the main thread.
                        return Logo.getLogo(context);
                    }

                    @Override
                    protected void onPostExecute(Logo result) {
                        refreshImageView(context, iv, result);
                    }
                }.execute();
            }
        };
        // Registered on ctx; the caller gets the receiver back so it can unregister it from the
        // same context.
        ctx.registerReceiver(br, new IntentFilter(INTENT_LOGO_UPDATE));
        return br;
    }

    @Deprecated
    public static String logoHash(Context ctx) {
        String hash = null;
        // try-with-resources closes the file stream on every path, including the exceptions
        // swallowed below.
        try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(Logo.getLogoFile(ctx)))) {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            byte[] bytes = new byte[8192];
            int byteCount;
            // Reads 8192-byte chunks until read returns -1, which the > 0 test also stops on.
            while ((byteCount = in.read(bytes)) > 0) {
                digester.update(bytes, 0, byteCount);
            }
            byte[] digest = digester.digest();
            StringBuilder sb = new StringBuilder();
            for (byte digestByte : digest) {
                // Masking with 0xFF maps negative bytes to 0–255, and single-digit results get a
                // leading zero, e.g. 0x0A becomes "0a", so the 16-byte digest always yields 32 hex
                // characters.
                String hexByte = Integer.toHexString(digestByte & 0xFF);
                if (hexByte.length() == 1) {
                    sb.append('0');
                }
                sb.append(hexByte);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | IOException e) {}
        // Reached only when the algorithm is unavailable or reading fails, and then returns null.
        return hash;
    }
}
