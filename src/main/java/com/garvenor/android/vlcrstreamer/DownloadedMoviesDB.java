package com.garvenor.android.vlcrstreamer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Database of downloaded movies. Includes
 * <code>create</code>, <code>read</code>, <code>update</code>, and
 * <code>delete</code> (CRUD) functionality, guarded by a shared lock.
 */
public class DownloadedMoviesDB
{
    public static final String KEY_DOWNLOAD_TYPE = "download_TYPE";
    public static final String KEY_DOWNLOAD_NAME = "download_NAME";
    public static final String KEY_DOWNLOAD_STATUS = "download_STATUS";
    public static final String KEY_DOWNLOAD_PARAMS = "download_PARAMS";
    public static final String KEY_DOWNLOAD_LOCAL_PATH = "download_LOCAL_PATH";
    public static final String KEY_DOWNLOAD_IP = "download_IP";
    public static final String KEY_ROWID = "_id";

    public static final String KEY_LAST_ERROR = "last_error";
    public static final String KEY_ERROR_FLAG = "error_flag";

    public static final String TAG = "DownloadedMoviesDB";

    private static final String DATABASE_NAME = "gDownloads7_db";
    private static final String DATABASE_TABLE = "gDownloads_Downloads";
    private static final int DATABASE_VERSION = 2;


    /**
     * error_flag defaults to 0 and last_error to null, so rows from createDownload read as
     * error-free.
     */
    private static final String DATABASE_CREATE =
            "create table gDownloads_Downloads (_id integer primary key autoincrement, "
                    + "download_TYPE text not null,"
                    +"download_NAME text not null,"
                    +"download_STATUS text not null,"
                    +"download_PARAMS text not null,"
                    +"download_LOCAL_PATH text not null,"
                    +"download_IP text not null,"
                    + "last_error INTEGER,"
                    + "error_flag INTEGER DEFAULT 0);";



    private DatabaseHelper dbHelper;

    private SQLiteDatabase db;

    /**
     * Every method synchronizes on this string. String literals are interned, so any code locking
     * on "dblock" shares this lock.
     */
    public final static String Lock = "dblock";

    private Context mCtx = null;

    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     *
     * @param ctx the Context within which to work
     */
    public DownloadedMoviesDB(Context ctx) {
        this.mCtx = ctx;
    }

    /**
     * Open the movies database. If it cannot be opened, try to create a new
     * instance of the database. If it cannot be created, throw an exception to
     * signal the failure
     *
     * @return this (self reference, allowing this to be chained in an
     *         initialization call)
     * @throws SQLException if the database could be neither opened or created
     */
    public DownloadedMoviesDB open() throws SQLException {

    	// Each open builds a new helper, so open and close calls must be paired.
    	synchronized (Lock)
    	{
    		dbHelper = new DatabaseHelper(mCtx);
    		db = dbHelper.getWritableDatabase();
    		return this;
    	}
    }

   

    public void close() {
    	synchronized (Lock)
    	{
    		dbHelper.close();
    	}
    }

    /**
     * Create a new download, replacing any download with the same local path.
     * If the download is successfully created return the new rowId for it,
     * otherwise return a -1 to indicate failure.
     *
     * @return rowId or -1 if failed
     */
    public long createDownload(sMoviesListEntry dl, String hostip)
    {
    	synchronized (Lock)
    	{
    		// A null entry or params gives -1. localPath must also be non-null because it is
    		// dereferenced below.
    		if ((dl == null) || (dl.params == null)) return(-1);

    		// Removing rows with the same local path first keeps one row per path. Both steps run
    		// under the same lock.
    		deleteDownloadsWithPath(dl.localPath);

    		ContentValues initialValues = new ContentValues();
    		// type is stored as decimal text because the column is text.
    		initialValues.put(KEY_DOWNLOAD_TYPE, String.format("%d", dl.type));
    		initialValues.put(KEY_DOWNLOAD_NAME, dl.name);
    		initialValues.put(KEY_DOWNLOAD_STATUS, dl.status);
    		initialValues.put(KEY_DOWNLOAD_PARAMS, dl.params.toString());
    		initialValues.put(KEY_DOWNLOAD_LOCAL_PATH, dl.localPath.toString());
    		initialValues.put(KEY_DOWNLOAD_IP, hostip);

    		// insert returns -1 on failure.
    		return db.insert(DATABASE_TABLE, null, initialValues);
    	}
    }

    /**
     * Delete the download with the given rowId
     * 
     * @param rowId id of download to delete
     * @return true if deleted, false otherwise
     */
    public boolean deleteDownload(long rowId) {
    	synchronized (Lock)
    	{
    		return db.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
    	}
    }

    public boolean deleteDownloadsWithPath(String LocalPath) {
    	synchronized (Lock)
    	{
    		// sqlEscapeString quotes the path, so a path like it's becomes 'it''s' in the WHERE
    		// clause.
    		return db.delete(DATABASE_TABLE, KEY_DOWNLOAD_LOCAL_PATH + "=" + DatabaseUtils.sqlEscapeString(LocalPath), null) > 0;
    	}
    }

    /**
     * Return a Cursor over the list of all downloads in the database
     *
     * @return Cursor over all downloads
     */
    public Cursor fetchAllDownloads() {
    	synchronized (Lock)
    	{
    		try {
    			// The caller owns the cursor and must close it. Returns null if the query throws.
    			return db.query(DATABASE_TABLE, new String[] {
    					KEY_DOWNLOAD_TYPE, KEY_DOWNLOAD_NAME,
    					KEY_DOWNLOAD_STATUS, KEY_DOWNLOAD_PARAMS,
    					KEY_DOWNLOAD_LOCAL_PATH, KEY_DOWNLOAD_IP,
    					KEY_ROWID, KEY_ERROR_FLAG, KEY_LAST_ERROR}, null, null, null, null, null, null);
    		}
    		catch (Exception e)
    		{
    			Log.e(TAG, e.getMessage());
    			return(null);
    		}
    	}
        
    }

    

    

    /**
     * Update the download using the details provided. The download to be updated is
     * specified using the rowId
     *
     * @return true if the download was successfully updated, false
     *         otherwise
     */
    public boolean updateDownload(long rowId, sMoviesListEntry dl, String hostip) {
    	synchronized (Lock)
    	{
    		// Unlike createDownload, this also writes the error flag. lastError is stored in
    		// milliseconds, and a null lastError clears the column.
    		if ((dl == null) || (dl.params == null)) return(false);

    		ContentValues args = new ContentValues();
    		args.put(KEY_DOWNLOAD_TYPE, String.format("%d", dl.type));
    		args.put(KEY_DOWNLOAD_NAME, dl.name);
    		args.put(KEY_DOWNLOAD_STATUS, dl.status);
    		args.put(KEY_DOWNLOAD_PARAMS, dl.params.toString());
    		args.put(KEY_DOWNLOAD_LOCAL_PATH, dl.localPath.toString());
    		if (hostip != null) args.put(KEY_DOWNLOAD_IP, hostip); // keep the stored IP when none is given
    		args.put(KEY_ERROR_FLAG, dl.error);
    		if (dl.lastError != null)
    			args.put(KEY_LAST_ERROR, dl.lastError.getTime());
    		else args.putNull(KEY_LAST_ERROR);




    		return db.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    	}
    }

    public boolean updateDownloadLocalPath(long rowId, String LocalName) {
    	synchronized (Lock)
    	{
    		ContentValues args = new ContentValues();
    		args.put(KEY_DOWNLOAD_LOCAL_PATH, LocalName);

    		// Returns false when no row has this rowId.
    		return db.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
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

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // 1 to 2 adds the two error columns and keeps existing rows. Every other version pair
            // takes the drop branch and then calls onCreate.
            if (oldVersion == 1 && newVersion == 2) {
                db.execSQL("ALTER TABLE " + "gDownloads_Downloads"+ " ADD " + KEY_LAST_ERROR + " integer");
                db.execSQL("ALTER TABLE " + "gDownloads_Downloads"+ " ADD " + KEY_ERROR_FLAG + " INTEGER DEFAULT 0");
            }
            else
            {
                db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
                onCreate(db);
            }
        }
    }
}
