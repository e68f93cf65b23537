/*
 * Defines the app's local SQLite schema as public table and column name constants, builds the
 * CREATE TABLE statements from them, and hands out one shared helper for the whole process.
 * SQLiteOpenHelper opens the database lazily and then calls onCreate, onUpgrade or onOpen.
 * onCreate builds every table, and onUpgrade drops them all and rebuilds through onCreate. Before
 * dropping, onUpgrade copies favourite news ids into the default shared preferences and sets a
 * restore flag, but only for old versions above 5. onOpen turns on SQLite foreign key enforcement
 * for writable connections, so the CASCADE clauses below only take effect on those connections.
 */
package de.dalvitor.securitynews.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import de.dalvitor.securitynews.ui.activity.PreferencesActivity;
import de.dalvitor.securitynews.util.Utilities;

/**
 * The helper owns a fixed schema that every DAO reads through these constants, so renaming a
 * constant renames the real table or column. Existing installs only see that change after
 * DB_VERSION is raised and onUpgrade rebuilds the schema.
 */
public class SecurityNewsDBHelper extends SQLiteOpenHelper {
    private static final String LOG_TAG = SecurityNewsDBHelper.class.getSimpleName();
	public static final String DB_NAME = "securityNewsDB";
	/**
	 * Raising this number makes onUpgrade wipe every table on existing installs. Going from 6 to 7
	 * saves favourites first because oldVersion 6 > 5. Going from 5 to 6 skips the save.
	 */
	public static final int DB_VERSION = 6;

	public static final String TABLE_NEWS = "news";

	/**
	 * The name _id matches the column Android's CursorAdapter requires when a cursor over this
	 * table is bound to a list.
	 */
	public static final String NEWS_ID = "_id";
	public static final String NEWS_TITLE = "newsTitle";
	public static final String NEWS_CONTENT = "newsContent";
	public static final String NEWS_DETAILS_URL = "newsDetailsUrl";
	public static final String NEWS_DATE = "newsDate";
	public static final String NEWS_DATE_TS = "newsDateTs";
	public static final String NEWS_PRIMARY_CATEGORY = "newsPrimaryCategory";
	public static final String NEWS_CATEGORY_LIST = "newsCategoryList";
	public static final String NEWS_IS_NEWS = "isNews";
	public static final String NEWS_IS_WINDOWS = "isWindows";
	public static final String NEWS_IS_LINUX = "isLinux";
	public static final String NEWS_IS_APPLE = "isApple";
	public static final String NEWS_IS_MOBILE = "isMobile";
	public static final String NEWS_READ = "read";
	public static final String NEWS_IS_FAVOURITE = "isFavourite";

	public static final String TABLE_BAROMETER = "barometer";

	public static final String BAROMETER_ID = "barometerID";
	public static final String BAROMETER_NAME = "name";
	public static final String BAROMETER_SHORT_NAME = "shortName";
	public static final String BAROMETER_HOME = "home";
	public static final String BAROMETER_INFOLINK = "infoLink";
	public static final String BAROMETER_LEVELS = "levels";
	public static final String BAROMETER_ENABLED = "enabled";
	public static final String BAROMETER_CAT_ID = "catID";
	public static final String BAROMETER_TIMEOUT_OVERRIDE = "timeout_override";
	public static final String BAROMETER_TSTAMP = "tstamp";
	public static final String BAROMETER_RISKLEVEL = "risklevel";
	public static final String BAROMETER_TREND = "trend";
	public static final String BAROMETER_PREV_TS = "previousTimestamp";
	public static final String BAROMETER_TIMED_OUT = "timedOut";

	public static final String TABLE_AD = "werbung";

	/**
	 * Several tables reuse plain names such as id, name, url and read, so joins across them need
	 * table-qualified or aliased columns.
	 */
	public static final String AD_ID = "id";
	public static final String AD_TITLE = "title";
	public static final String AD_CONTENT = "content";
	public static final String AD_DATE = "date";
	public static final String AD_TIMESTAMP = "timestamp";
	public static final String AD_URL = "adUrl";
	public static final String AD_IS_PUBLISHED = "isPublished";


	public static final String TABLE_OBSERVER_CLIENT = "observerClients";

	public static final String OBSERVER_CLIENT_ID = "id";
	public static final String OBSERVER_CLIENT_PROVIDER_IDENTIFIER = "providerIdentifier";
	public static final String OBSERVER_CLIENT_NAME = "name";
	public static final String OBSERVER_CLIENT_PROVIDER = "provider";
	public static final String OBSERVER_CLIENT_GROUP_ID = "groupId";

	public static final String TABLE_OBSERVER_GROUP = "observerGroups";

	public static final String OBSERVER_GROUP_ID = "id";
	public static final String OBSERVER_GROUP_NAME = "name";

	public static final String TABLE_OBSERVER_CLIENT_PRODUCT = "observerClientProduct";

	public static final String OBSERVER_CLIENT_PRODUCT_PRODUCT_NAME = "productName";
	public static final String OBSERVER_CLIENT_PRODUCT_VERSION = "version";
	public static final String OBSERVER_CLIENT_PRODUCT_STATE_NUMBER = "stateNumber";
	public static final String OBSERVER_CLIENT_PRODUCT_LAST_SCAN_OF_PROGRAM = "lastScanOfProgram";
	public static final String OBSERVER_CLIENT_PRODUCT_VENDOR_PRODUCT_PAGE = "vendorProductPage";
	public static final String OBSERVER_CLIENT_PRODUCT_PATH = "path";
	public static final String OBSERVER_CLIENT_PRODUCT_SCAN_ID = "scanId";

	public static final String TABLE_OBSERVER_CLIENT_SCAN = "observerClientScan";

	public static final String OBSERVER_CLIENT_SCAN_ID = "id";
	public static final String OBSERVER_CLIENT_SCAN_MACHINE_ID = "machineId";
	public static final String OBSERVER_CLIENT_SCAN_DATA_RETRIEVED = "dataRetrieved";
	public static final String OBSERVER_CLIENT_SCAN_NUM_INSECURE = "numInsecure";
	public static final String OBSERVER_CLIENT_SCAN_NUM_EOL = "numEol";
	public static final String OBSERVER_CLIENT_SCAN_NUM_PATCHED = "numPatched";
	public static final String OBSERVER_CLIENT_SCAN_NUM_TOTAL = "numTotal";
	public static final String OBSERVER_CLIENT_SCAN_LAST_FULL_SCAN = "lastFullScan";
	public static final String OBSERVER_CLIENT_SCAN_LAST_CHANGE = "lastChange";

	public static final String TABLE_OBSERVER_JOBS = "observerJobs";

	public static final String OBSERVER_JOBS_ID = "id";
	public static final String OBSERVER_JOBS_OBJECT_ID = "objectId";
	public static final String OBSERVER_JOBS_JOB_TYPE = "jobType";
	public static final String OBSERVER_JOBS_OBJECT_TYPE = "objectType";
	
	public static final String TABLE_AMPEL_META_DATA = "schwachstellenampelMetaData";
	
	public static final String AMPEL_META_DATA_ID = "id";
	public static final String AMPEL_META_DATA_PUBLISHER_S = "publisherShort";
	public static final String AMPEL_META_DATA_PUBLISHER_L = "publisherLong";
	public static final String AMPEL_META_DATA_TOPIC = "topic";
	public static final String AMPEL_META_DATA_VERSION = "version";
	public static final String AMPEL_META_DATA_LAST_MODIFIED = "lastModified";
	public static final String AMPEL_META_DATA_FROM_DATE = "fromDate";
	public static final String AMPEL_META_DATA_TO_DATE = "toDate";
	
	public static final String TABLE_AMPEL_HERSTELLER = "schwachstellenampelHersteller";
	
	public static final String AMPEL_HERSTELLER_ID = "id";
	public static final String AMPEL_HERSTELLER_NAME = "herstellerName";
	public static final String AMPEL_HERSTELLER_ALL = "countAll";
	public static final String AMPEL_HERSTELLER_CRITICAL = "countCritical";
	public static final String AMPEL_HERSTELLER_BULLETINS = "bulletins";
	public static final String AMPEL_HERSTELLER_OPEN_LIST = "openList";
	public static final String AMPEL_HERSTELLER_META_DATA_ID = "metaDataId";
	
	public static final String TABLE_AMPEL_PRODUKT = "schwachstellenampelProdukt";
	
	public static final String AMPEL_PRODUKT_ID = "id";
	public static final String AMPEL_PRODUKT_NAME = "name";
	public static final String AMPEL_PRODUKT_CLOSED_ALL = "closedAll";
	public static final String AMPEL_PRODUKT_CLOSED_CRITICAL = "closedCritical";
	public static final String AMPEL_PRODUKT_OPEN_ALL = "openAll";
	public static final String AMPEL_PRODUKT_OPEN_CRITICAL = "openCritical";
	public static final String AMPEL_PRODUKT_META_DATA_ID = "metaDataId";
	public static final String AMPEL_PRODUKT_HERSTELLER_ID = "herstellerId";

	/**
	 * The table is stored under this exact literal. onUpgrade drops it by the same constant, so
	 * changing the literal would leave a table with the old name behind after the next upgrade.
	 */
	public static final String TABLE_CHANNEL_PROVIDER = "channelProvder";

	public static final String CHANNEL_PROVIDER_ID = "id";
	public static final String CHANNEL_PROVIDER_NAME = "name";
	public static final String CHANNEL_PROVIDER_URL = "url";

	public static final String TABLE_CHANNEL_PROVIDER_NEWS = "channelProviderNews";

	public static final String CHANNEL_PROVIDER_NEWS_ID = "id";
	public static final String CHANNEL_PROVIDER_NEWS_PROVIDER_ID = "providerId";
	public static final String CHANNEL_PROVIDER_NEWS_TITLE = "title";
	public static final String CHANNEL_PROVIDER_NEWS_CONTENT = "content";
	public static final String CHANNEL_PROVIDER_NEWS_DATE = "date";
	public static final String CHANNEL_PROVIDER_NEWS_LAST_MODIFIED = "timestamp";
	public static final String CHANNEL_PROVIDER_NEWS_URL = "url";
	public static final String CHANNEL_PROVIDER_NEWS_TAGS = "tags";
	public static final String CHANNEL_PROVIDER_NEWS_READ = "read";
	public static final String CHANNEL_PROVIDER_NEWS_IS_FAVOURITE = "isFavourite";

	public static final String TABLE_TAG = "tag";

	public static final String TAG_ID = "id";
	public static final String TAG_NAME = "name";
	public static final String TAG_PROVIDER = "provider";
	public static final String TAG_IS_HIDDEN = "isHidden";

	public static final String TABLE_NEWS_TAG = "newsTag";

	public static final String NEWS_TAG_NEWS_ID = "newsId";
	public static final String NEWS_TAG_TAG_ID = "tagId";

	/**
	 * _id is INT UNIQUE rather than INTEGER PRIMARY KEY, so SQLite keeps a separate rowid. The
	 * type LONG contains none of SQLite's affinity keywords, so the category column gets NUMERIC
	 * affinity. The DEFAULT '0' values are stored as integer 0, so inserts that omit read or
	 * isFavourite start unread and not favourite.
	 */
	private static final String DB_CREATE_NEWS_TABLE = "create table " + TABLE_NEWS + "(" + NEWS_ID + " INT UNIQUE, "
			+ NEWS_TITLE + " TEXT, " + NEWS_CONTENT + " TEXT, " + NEWS_DETAILS_URL
			+ " TEXT, " + NEWS_DATE + " TEXT, " + NEWS_DATE_TS + " INT, " + NEWS_PRIMARY_CATEGORY + " LONG, " + NEWS_CATEGORY_LIST
			+ " TEXT, " + NEWS_IS_NEWS +
            " INT, " + NEWS_IS_WINDOWS + " INT, " + NEWS_IS_LINUX +
            " INT, " + NEWS_IS_APPLE + " INT, " + NEWS_IS_MOBILE + " INT, " +
            NEWS_READ + " INT DEFAULT '0', " + NEWS_IS_FAVOURITE + " INT DEFAULT '0');";
	private static final String DB_CREATE_BAROMETER_TABLE = "create table " + TABLE_BAROMETER +
			"(" + BAROMETER_ID + " INT UNIQUE, " +
			BAROMETER_NAME + " TEXT, " +
			BAROMETER_SHORT_NAME + " TEXT, " +
			BAROMETER_HOME + " TEXT, " +
			BAROMETER_INFOLINK + " TEXT, " +
			BAROMETER_LEVELS + " INT, " +
			BAROMETER_ENABLED + " INT, " +
			BAROMETER_CAT_ID + " INT, " +
			BAROMETER_TIMEOUT_OVERRIDE + " INT, " +
			BAROMETER_TSTAMP + " INT, " +
			BAROMETER_RISKLEVEL + " INT, " +
			BAROMETER_TREND + " INT, " +
			BAROMETER_PREV_TS + " INT, " +
			BAROMETER_TIMED_OUT + " INT );";

	/**
	 * Unlike the other statements this one has no trailing semicolon; execSQL runs a single
	 * statement either way.
	 */
	public static final String DB_CREATE_AD_TABLE = "create table " + TABLE_AD + "("
			+ AD_ID + " INT UNIQUE, " + AD_TITLE + " TEXT, " + AD_CONTENT + " TEXT, "
			+ AD_DATE + " TEXT, " + AD_TIMESTAMP + " INT, " + AD_URL
			+ " TEXT, " + AD_IS_PUBLISHED + " INT )";

	/**
	 * The primary key is the text providerIdentifier, not id. groupId follows changes to an
	 * observerGroups id through ON UPDATE CASCADE. There is no ON DELETE clause, so with foreign
	 * keys on, deleting a group that clients still reference fails.
	 */
	public static final String DB_CREATE_OBSERVER_CLIENT_TABLE = "create table " + TABLE_OBSERVER_CLIENT + " ("
			+ OBSERVER_CLIENT_ID + " INT, "
			+ OBSERVER_CLIENT_PROVIDER_IDENTIFIER + " TEXT PRIMARY KEY, "
			+ OBSERVER_CLIENT_NAME + " TEXT, "
			+ OBSERVER_CLIENT_PROVIDER + " INT, "
			+ OBSERVER_CLIENT_GROUP_ID + " INT REFERENCES "
			+ TABLE_OBSERVER_GROUP + " (" + OBSERVER_GROUP_ID
			+ ") ON UPDATE CASCADE)";

	/**
	 * INTEGER PRIMARY KEY makes id an alias of the rowid, so inserting without an id gets one
	 * assigned.
	 */
	public static final String DB_CREATE_OBSERVER_GROUP_TABLE = "create table " + TABLE_OBSERVER_GROUP + " ("
			+ OBSERVER_GROUP_ID + " INTEGER PRIMARY KEY, "
			+ OBSERVER_GROUP_NAME + " TEXT )";

	/**
	 * One row per product name per scan, since the pair forms the primary key. ON DELETE CASCADE
	 * removes a scan's products when the scan row is deleted, but only while foreign keys are on.
	 */
	public static final String DB_CREATE_OBSERVER_CLIENT_PRODUCTS_TABLE = "create table " + TABLE_OBSERVER_CLIENT_PRODUCT + " ("
			+ OBSERVER_CLIENT_PRODUCT_PRODUCT_NAME + " TEXT, "
			+ OBSERVER_CLIENT_PRODUCT_VERSION + " TEXT, "
			+ OBSERVER_CLIENT_PRODUCT_STATE_NUMBER + " INT, "
			+ OBSERVER_CLIENT_PRODUCT_LAST_SCAN_OF_PROGRAM + " INT, "
			+ OBSERVER_CLIENT_PRODUCT_VENDOR_PRODUCT_PAGE + " TEXT, "
			+ OBSERVER_CLIENT_PRODUCT_PATH + " TEXT, "
			+ OBSERVER_CLIENT_PRODUCT_SCAN_ID + " INT, "
			+ "PRIMARY KEY (" + OBSERVER_CLIENT_PRODUCT_PRODUCT_NAME + ", " + OBSERVER_CLIENT_PRODUCT_SCAN_ID + ")"
			+ "FOREIGN KEY (" + OBSERVER_CLIENT_PRODUCT_SCAN_ID + ") REFERENCES " + TABLE_OBSERVER_CLIENT_SCAN + "(" + OBSERVER_CLIENT_SCAN_ID + ") ON DELETE CASCADE"
			+ ");";

	/**
	 * INT PRIMARY KEY, unlike INTEGER PRIMARY KEY, is not a rowid alias, so scan ids are not
	 * generated and must come from the caller.
	 */
	public static final String DB_CREATE_OBSERVER_CLIENT_SCAN_TABLE = "create table " + TABLE_OBSERVER_CLIENT_SCAN + " ("
			+ OBSERVER_CLIENT_SCAN_ID + " INT PRIMARY KEY, "
			+ OBSERVER_CLIENT_SCAN_MACHINE_ID + " INT, "
			+ OBSERVER_CLIENT_SCAN_DATA_RETRIEVED + " TEXT, "
			+ OBSERVER_CLIENT_SCAN_NUM_INSECURE + " INT, "
			+ OBSERVER_CLIENT_SCAN_NUM_EOL + " INT, "
			+ OBSERVER_CLIENT_SCAN_NUM_PATCHED + " INT, "
			+ OBSERVER_CLIENT_SCAN_NUM_TOTAL + " INT, "
			+ OBSERVER_CLIENT_SCAN_LAST_FULL_SCAN + " INT, "
			+ OBSERVER_CLIENT_SCAN_LAST_CHANGE + " INT );";

	public static final String DB_CREATE_OBSERVER_JOBS_TABLE = "create table " + TABLE_OBSERVER_JOBS + " ("
			+ OBSERVER_JOBS_ID + " INT UNIQUE, "
			+ OBSERVER_JOBS_OBJECT_ID + " TEXT, "
			+ OBSERVER_JOBS_JOB_TYPE + " INT, "
			+ OBSERVER_JOBS_OBJECT_TYPE + " INT );";
	
	/**
	 * AUTOINCREMENT ids are never reused, even after rows are deleted, so a new metadata set
	 * always gets a higher id than any earlier one.
	 */
	public static final String DB_CREATE_AMPEL_META_DATA_TABLE = "create table " + TABLE_AMPEL_META_DATA + " ("
			+ AMPEL_META_DATA_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ AMPEL_META_DATA_PUBLISHER_S + " TEXT, "
			+ AMPEL_META_DATA_PUBLISHER_L + " TEXT, "
			+ AMPEL_META_DATA_TOPIC + " TEXT, "
			+ AMPEL_META_DATA_VERSION + " TEXT, "
			+ AMPEL_META_DATA_LAST_MODIFIED + " TEXT, "
			+ AMPEL_META_DATA_FROM_DATE + " TEXT, "
			+ AMPEL_META_DATA_TO_DATE + " TEXT )";
	
	/**
	 * Deleting a metadata row cascades to the manufacturer rows that carry its metaDataId.
	 */
	public static final String DB_CREATE_TABLE_AMPEL_HERSTELLER = "create table " + TABLE_AMPEL_HERSTELLER + " ("
			+ AMPEL_HERSTELLER_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ AMPEL_HERSTELLER_NAME + " TEXT, "
			+ AMPEL_HERSTELLER_ALL + " INT, "
			+ AMPEL_HERSTELLER_CRITICAL + " INT, "
			+ AMPEL_HERSTELLER_BULLETINS + " TEXT, "
			+ AMPEL_HERSTELLER_OPEN_LIST + " TEXT, "
			+ AMPEL_HERSTELLER_META_DATA_ID + " INT, " 
			+ "FOREIGN KEY (" + AMPEL_HERSTELLER_META_DATA_ID + ") REFERENCES " 
			+ TABLE_AMPEL_META_DATA + "(" + AMPEL_META_DATA_ID + ") ON DELETE CASCADE)";
	
	/**
	 * Products cascade away with their metadata row. The manufacturer reference has no action
	 * clause, so deleting a manufacturer that products still reference fails while foreign keys
	 * are on.
	 */
	public static final String DB_CREATE_TABLE_AMPEL_PRODUKT = "create table " + TABLE_AMPEL_PRODUKT + " ("
			+ AMPEL_PRODUKT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ AMPEL_PRODUKT_NAME + " TEXT, "
			+ AMPEL_PRODUKT_CLOSED_ALL + " INT, "
			+ AMPEL_PRODUKT_CLOSED_CRITICAL + " INT, "
			+ AMPEL_PRODUKT_OPEN_ALL + " INT, "
			+ AMPEL_PRODUKT_OPEN_CRITICAL + " INT, "
			+ AMPEL_PRODUKT_META_DATA_ID + " INT, "
			+ AMPEL_PRODUKT_HERSTELLER_ID + " INT, "
			+ " FOREIGN KEY (" + AMPEL_PRODUKT_META_DATA_ID + ") REFERENCES " 
			+ TABLE_AMPEL_META_DATA + " (" + AMPEL_META_DATA_ID + ") ON DELETE CASCADE,"
			+ " FOREIGN KEY (" + AMPEL_PRODUKT_HERSTELLER_ID + ") REFERENCES " 
			+ TABLE_AMPEL_HERSTELLER + " (" + AMPEL_HERSTELLER_ID + "))";

	public static final String DB_CREATE_CHANNEL_PROVIDER_TABLE = "CREATE TABLE " + TABLE_CHANNEL_PROVIDER + "( "
            + CHANNEL_PROVIDER_ID + " INT PRIMARY KEY, "
            + CHANNEL_PROVIDER_NAME + " TEXT, "
            + CHANNEL_PROVIDER_URL + " TEXT"
            + ");";

	/**
	 * The constant named LAST_MODIFIED is stored in a column called timestamp. Both date columns
	 * are INT, unlike the TEXT dates in the news and ad tables. read and isFavourite default to 0
	 * here as well.
	 */
	public static final String DB_CREATE_CHANNEL_PROVIDER_NEWS_TABLE = "CREATE TABLE " + TABLE_CHANNEL_PROVIDER_NEWS + "( "
            + CHANNEL_PROVIDER_NEWS_ID + " INT PRIMARY KEY, "
            + CHANNEL_PROVIDER_NEWS_PROVIDER_ID + " INT, "
            + CHANNEL_PROVIDER_NEWS_TITLE + " TEXT, "
            + CHANNEL_PROVIDER_NEWS_CONTENT + " TEXT, "
            + CHANNEL_PROVIDER_NEWS_DATE + " INT, "
            + CHANNEL_PROVIDER_NEWS_LAST_MODIFIED + " INT, "
            + CHANNEL_PROVIDER_NEWS_URL + " TEXT, "
            + CHANNEL_PROVIDER_NEWS_TAGS + " TEXT, "
            + CHANNEL_PROVIDER_NEWS_READ + " INT DEFAULT '0', " 
			+ CHANNEL_PROVIDER_NEWS_IS_FAVOURITE + " INT DEFAULT '0'"
            + ");";

	public static final String DB_CREATE_TAG_TABLE = "CREATE TABLE " + TABLE_TAG + " ( "
			+ TAG_ID + " INT PRIMARY KEY, "
			+ TAG_NAME + " TEXT, "
			+ TAG_PROVIDER + " INT, "
			+ TAG_IS_HIDDEN + " INT )";

	/**
	 * The composite key stops the same news and tag pair from being stored twice. There are no
	 * foreign keys, so deleting news or tags leaves their link rows in place.
	 */
	public static final String DB_CREATE_NEWS_TAG_TABLE = "CREATE TABLE " + TABLE_NEWS_TAG + " ("
			+ NEWS_TAG_NEWS_ID + " INT , "
			+ NEWS_TAG_TAG_ID + " INT, "
            + " PRIMARY KEY (" + NEWS_TAG_NEWS_ID + ", " + NEWS_TAG_TAG_ID + "))";

	/**
	 * IF EXISTS lets onUpgrade drop every table even when an older schema never had some of them.
	 */
	private static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS ";

	/**
	 * Query to get the ids of all favourite news.
	 */
	private static final String STMT_FAVOURITE_NEWS_IDS = "SELECT " + NEWS_ID + " FROM " + TABLE_NEWS + " WHERE " + NEWS_IS_FAVOURITE + " = 1";

	/**
	 * instance of DBHelper.
	 */
	private static SecurityNewsDBHelper instance;

	/**
	 * Creates and initializes the instance.
	 * 
	 * @param context
	 *            context
	 */
	public SecurityNewsDBHelper(Context context) {
		// The superclass stores the name and version but does not open the file. Creation, upgrade
		// and onOpen happen on the first getWritableDatabase or getReadableDatabase call.
		super(context, DB_NAME, null, DB_VERSION);
        // Kept so saveFavourites can reach the default shared preferences during an upgrade.
        this.context = context;
        Utilities.logInfo(LOG_TAG, "Initialize db...");
	}

    /**
	 * Returns the shared helper instance, creating it if necessary.
	 * 
	 * @param context
	 *            context
	 * @return db helper instance
	 */
    public static synchronized SecurityNewsDBHelper getHelper(Context context) {
		// The method is synchronized, so concurrent first calls cannot create two helpers. Only
		// the context from the first call is kept, and later contexts are ignored.
		if (instance == null) {
			instance = new SecurityNewsDBHelper(context);
		}

		return instance;
	}

    /**
     * Clears only the static reference. Nothing here closes a database the old helper opened, and
     * the next getHelper call builds a new helper.
     */
    public static void destroyInstance() {
        Utilities.logInfo(LOG_TAG, "Nulling DBHelepr...");

        if (instance != null) {
            instance = null;
        }
    }

    /**
     * Set once in the constructor and read only by saveFavourites.
     */
    private Context context;

    /**
     * SQLiteOpenHelper calls this when no database file exists yet. It runs inside the open
     * transaction, so a failing statement leaves no partly built schema.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Utilities.logWarning(LOG_TAG, "Database not found, create...");

        db.execSQL(DB_CREATE_NEWS_TABLE);
        db.execSQL(DB_CREATE_BAROMETER_TABLE);
        db.execSQL(DB_CREATE_AD_TABLE);
        // observerGroups is created before observerClients, which references it. The products
        // table references the scan table created after it; SQLite allows this because references
        // are only checked when rows change.
        db.execSQL(DB_CREATE_OBSERVER_GROUP_TABLE);
        db.execSQL(DB_CREATE_OBSERVER_CLIENT_TABLE);
        db.execSQL(DB_CREATE_OBSERVER_CLIENT_PRODUCTS_TABLE);
        db.execSQL(DB_CREATE_OBSERVER_CLIENT_SCAN_TABLE);
        db.execSQL(DB_CREATE_OBSERVER_JOBS_TABLE);
        db.execSQL(DB_CREATE_AMPEL_META_DATA_TABLE);
        db.execSQL(DB_CREATE_TABLE_AMPEL_HERSTELLER);
        db.execSQL(DB_CREATE_TABLE_AMPEL_PRODUKT);
        db.execSQL(DB_CREATE_CHANNEL_PROVIDER_TABLE);
        db.execSQL(DB_CREATE_CHANNEL_PROVIDER_NEWS_TABLE);
        db.execSQL(DB_CREATE_TAG_TABLE);
        db.execSQL(DB_CREATE_NEWS_TAG_TABLE);

        Utilities.logWarning(LOG_TAG, "Database created!");
    }

    /**
     * Called when the stored version is lower than DB_VERSION. Every table is dropped and
     * recreated empty, so all cached data is lost except the favourite ids copied out first.
     */
    @Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Utilities.logWarning(SecurityNewsDBHelper.class.getSimpleName(), "Upgrading database from version " + oldVersion + 
				" to new " + newVersion + " , which will destroy all old data.");

		// Favourites are copied only when the old version is above 5. For example, oldVersion 6
		// saves them and oldVersion 4 does not, so those favourites are simply discarded.
		if (oldVersion > 5) {
			saveFavourites(db);
		}

		Utilities.logWarning(LOG_TAG, "Dropping tables...");
		db.execSQL(SQL_DROP_TABLE + TABLE_NEWS);
		db.execSQL(SQL_DROP_TABLE + TABLE_BAROMETER);
		db.execSQL(SQL_DROP_TABLE + TABLE_AD);
		db.execSQL(SQL_DROP_TABLE + TABLE_OBSERVER_CLIENT);
		db.execSQL(SQL_DROP_TABLE + TABLE_OBSERVER_GROUP);
		db.execSQL(SQL_DROP_TABLE + TABLE_OBSERVER_CLIENT_PRODUCT);
		db.execSQL(SQL_DROP_TABLE + TABLE_OBSERVER_CLIENT_SCAN);
		db.execSQL(SQL_DROP_TABLE + TABLE_OBSERVER_JOBS);
		// Product, manufacturer and metadata tables are dropped in child-to-parent order, the
		// reverse of the order they reference each other.
		db.execSQL(SQL_DROP_TABLE + TABLE_AMPEL_PRODUKT);
		db.execSQL(SQL_DROP_TABLE + TABLE_AMPEL_HERSTELLER);
		db.execSQL(SQL_DROP_TABLE + TABLE_AMPEL_META_DATA);
        db.execSQL(SQL_DROP_TABLE + TABLE_CHANNEL_PROVIDER);
        db.execSQL(SQL_DROP_TABLE + TABLE_NEWS_TAG);
		db.execSQL(SQL_DROP_TABLE + TABLE_CHANNEL_PROVIDER_NEWS);
        db.execSQL(SQL_DROP_TABLE + TABLE_TAG);

        Utilities.logWarning(LOG_TAG, "Tables dropped!");

		// Rebuilds the full empty schema inside the same upgrade transaction.
		onCreate(db);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		if (!db.isReadOnly()) {
			db.execSQL("PRAGMA foreign_keys=ON;");
		}
	}

	/**
	 * Synchronized on the helper, the same monitor saveFavourites locks inside.
	 */
	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		return super.getWritableDatabase();
	}

	/**
	 * Copies the ids of news rows with isFavourite = 1 into the default shared preferences and
	 * marks them for restoring. It reads only the news table, so favourites in channelProviderNews
	 * are not copied.
	 */
	private void saveFavourites(SQLiteDatabase db) {
		Utilities.logWarning(LOG_TAG, "Saving favourites...");

		synchronized (this) {
			Cursor cr = db.rawQuery(STMT_FAVOURITE_NEWS_IDS, null);

			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

			// An empty result leaves the preferences untouched, so no restore flag is set.
			if (cr.getCount() > 0) {
				long[] favouriteIds = new long[cr.getCount()];
				cr.moveToFirst();

				Utilities.logInfo(LOG_TAG, cr.getCount() + " Favoriten gesichert:");

				while (!cr.isAfterLast()) {
					// The cursor position runs from 0 to count - 1, which matches the array
					// indexes. With 3 favourites the ids land in slots 0, 1 and 2.
					favouriteIds[cr.getPosition()] = cr.getLong(0);

					Utilities.logInfo(LOG_TAG, "- " + favouriteIds[cr.getPosition()]);

					cr.moveToNext();
				}

				// Passes the collected ids and the preferences to the preference activity's
				// storage helper.
				PreferencesActivity.storeValuesInPreferences(pref, favouriteIds);
				// commit writes synchronously, so the flag is already saved before onUpgrade drops
				// the news table.
				pref.edit().putBoolean("prefKeyRestoreFavourites", true).commit();

				Utilities.logWarning(LOG_TAG, cr.getCount() + " favourites saved.");
			} else {
				Utilities.logWarning(LOG_TAG, "No favourites found!");
			}

			// The cursor is closed before onUpgrade continues to the DROP statements.
			cr.close();
		}
	}
}
