package com.lornetra.talriLia.my;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Reference-counted wrapper around one shared writable database, so concurrent users share a
 * connection that closes only when the last one releases it.
 */
public class SynchronizedDocumentDatabase {
    private static final String TAG = SynchronizedDocumentDatabase.class.getSimpleName();
    
    private SQLiteDatabase mDatabase;
    private int mOpenCounter;

    private static SynchronizedDocumentDatabase sDatabaseManager;
    private static DocumentDatabase.DocumentDatabaseOpenHelper sOpenHelper;
    
    /**
     * Initialize the singleton SynchronizedDatabase. This requires a context in order to create the
     * database opener.
     * 
     * @param context A context that constructs the database opener.
     */
    public static synchronized void initializeInstance(Context context) {
        // A second call is ignored, so the first context passed stays in the open helper for the
        // life of the process.
        if (sDatabaseManager == null) {
            sOpenHelper = new DocumentDatabase.DocumentDatabaseOpenHelper(context);
            sDatabaseManager = new SynchronizedDocumentDatabase();
        }
    }

    /**
     * Retrieve the singleton SynchronizedDatabase instance. This method will throw an exception if
     * initialize has not been called first.
     * 
     * @return The singleton SynchronizedDatabase instance.
     */
    public static synchronized SynchronizedDocumentDatabase getInstance() {
        if (sDatabaseManager == null) {
            throw new IllegalStateException("SynchronizedDocumentDatabase.initializeInstance was not called. You must call it first.");
        }

        return sDatabaseManager;
    }

    /**
     * Open a writable SQLiteDatabase.
     * 
     * @return A writable SQLiteDatabase instance.
     */
    public synchronized SQLiteDatabase open() {
        // Every open() must be paired with exactly one close(); an extra close drives the count
        // below zero and the database is never closed again.
        mOpenCounter++;
        // Opening new database
        if (mOpenCounter == 1) {
            mDatabase = sOpenHelper.getWritableDatabase();
        }
        return mDatabase;

    }

    /**
     * Close the SQLiteDatabase after no more reads/writes are necessary.
     */
    public synchronized void close() {
        mOpenCounter--;
        // Closing database
        if (mOpenCounter == 0) {
            // Closing here while another caller still holds the database would break that caller,
            // which is why only the count reaching zero triggers it.
            mDatabase.close();

        }
    }
}
