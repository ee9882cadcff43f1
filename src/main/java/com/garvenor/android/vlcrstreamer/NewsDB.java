package com.garvenor.android.vlcrstreamer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Wraps the news table. The connection comes from DatabaseManager under DATABASE_NAME. open() must
 * succeed before any other call, because db is assigned only there.
 */
public class NewsDB {

	public static final String TAG = "NewsDB";

	// Database fields
	public static final String KEY_NEWS_TITLE = "news_title";
	public static final String KEY_NEWS_DESC = "news_desc";
	public static final String KEY_NEWS_LINK = "news_link";
    public static final String KEY_NEWS_CAT = "news_cat";
    public static final String KEY_NEWS_DATE = "news_date";
    public static final String KEY_NEWS_UNREAD = "news_unread";
	public static final String KEY_ROWID = "_id";

	private DatabaseHelper dbHelper;
	private SQLiteDatabase db;
	private Context mCtx = null;

	private static final String DATABASE_TABLE = "gNews_news";
	/**
	 * Raising this number makes onUpgrade drop and recreate the table, so all stored news is lost.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * All six data columns are NOT NULL. A null argument makes insert return -1 and makes update
	 * throw SQLiteConstraintException.
	 */
	private static final String DATABASE_CREATE = "create table " + DATABASE_TABLE + " (" +
			KEY_ROWID + " integer primary key autoincrement, " +
			KEY_NEWS_TITLE + " text not null," +
			KEY_NEWS_DESC + " text not null," +
			KEY_NEWS_LINK + " text not null," +
			KEY_NEWS_CAT + " text not null," +
            KEY_NEWS_DATE + " text not null," +
            KEY_NEWS_UNREAD + " text not null" + ");";

	private static final String DATABASE_NAME = "gNews_db";

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Upgrades do not migrate data; the table always starts empty after a version change.
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
			onCreate(db);
		}
	}

	/**
	 * Constructor - takes the context to allow the database to be opened/created
	 *
	 * @param ctx the Context within which to work
	 */
	public NewsDB(Context ctx) {
		this.mCtx = ctx;
	}

	/**
	 * Close the news database
	 */
	public void close() {
        // Closes through DatabaseManager under the same name open() used, so it does not depend on
        // dbHelper.
        DatabaseManager.getInstance(DATABASE_NAME).closeDatabase();
	}

	/**
	 * Create a new news item If the item is successfully created return the new
	 * rowId for that news , otherwise return a -1 to indicate failure.
	 *
	 * @param title the title of the news item
	 * @param desc the description of the news item
	 * @param link the link of the news item
	 * @param cat the category of the news item
	 * @param date the date of the news item
     * @param unread the unread flag of the news item
	 * @return rowId or -1 if failed
	 */
	public long createNewsItem(String title, String desc, String link, String cat, String date, String unread) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_NEWS_TITLE, title);
		initialValues.put(KEY_NEWS_DESC, desc);
		initialValues.put(KEY_NEWS_LINK, link);
        initialValues.put(KEY_NEWS_CAT, cat);
        initialValues.put(KEY_NEWS_DATE, date);
        initialValues.put(KEY_NEWS_UNREAD, unread);

		// Date and unread are stored as text exactly as passed; nothing here parses them.
		return db.insert(DATABASE_TABLE, null, initialValues);
	}

	/**
	 * Delete all news items
	 *
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteAllNews() {
		// Also returns false when the table was already empty.
		return db.delete(DATABASE_TABLE, null, null) > 0;
	}

	/**
	 * Return a Cursor over the list of all news items in the database
	 *
	 * @return Cursor over all news items, or null on error
	 */
	public Cursor fetchAllNewsItems() {
		try {
			// Cursor column positions are title 0, desc 1, link 2, cat 3, date 4, unread 5 and _id
			// 6. Any exception returns null without logging.
			return db.query(DATABASE_TABLE, new String[] { KEY_NEWS_TITLE, KEY_NEWS_DESC, KEY_NEWS_LINK, KEY_NEWS_CAT, KEY_NEWS_DATE, KEY_NEWS_UNREAD, KEY_ROWID }, null, null, null, null, null, null);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Open the news database. If it cannot be opened, try to create a new
	 * instance of the database. If it cannot be created, throw an exception to
	 * signal the failure
	 *
	 * @return this (self reference, allowing this to be chained in an
	 *         initialization call), or null without a context
	 * @throws SQLException if the database could be neither opened or created
	 */
	public NewsDB open() throws SQLException {
		// Returns null instead of this without a context, so a chained call on the result throws
		// NullPointerException.
		if (this.mCtx == null) return null;
        dbHelper = new DatabaseHelper(mCtx);
        // The instance must be initialized under this name before getInstance is called. Each
        // open() passes a freshly built helper.
        DatabaseManager.initializeInstance(dbHelper, DATABASE_NAME);
        db = DatabaseManager.getInstance(DATABASE_NAME).openDatabase();
		return this;
	}

  /**
  	 * Update the news item
  	 *
  	 * @param rowId id of the news item to update
  	 * @param title of item to update
	 * @param desc the desc
     * @param link the link
     * @param cat the category
     * @param date the date
     * @param unread the unread flag
  	 * @return true if the news item was successfully updated, false otherwise
  	 */
	public boolean updateNewsItem(long rowId, String title, String desc, String link, String cat, String date, String unread) {
  		ContentValues args = new ContentValues();
		args.put(KEY_NEWS_TITLE, title);
        args.put(KEY_NEWS_DESC, desc);
        args.put(KEY_NEWS_LINK, link);
        args.put(KEY_NEWS_CAT, cat);
        args.put(KEY_NEWS_DATE, date);
        args.put(KEY_NEWS_UNREAD, unread);

		// Returns false when no row has that id.
		return db.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}

}
