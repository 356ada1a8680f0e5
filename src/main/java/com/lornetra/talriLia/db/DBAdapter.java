/*
 * Keeps one SQLiteOpenHelper per process. getInstance creates it lazily, with the application
 * context, under a class-wide lock, and close clears it so a later getInstance builds a new
 * helper. With version 1 and empty onCreate and onUpgrade, opening the database never changes its
 * schema.
 */
package com.lornetra.talriLia.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The one open helper of the content database (lornetra.talrilia.db), which comes unpacked from
 * the app's raw resources by InitMainDatabaseTask; DBHelper runs its queries on it. It is opened
 * with write-ahead logging.
 */
public class DBAdapter extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 1;

	private static DBAdapter sInstance;

	public static synchronized DBAdapter getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new DBAdapter(context.getApplicationContext());
		}
		return sInstance;
	}

	private DBAdapter(Context context) {
		super(context, Constants.database.getDatabasePath(context) + Constants.database.MAIN_DATABASE_NAME,
				null, DATABASE_VERSION);
		// Set in the constructor, before any database is opened, so the first open already uses
		// write-ahead logging.
		setWriteAheadLoggingEnabled(true);
	}

	public SQLiteDatabase getWritableDb() {
		return getWritableDatabase();
	}

	/** The tables come with the unpacked file; nothing is created here. */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Closing drops the instance, so the next getInstance opens the file anew. */
	@Override
	public synchronized void close() {
		super.close();
		synchronized (DBAdapter.class) {
			// The identity check leaves a newer instance in place when an older helper that was
			// already replaced is closed.
			if (sInstance == this) {
				sInstance = null;
			}
		}
	}
}
