/*
 * Stores news items, their tag links and the news providers in SQLite, and reads them back as DTOs
 * for the app. Every method that opens the database locks the shared helper, opens a connection,
 * runs one statement or transaction, and closes it again. Reads turn each news row into a DTO
 * through cursorToChannelProviderNewsDto. For every row it also looks up the provider through
 * getChannelProviderById and the tag names through getTagNamesForIds, while the outer cursor is
 * still open. Tag names are loaded once into allTagNames on first use. URLs and tag ids are kept
 * as strings joined with a semicolon.
 */
package de.dalvitor.securitynews.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import de.dalvitor.securitynews.dto.ChannelProviderDTO;
import de.dalvitor.securitynews.dto.ChannelProviderNewsDTO;
import de.dalvitor.securitynews.manager.ChanProvPrefManager;
import de.dalvitor.securitynews.model.News;
import de.dalvitor.securitynews.util.Logger;
import de.dalvitor.securitynews.util.Utilities;

import java.util.ArrayList;

/**
 * DAO-Klasse fuer die ChannelProvider-Infos und die News daraus.
 * Die Klasse nimmt die ganzen Daten entgegen und Loescht sie auch wieder.
 */
public class ChannelProviderDAO {

    /** Klassen-Tag um die getaetigten INSERTs etc. zu kennzeichnen. */
    private static final String LOG_TAG = ChannelProviderDAO.class.getSimpleName();

    /**
     * Separator used when splitting the stored url and tags strings. The writers hard-code ";", so
     * both sides must keep the same character.
     */
    private static final char DELIMITER = ';';

    /* Fuer die unterschiedlichen Statements, die bei mehreren SELECTs gebraucht werden. */
    private static final String STMT_GET_SELECTED_NEWS_IDS = "SELECT newsId FROM newsTag WHERE tagId IN ";
    /**
     * The timestamp column is filled from lastModified in getContentValuesForInsertingNews.
     */
    private static final String STMT_GET_LATEST_NEWS_TS = "select max(timestamp) from channelProviderNews";
    /**
     * The placeholder is always bound to "0", so this counts rows whose read flag is zero.
     */
    private static final String STMT_GET_UNREAD_COUNT = "SELECT COUNT(*) FROM channelProviderNews WHERE read = ?";
    /**
     * Used as a subquery, so only news whose providerId has a row in channelProvder are returned.
     */
    private static final String STMT_GET_AVAILABLE_PROVIDER_IDS = "SELECT id FROM channelProvder";

    /** Datenbank-Helfer. */
    private SecurityNewsDBHelper dbHelper;

    /** Context fuer manche DB-Zugriffe. */
    private Context context;

    /**
     * Supplies the selected tag list text that is appended directly after "IN " in
     * STMT_GET_SELECTED_NEWS_IDS, so that text must carry its own parentheses.
     */
    private ChanProvPrefManager prefManager;

    /** Speichert den Tag-Namen und die Tag-ID fuer die DB-Abfragen. */
    private SparseArray<String> allTagNames;

    /**
     * Initialisiert den DB-Helfer und den Preference-Manager.
     *
     * @param ctx
     */
    public ChannelProviderDAO(Context ctx) {
        this.context = ctx;
        // One helper is shared by every caller, and each method here locks it, so reads and writes
        // of different DAO instances do not run at the same time.
        this.dbHelper = SecurityNewsDBHelper.getHelper(this.context);
        this.prefManager = new ChanProvPrefManager(this.context);
        this.allTagNames = new SparseArray<String>();
    }

    /**
     * Fuegt die uebergebenen News in die DB ein.
     *
     * @param news
     */
    public void insertChannelProviderNewsList(ArrayList<ChannelProviderNewsDTO> news) {
        // Counts the items so that one summary line is logged instead of one line per item.
        int i = 0;
        for( ChannelProviderNewsDTO dto : news ) {
            // Each item runs in its own transaction with its own open and close of the database.
            this.insertChannelProviderNews(dto, false);
            ++i;
        }
        Logger.i(LOG_TAG, "SQLITE", "Es wurden " +i+ " News hinzugef\u00fcgt.");
    }

    /**
     * Fuegt die News in die DB ein.
     *
     * @param dto
     * @param showLog Flag, um ein ausfuehrliches Log-Ereignis zu bekommen.
     */
    private void insertChannelProviderNews(ChannelProviderNewsDTO dto, boolean showLog) {
        synchronized( this.dbHelper ) {
            SQLiteDatabase db = this.dbHelper.getWritableDatabase();

            // The news row and its tag links commit together. If any step throws,
            // setTransactionSuccessful is skipped and endTransaction rolls everything back.
            db.beginTransaction();
            try {
                // A news item already stored is updated in place, so it keeps its read and
                // isFavourite flags, which are not in these values. Only a new one is inserted.
                ContentValues values = this.getContentValuesForInsertingNews(dto);
                if( db.update("channelProviderNews", values, "id = ?", new String[]{ Long.toString(dto.id) }) == 0 )
                    db.insertWithOnConflict("channelProviderNews", null,
                            values, SQLiteDatabase.CONFLICT_REPLACE);

                // One ContentValues object is reused for every tag row and cleared after each
                // insert, so no column carries over to the next row.
                ContentValues cv = new ContentValues();
                for( Integer tagId : dto.tags ) {
                    cv.put("newsId", dto.id);
                    cv.put("tagId", tagId);

                    db.insertWithOnConflict("newsTag", null, cv,
                            SQLiteDatabase.CONFLICT_REPLACE);

                    cv.clear();
                }

                db.setTransactionSuccessful();
            }
            catch( Exception e ) {
                // The error is only logged and not rethrown, so a caller cannot tell a failed
                // insert from a successful one.
                Utilities.logError(LOG_TAG, e.getMessage());
            }
            finally {
                // The transaction must end before the connection is closed.
                db.endTransaction();
                db.close();
            }

            if( showLog )
                Logger.i(LOG_TAG, "SQLITE", "News hinzugef\u00fcgt: " + dto.toString());
        }

        // Liest die Tags der News erneut aus; das Ergebnis wird nicht verwendet.
        this.getAllNewsTags(dto.id);
    } // insertChannelProviderNews()

    /**
     * Gibt alle News entsprechend ihrer gesetzten Tag-Filter und abhaengig ob sie nur
     * ungelesene News holen soll.
     *
     * @param unreadOnly Flag, ob nur die ungelesenen News geholt werden sollen.
     * @return Alle News oder die ungelesenen News, die die gesetzten Tags enthalten.
     */
    public ArrayList<News> getChannelProviderNews(boolean unreadOnly) {
        // Stays null when no row matches, so callers must check for null rather than for an empty
        // list.
        ArrayList<News> result = null;
        int unreadNewsCount = 0;

        synchronized( this.dbHelper ) {
            SQLiteDatabase db = this.dbHelper.getReadableDatabase();

            /* Holt die News-Id's, die die gesetzten Tag-Filter beinhalten und holt
            *  dann die News, die allerdings von der abgerufenen ChannelProvider kommen
            *  muessen und anhand ihres Datums sortiert (absteigend)
            */
            String stmtGetSelectedNewsIds = STMT_GET_SELECTED_NEWS_IDS + this.prefManager.getSelectedTags(this.context);

            // The WHERE text is id IN (news ids with a selected tag), then AND read = ? only when
            // unreadOnly is set, then AND providerId IN (known providers). With unreadOnly true
            // the single argument is "0". Rows are sorted by the date column in descending order.
            Cursor cr = db.query("channelProviderNews",
                    null, "id IN (" + stmtGetSelectedNewsIds + ")" + (unreadOnly ? " AND read = ?" : "") +
                            " AND " + "providerId" + " IN (" + STMT_GET_AVAILABLE_PROVIDER_IDS + ")",
                    (unreadOnly ? new String[]{Integer.toString(0)} : null),
                    null, null, "date DESC");

            if( cr.getCount() > 0 ) {
                result = new ArrayList<News>();
                cr.moveToFirst();

                News dto;
                while( !cr.isAfterLast() ) {
                    // Mapping a row runs more queries for the provider and the tag names while
                    // this cursor stays open.
                    dto = this.cursorToChannelProviderNewsDto(cr);
                    // When unreadOnly is true every row is unread, so this count equals the list
                    // size.
                    if( !dto.read )
                        ++unreadNewsCount;

                    result.add(dto);
                    cr.moveToNext();
                }
            }

            cr.close();
            db.close();
        }
        Logger.i(LOG_TAG, "SQLITE", "Es wurden " +
                (result == null ? "keine News" : result.size() + " (ungelesen: " + unreadNewsCount + ")") +
                " gefunden.");

        return result;

    } // getChannelProviderNews

    /**
     * Returns every unread news item, newest date first. Tags and the provider table are ignored,
     * and the result is null when there are none.
     */
    public ArrayList<News> getAllUnreadChannelProviderNews() {
        ArrayList<News> result = null;

        synchronized( this.dbHelper ) {
            SQLiteDatabase db = this.dbHelper.getReadableDatabase();

            Cursor cr = db.query(
                    "channelProviderNews", null,
                    "read = ?", new String[] { Integer.toString(0) }, null, null,
                    "date DESC");

            if( cr.getCount() > 0 ) {
                result = new ArrayList<News>();
                cr.moveToFirst();

                while( !cr.isAfterLast() ) {
                    result.add( this.cursorToChannelProviderNewsDto(cr) );
                    cr.moveToNext();
                }
            }

            cr.close();
        }
        Logger.i(LOG_TAG, "SQLITE", "Es wurden " + (result == null ? "keine News" : result.size()) +
                " gefunden.");

        return result;
    }

    /**
     * Counts unread news that carry a selected tag. Unlike getChannelProviderNews, it does not
     * require the provider to exist.
     */
    public int getUnreadNewsCount() {
        int unreadNewsCount = 0;

        synchronized( this.dbHelper ) {
            SQLiteDatabase db = this.dbHelper.getReadableDatabase();

            String stmtSelectNewsId = STMT_GET_SELECTED_NEWS_IDS + this.prefManager.getSelectedTags(this.context);
            Cursor cr = db.rawQuery("SELECT COUNT(id)" +
                    " FROM channelProviderNews WHERE id" +
                    " IN (" + stmtSelectNewsId + ")" +
                    " AND read = ?", new String[] { Integer.toString(0) });

            // COUNT without GROUP BY always yields exactly one row, so this branch always runs.
            if( cr.getCount() > 0 ) {
                cr.moveToFirst();
                unreadNewsCount = cr.getInt(0);
            }

            cr.close();
            db.close();
        }
        Logger.i(LOG_TAG, "SQLITE", "Es wurden " + unreadNewsCount + " ungelesene News gefunden.");

        return unreadNewsCount;
    }

    /**
     * Zaehlt alle ungelesenen News, unabhaengig von den gesetzten Tags.
     *
     * @return Gibt die Anzahl der ungelesenen Nachrichten zurueck.
     */
    public int getAllUnreadNewsCount() {
        // Counts over the whole table, so news of any tag or provider is included.
        int result = 0;

        synchronized( this.dbHelper ) {
            SQLiteDatabase db = this.dbHelper.getReadableDatabase();

            Cursor cr = db.rawQuery(STMT_GET_UNREAD_COUNT,
                    new String[] { Integer.toString(0) });

            if( cr.getCount() > 0 ) {
                cr.moveToFirst();

                result = cr.getInt(0);
            }

            db.close();
            cr.close();
        }
        Logger.i(LOG_TAG, "SQLITE", result +" ungelesene Nachrichten vorhanden.");

        return result;
    }

    /**
     * Returns rows whose isFavourite is 1, newest date first, or null when there are none.
     */
    public ArrayList<News> getFavouriteChannelProviderNews() {
        ArrayList<News> result = null;

        synchronized( this.dbHelper ) {
            SQLiteDatabase db = this.dbHelper.getReadableDatabase();

            Cursor cr = db.query(
                    "channelProviderNews", null,
                    "isFavourite = ?", new String[] { Integer.toString(1) }, null, null,
                    "date DESC");

            if( cr.getCount() > 0 ) {
                result = new ArrayList<News>();
                cr.moveToFirst();

                while( !cr.isAfterLast() ) {
                    result.add( this.cursorToChannelProviderNewsDto(cr) );
                    cr.moveToNext();
                }
            }

            db.close();
            cr.close();
        }

        return result;
    }

    /**
     * Holt zu einer Provider-ID alle News (Nutzerunabhaengig).
     *
     * @param id
     * @return Liefert alle News zurueck, die der Provider besitzt.
     */
    public ArrayList<News> getNewsForProvider(int id) {
        // No sort order is given, so rows come back in the order SQLite returns them.
        ArrayList<News> result = null;

        synchronized( this.dbHelper ) {
            SQLiteDatabase db = this.dbHelper.getReadableDatabase();

            Cursor cr = db.query(
                    "channelProviderNews", null,
                    "providerId = ?", new String[] { Integer.toString(id) }, null, null, null);

            if( cr.getCount() > 0 ) {
                result = new ArrayList<News>();
                cr.moveToFirst();

                while( !cr.isAfterLast() ) {
                    result.add( this.cursorToChannelProviderNewsDto(cr) );
                    cr.moveToNext();
                }
            }

            cr.close();
        }
        Logger.i(LOG_TAG, "SQLITE", "Es wurden " + (result == null ? "keine News" : result.size()) +
                " gefunden.");

        return result;
    }

    /**
     * Setzt die News zu einer uebergebenen News-Id als Favorit.
     *
     * @param newsId
     * @param state
     */
    public void setFavourite(long newsId, int state) {
        // The state is stored unchanged. The log treats 0 as removed and any other value as added.
        synchronized( this.dbHelper ) {
            SQLiteDatabase db = this.dbHelper.getWritableDatabase();

            ContentValues cv = new ContentValues();
            cv.put("isFavourite", state);

            int rowsAffected = db.update(
                    "channelProviderNews", cv, "id = ?",
                    new String[]{ Long.toString(newsId) });

            db.close();

            Logger.i(LOG_TAG, "SQLITE",
                    (rowsAffected > 0 ? "News mit Id: " +newsId + (state == 0 ? " aus Favoriten entfernt" : " als Favorit hinzugef\u00fcgt.") :
                            "keine News zur Id " +newsId+ " gefunden"));
        }

    }

    /**
     * Stores state as given for one news id. The queries above treat 0 as unread and any other
     * value as read.
     */
    public void updateReadStatus(long newsId, int state) {
        synchronized( this.dbHelper ) {
            SQLiteDatabase db = this.dbHelper.getWritableDatabase();

            ContentValues cv = new ContentValues();
            cv.put("read", state);

            int affectedRows = db.update(
                    "channelProviderNews", cv,
                    "id = ?", new String[]{Long.toString(newsId)});

            db.close();
            Logger.i(LOG_TAG, "SQLITE", (affectedRows > 0 ? "News als gelesen markiert." : "Keine News mit der Id gefunden."));
        }

    }

    public void updateReadStatusForNews(int state) {
        synchronized( this.dbHelper ) {
            SQLiteDatabase db = this.dbHelper.getWritableDatabase();

            ContentValues cv = new ContentValues();
            cv.put("read", state);

            // Only rows that differ from the new state are touched, so affectedRows counts real
            // changes. For example, with 5 unread and 3 read rows and state 1, it is 5.
            int affectedRows = db.update(
                    "channelProviderNews", cv,
                    "read != ?",
                    new String[]{Integer.toString(state)});

            Logger.i(LOG_TAG, "SQLITE", (affectedRows > 0 ? affectedRows + " News als gelesen markiert." : "Keine News vom Update betroffen."));

            db.close();
        }

    }

    /**
     * Returns true when at least one row was deleted. Only the channelProviderNews row is removed;
     * this method leaves newsTag as it is.
     */
    public boolean removeChannelProviderNews(int id) {
        int result;

        synchronized( this.dbHelper ) {
            SQLiteDatabase db = this.dbHelper.getWritableDatabase();

            result = db.delete("channelProviderNews",
                    "id = ?", new String[]{Integer.toString(id)});
            db.close();

        }
        Logger.i(LOG_TAG, "SQLITE", "Die News mit der Id " + id + " wurde " +
                (result == 0 ? "nicht " : "") + "gel\u00f6scht.");

        return result > 0;
    }

    /**
     * Each provider is written by id with CONFLICT_REPLACE, so a known id is replaced. The count
     * always equals the list size.
     */
    public void insertChannelProvider(ArrayList<ChannelProviderDTO> provider) {
        int count = 0;

        synchronized( this.dbHelper ) {
            SQLiteDatabase db = this.dbHelper.getWritableDatabase();

            ContentValues cv = new ContentValues();
            for( ChannelProviderDTO dto : provider ) {
                cv.put("id", dto.id);
                cv.put("name", dto.name);
                cv.put("url", dto.url);

                db.insertWithOnConflict("channelProvder", null, cv, SQLiteDatabase.CONFLICT_REPLACE);

                cv.clear();

                ++count;
            }
            db.close();
        }
        Logger.i(LOG_TAG, "SQLITE", count == 0 ? "Es wurden keine Provider hinzugef\u00fcgt." :
                "Es wurden " + count + " Provider hinzugef\u00fcgt.");
    }

    /**
     * Returns null when no provider has this id.
     */
    public ChannelProviderDTO getChannelProviderById(int id) {
        ChannelProviderDTO dto = null;

        synchronized( this.dbHelper ) {
            SQLiteDatabase db = this.dbHelper.getReadableDatabase();
            // Called for each row of a caller's open news cursor on the same database, so the
            // close below must only drop this reference and leave the database open.
            db.acquireReference();

            Cursor cr = db.query(
                    "channelProvder", null,
                    "id = ?", new String[]{Integer.toString(id)}, null, null, null);

            if( cr.getCount() > 0 ) {
                cr.moveToFirst();
                dto = this.cursorToChannelProviderDto(cr);
            }

            // Releases the reference taken above, not the connection the caller's cursor still
            // uses.
            db.close();
            cr.close();
        }
        return dto;
    }

    /**
     * Returns every provider in table order, or null when the table is empty.
     */
    public ArrayList<ChannelProviderDTO> getAllChannelProvider() {
        ArrayList<ChannelProviderDTO> result = null;

        synchronized( this.dbHelper ) {
            SQLiteDatabase db = this.dbHelper.getReadableDatabase();

            Cursor cr = db.query("channelProvder", null, null, null, null,
                    null, null);

            if( cr.getCount() > 0 ) {
                result = new ArrayList<ChannelProviderDTO>();
                cr.moveToFirst();

                while( !cr.isAfterLast() ) {
                    result.add( this.cursorToChannelProviderDto(cr) );
                    cr.moveToNext();
                }
            }

            db.close();
            cr.close();

        }
        Logger.i(LOG_TAG, "SQLITE", "Es wurden " + (result == null ? "keine" : result.size()) +
                " Provider gefunden.");

        return result;

    }

    /**
     * max() without GROUP BY always yields one row, so the count check always passes.
     */
    public int getLatestNewsTs() {
        int result = 0;

        synchronized( this.dbHelper ) {
            SQLiteDatabase db = this.dbHelper.getReadableDatabase();

            Cursor cr = db.rawQuery(STMT_GET_LATEST_NEWS_TS, null);
            if( cr.getCount() > 0 ) {
                cr.moveToFirst();
                result = cr.getInt(0);
            }

            db.close();
            cr.close();
        }
        return result;
    }

    /**
     * Gibt alle Tag-Ids zu einer bestimmten News zurueck.
     *
     * @param id
     * @return
     */
    private int[] getAllNewsTags(long id) {
        // The array has one slot per matching row, filled at the cursor position. The result is
        // null when the news has no tag rows.
        int[] result = null;

        synchronized( this.dbHelper ) {
            SQLiteDatabase db = this.dbHelper.getReadableDatabase();

            Cursor cr = db.query("newsTag",
                    new String[] { "tagId" }, "newsId = ?",
                    new String[] { Long.toString(id) }, null, null, null);

            if( cr.getCount() > 0 ) {
                result = new int[cr.getCount()];

                cr.moveToFirst();

                while( !cr.isAfterLast() ) {
                    result[cr.getPosition()] = cr.getInt(0);
                    cr.moveToNext();
                }
            }
            db.close();
            cr.close();
        }

        // Durchlaeuft die Tags, ohne etwas damit zu tun.
        if( result != null ) {
            for( int tag : result ) {
            }
        }

        return result;
    }

    /**
     * Fills the id-to-name cache from the tag table. It is called only while the cache is empty,
     * so each tag is appended once.
     */
    private void getTagNames() {
        synchronized( this.dbHelper ) {
            SQLiteDatabase db = this.dbHelper.getReadableDatabase();
            // As in getChannelProviderById: the caller's news cursor still reads this database.
            db.acquireReference();

            Cursor cr = db.query("tag",
                    new String[] {
                            "id", "name" },
                    null, null, null, null, null);

            if( cr.getCount() > 0 ) {
                cr.moveToFirst();

                while( !cr.isAfterLast() ) {
                    int tagId = cr.getInt(0);
                    String tagName = cr.getString(1);

                    // SparseArray.append is fastest for rising keys and otherwise behaves like
                    // put.
                    this.allTagNames.append(tagId, tagName);

                    cr.moveToNext();
                }
            }

            db.close();
            cr.close();
        }
    }

    /**
     * Maps tag ids to names in the same order. For input {3, 7} where only 3 is known, the result
     * is {name of 3, null}. Null input gives null.
     */
    private String[] getTagNamesForIds(int[] tagIds) {
        String[] newsTagNames = null;

        // The cache is filled only while it is empty, so tags added to the table after the first
        // load are not seen by this instance.
        if( this.allTagNames.size() == 0 ) {
            this.getTagNames();
        }

        if( tagIds != null ) {
            newsTagNames = new String[tagIds.length];
            String tagName;
            for( int i = 0; i < tagIds.length; i++ ) {
                tagName = this.allTagNames.get(tagIds[i]);
                if( tagName != null )
                    newsTagNames[i] = tagName;
            }
        }

        return newsTagNames;
    }

    /*********************************************************************************/
    /*********************************************************************************/
    /*------[ PRIVATE HELFER ]-------*/
    /*********************************************************************************/
    /*********************************************************************************/
    private ChannelProviderNewsDTO cursorToChannelProviderNewsDto(Cursor cr) {
        // Columns are read by position, so this needs the full table projection in the order id,
        // providerId, title, content, date, timestamp, url, tags, read, isFavourite.
        ChannelProviderNewsDTO dto = new ChannelProviderNewsDTO();

        dto.id = cr.getInt(0);
        dto.providerId = cr.getInt(1);
        // A further query runs for every row, on the connection the caller's cursor is still
        // reading.
        dto.provider = this.getChannelProviderById(dto.providerId);
        dto.title = cr.getString(2);
        dto.content = cr.getString(3);
        dto.date = cr.getString(4);
        dto.lastModified = cr.getInt(5);
        // String.split drops trailing empty strings, so a stored value "a;b;" becomes {"a", "b"}.
        dto.urls = cr.getString(6).split(Character.toString(DELIMITER));
        dto.tags = Utilities.explode(cr.getString(7), DELIMITER);
        // Any nonzero value counts as true, which matches both the 1 used for favourites and the
        // states passed to the update methods.
        dto.read = cr.getInt(8) != 0;
        dto.isFavourite = cr.getInt(9) != 0;
        // Relies on dto.tags already being filled from the tags column just above.
        dto.tagNames = this.getTagNamesForIds(dto.tags);

        return dto;
    }

    private ChannelProviderDTO cursorToChannelProviderDto(Cursor cr) {
        ChannelProviderDTO dto = new ChannelProviderDTO();
        // Reads the columns by position as id, name, url, which matches the order
        // insertChannelProvider writes.
        dto.id = cr.getInt(0);
        dto.name = cr.getString(1);
        dto.url = cr.getString(2);

        return dto;
    }

    /**
     * Wandelt die uebergebenen URLs in einen String um.
     * URLs werden mit einem Semikolon ";" getrennt.
     *
     * @param urls
     * @return
     */
    private String getChannelProviderNewsUrls(String[] urls) {
        // Each URL is followed by a semicolon, so {"x", "y"} becomes "x;y;" and an empty array
        // becomes "".
        String result = "";
        for( String url : urls ) {
            result += url + ";";
        }
        return result;
    }

    /**
     * Wandelt die uebergebenen Tags in einen String um.
     * Tags werden mit einem Semikolon ";" getrennt.
     *
     * @param tags
     * @return
     */
    private String getChannelProviderNewsTagString(int[] tags) {
        // Each id is followed by a semicolon, so {3, 7} becomes "3;7;" and an empty array becomes
        // "".
        String result = "";
        for( int tag : tags ) {
            result += Integer.toString(tag) + ";";
        }
        return result;
    }

    /**
     * Gibt die ContentValues mit den uebergebenen News zurueck.
     *
     * @param dto Ist das DTO, welches eingefuegt werden soll.
     * @return Gibt die ContentValues zurueck.
     */
    private ContentValues getContentValuesForInsertingNews(ChannelProviderNewsDTO dto) {
        // Only these columns are written. A new row gets the defaults for read and isFavourite.
        ContentValues cv = new ContentValues();
        cv.put("id", dto.id);
        cv.put("providerId", dto.providerId);
        cv.put("title", dto.title);
        cv.put("content", dto.content);
        cv.put("date", dto.date);
        // The stored timestamp is lastModified. It is read back at column index 5 and is the value
        // that getLatestNewsTs takes the maximum of.
        cv.put("timestamp", dto.lastModified);
        cv.put("url", this.getChannelProviderNewsUrls(dto.urls));
        cv.put("tags", this.getChannelProviderNewsTagString(dto.tags));

        return cv;
    }

}
