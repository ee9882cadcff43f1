/*
 * Stores, per movie id, the last playback position and the total length in one SQLite table. Both
 * numbers are kept as decimal text. open must run before createShown, fetchShownByMovieId or
 * updateShownByMovieId, because it sets db. The database handle is obtained from and released
 * through DatabaseManager under DATABASE_NAME rather than held directly. Callers typically try
 * updateShownByMovieId and fall back to createShown when it returns false.
 */
package com.garvenor.android.vlcrstreamer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ShownMoviesDB {

    public static final String KEY_ROWID = "_id";
    public static final String KEY_SHOWN_MOVIE_ID = "SHOWN_MOVIE_ID";
    public static final String KEY_SHOWN_LAST_POS = "SHOWN_LAST_POS";
    public static final String KEY_SHOWN_TOT_LENGTH = "SHOWN_TOT_LENGTH";
	
	 public static final String TAG = "ShownMoviesDB"; 
	 private DatabaseHelper dbHelper; 
	 private SQLiteDatabase db; 
	 private Context mCtx = null;
	 
	 private static final String DATABASE_NAME = "gShown_db"; 
	 private static final String DATABASE_TABLE = "gShown_Shown"; 
	 /**
	  * Raising this makes onUpgrade run on existing installs, which drops the table and loses all
	  * saved positions.
	  */
	 private static final int DATABASE_VERSION = 1; 
	 
	 // Database creation sql statement 
	 private static final String DATABASE_CREATE = 
	        "create table " + DATABASE_TABLE + " (" + 
	      		  KEY_ROWID + " integer primary key autoincrement, " +
	    		  KEY_SHOWN_MOVIE_ID + " text not null," +
	    		  KEY_SHOWN_LAST_POS + " text not null," +
	    		  KEY_SHOWN_TOT_LENGTH + " text not null" +
	    		  ");"; 
	 
	 
	 
	 private static class DatabaseHelper extends SQLiteOpenHelper {
	     DatabaseHelper(Context context) { 
	         super(context, DATABASE_NAME, null, DATABASE_VERSION); 
	         } 
	
	     
	     @Override 
	     public void onCreate(SQLiteDatabase db) { 
	         db.execSQL(DATABASE_CREATE); 
	     	} 
	     
	     @Override 
	     public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	     { 
	         // No migration: the old table is dropped and recreated empty.
	         db.execSQL ( "DROP TABLE IF EXISTS " + DATABASE_TABLE );
	         onCreate ( db );
	     	}
	 	}
	 
	 
	 public ShownMoviesDB (Context ctx)   { 
	     mCtx = ctx; 
	     } 
	 
	 
	 /**
	  * Registers the helper with DatabaseManager, then takes the database from it under the same
	  * name. close releases it through the same manager.
	  */
	 public ShownMoviesDB open() throws SQLException { 
		 
		 dbHelper = new DatabaseHelper(mCtx); 
		 DatabaseManager.initializeInstance( dbHelper , DATABASE_NAME );	 
		 db = DatabaseManager.getInstance( DATABASE_NAME ) .openDatabase();
		 return this; 
	 } 
	 
	 public void close() { 
		 DatabaseManager.getInstance( DATABASE_NAME ).closeDatabase();
	 } 
	 
	
    /**
     * Returns the new row id, or -1 if the insert fails. Nothing prevents a second row for the
     * same movieId.
     */
    public long createShown(String movieId, long lastPos, long totalLength) { 
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_SHOWN_MOVIE_ID, movieId);
        initialValues.put(KEY_SHOWN_LAST_POS, String.format("%d", lastPos ));
        initialValues.put(KEY_SHOWN_TOT_LENGTH, String.format("%d", totalLength ));
        return db.insert(DATABASE_TABLE, null, initialValues);
    }
 
    /**
     * The cursor is moved to its first row before it is returned. With no match it is empty and
     * moveToFirst fails, so callers must check the row count or the move result.
     */
    public Cursor fetchShownByMovieId(String movieId) throws SQLException {
         Cursor mCursor = 
        	  db.query(DATABASE_TABLE, new String[] { 
        			  KEY_SHOWN_MOVIE_ID,
        			  KEY_SHOWN_LAST_POS,
        			  KEY_SHOWN_TOT_LENGTH,
        			  KEY_ROWID }, 
	        			  KEY_SHOWN_MOVIE_ID + "=?", 
	        			  new String[] { movieId }, null, null, null, null);
         
         if (mCursor != null) {
             mCursor.moveToFirst();
         }
         return mCursor;

     }
     
    
    /**
     * Updates every row with that movieId. A false result means no row exists yet.
     */
    public boolean updateShownByMovieId(String movieId, long lastPos, long totalLength) {
        ContentValues args = new ContentValues();
        args.put(KEY_SHOWN_MOVIE_ID, movieId);
        args.put(KEY_SHOWN_LAST_POS, String.format("%d", lastPos ));
        args.put(KEY_SHOWN_TOT_LENGTH, String.format("%d", totalLength ));
        return db.update(DATABASE_TABLE, args, 
                KEY_SHOWN_MOVIE_ID + "=?", new String[] { movieId }) > 0;
    }
    
}
