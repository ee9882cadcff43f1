package com.garvenor.android.vlcrstreamer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Map;

/**
 * Wraps the favorites table. open() must run before any other method, because db and dbHelper are
 * assigned only there; close() before open() throws NullPointerException.
 */
public class FavoritesDB {

	public static final String TAG = "FavoritesDB";

	// Database fields
	public static final String KEY_FAV_NAME = "fav_name";
	public static final String KEY_FAV_ADDRESS = "fav_address";
    public static final String KEY_FAV_IS_DEFAULT = "fav_is_default";
    public static final String KEY_FAV_TXT_RECORD = "fav_txt_record";
	public static final String KEY_ROWID = "_id";

	private DatabaseHelper dbHelper;
	private SQLiteDatabase db;
	private Context mCtx = null;

	private static final String DATABASE_TABLE = "gFavs_favorites";
	/**
	 * Raising this number makes onUpgrade drop and recreate the table, so every saved favorite is
	 * lost on upgrade.
	 */
	private static final int DATABASE_VERSION = 3;

	/**
	 * All four data columns are NOT NULL, so passing null to createFavorite makes insert return -1
	 * instead of storing a row.
	 */
	private static final String DATABASE_CREATE = "create table " + DATABASE_TABLE + " (" +
			KEY_ROWID + " integer primary key autoincrement, " +
			KEY_FAV_NAME + " text not null," +
			KEY_FAV_ADDRESS + " text not null," +
			KEY_FAV_IS_DEFAULT + " text not null," +
            KEY_FAV_TXT_RECORD + " text not null" + ");";

	private static final String DATABASE_NAME = "gFavs3_db";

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
			// Upgrades do not migrate data. Every version change, up or down the same path, starts
			// from an empty table.
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
			onCreate(db);
		}
	}

	/**
	 * Constructor - takes the context to allow the database to be opened/created
	 *
	 * @param ctx the Context within which to work
	 */
	public FavoritesDB(Context ctx) {
		this.mCtx = ctx;
	}

	/**
	 * Close the favorites database
	 */
	public void close() {
		dbHelper.close();
	}

	/**
	 * Create a new favorite If the favorite is successfully created return the new
	 * rowId for that favorite, otherwise return a -1 to indicate failure.
	 *
	 * @param name the name of the favorite
	 * @param address the first address created
	 * @param is_default the default ip address if there's more than one device on a host (yes / no)
     * @param txt_values the serialized txt record
	 * @return rowId or -1 if failed
	 */
	public long createFavorite(String name, String address, String is_default, String txt_values) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_FAV_NAME, name);
		initialValues.put(KEY_FAV_ADDRESS, address);
		initialValues.put(KEY_FAV_IS_DEFAULT, is_default);
        initialValues.put(KEY_FAV_TXT_RECORD, txt_values);

		// SQLiteDatabase.insert catches the constraint error and returns -1 rather than throwing.
		return db.insert(DATABASE_TABLE, null, initialValues);
	}

	/**
	 * Delete the favorite with the given rowId
	 *
	 * @param rowId id of favorite to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteFavorite(long rowId) {

		// rowId is a long, so the where clause is a plain numeric literal. Returns false when no
		// row has that id.
		return db.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}

	/**
	 * Return a Cursor over the list of all favorites in the database
	 *
	 * @return Cursor over all favorites, or null on error
	 */
	public Cursor fetchAllFavorites() {

		try {
			// Cursor column positions are name 0, address 1, is_default 2, txt record 3 and _id 4.
			// Readers that index by position depend on this order.
			return db.query(DATABASE_TABLE, new String[] { KEY_FAV_NAME, KEY_FAV_ADDRESS, KEY_FAV_IS_DEFAULT, KEY_FAV_TXT_RECORD, KEY_ROWID }, null, null, null, null, null, null);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			return null;
		}
	}

	/**
	 * Open the favorites database. If it cannot be opened, try to create a new
	 * instance of the database. If it cannot be created, throw an exception to
	 * signal the failure
	 *
	 * @return this (self reference, allowing this to be chained in an
	 *         initialization call)
	 * @throws SQLException if the database could be neither opened or created
	 */
	public FavoritesDB open() throws SQLException {
		dbHelper = new DatabaseHelper(mCtx);
		// Each call builds a new helper. getWritableDatabase creates the file or runs
		// onCreate/onUpgrade on first use, and throws if the database cannot be opened.
		db = dbHelper.getWritableDatabase();
		return this;
	}

  /**
	 * Update the favorite
	 *
	 * @param rowId id of the favorite to update
	 * @param name name of favorite to update
	 * @param address the ip address
	 * @param is_default (yes / no)
	 * @param txt_values the map of txt values to serialize to a string
	 * @return true if the favorite was successfully updated, false otherwise
	 */
		public boolean updateFavorite(long rowId, String name, String address, String is_default, Map<String, String> txt_values) {
		ContentValues args = new ContentValues();
		args.put(KEY_FAV_NAME, name);
		args.put(KEY_FAV_ADDRESS, address);
		args.put(KEY_FAV_IS_DEFAULT, is_default);
        // Unlike createFavorite, which stores the txt string as given, update serializes the map
        // here. Callers must keep both paths in the same format.
        args.put(KEY_FAV_TXT_RECORD, Utility.infoToString(txt_values));

		return db.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
}
