/*
 * Serves the analytics log table of AnalyticsDatabase through a content provider. A UriMatcher
 * turns each request URI into a code, and query, insert, delete and getType switch on that code to
 * pick the AnalyticsDatabase call. Each of them throws IllegalArgumentException for codes it does
 * not handle, while update skips matching and accepts any URI. The database is opened once in
 * onCreate and shared by every request. Successful inserts notify observers of the new row's URI.
 */
package com.lornetra.talriLia.log;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDiskIOException;
import android.net.Uri;
import android.util.Log;

/**
 * A class that provides a clean interface to work with the analytics
 * sqlite database
 */

public class AnalyticsProvider extends ContentProvider {

    private static final String TAG = AnalyticsProvider.class.getSimpleName();

    public static final String ANALYTICS_PATH = "analytics";
    public static final String PURGE = "purge";
    public static final String ALL = "all";
    public static final String ANALYTICS_AUTHORITY = "com.lornetra.talriLia.log.analyticsprovider";
    public static final Uri ANALYTICS_URI = Uri.parse("content://"
                    + ANALYTICS_AUTHORITY + "/" + ANALYTICS_PATH);
    /**
     * Appends "all" straight onto the path with no slash, giving the path "analyticsall", which is
     * what the matcher registers for GET_ALL_LOGS; the purge URI is built the same way.
     */
    private static final String ANALYTICS_URI_ALL = ANALYTICS_URI + ALL;
    private static final String ANALYTICS_URI_PURGE = AnalyticsProvider.ANALYTICS_URI
                    + PURGE;
    public static final Uri CONTENT_URI = ANALYTICS_URI;
    public static final Uri CONTENT_URI_ALL = Uri.parse(ANALYTICS_URI_ALL);
    public static final Uri CONTENT_URI_PURGE = Uri.parse(ANALYTICS_URI_PURGE);
    public static final Uri PENDING_LOGS_URI = Uri.parse(String.format(
                    "content://%s/%s/pending", ANALYTICS_AUTHORITY,
                    ANALYTICS_PATH));
    public static final Uri CLOSED_LOGS_URI = Uri.parse(String.format(
                    "content://%s/%s/closed", ANALYTICS_AUTHORITY,
                    ANALYTICS_PATH));
    public static final Uri OPEN_LOGS_URI = Uri.parse(String.format(
                    "content://%s/%s/open", ANALYTICS_AUTHORITY,
                    ANALYTICS_PATH));
    public static final String ANALYTICS_LOGS_MIME_TYPE = "vnd.android.cursor.dir/"
                    + "vnd.com.lornetra.talrilia.analytics";
    public static final String ANALYTICS_LOG_ITEM_MIME_TYPE = "vnd.android.cursor.item/"
                    + "vnd.com.lornetra.talrilia.analytics";
    /**
     * Row limit for plain queries on the base URI, passed as a string as SQLiteDatabase.query
     * expects.
     */
    private static final String FETCH_LOGS_LIMIT = "20";
    private AnalyticsDatabase mDb;

    private static final int GET_ALL_LOGS = 100;
    private static final int GET_LOGS = 101;
    private static final int GET_A_LOG = 102;
    private static final int PURGE_LOGS = 103;
    private static final int GET_PENDING_LOGS = 104;
    private static final int GET_CLOSED_LOGS = 105;
    private static final int GET_OPEN_LOGS = 106;

	private static final UriMatcher sURIMatcher = buildUriMatcher();

	/**
     * Builds up a UriMatcher for the analytics log requests.
     */
    private static UriMatcher buildUriMatcher() {
		// NO_MATCH makes unregistered URIs return -1, which falls to each switch's default branch.
		UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

		// to get logs from the table
		matcher.addURI(ANALYTICS_AUTHORITY, AnalyticsProvider.ANALYTICS_PATH,
				GET_LOGS);

		// to get all items ( including pending uploads ) from the table
		matcher.addURI(ANALYTICS_AUTHORITY, ANALYTICS_PATH + ALL,
				GET_ALL_LOGS);

		// to get item at particular row index
		matcher.addURI(ANALYTICS_AUTHORITY, AnalyticsProvider.ANALYTICS_PATH
				+ "/#", GET_A_LOG);

		// to clear / purge items from the table
		matcher.addURI(ANALYTICS_AUTHORITY, ANALYTICS_PATH + PURGE,
				PURGE_LOGS);
		// The numeric segment is accepted but not read; purging deletes by the caller's selection
		// alone.
		matcher.addURI(ANALYTICS_AUTHORITY, ANALYTICS_PATH + PURGE + "/#",
				PURGE_LOGS);

		// to get logs that are closed but not yet uploaded
		matcher.addURI(ANALYTICS_AUTHORITY, ANALYTICS_PATH
				+ "/pending", GET_PENDING_LOGS);

		// to get log entries that are closed
		matcher.addURI(ANALYTICS_AUTHORITY, ANALYTICS_PATH
				+ "/closed", GET_CLOSED_LOGS);
                
                // to get log entries that are open
                matcher.addURI(ANALYTICS_AUTHORITY, ANALYTICS_PATH
                                + "/open", GET_OPEN_LOGS);

        return matcher;
    }


    /**
     * The selection is ignored for the base and single-row URIs; the pending, closed and open URIs
     * are not handled here and throw.
     */
    @Override
	public int delete(Uri uri, String whereClause, String[] whereArgs) {

		int affectedRows = 0;
		switch (sURIMatcher.match(uri)) {

		case GET_LOGS:
			// Removes every row regardless of the selection passed in.
			affectedRows = mDb.clearLogs();
			break;

		case GET_A_LOG:

			// The matcher only lets digits through for this code, so the last segment is the row
			// id.
			String logId = uri.getLastPathSegment();
			affectedRows = mDb.deleteLog(logId);
			break;

		// The "all" and purge URIs apply the caller's selection when deleting.
		case GET_ALL_LOGS:

		case PURGE_LOGS:
			affectedRows = mDb.delete(whereClause, whereArgs);
			break;

		default:
			throw new IllegalArgumentException("Unknown URL: " + uri);
		}
		return affectedRows;
	}

	/**
	 * Only the list, all and single-row URIs have a MIME type; any other URI, including purge and
	 * the filtered lists, throws.
	 */
	@Override
	public String getType(Uri uri) {

		String type = "";
		switch (sURIMatcher.match(uri)) {

		case GET_LOGS:

		case GET_ALL_LOGS:
			type = ANALYTICS_LOGS_MIME_TYPE;
			break;

		case GET_A_LOG:
			type = ANALYTICS_LOG_ITEM_MIME_TYPE;
			break;

		default:
			throw new IllegalArgumentException("Unknown URL: " + uri);
		}

		return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri resultUri = null;
		switch (sURIMatcher.match(uri)) {

		// A row URI inserts like the base URI: its id segment is not used and the new row gets its
		// own id.
		case GET_A_LOG:

		case GET_LOGS:
			try {
				long uid = mDb.insertLog(values);
				// insertLog returns -1 when the database is unavailable or the insert fails, so
				// only a real row id yields a URI.
				if (uid > 0) {
					resultUri = ContentUris.withAppendedId(CONTENT_URI, uid);
					getContext().getContentResolver().notifyChange(resultUri,
							null);
				} else {
					Log.e(TAG, String.format(
							"Failed to insert log entry at %s", uri));
				}
			} catch (SQLiteDiskIOException e) {
				// A disk I/O failure is printed and the method returns null instead of throwing.
				e.printStackTrace();
			}

			break;

		default:
			throw new IllegalArgumentException("Unknown URL: " + uri);
		}
		return resultUri;
	}

	@Override
	public boolean onCreate() {
		// The AnalyticsDatabase constructor opens the writable database right away.
		mDb = new AnalyticsDatabase(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		Cursor result = null;

		switch (sURIMatcher.match(uri)) {

		// Projection, selection and sort order are ignored; this returns at most 20 rows in rowid
		// order with all columns.
		case GET_LOGS:
			result = mDb.getLogs(FETCH_LOGS_LIMIT);
			break;

		case GET_A_LOG:

			String logId = uri.getLastPathSegment();

			result = mDb.getLog(logId);
			break;

		// Passes the caller's arguments straight through with no row limit; a null projection
		// selects every column.
		case GET_ALL_LOGS:
			result = mDb.query(selection, selectionArgs, projection, sortOrder,
					null);
			break;

		// Closed rows that are not yet uploaded, narrowed further by the caller's selection if one
		// is given.
		case GET_PENDING_LOGS:
			result = mDb.getPendingLogs(projection, selection, selectionArgs, sortOrder);
			break;

		// The closed and open lists ignore selection and sort order; an empty or null projection
		// means all columns.
		case GET_CLOSED_LOGS:
			result = mDb.getClosedLogs(projection);
                        break;
                case GET_OPEN_LOGS:
                        result = mDb.getOpenLogs(projection);
			break;

		default:
			throw new IllegalArgumentException("Unknown Uri: " + uri);
		}
		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String whereClause,
			String[] whereArgs) {
		// The URI is not checked at all, so any URI updates by the where clause alone; failures
		// return 0.
		return mDb.update(values, whereClause, whereArgs);
	}

}
