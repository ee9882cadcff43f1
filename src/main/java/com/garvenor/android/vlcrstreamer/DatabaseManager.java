/*
 * Shares one open SQLiteDatabase per database name across callers by reference counting.
 * initializeInstance must run before getInstance for a given name, or getInstance throws
 * IllegalStateException; a repeated initialize keeps the first helper.
 */
package com.garvenor.android.vlcrstreamer;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class DatabaseManager
{
    private String dbName;
    private static HashMap<String, SQLiteOpenHelper> mDatabaseHelpers= new HashMap<String, SQLiteOpenHelper>();
       private static HashMap<String, DatabaseManager> instances = new HashMap<String, DatabaseManager>();
    /**
     * Number of callers currently holding the database obtained from openDatabase.
     */
    private AtomicInteger mOpenCounter = new AtomicInteger();
    private SQLiteDatabase mDatabase;

    public static synchronized DatabaseManager getInstance(String db)
           {
            if (!instances.containsKey(db))
               throw new IllegalStateException("DatabaseManager is not initialized, call initializeInstance(..) method first.");
                   return instances.get(db);
           }

       // Registers a manager and its helper once per database name
       public static synchronized void initializeInstance(SQLiteOpenHelper helper, String db)
           {
           if (!instances.containsKey(db))
           { DatabaseManager dbmanager = new DatabaseManager(); dbmanager.dbName = db;
                   instances.put(db, dbmanager);
                   mDatabaseHelpers.put(db,helper);
               }
           }
    
    /**
     * Each close must pair with one openDatabase; only the call that brings the count to zero
     * closes the shared handle.
     */
    public synchronized void closeDatabase()
           { if (mOpenCounter.decrementAndGet() == 0)
                 {  
        	  mDatabase.close();
                 }
           }
   
    
    public synchronized SQLiteDatabase openDatabase()
           { 
        	// The first opener after the count reached zero gets the writable database from the
        	// helper; later callers receive the same handle.
        	if (mOpenCounter.incrementAndGet() == 1)
                 { // Opening new database
            	    mDatabase = mDatabaseHelpers.get(dbName).getWritableDatabase(); 
            	       }
           return mDatabase;
           }
}
