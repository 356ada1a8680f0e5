package com.lornetra.talriLia.log;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import java.util.HashMap;

/**
 * Stores analytics log entries in a single FTS3 virtual table. All row lookups go through the
 * implicit rowid, which is exposed as _id.
 */
public class AnalyticsDatabase {

    private static final String TAG = AnalyticsDatabase.class.getSimpleName();

    private static final String ANALYTICS_DB_NAME = "lornetra.talriLia.logs";
    private static final String ANALYTICS_FTS_VIRTUAL_TABLE = "FTSAnalytics";
    private static final int ANALYTICS_DB_VERSION = 5;

    /**
     * A convenience utility class to manage the analytics virtual table in
     * SQLite. Can create instances, upgrade table columns etc based on
     * given db versions.
     *
     */
    private static class AnalyticsOpenHelper extends SQLiteOpenHelper {

        private SQLiteDatabase mDatabase;

        /**
         * FTS3 columns have no types or constraints, so the flags are stored and matched as text,
         * such as "0" and "1".
         */
        private static final String ANALYTICS_TABLE_CREATE = String
                .format("CREATE VIRTUAL TABLE %s USING fts3 (%s, %s, %s, %s, %s, %s, %s, %s);",
                        ANALYTICS_FTS_VIRTUAL_TABLE, LOG_TIMESTAMP, LOG_SESSION, LOG_ACTION,
                        LOG_ACTION_ID, LOG_SUBACTION, LOG_QUERY, LOG_IS_CLOSED, LOG_IS_UPLOADED);

        public AnalyticsOpenHelper(Context context) {
            super(context, ANALYTICS_DB_NAME, null, ANALYTICS_DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            mDatabase = db;
            mDatabase.execSQL(ANALYTICS_TABLE_CREATE);
        }

        /**
         * Every version change drops the table and all stored logs; nothing is migrated.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // Drop & Create
            db.execSQL("DROP TABLE IF EXISTS " + ANALYTICS_FTS_VIRTUAL_TABLE);
            onCreate(db);
        }
    }

    private final AnalyticsOpenHelper mAnalyticsOpenHelper;
    private SQLiteDatabase sDb;

    /**
     * FTS tables have no _id column; the alias lets a Cursor expose rowid under the name that
     * cursor adapters expect.
     */
    public static final String ROWID = "rowid AS _id";
    // Any changes, modifications in the db columns, must also be reflected in the map
    public static final String LOG_TIMESTAMP = "timestamp";
    public static final String LOG_SESSION = "session_id";
    public static final String LOG_ACTION = "action";
    public static final String LOG_ACTION_ID = "action_id";
    public static final String LOG_SUBACTION = "subaction";
    public static final String LOG_QUERY = "query";
    public static final String LOG_IS_CLOSED = "is_closed";
    public static final String LOG_IS_UPLOADED = "is_uploaded";

    private static final String[] COLUMNS = {
        ROWID, LOG_TIMESTAMP, LOG_SESSION, LOG_ACTION, LOG_ACTION_ID, LOG_SUBACTION, LOG_QUERY, LOG_IS_CLOSED, LOG_IS_UPLOADED
    };
	/**
	 * Not read anywhere in this class; the comment above says it must track any column change.
	 */
	private static final HashMap<String, String> mColumnMap = buildColumnMap();

	private static HashMap<String, String> buildColumnMap() {
		
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(LOG_TIMESTAMP, LOG_TIMESTAMP);
		map.put(LOG_SESSION, LOG_SESSION);
		map.put(LOG_ACTION, LOG_ACTION);
		map.put(LOG_ACTION_ID, LOG_ACTION_ID);
		map.put(LOG_SUBACTION, LOG_SUBACTION);
		map.put(LOG_QUERY, LOG_QUERY);
		map.put(LOG_IS_CLOSED, LOG_IS_CLOSED);
		map.put(LOG_IS_UPLOADED, LOG_IS_UPLOADED);
		map.put(BaseColumns._ID , BaseColumns._ID);
		return map;
	}

	public AnalyticsDatabase(Context context) {

		mAnalyticsOpenHelper = new AnalyticsOpenHelper(context);
		// The database is opened for writing here. The query methods that have no null check will
		// throw if it is missing.
		sDb = mAnalyticsOpenHelper.getWritableDatabase();
	}

	public int clearLogs() {
		return delete(null, null);
	}

	/**
	 * Delete selected logs.
	 *
	 * @param whereClause
	 * @param whereArgs
	 * @return number of deleted rows
	 */
	public synchronized int delete(String whereClause, String[] whereArgs) {
		// A null whereClause deletes every row, which is how clearLogs works.
		return sDb != null ? sDb.delete(ANALYTICS_FTS_VIRTUAL_TABLE,
				whereClause, whereArgs) : 0;
	}

	/**
	 * Delete a particular log entry.
	 *
	 * Deprecated - implemented only for compatibility.
	 *
	 * @param id
	 * @return number of deleted rows
	 */
	@Deprecated
	public int deleteLog(String id) {
		// rowid is used directly, since the table has no _id column.
		return delete("rowid = ?", new String[] { id });
	}

	/**
	 * Query for closed logs
	 *
	 * @param projection - columns to be selected
	 * @return
	 */
	public Cursor getClosedLogs(String[] projection) {
		String columns[] = projection;
		if (columns == null || columns.length == 0)
			columns = COLUMNS;

		return sDb.query(ANALYTICS_FTS_VIRTUAL_TABLE, columns, String.format(
				"%s = ?", LOG_IS_CLOSED), new String[] { "1" }, null, null,
				null);
	}

	/**
	 * Deprecated - implemented only for compatibility.
	 *
	 * @param id
	 * @return
	 */
	@Deprecated
	public Cursor getLog(String id) {
		return query(" _id = ? ", new String[] { id }, COLUMNS, null, null);
	}

	/**
	 * Get a count of all logs
	 *
	 * @return count, or -1 if the database is not available
	 */
	public synchronized long getLogCount() {
		long count = -1;
		if (sDb != null) {
			Cursor c = sDb.rawQuery(String.format(
					"SELECT COUNT(%s) AS count FROM %s", "rowid",
					ANALYTICS_FTS_VIRTUAL_TABLE), null);
			// A COUNT query always returns one row, so the -1 result only comes from a null
			// database.
			if (!c.moveToFirst()) {
				c.close();
			} else {
				count = c
						.getLong(c
								.getColumnIndex("count"));
				c.close();
			}
		}
		return count;
	}

	/**
	 * Deprecated - implemented only for compatibility.
	 *
	 * @param limit
	 *            - Fetch limit
	 * @return
	 */
	@Deprecated
	public Cursor getLogs(String limit) {
		return query(null, null, COLUMNS, "rowid", limit);
	}

	/**
	 * Query for open logs that are yet to be closed.
	 *
	 * @param projection - columns to be selected
	 * @return
	 */
	public Cursor getOpenLogs(String[] projection) {
		String columns[] = projection;
		if (columns == null || columns.length == 0) {
			columns = COLUMNS;
		}

		return sDb.query(ANALYTICS_FTS_VIRTUAL_TABLE, columns, String.format(
				"%s = ?", LOG_IS_CLOSED), new String[] { "0" }, null, null,
				null);
	}

	/**
	 * Query for closed logs that are yet to be uploaded
	 *
	 * @param projection - columns to be selected
	 * @return
	 */
	public Cursor getPendingLogs(String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		String columns[] = projection;
		if (columns == null || columns.length == 0)
			columns = COLUMNS;

		// The caller's selection (e.g. one session) narrows the pending logs.
		String where = String.format("%s = ? AND %s = ?", LOG_IS_UPLOADED, LOG_IS_CLOSED);
		String[] whereArgs = new String[] { "0", "1" };
		if (selection != null) {
			where = String.format("%s AND (%s)", where, selection);
			whereArgs = concat(whereArgs, selectionArgs);
		}

		// This is a distinct query, so rows that are identical in every selected column come back
		// only once.
		return sDb.query(true, ANALYTICS_FTS_VIRTUAL_TABLE, columns,
				where, whereArgs, null, null,
				sortOrder, null);
	}

	private static String[] concat(String[] first, String[] second) {
		if (second == null) {
			return first;
		}
		String[] result = new String[first.length + second.length];
		System.arraycopy(first, 0, result, 0, first.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	/**
	 * Insert a new row to the DB
	 *
	 * @see AnalyticsDatabase#update(ContentValues, String, String[])
	 */
	@Deprecated
	public long insertLog(ContentValues values) {
		// Returns -1 when the database is unavailable or the insert fails.
		long rowId = -1;
		if (sDb != null) {
			rowId = sDb.insert(ANALYTICS_FTS_VIRTUAL_TABLE, null, values);
		}
		return rowId;
	}

	/**
	 * Remove old logs.
	 *
	 * @param lastRowId
	 *            Mark the last log id upto which should be removed.
	 * @return number of deleted rows
	 */
	public int purgeLogs(String lastRowId) {
		// Rows are removed by comparing rowid with lastRowId, so every row with a smaller id than
		// lastRowId is deleted.
		return delete("rowid < CAST(? AS INTEGER)", new String[] { lastRowId });
	}

	/**
	 * Query for log entry with desired projection
	 *
	 * @param selection
	 * @param selectionArgs
	 * @param columns
	 * @param sortOrder
	 * @param limit
	 * @return
	 */
	public synchronized Cursor query(String selection, String[] selectionArgs,
			String[] columns, String sortOrder, String limit) {
		return sDb != null ? sDb.query(ANALYTICS_FTS_VIRTUAL_TABLE, columns,
				selection, selectionArgs, null, null, sortOrder, limit) : null;
	}

	/**
	 * Update an existing log entry
	 *
	 * @param values
	 *            - {@link android.content.ContentValues} to be written
	 * @param whereClause
	 * @param whereArgs
	 * @return number of updated rows, 0 on failure
	 */
	public synchronized int update(ContentValues values, String whereClause,
			String[] whereArgs) {
		int rowCount = 0;
		// Any exception from the update is logged and reported as zero rows changed.
		try {
			rowCount = sDb.update(ANALYTICS_FTS_VIRTUAL_TABLE, values,
					whereClause, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rowCount;
	}
}
