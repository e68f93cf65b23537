/*
 * Writes batches of ads into the werbung table and reads back the largest stored ad timestamp.
 * Both methods lock the helper returned by SecurityNewsDBHelper.getHelper, open the writable
 * database inside that lock and close it before leaving. Calls that share that helper therefore
 * run one at a time.
 */
package de.dalvitor.securitynews.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.dalvitor.securitynews.dto.AdDTO;
import de.dalvitor.securitynews.util.Utilities;

/**
 * Database operations for ads.
 */
public class AdDataSource {
    private static final String LOG_TAG = AdDataSource.class.getSimpleName();
    /**
     * The helper to interact with the android database.
     */
    private SecurityNewsDBHelper dbHelper;
    /**
     * Columns of the ad table.
     */
    private String[] columnsAdTable = {"id", "title", "content",
            "date", "timestamp", "adUrl", "isPublished"};

    /**
     * Constructor.
     *
     * @param context the application context
     */
    public AdDataSource(final Context context) {
        dbHelper = SecurityNewsDBHelper.getHelper(context);
    }

    /**
     * Add an array of ads to the database.
     *
     * @param adList the ads
     */
    public void addAdArray(final AdDTO[] adList) {
        // Locking the helper stops other methods that lock the same helper from closing the
        // database while the batch is written.
        synchronized (dbHelper) {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            // One compiled statement serves every ad. INSERT OR REPLACE turns a uniqueness
            // conflict into a replacement of the old row instead of an error.
            SQLiteStatement stmt = database
                    .compileStatement("INSERT OR REPLACE INTO werbung (id, title, content, date, timestamp, adUrl, isPublished) VALUES (?, ?, ?, ?, ?, ?, ?);");
            try {
                // All seven parameters are bound again for each ad, so no value carries over.
                // bindString rejects null, so title, content, date and adUrl must be set.
                for (AdDTO ad : adList) {
                    stmt.bindLong(1, ad.id);
                    stmt.bindString(2, ad.title);
                    stmt.bindString(3, ad.content);
                    stmt.bindString(4, ad.date);
                    stmt.bindLong(5, ad.dateTS);
                    stmt.bindString(6, ad.adUrl);
                    stmt.bindLong(7, ad.isPublished);
                    stmt.executeInsert();
                    Utilities.logInfo(LOG_TAG,"Werbung hinzugefügt: " + ad.id + ": " + ad.title);
                }
            } finally {
                // The statement and database are released even if an insert throws.
                stmt.close();
                database.close();
            }
        }
    }

    /**
     * Get the timestamp of the last ad.
     *
     * @return the ad timestamp.
     */
    public int getLastAdTS() {
        synchronized (dbHelper) {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            // An aggregate without GROUP BY returns exactly one row, which moveToFirst selects.
            Cursor cursor = database.rawQuery("select max(timestamp) from werbung",
                    null);
            cursor.moveToFirst();
            database.close();
            Utilities.logWarning(LOG_TAG,"Lock ende.");
            int result = cursor.getInt(0);
            cursor.close();
            return result;
        }
    }

}
