package com.garvenor.android.vlcrstreamer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

/**
 * Database of favorite paths. Includes
 * <code>create</code>, <code>read</code> and
 * <code>delete</code> functionality.
 */
public class FavoritePathsDB {

    public static final String KEY_FAV_NAME = "fav_name";
    public static final String KEY_FAV_PATH = "fav_path";
    public static final String KEY_FAV_ADDR = "fav_addr";
    public static final String KEY_ROWID = "_id";

    public static final String TAG = "FavoritePathsDB";

    private static final String DATABASE_NAME = "gfavPaths3_db";
    private static final String DATABASE_TABLE = "gfavPaths_favorites";
    private static final int DATABASE_VERSION = 1;


    private static final String DATABASE_CREATE =
            "create table gfavPaths_favorites (_id integer primary key autoincrement, "
                    + "fav_name text not null,"
                    +"fav_path text not null,"
                    +"fav_addr text not null);";


    private DatabaseHelper dbHelper;

    private SQLiteDatabase db;

    private Context mCtx = null;

    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     *
     * @param ctx the Context within which to work
     */
    public FavoritePathsDB(Context ctx) {
        this.mCtx = ctx;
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
    public FavoritePathsDB open() throws SQLException {
        dbHelper = new DatabaseHelper(mCtx);
        db = dbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Create a new favorite using the name, path and address provided. If the
     * favorite already exists return 0, otherwise return the new rowId or
     * -1 to indicate failure.
     *
     * @return rowId, 0 if it already exists, or -1 if failed
     */
    public long createFavorite(String name, String path, String address) {

        // A duplicate means name, path and address all match. 0 cannot be a real rowId because
        // autoincrement starts at 1. insert gives -1 on failure.
        if (checkFavoriteExists(name, path, address) == true) return (0);

        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_FAV_NAME, name);
        initialValues.put(KEY_FAV_PATH, path);
        initialValues.put(KEY_FAV_ADDR, address);

        return db.insert(DATABASE_TABLE, null, initialValues);
    }

    public boolean checkFavoriteExists(String name, String path, String address)
            throws SQLException {
        // Bound arguments keep quotes in the values from breaking the query. All three values must
        // be non-null, because binding a null argument throws.
        Cursor mCursor =
                db.rawQuery("select * from gfavPaths_favorites where fav_name = ? AND fav_path = ? AND fav_addr =?", new String[] { name, path, address });

        if (mCursor != null) {
            // Showing the toast needs a Looper, so call this from the UI thread.
            if (mCursor.getCount() > 0) {
                Toast toast = Toast.makeText(mCtx, mCtx.getString(R.string.entry_already_exists), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                mCursor.close();
                return true; // there is something
            } else {
                mCursor.close();
                return false;
            }
        }
        // A null cursor is treated as "not present".
        return false;
    }

    /**
     * Delete the favorite with the given rowId
     *
     * @param rowId id of favorite to delete
     * @return true if deleted, false otherwise
     */
    public boolean deleteFavorite(long rowId) {
        return db.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
    }


    /**
     * Return a Cursor over the list of all favorites in the database
     *
     * @return Cursor over all favorites
     */
    public Cursor fetchAllFavorites() {
        try {
            // The caller must close the cursor. Returns null if the query throws.
            return db.query(DATABASE_TABLE, new String[] { KEY_FAV_NAME,
                    KEY_FAV_PATH, KEY_FAV_ADDR, KEY_ROWID}, null, null, null, null, null, null);
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getMessage());
            return(null);
        }
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            db.execSQL(DATABASE_CREATE);
        }

        /**
         * Any version change runs the drop statement and then onCreate.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
            onCreate(db);
        }
    }
}
