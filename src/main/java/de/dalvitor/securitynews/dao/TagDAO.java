/*
 * Stores tags in the SQLite "tag" table and reads them back by provider. Inserting a tag that is
 * not hidden also marks it as selected through ChanProvPrefManager. Every database method locks on
 * dbHelper, opens the database, does its work and closes it before giving up the lock. The read
 * methods turn each row into a TagDTO with cursorToTagDTO.
 */
package de.dalvitor.securitynews.dao;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.dalvitor.securitynews.dto.TagDTO;
import de.dalvitor.securitynews.manager.ChanProvPrefManager;
import de.dalvitor.securitynews.util.Logger;

import java.util.ArrayList;

public class TagDAO {

    private static final String LOG_TAG = TagDAO.class.getSimpleName();
    /**
     * Created lazily on the first insert of a tag that is not hidden, then reused by later inserts
     * on this instance.
     */
    private ChanProvPrefManager prefManager;
    private Context context;
    private SecurityNewsDBHelper dbHelper;
    private SharedPreferences pref;

    public TagDAO(Context ctx) {
        this.context = ctx;
        this.dbHelper = SecurityNewsDBHelper.getHelper(context);
    }

    /**
     * Returns false only when insertWithOnConflict reports -1. With CONFLICT_REPLACE, a row that
     * breaks a uniqueness constraint replaces the stored row instead of making the insert fail.
     * isHidden is stored as 1 or 0.
     */
    public boolean insertTag(TagDTO tag) {
        boolean ok = true;
        long result;

        // All database methods here lock the same helper object, so one call's close cannot run
        // while another call is still using the database.
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("id", tag.id);
            cv.put("name", tag.name);
            cv.put("provider", tag.provider);
            cv.put("isHidden", tag.isHidden ? 1 : 0);

            result = db.insertWithOnConflict("tag", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            db.close();
        }

        // wenn Tag nicht hidden, zu den shared preferences hinzufügen
        if (!tag.isHidden) {            
        	// This runs after the lock is released, so preference writes never hold the database
        	// lock.
        	if (prefManager == null) {
        		prefManager = new ChanProvPrefManager(context);
        	}
        	
        	boolean idPutted = prefManager.putTagSelectedStateIfNotExists(tag.id, true);
        	
        	// The log line runs only when the preference manager reports that it stored a value.
        	if (idPutted) {
        		Logger.i(LOG_TAG, "\"" + tag.name + "\" wurde den SharedPreferences als selektiert hinzugefügt.");        		
        	}
        }
        // ok is never changed, so any result other than -1 returns true.
        return result == -1 ? false : ok;
    }

    /**
     * Inserts the tags one by one, so each tag takes the lock and opens and closes the database on
     * its own. The logged count covers only inserts that returned true.
     */
    public void insertTags(ArrayList<TagDTO> tags) {
        int count = 0;

        for (TagDTO tag : tags) {
            if (insertTag(tag)) {
                count++;
            }
        }
        Logger.i(LOG_TAG, "SQLITE", count + " Tags wurden hinzugefügt.");
    }

    /**
     * Returns null rather than an empty list when no row has this provider, so callers must check
     * for null.
     */
    public ArrayList<TagDTO> getTagsForProviderId(int provider) {
        ArrayList<TagDTO> result = null;

        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cr = db.query("tag", // tabelle
                    null, // alle Spalten
                    "provider = ?", // WHERE
                    new String[] {Integer.toString(provider)}, // WHERE provider = ?
                    null, // GROUP BY
                    null, // HAVING
                    null); // ORDER BY

            // wenn mind. ein Treffer, ergebnis-ArrayList initialisieren
            if (cr.getCount() > 0) {
                result = new ArrayList<TagDTO>();
                TagDTO t;
                // Puts the cursor on the first row and walks until it passes the last one. The
                // count check above makes sure at least one row exists.
                cr.moveToFirst();
                while (!cr.isAfterLast()) {
                    t = cursorToTagDTO(cr);
                	result.add(t);
                    Logger.i(LOG_TAG, "SQLITE", t.toString());
                    cr.moveToNext();
                }
            }
            cr.close();
            db.close();
            Logger.i(LOG_TAG, "SQLITE", "Es wurden " + (result != null ? result.size() : " keine ") + " Tags gefunden.");
        }
        
        return result;
    }

    /**
     * Same as getTagsForProviderId, but keeps only rows with isHidden = 0, which matches the 0
     * that insertTag writes for visible tags. It also returns null when nothing matches.
     */
    public ArrayList<TagDTO> getEnabledTagsForProviderId(int provider) {
        ArrayList<TagDTO> result = null;

        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cr = db.query("tag",
                    null, // alle Spalten
                    "provider = ? AND isHidden = ?",
                    new String[] {Integer.toString(provider), Integer.toString(0)},
                    null, // GROUP BY
                    null, // HAVING
                    null); // ORDER BY

            // wenn mind. ein Treffer, ergebnis-ArrayList initialisieren
            if (cr.getCount() > 0) {
                result = new ArrayList<TagDTO>();
                TagDTO t;
                cr.moveToFirst();
                while (!cr.isAfterLast()) {
                    t = cursorToTagDTO(cr);
                    result.add(t);
                    Logger.i(LOG_TAG, "SQLITE", t.toString());
                    cr.moveToNext();
                }
            }

            cr.close();
            db.close();
            Logger.i(LOG_TAG, "SQLITE", "Es wurden " + (result != null ? result.size() : " keine ") + " Tags gefunden.");
        }

        return result;
    }

    /**
     * The query passes null for columns, so it returns every column in table order. Indices 0 to 3
     * therefore assume that order is id, name, provider, isHidden. Any stored value other than 0
     * counts as hidden.
     */
    private TagDTO cursorToTagDTO(Cursor cr) {
        TagDTO dto = new TagDTO();
        dto.id = cr.getInt(0);
        dto.name = cr.getString(1);
        dto.provider = cr.getInt(2);
        dto.isHidden = (cr.getInt(3) != 0);

        return dto;
    }

}
