/*
 * Stores barometer rows and reads them back as BarometerDTO objects, filtered by the enabled flag,
 * the risk level and the category. Each public method locks the helper from
 * SecurityNewsDBHelper.getHelper, opens the writable database, runs one query or statement, and
 * closes the database before the lock is released. The reads share cursorToBarometer, which maps
 * the first fourteen columns by position, so each query that feeds it must return the columns in
 * columnsBaroTable order first. Every read skips rows with risklevel -1. Relative risk, used for
 * sorting and averaging, is risklevel divided by levels.
 */
package de.dalvitor.securitynews.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.dalvitor.securitynews.dto.BarometerDTO;
import de.dalvitor.securitynews.util.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Database operations for the barometer.
 */
public class BarometerDataSource {

    private static final String LOG_TAG = BarometerDataSource.class.getSimpleName();
    private SecurityNewsDBHelper dbHelper;
    /**
     * This is the projection for getEnabledBarometers. Its order fixes the positions
     * cursorToBarometer reads, from barometerID at index 0 to timedOut at index 13.
     */
    private String[] columnsBaroTable = {"barometerID", "name", "shortName",
            "home", "infoLink", "levels", "enabled", "catID",
            "timeout_override", "tstamp", "risklevel", "trend",
            "previousTimestamp", "timedOut"};

    /**
     * Constructor.
     *
     * @param context the application context
     */
    public BarometerDataSource(final Context context) {
        dbHelper = SecurityNewsDBHelper.getHelper(context);
    }

    /**
     * Delete the whole barometer table.
     */
    public void deleteData() {
        synchronized (dbHelper) {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            // A null where clause deletes every row of the table.
            database.delete("barometer", null, null);
            database.close();
            Utilities.logWarning(LOG_TAG, "Lock ende.");
        }
    }

    /**
     * Get the barometers by cat.
     *
     * @param cat the cat
     * @return the list of barometers
     */
    public List<BarometerDTO> getBarometerByCategory(final int cat) {
        List<BarometerDTO> filteredBaros;
        synchronized (dbHelper) {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            filteredBaros = new ArrayList<BarometerDTO>();
            // The CAST to REAL prevents integer division: risklevel 3 with levels 5 gives prozent
            // 0.6 instead of 0. The int category is concatenated, so cat 2 becomes "catID in (2)".
            // Rows with timedOut 0 come first, each group ordered by highest prozent. prozent
            // follows the table's own columns, so cursorToBarometer never reads it.
            Cursor cr = database
                    .rawQuery(
                            "SELECT * , CAST(risklevel as REAL) / levels as prozent FROM barometer WHERE catID in ("
                                    + cat
                                    + ") AND enabled = 1 AND risklevel > -1 ORDER BY timedOut ASC, prozent DESC",
                            null);
            // On an empty result the cursor is already after the last row, so the loop is skipped
            // and an empty list is returned.
            cr.moveToFirst();
            while (!cr.isAfterLast()) {
                BarometerDTO baroItem = cursorToBarometer(cr);
                filteredBaros.add(baroItem);
                cr.moveToNext();
            }
            database.close();
            cr.close();
            Utilities.logWarning(LOG_TAG, "Lock ende.");
        }

        Utilities.logInfo(LOG_TAG, filteredBaros.size()
                + " News mit getBarometerByCategory() rausgeholt.");

        // The list is sorted again by BarometerDTO's natural ordering, which replaces the order
        // the query's ORDER BY produced.
        Collections.sort(filteredBaros);
        return filteredBaros;
    }

    /**
     * Get the average of a risk levels of all barometers in a cat.
     *
     * @param cat the cat
     * @return the average
     */
    public float getBarometerCatAverage(final int cat) {
        synchronized (dbHelper) {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            // Averages risklevel/levels over the category's enabled barometers that have a risk
            // level; for example 2/4 and 3/4 average to 0.625. Unlike getBarometerByCategory, this
            // also leaves out timed-out barometers.
            Cursor cr = database.rawQuery(
                    "SELECT AVG(CAST(risklevel as REAL) / levels)"
                            + " FROM barometer WHERE catID in (" + cat
                            + ") AND risklevel > -1"
                            + " AND enabled = 1 AND timedOut = 0", null);
            cr.moveToFirst();
            database.close();
            float result = cr.getFloat(0);
            cr.close();
            Utilities.logWarning(LOG_TAG, "Lock ende.");
            return result;
        }
    }

    /**
     * Get the list of enabled barometers that have a risk level.
     *
     * @return the list of barometers
     */
    public List<BarometerDTO> getEnabledBarometers() {
        List<BarometerDTO> allBarometer = new ArrayList<BarometerDTO>();
        synchronized (dbHelper) {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            // No ordering is requested, so the rows come back in whatever order the database
            // yields them.
            Cursor cursor = database.query("barometer", columnsBaroTable,
                    "enabled = 1 AND risklevel > -1", null, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                BarometerDTO barometerItem = cursorToBarometer(cursor);
                allBarometer.add(barometerItem);
                cursor.moveToNext();
            }
            database.close();
            cursor.close();
            Utilities.logWarning(LOG_TAG, "Lock ende.");
        }
        Utilities.logInfo(LOG_TAG, allBarometer.size()
                + " BarometerItems mit getEnabledBarometers() rausgeholt.");
        return allBarometer;
    }

    /**
     * Insert a single barometer into the database.
     *
     * @param barometerItem the barometer
     */
    private void addBarometer(final BarometerDTO barometerItem) {
        synchronized (dbHelper) {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            // The fourteen placeholders follow the column list, so parameter n must carry the
            // value for the nth listed column.
            SQLiteStatement stmt = database
                    .compileStatement("INSERT OR REPLACE"
                            + " INTO barometer (barometerID, name, shortName, home, infoLink, "
                            + "levels, enabled, catID, timeout_override, tstamp, risklevel, trend,"
                            + " previousTimestamp, timedOut) VALUES"
                            + " (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");

            stmt.bindLong(1, barometerItem.barometerID);
            stmt.bindString(2, barometerItem.name);
            stmt.bindString(3, barometerItem.shortName);
            stmt.bindString(4, barometerItem.home);
            stmt.bindString(5, barometerItem.infoLink);
            stmt.bindLong(6, barometerItem.levels);

            stmt.bindLong(7, barometerItem.enabled);
            stmt.bindLong(8, barometerItem.catID);
            stmt.bindLong(9, barometerItem.timeout_override);
            // tstamp is the column whose maximum getLastBaroTS returns.
            stmt.bindLong(10, barometerItem.tstamp);
            stmt.bindLong(11, barometerItem.risklevel);
            stmt.bindLong(12, barometerItem.trend);
            stmt.bindLong(13, barometerItem.previousTimestamp);
            // The DTO field timed_out is stored in the timedOut column, which the category queries
            // filter and sort on.
            stmt.bindLong(14, barometerItem.timed_out);
            stmt.executeInsert();
            database.close();
            Utilities.logWarning(LOG_TAG, "Lock ende.");
        }
    }

    /**
     * Convert a cursor position to a barometer.
     *
     * @param cursor the cursor
     * @return the barometer
     */
    private BarometerDTO cursorToBarometer(final Cursor cursor) {
        // Columns are read by position, not by name, so the cursor's columns 0 to 13 must be in
        // columnsBaroTable order.
        BarometerDTO barometer = new BarometerDTO();

        barometer.barometerID = cursor.getInt(0);
        barometer.name = cursor.getString(1);
        barometer.shortName = cursor.getString(2);
        barometer.home = cursor.getString(3);
        barometer.infoLink = cursor.getString(4);
        barometer.levels = cursor.getInt(5);
        barometer.enabled = cursor.getInt(6);
        barometer.catID = cursor.getInt(7);
        barometer.timeout_override = cursor.getInt(8);
        barometer.tstamp = cursor.getInt(9);
        barometer.risklevel = cursor.getInt(10);
        barometer.trend = cursor.getInt(11);
        barometer.previousTimestamp = cursor.getInt(12);
        barometer.timed_out = cursor.getInt(13);

        return barometer;
    }

    /**
     * Get the timestamp of the last entry in the baro table.
     *
     * @return the last timestamp
     */
    public int getLastBaroTS() {
        synchronized (dbHelper) {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            // The aggregate returns exactly one row even on an empty table, so moveToFirst lands
            // on it.
            Cursor cursor = database.rawQuery(
                    "select max(tstamp) from barometer", null);
            cursor.moveToFirst();
            database.close();
            int result = cursor.getInt(0);
            cursor.close();
            Utilities.logWarning(LOG_TAG, "Lock ende.");
            return result;
        }
    }

    /**
     * Add an array of barometers to the database.
     *
     * @param baroArray the barometer array
     */
    public void addBarometerArray(final BarometerDTO[] baroArray) {
        synchronized (dbHelper) {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            SQLiteStatement stmt = database
                    .compileStatement("INSERT OR REPLACE"
                            + " INTO barometer (barometerID, name, shortName, home, infoLink, "
                            + "levels, enabled, catID, timeout_override, tstamp, risklevel, trend,"
                            + " previousTimestamp, timedOut) VALUES"
                            + " (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
            // One compiled statement serves every barometer, and all fourteen parameters are bound
            // again before each insert, so nothing carries over between rows. bindString rejects
            // null, so name, shortName, home and infoLink must be set.
            for (BarometerDTO barometerItem : baroArray) {
                stmt.bindLong(1, barometerItem.barometerID);
                stmt.bindString(2, barometerItem.name);
                stmt.bindString(3, barometerItem.shortName);
                stmt.bindString(4, barometerItem.home);
                stmt.bindString(5, barometerItem.infoLink);
                stmt.bindLong(6, barometerItem.levels);
                stmt.bindLong(7, barometerItem.enabled);
                stmt.bindLong(8, barometerItem.catID);
                stmt.bindLong(9, barometerItem.timeout_override);
                stmt.bindLong(10, barometerItem.tstamp);
                stmt.bindLong(11, barometerItem.risklevel);
                stmt.bindLong(12, barometerItem.trend);
                stmt.bindLong(13, barometerItem.previousTimestamp);
                stmt.bindLong(14, barometerItem.timed_out);
                stmt.executeInsert();
            }
            database.close();
            Utilities.logWarning(LOG_TAG, "Lock ende.");
        }
    }

}
