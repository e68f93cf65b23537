/*
 * Stores and reads news rows in the SQLite table "news" through the helper from
 * SecurityNewsDBHelper.getHelper, and every public method does its database work inside a block
 * synchronized on that helper, opening the database, running one query or statement and closing it
 * again. Category membership is kept twice per row: as a semicolon-joined list in newsCategoryList
 * and as the flag columns isNews, isWindows, isLinux, isApple and isMobile. The insert methods
 * fill both, and getSelectedCatsStmt turns a category selection into an OR filter over the flags
 * for reads, counts and bulk read updates. cursorToNews maps rows back to NewsDTO by column
 * position. addNewsArray can also restore favourite flags from preferences and then clears the
 * restore flag.
 */
package de.dalvitor.securitynews.dao;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.preference.PreferenceManager;

import de.dalvitor.securitynews.dto.NewsDTO;
import de.dalvitor.securitynews.model.News;
import de.dalvitor.securitynews.util.Category;
import de.dalvitor.securitynews.util.Logger;
import de.dalvitor.securitynews.util.Utilities;

import java.util.ArrayList;
import java.util.List;

public class NewsDataSource {
	private static final String LOG_TAG = NewsDataSource.class.getSimpleName();

	/**
	 * Leaves out read and isFavourite, so when INSERT OR REPLACE replaces an existing row with the
	 * same _id, the new row takes the table defaults for those two columns instead of the old
	 * values.
	 */
	private static final String STMT_ADD_NEWS = "INSERT OR REPLACE INTO news (_id, newsTitle, newsContent, newsDetailsUrl, newsDate, newsDateTs, newsPrimaryCategory, newsCategoryList, isNews, isWindows, isLinux, isApple, isMobile) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";

	/**
	 * Has a fourteenth placeholder for isFavourite, which addNewsArray binds only while favourites
	 * are being restored.
	 */
	private static final String STMT_ADD_NEWS_ARRAY = "INSERT OR REPLACE INTO news (_id, newsTitle, newsContent, newsDetailsUrl, newsDate, newsDateTs, newsPrimaryCategory, newsCategoryList, isNews, isWindows, isLinux, isApple, isMobile, isFavourite) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
	
	private static final String STMT_UPDATE_READ_STATUS = "UPDATE news SET read = ?  WHERE _id = ?;";

	private static final String STMT_GET_UNREAD_COUNT = "SELECT COUNT(*) FROM news WHERE read = ?";

	private static final String STMT_SET_FAVOURITE = "UPDATE news SET isFavourite = ?  WHERE _id = ?;";

	private static final String STMT_GET_ALL_FAVOURITES = "SELECT _id FROM news WHERE isFavourite = 1";

	/**
	 * MAX over an empty table yields a single NULL row.
	 */
	private static final String STMT_GET_LAST_NEWS_TS = "select max(newsDateTs) from news";

	/**
	 * Has no WHERE clause, so executing it changes the read flag of every row.
	 */
	private static final String STMT_SET_ALL_READ = "UPDATE news SET read = ? ";

	/**
	 * cursorToNews reads by index, so this order matters: 7 is the category list, 13 is read and
	 * 14 is isFavourite.
	 */
	private String[] columnsNewsTable = { "_id",
			"newsTitle",
			"newsContent",
			"newsDetailsUrl",
			"newsDate",
			"newsDateTs",
			"newsPrimaryCategory",
			"newsCategoryList",
			"isNews",
			"isWindows",
			"isLinux",
			"isApple",
			"isMobile",
			"read", "isFavourite" };

	/**
	 * Also serves as the lock object for every method of this instance.
	 */
	private SecurityNewsDBHelper dbHelper;
	private Context context;

	public NewsDataSource(Context context) {
		dbHelper = SecurityNewsDBHelper.getHelper(context);
		this.context = context;
	}

	/**
	 * Filters with getSelectedCatsStmt, orders by newsDate descending and returns an empty list,
	 * never null, when nothing matches; the unread count is only used for the log line.
	 */
	public ArrayList<News> getNewsByCategory(int[] cats) {
		ArrayList<News> filteredNews = null;

		synchronized (dbHelper) {
			SQLiteDatabase database = dbHelper.getWritableDatabase();
			filteredNews = new ArrayList<News>();

			String stmt = getSelectedCatsStmt(cats);

			Cursor cr = database.query("news",
					columnsNewsTable, stmt, null, null, null, "newsDate DESC");

			// On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop
			// body never runs.
			cr.moveToFirst();
			int unreadCount = 0;
			while (!cr.isAfterLast()) {
				NewsDTO news = cursorToNews(cr);
				filteredNews.add(news);
				if (!news.read)
					++unreadCount;
				cr.moveToNext();
			}

			database.close();
			cr.close();

			Logger.i(LOG_TAG, filteredNews.size() + " News (ungelesen: "
					+ unreadCount + ") rausgeholt.");
			Logger.w(LOG_TAG, "SQLITE", "Lock ende.");
		}

		return filteredNews;
	}

	/**
	 * Holt alle ungelesenen News nach einer Kategorie heraus.
	 * 
	 * @param cats
	 *            Kategorieauswahl
	 * @return {@link List}
	 */
	public ArrayList<News> getUnreadNewsByCategory(int[] cats) {
		ArrayList<News> result = new ArrayList<News>();

		synchronized (dbHelper) {
			SQLiteDatabase db = dbHelper.getReadableDatabase();

			// The parentheses keep the AND bound to the whole OR chain: for Windows and Apple the
			// clause becomes "(isWindows = 1 OR isApple = 1 OR isNews = 1) AND read = ?" with "0"
			// bound.
			String stmt = "(";
			stmt += getSelectedCatsStmt(cats);
			stmt += ") AND read = ?";

			// A null projection returns all table columns, which cursorToNews then reads by
			// position.
			Cursor cr = db.query("news", null, stmt,
					new String[] { Integer.toString(0) }, null, null, null);

			cr.moveToFirst();
			while (!cr.isAfterLast()) {
				result.add(cursorToNews(cr));
				cr.moveToNext();
			}

			db.close();
			cr.close();
		}

		Logger.i(LOG_TAG, "SQLITE", result.size() + " News gefunden.");
		return result;
	}

	/**
	 * Holt die Anzahl der ungelesenen News nach einer Kategorie heraus.
	 * 
	 * @param cats
	 * @return Anzahl der News
	 */
	public int getUnreadNewsCountByCategory(int[] cats) {
		int result;

		synchronized (dbHelper) {
			SQLiteDatabase db = dbHelper.getReadableDatabase();

			String stmt = "SELECT COUNT(_id) FROM news WHERE (";
			stmt += getSelectedCatsStmt(cats);
			stmt += ") AND read = ?";

			// COUNT always returns exactly one row, so moveToFirst and getInt(0) need no emptiness
			// check.
			Cursor cr = db.rawQuery(stmt, new String[] { Integer.toString(0) });

			cr.moveToFirst();

			result = cr.getInt(0);

			db.close();
			cr.close();
		}

		Logger.i(LOG_TAG, "SQLITE", result + " News gefunden.");
		return result;
	}

	/**
	 * Holt alle FavouriteNews aus der DB.
	 * 
	 * @return Liste der FavouriteNews
	 */
	public ArrayList<News> getFavouriteNews() {
		ArrayList<News> result = null;

		synchronized (dbHelper) {
			SQLiteDatabase db = this.dbHelper.getReadableDatabase();

			Cursor cr = db.query("news", null,
					"isFavourite = ?", new String[] { Integer
							.toString(1) }, null, null,
					"newsDate DESC");

			// With no favourite rows the method returns null rather than an empty list, so callers
			// must handle null.
			if (cr.getCount() > 0) {
				result = new ArrayList<News>();

				cr.moveToFirst();
				while (!cr.isAfterLast()) {
					result.add(cursorToNews(cr));
					cr.moveToNext();
				}
			}

			db.close();
			cr.close();
		}

		return result;
	}

	/**
	 * Returns every row without a filter or ordering and logs each DTO, so the log grows with the
	 * table.
	 */
	public List<NewsDTO> getAllNews() {
		synchronized (dbHelper) {
			SQLiteDatabase database = dbHelper.getWritableDatabase();
			List<NewsDTO> allNews = new ArrayList<NewsDTO>();

			Cursor cursor = database.query("news",
					columnsNewsTable, null, null, null, null, null);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				NewsDTO news = cursorToNews(cursor);
				allNews.add(news);
				Logger.i(LOG_TAG, "SQLITE", news.toString());
				cursor.moveToNext();
			}

			Logger.i(LOG_TAG, "SQLITE", allNews.size()
					+ " News mit getAllNews() rausgeholt.");

			// Aufräumen
			database.close();
			cursor.close();

			Logger.w(LOG_TAG, "SQLITE", "Lock ende.");
			return allNews;
		}
	}

	/**
	 * Fügt eine News in die DB ein. Wenn eine News mit diesem Schlüssel bereits
	 * existiert wird, so wird der bestehende Datensatz mit den neuen News
	 * Daten (inkl. Favoriten-Status) überschrieben!
	 * 
	 * @param news
	 */
	public void addNews(NewsDTO news) {
		synchronized (dbHelper) {
			SQLiteDatabase database = dbHelper.getWritableDatabase();

			String catList = Utilities.implode(news.catList);

			// If the primary category is not in catList, ";" and its number are appended; addNews
			// does this even for primary category 0, while addNewsArray skips 0.
			if (!checkPrimaryCat(news.catList, news.primaryCat))
				catList += ";" + Integer.toString(news.primaryCat);

			SQLiteStatement stmt = database.compileStatement(STMT_ADD_NEWS);
			stmt.bindLong(1, news.id);
			stmt.bindString(2, news.title);
			stmt.bindString(3, news.content);
			stmt.bindString(4, news.detailsUrl);
			stmt.bindString(5, news.date);
			stmt.bindLong(6, news.dateTs);
			stmt.bindLong(7, news.primaryCat);
			stmt.bindString(8, catList);
			// Flags 9 to 13 are derived only from catList here, whereas addNewsArray also sets
			// them when the category is the primary one.
			if (Utilities.containsValue(Category.CATEGORY_ID_NEWS, news.catList))
				stmt.bindLong(9, 1);
			else
				stmt.bindLong(9, 0);
			if (Utilities.containsValue(Category.CATEGORY_ID_WINDOWS,
					news.catList))
				stmt.bindLong(10, 1);
			else
				stmt.bindLong(10, 0);
			if (Utilities.containsValue(Category.CATEGORY_ID_LINUX, news.catList))
				stmt.bindLong(11, 1);
			else
				stmt.bindLong(11, 0);
			if (Utilities.containsValue(Category.CATEGORY_ID_APPLE, news.catList))
				stmt.bindLong(12, 1);
			else
				stmt.bindLong(12, 0);
			if (Utilities
					.containsValue(Category.CATEGORY_ID_MOBILE, news.catList))
				stmt.bindLong(13, 1);
			else
				stmt.bindLong(13, 0);
			stmt.executeInsert();

			database.close();

			Logger.w(LOG_TAG, "SQLITE", "Lock ende.");
		}
	}

	/**
	 * Setzt den Lesen-Status einer News.
	 * 
	 * @param id
	 */
	public void updateReadStatus(long id, int read) {

		Logger.i(LOG_TAG, "SQLITE", Long.toString(id));

		synchronized (dbHelper) {
			SQLiteDatabase database = dbHelper.getWritableDatabase();
			// Any int is bound as the read value; read methods treat 0 as unread, and cursorToNews
			// treats any other value as read.
			SQLiteStatement stmt = database.compileStatement(STMT_UPDATE_READ_STATUS);
			stmt.bindLong(1, read);
			stmt.bindLong(2, id);
			stmt.executeInsert();

			// Aufräumen
			database.close();

			Logger.w(LOG_TAG, "SQLITE", "Lock ende.");
		}
	}

	/**
	 * Setzt für die ausgewählten Nachrichten-Kategorie den Lesen-Status
	 * entsprechend.
	 * 
	 * @param selectedCats
	 *            Auswahl für die Nachrichten-Kategoien
	 * @param read
	 *            0 oder 1
	 */
	public void updateReadStatusForSelectedNews(int[] selectedCats, int read) {
		synchronized (dbHelper) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			ContentValues cv = new ContentValues();
			cv.put("read", read);

			String stmt = "(";
			stmt += getSelectedCatsStmt(selectedCats);
			// Only rows whose read value differs are updated, so count is the number actually
			// changed; with read 1, rows already at 1 are excluded.
			stmt += ") AND read != ?";

			int count = db.update("news", cv, stmt,
					new String[] { Integer.toString(read) });
			db.close();

			Logger.i(LOG_TAG, "SQLITE", count
					+ " Einträge wurden als "
					+ (read == 1 ? "gelesen markiert" : " ungelesen markiert.")
					+ "");
			Logger.w(LOG_TAG, "Lock ende.");
		}
	}

	/**
	 * Applies the read value to every row regardless of category.
	 */
	public void setAllReadStatus(int read) {
		synchronized (dbHelper) {
			SQLiteDatabase database = dbHelper.getWritableDatabase();

			SQLiteStatement stmt = database.compileStatement(STMT_SET_ALL_READ);
			stmt.bindLong(1, read);
			stmt.executeInsert();

			// Aufräumen
			database.close();

			Logger.w(LOG_TAG, "SQLITE", "Lock ende.");
		}
	}

	/**
	 * Holt die ungelesenen Nachrichten
	 * 
	 * @return Anzahl der ungelesenen Nachrichten
	 */
	public int getUnreadNewsCount() {
		int result = 0;
		synchronized (dbHelper) {
			SQLiteDatabase db = dbHelper.getReadableDatabase();

			// Counts unread rows over all categories, unlike getUnreadNewsCountByCategory.
			Cursor cr = db.rawQuery(STMT_GET_UNREAD_COUNT,
					new String[] { Integer.toString(0) });

			if (cr.getCount() > 0) {
				cr.moveToFirst();
				result = cr.getInt(0);
			}

			db.close();
			cr.close();
		}

		Logger.i(LOG_TAG, "SQLITE", result + " ungelesene Nachrichten vorhanden.");

		return result;
	}

	public void setFavourite(long id, int favourite) {
		synchronized (dbHelper) {
			SQLiteDatabase database = dbHelper.getWritableDatabase();

			SQLiteStatement stmt = database
					.compileStatement(STMT_SET_FAVOURITE);
			stmt.bindLong(1, favourite);
			stmt.bindLong(2, id);
			// The log below treats a result of -1 as meaning no row with this id was found.
			long rowID = stmt.executeInsert();

			// Aufräumen
			database.close();

			Logger.i(
					LOG_TAG,
					"SQLITE",
					rowID != -1 ? "News mit Id: "
							+ id
							+ (favourite == 0 ? " aus Favoriten entfernt"
									: " als Favorit hinzugefügt.")
							: "keine News zur Id " + id + " gefunden");
			Logger.w(LOG_TAG, "Lock ende.");
		}
	}

	/**
	 * Liest die IDs aller Favoriten aus der DB und gibt diese in einem int[]
	 * zurück.
	 * 
	 * @return int[]
	 */
	public int[] getAllFavouriteIds() {
		// Returns null when no favourite exists; otherwise an array sized from getCount on the
		// first row and filled at each cursor position 0 to n-1.
		int[] result = null;

		synchronized (dbHelper) {
			SQLiteDatabase database = dbHelper.getWritableDatabase();

			long time = System.currentTimeMillis();

			Cursor cursor = database.rawQuery(STMT_GET_ALL_FAVOURITES, null);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				if (result == null)
					result = new int[cursor.getCount()];
				result[cursor.getPosition()] = cursor.getInt(0);
				cursor.moveToNext();
			}

			Logger.i(LOG_TAG, "SQLITE",
					"Zugriff brauchte " + (System.currentTimeMillis() - time) + "ms.");

			Logger.i(LOG_TAG, "SQLITE",
					(result == null ? "keine Favoriten vorhanden."
							: ("Favoriten rausgeholt: " + result.length)));

			database.close();
			cursor.close();

			Utilities.logWarning(LOG_TAG, "Lock ende.");
		}

		return result;
	}

	/**
	 * Returns true when at least one row with this _id was deleted.
	 */
	public boolean removeNews(long id) {
		int deletedRows;

		synchronized (dbHelper) {
			SQLiteDatabase database = dbHelper.getWritableDatabase();
			deletedRows = database.delete("news",
					"_id = ?", new String[] { Long
							.toString(id) });

			database.close();
		}

		Logger.i(LOG_TAG, "SQLITE", deletedRows + " News wurden entfernt.");

		return deletedRows > 0;
	}

	/**
	 * Konvertiert die ausgelesenen Daten aus der DB in News-Objekte.
	 * 
	 * @param cursor
	 * @return
	 */
	private NewsDTO cursorToNews(Cursor cursor) {

		NewsDTO news = new NewsDTO();

		// An empty category string splits into one empty element, and Integer.parseInt then throws
		// NumberFormatException for it.
		String[] catStrings = cursor.getString(7).split(";");
		int[] catList = new int[catStrings.length];
		news.id = cursor.getInt(0);
		news.title = cursor.getString(1);
		news.content = cursor.getString(2);
		news.detailsUrl = cursor.getString(3);
		news.date = cursor.getString(4);
		news.dateTs = cursor.getInt(5);
		news.primaryCat = cursor.getInt(6);
		// Only isNews among the flags is rebuilt, and that from the category list rather than from
		// column 8; isFavourite is true only for exactly 1.
		news.read = (cursor.getInt(13) != 0);

		for (int i = 0; i < catList.length; i++) {
			catList[i] = Integer.parseInt(catStrings[i]);
		}

		news.catList = catList;

		news.isNews = Utilities.containsValue(Category.CATEGORY_ID_NEWS, catList);

		news.isFavourite = (cursor.getInt(14) == 1);

		return news;
	}

	/**
	 * Returns the newest newsDateTs as an int, read after the database is closed.
	 */
	public int getLastNewsTS() {
		synchronized (dbHelper) {
			SQLiteDatabase database = dbHelper.getWritableDatabase();

			Cursor cursor = database.rawQuery(STMT_GET_LAST_NEWS_TS, null);

			cursor.moveToFirst();
			database.close();
			int result = cursor.getInt(0);
			cursor.close();
			Logger.w(LOG_TAG, "SQLITE", "Lock ende.");

			return result;
		}
	}

	/**
	 * Linear scan of the whole array; an empty array gives false.
	 */
	private static boolean checkPrimaryCat(int[] cats, int primaryCat) {
		boolean istEnthalten = false;

		for (int i = 0; i < cats.length; i++) {
			if (cats[i] == primaryCat)
				istEnthalten = true;
		}

		return istEnthalten;
	}

	/**
	 * True when cat is the primary category or appears in catList; the loop stops at the first
	 * match, and an equal primary category skips the scan entirely.
	 */
	private static boolean checkAllCats(int cat, int primCat, int[] catList) {
		boolean istEnthalten = false;
		if (cat == primCat) {
			istEnthalten = true;
		} else {
			for (int i = 0; i < catList.length && !istEnthalten; i++)
				if (cat == catList[i])
					istEnthalten = true;
		}

		return istEnthalten;
	}

	/**
	 * Fügt mehrere News mit einem Array von {@link NewsDTO} in die DB ein.
	 * Bestehende Einträge mit der gleichen id werden überschrieben!
	 * 
	 * HINWEIS: isFavourite wird NUR DANN ERIGESTELLT WENN EINE UPDATE oder
	 * UPGRADE Prozess aktiv war!
	 * 
	 * @param newsArray
	 */
	public void addNewsArray(NewsDTO[] newsArray) {
		// One compiled statement is rebound and executed for each DTO, all under a single lock and
		// database open.
		synchronized (dbHelper) {

			final SQLiteDatabase database = dbHelper.getWritableDatabase();

			final SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(context);
			// The restore flag and the favourite id string are read once before the loop, so all
			// rows in this call see the same values.
			boolean restoreFavourites = preferences.getBoolean(
					"prefKeyRestoreFavourites", false);
			String favouriteIds = null;
			if (restoreFavourites) {
				favouriteIds = preferences.getString("prefKeyFavourite",
						""); // Speichert alle Favoriten-IDs
				Logger.i(LOG_TAG, "SQLITE", "Stelle Favoriten wiederher.");
			} else
				Logger.i(
						LOG_TAG,
						"SQLITE",
						"Herstellung der Favoriten nicht nötig, da kein DB-Versions-Upgrade oder keine Favoriten in der alten DB vorhanden.");

			SQLiteStatement stmt = database
					.compileStatement(STMT_ADD_NEWS_ARRAY);

			for (NewsDTO news : newsArray) {
				String catList = Utilities.implode(news.catList);

				// A primary category of 0 is never appended, so an empty catList with primary 0
				// stays as the imploded empty list.
				if ((news.primaryCat != 0)
						&& !checkPrimaryCat(news.catList, news.primaryCat))
					catList += ";" + Integer.toString(news.primaryCat);

				stmt.bindLong(1, news.id);
				stmt.bindString(2, news.title);
				stmt.bindString(3, news.content);
				stmt.bindString(4, news.detailsUrl);
				stmt.bindString(5, news.date);
				stmt.bindLong(6, news.dateTs);
				stmt.bindLong(7, news.primaryCat);
				stmt.bindString(8, catList);

				if (Utilities.containsValue(Category.CATEGORY_ID_NEWS, news.catList))
					stmt.bindLong(9, 1);
				else
					stmt.bindLong(9, 0);

				// checkAllCats also counts the primary category, so a news item whose primaryCat
				// is the Windows id gets isWindows = 1 even if catList lacks it.
				if (checkAllCats(Category.CATEGORY_ID_WINDOWS, news.primaryCat,
						news.catList))
					stmt.bindLong(10, 1);
				else
					stmt.bindLong(10, 0);

				if (checkAllCats(Category.CATEGORY_ID_LINUX, news.primaryCat,
						news.catList))
					stmt.bindLong(11, 1);
				else
					stmt.bindLong(11, 0);

				if (checkAllCats(Category.CATEGORY_ID_APPLE, news.primaryCat,
						news.catList))
					stmt.bindLong(12, 1);
				else
					stmt.bindLong(12, 0);

				if (checkAllCats(Category.CATEGORY_ID_MOBILE, news.primaryCat,
						news.catList))
					stmt.bindLong(13, 1);
				else
					stmt.bindLong(13, 0);

				// Favoriten-Status nur setzen, wenn die Wiederherstellung
				// aktiviert ist
				if (restoreFavourites)
					if ((";" + favouriteIds).contains(";" + news.id + ";")) {
						// Reached when ";" + favouriteIds contains ";" + id + ";": for stored
						// "12;45;" and id 45 the string ";12;45;" matches, while id 5 does not;
						// the last stored id matches only if the string ends with ";".
						Logger.i(
								LOG_TAG,
								"SQLITE",
								"Favorit-Status für News mit der id: " + news.id
										+ " wiederhergestellt.");
						stmt.bindLong(14, 1);
					} else
						stmt.bindLong(14, 0);

				// When restoring is off, this loop never binds parameter 14.
				stmt.executeInsert();
			}

			// The flag is cleared only after all rows are written, so one restore covers this
			// whole array; commit writes the preference synchronously.
			if (restoreFavourites) {
				preferences
						.edit()
						.putBoolean("prefKeyRestoreFavourites",
								false).commit();
				Logger.i(LOG_TAG, "SQLITE", "Herstellung der Favoriten beendet.");
			}

			database.close();
		}
	}

	/**
	 * Builds the WHERE clause from fixed column names only, with no caller data in the text.
	 * Example: a selection holding the Windows and Apple ids gives "isWindows = 1 OR isApple = 1
	 * OR isNews = 1".
	 */
	private String getSelectedCatsStmt(int[] selectedCats) {
		String stmt = "";

		if (Utilities.containsValue(Category.CATEGORY_ID_WINDOWS, selectedCats)) {
			stmt += "isWindows = 1";
		}
		if (Utilities.containsValue(Category.CATEGORY_ID_LINUX, selectedCats)) {
			stmt += (stmt.length() == 0 ? "" : " OR ")
					+ "isLinux" + " = 1";
		}
		if (Utilities.containsValue(Category.CATEGORY_ID_APPLE, selectedCats)) {
			stmt += (stmt.length() == 0 ? "" : " OR ")
					+ "isApple" + " = 1";
		}
		if (Utilities.containsValue(Category.CATEGORY_ID_MOBILE, selectedCats)) {
			stmt += (stmt.length() == 0 ? "" : " OR ")
					+ "isMobile" + " = 1";
		}

		// isNews = 1 is always appended, so the clause is never empty and news-category rows match
		// every selection; an empty selection gives just "isNews = 1".
		stmt += (stmt.length() == 0 ? "" : " OR ")
				+ "isNews" + " = 1";

		return stmt;
	}
}
