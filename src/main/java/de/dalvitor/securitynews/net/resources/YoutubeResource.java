/*
 * Fetches a JSON document in the background and hands the caller either the fresh body or the copy
 * cached in the default shared preferences. doInBackground compares the server's Last-Modified
 * time with the stored one and downloads only when the server's time is newer. onPostExecute
 * caches a non-empty result and passes it to the abstract onStart. When nothing new arrived or the
 * fetch failed, it passes the cached copy instead. Subclasses implement onStart and start the task
 * with execute().
 */
package de.dalvitor.securitynews.net.resources;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import de.dalvitor.securitynews.net.util.ServerUrl;
import de.dalvitor.securitynews.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Liefert die Youtube JSON Datei und stellt Methoden zur Speicherung bereit.
 */

public abstract class YoutubeResource extends AsyncTask<Void, Void, String>{

    private static final String LOG_TAG = YoutubeResource.class.getSimpleName();

    private static final String JSON_URL = "https://www.newsportal.example/fileadmin/sn/yt.json";

    /**
     * Preference keys for the stored server timestamp (a long) and the cached JSON body (a
     * string).
     */
    private static final String LAST_MODIFIED = "youtube_last_modified";
    private static final String JSON = "youtube_json";

    private Context context;

    private SharedPreferences sharedPreferences;
    /**
     * One editor is created in the constructor and reused by every save call, each of which
     * commits right away.
     */
    private SharedPreferences.Editor editor;

    public YoutubeResource(Context context) {

        this.context = context;
        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.editor = sharedPreferences.edit();
    }

    @Override
    protected String doInBackground(Void... parms) {

        String streamAsString = "";
        HttpURLConnection conn = null;

        try{
            URL url = new URL(ServerUrl.of(JSON_URL));
            conn = (HttpURLConnection) url.openConnection();

            // HttpURLConnection reports 0 when the server sends no Last-Modified header; the
            // stored default is also 0, so isNew returns false and nothing is downloaded.
            long lastModifiedFromServer = conn.getLastModified();

            // The server timestamp is stored only after the body below has been read in full.
            if(isNew(lastModifiedFromServer)){

                InputStream in = (InputStream) conn.getContent();

                Reader reader = new InputStreamReader(in);
                BufferedReader buffer = new BufferedReader(reader);

                String line = buffer.readLine();
                while(line != null){

                    // Lines are joined without the line breaks between them.
                    streamAsString += line;
                    line = buffer.readLine();
                }
                buffer.close();
                saveLong(LAST_MODIFIED, lastModifiedFromServer);

                Logger.i(LOG_TAG, "Neue Youtube Resourcen erhalten");
            }
        }catch (IOException e){
            // A partly read body is dropped, so onPostExecute falls back to the cached JSON.
            streamAsString = "";
            Logger.e(LOG_TAG, "Youtube Resource Exception: " + e.getMessage());
        }finally{
            if(conn != null){
                conn.disconnect();
            }
        }

        // Empty when the content was not newer or the fetch failed; onPostExecute treats both
        // cases alike.
        return streamAsString;
    }

   @Override
    public void onPostExecute(String json){

       // Runs on the main thread. A fresh body is stored under youtube_json before onStart sees
       // it, so a later run that finds nothing newer can serve it from the cache.
       if(!json.isEmpty()){
           save(JSON, json);
           onStart(json);
       }else{
           // If nothing was ever cached, load returns "", so onStart gets an empty string rather
           // than null.
           onStart(load(JSON));
       }

    }

    /**
     * Anstelle von onPostExecute()
     * @param json
     * Neu geladenes oder zwischengespeichertes JSON, ist nicht null
     */

    public abstract void onStart(String json);

    private boolean isNew(long lastModified) {

        boolean isNew = false;

        long comparingLastModified = loadLong(LAST_MODIFIED);

        // Strictly greater: an equal timestamp, e.g. server 1000 and stored 1000, counts as
        // unchanged.
        if (lastModified > comparingLastModified) {
            isNew = true;
        }

        return isNew;
    }

    private void save(String key, String value){

        editor.putString(key, value);
        editor.commit();
    }

    private void saveLong(String key, long value){

        editor.putLong(key, value);
        editor.commit();
    }

    private String load(String key){

        return sharedPreferences.getString(key, "");
    }

    private long loadLong(String key){

        return sharedPreferences.getLong(key, 0);
    }
}
