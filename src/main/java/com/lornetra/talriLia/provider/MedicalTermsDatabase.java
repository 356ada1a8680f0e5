package com.lornetra.talriLia.provider;

import android.app.SearchManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.util.Log;
import android.widget.Toast;

import com.lornetra.talriLia.db.Constants;
import com.lornetra.talriLia.db.DatabaseInitializationListener;
import com.lornetra.talriLia.db.InitMedicalTermsDatabaseTask;

import java.io.File;
import java.util.HashMap;

/**
 * Provides access to a database of medical words. Methods of this class must
 * not be called until isReady() has been exercised to assure database
 * availability.
 * <p>
 * Matches are based on the query string being the prefix of some word
 * in the dictionary.  So, for example, <code>Health</code> matches
 * <ul>
 *   <li><code>Health</code></li>
 *   <li><code>Healthy</code></li>
 * </ul>
 * </p>
 *
 */
public class MedicalTermsDatabase {

    private static final String TAG = MedicalTermsDatabase.class.getSimpleName();
    //The columns we'll include in the dictionary table
    public static final String MEDICAL_TERM = SearchManager.SUGGEST_COLUMN_TEXT_1;
    /**
     * MEDICAL_TERM_TYPE holds one of the type codes "1" to "5" below, stored as strings.
     */
    public static final String MEDICAL_TERM_ID = "term_id";
    public static final String MEDICAL_TERM_TYPE = "term_type";
    public static final String SYMPTOMS_TYPE = "1";
    public static final String DISEASES_TYPE = "2";
    public static final String PROCEDURES_TYPE = "3";
    public static final String MEDICATIONS_TYPE = "4";
    public static final String SPECIALTY_TYPE = "5";

    public static final String MEDICAL_TERMS_TABLE = "medical_terms";

    /**
     * Static and shared by every instance, so the helper keeps the Context of the first instance
     * created.
     */
    public static MedicalTermsOpenHelper sDatabaseOpenHelper;
    private Context mContext;
    /**
     * Set by init() and cleared when the build completes or reports an error, so a later init()
     * can start a new build.
     */
    private static boolean sIsBuilding = false;

    /**
     * Construct the MedicalTermsDatabase
     *
     * @param context
     */
    public MedicalTermsDatabase(Context context) {
        mContext = context;
        if (sDatabaseOpenHelper == null) {
            sDatabaseOpenHelper = new MedicalTermsOpenHelper();
        }
    }

    private static final HashMap<String, String> sColumnMap = buildColumnMap();

    /**
     * Returns a Cursor over all words that match the given query
     *
     * @param selection The selection clause
     * @param selectionArgs Selection arguments for "?" components in the selection
     * @param columns The columns to include, if null then all are included
     * @return Cursor over all words that match, or null if none found.
     */
    private Cursor query(String selection, String[] selectionArgs, String[] columns) {

        /* The SQLiteBuilder provides a map for all possible columns requested to
         * actual columns in the database, creating a simple column alias mechanism
         * by which the ContentProvider does not need to know the real column names
         */
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(MEDICAL_TERMS_TABLE);
        builder.setProjectionMap(sColumnMap);

        Cursor cursor = builder.query(sDatabaseOpenHelper.getReadableDatabase(),
                columns, selection, selectionArgs, null, null, null);

        // An empty result is turned into null, so callers see null both for no matches and for a
        // missing cursor, and never an open empty cursor.
        if (cursor != null) {
            if (cursor.getCount() == 0) {
                cursor.close();
                cursor = null;
            }
        }
        return cursor;
    }

    /**
     * Builds a map for all columns that may be requested, which will be given to
     * the SQLiteQueryBuilder. This is a good way to define aliases for column names,
     * but must include all columns, even if the value is the key. This allows the
     * ContentProvider to request columns w/o the need to know real column names and
     * create the alias itself.
     */
    private static HashMap<String, String> buildColumnMap() {
        HashMap<String, String> map = new HashMap<>();
        map.put(MEDICAL_TERM, MEDICAL_TERM);
        map.put(MEDICAL_TERM_ID, MEDICAL_TERM_ID);
        map.put(MEDICAL_TERM_TYPE, MEDICAL_TERM_TYPE);
        // FTS tables have no _id column, so rowid is aliased as _id for adapters and as the
        // suggestion intent and shortcut ids.
        map.put(BaseColumns._ID, "rowid AS " +
                BaseColumns._ID);
        map.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, "rowid AS " +
                SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
        map.put(SearchManager.SUGGEST_COLUMN_SHORTCUT_ID, "rowid AS " +
                SearchManager.SUGGEST_COLUMN_SHORTCUT_ID);
        return map;
    }

    /**
     * Returns a Cursor over the medical term which matches the given rowId
     *
     * @param rowId The rowId of the medical term to retrieve
     * @param columns The columns to include, if null then all are included
     * @return Cursor for medical term, or null if not found.
     */
    public Cursor getMedicalTerm(String rowId, String[] columns) {
        String selection = "rowid = ?";
        String[] selectionArgs = new String[] {rowId};

        return query(selection, selectionArgs, columns);
    }

    /**
     * Returns a Cursor over all words that match the given query
     *
     * @param query The string to search for
     * @param columns The columns to include, if null then all are included
     * @return Cursor over all medical terms that match, or null if none found.
     */
    public Cursor getMedicalTermMatches(String query, String[] columns) {
        // selection criteria
        String selection = MEDICAL_TERM + " MATCH ?";
        // Double quotes are stripped because they would change FTS MATCH syntax, and "*" makes the
        // search a prefix match. For example, Health becomes Health*, which matches Healthy.
        String[] selectionArgs = new String[] {query.replaceAll("[\"]", "") + "*"};

        // These exact search strings also toggle the ENABLE_QA_PATH_2 preference, and the search
        // still runs afterwards.
        if (query.equals("qapath2")) {
            SharedPreferences preferences =
                    PreferenceManager.getDefaultSharedPreferences(mContext);
            preferences.edit().putBoolean("ENABLE_QA_PATH_2", true).apply();
            Toast.makeText(mContext, "qapath2 on", Toast.LENGTH_SHORT).show();
        }
        if (query.equals("not qapath2")) {
            SharedPreferences preferences =
                    PreferenceManager.getDefaultSharedPreferences(mContext);
            preferences.edit().putBoolean("ENABLE_QA_PATH_2", false).apply();
            Toast.makeText(mContext, "qapath2 off", Toast.LENGTH_SHORT).show();
        }
        return query(selection, selectionArgs, columns);

		 /* This builds a query that looks like:
		 *
		  *     SELECT <columns> FROM <table> WHERE <KEY_WORD> MATCH 'query*'
		  *
		  * which is an FTS3 search for the query text (plus a wildcard) inside the word column.
		  *
		  * - "rowid" is the unique id for all rows but we need this value for the "_id" column in
		  *    order for the Adapters to work, so the columns need to make "_id" an alias for "rowid"
		  * - "rowid" also needs to be used by the SUGGEST_COLUMN_INTENT_DATA alias in order
		  *   for suggestions to carry the proper intent data.
		  *   These aliases are defined in buildColumnMap().
		  * - The wildcard "*" is necessary in order to match all possible keywords based on
		  *   the incomplete query text, for both the actual query and for suggestions.
		  */

    }

    /** Create a new database in the background if one does not already exist
     * or is not the correct version.  Progress is reported back thru
     * broadcast messages.
     */
    public synchronized void init() {
        // Synchronized together with sIsBuilding, so two callers cannot start two builds at once.
        // The flag stays set until the completion callback runs.
        if (isReady() || sIsBuilding) {
            return;
        }

        sIsBuilding = true;
        sDatabaseOpenHelper.doCreateDatabase();
    }

    /**
     * Add a new term to the database.
     * @return the Uri of the new row
     */
    public Uri insert(Uri uri, ContentValues initialValues) {
        SQLiteDatabase db = sDatabaseOpenHelper.getWritableDatabase();
        long rowId = db.insert(MEDICAL_TERMS_TABLE, null, initialValues);
        return ContentUris.withAppendedId(MedicalTermsProvider.CONTENT_URI, rowId);
    }

    /**
     * Deletes the matching medical terms from the medical terms table
     *
     * @return number of records deleted
     */
    public int delete (Uri uri, String selection, String[] selectionArgs) {
        return sDatabaseOpenHelper.getWritableDatabase().delete(MEDICAL_TERMS_TABLE, selection,
                selectionArgs);
    }

    /**
     * Returns true if the database is ready for use.  Due to the method of
     * implementation it is imperative that this method be used rather than
     * making unary assumptions about the existence or correctness of the
     * database prior to performing an operation.  Otherwise installation of a
     * new version of the application providing a major database upgrade, can
     * result in a null pointer error or other unexpected failure.
     */
    public boolean isReady() {

        boolean rc = false;

        // This loop runs once. Each break is an early "not ready" exit, and the checks are ordered
        // from cheapest to most costly.
        while (true) {

            if (sIsBuilding) {
                Log.d(TAG, "Terms DB not ready: build in progress");
                break;
            }

            String dbFileName =
                    String.format("%s%s", Constants.database.getDatabasePath(mContext),
                            "medical_terms.db");
            String tempFileName = String.format("%s.tmp", dbFileName);

            File tempFile = new File(tempFileName);
            // A leftover .tmp file means a build has not been renamed into place yet, so the real
            // file may be stale.
            if (tempFile.exists()) {
                Log.d(TAG, "Terms DB not ready: temp file exists");
                break;
            }

            File dbFile = new File(dbFileName);
            if (!dbFile.exists()) {
                Log.d(TAG, "Terms DB not ready: db file does not exist");
                break;
            }

            Cursor cursor;
            try {
                // A probe for medication rows; LIKE with no wildcard here acts as an equality test
                // on the type code.
                String[] selectionArgs = {MEDICATIONS_TYPE};
                String selection = String.format("%s LIKE ?", MEDICAL_TERM_TYPE);
                cursor = query(selection, selectionArgs, null);

                if (cursor == null) {
                    // The handle is closed so a later rebuild does not keep reading an open copy
                    // of the old file.
                    sDatabaseOpenHelper.getReadableDatabase().close();
                    Log.d(TAG, "Terms DB not ready: cursor is null");
                    break;
                }
            } catch (SQLiteException e) {
                Log.d(TAG, String.format("Terms DB not ready: sql exception %s", e));
                break;
            }

            int count = cursor.getCount();
            cursor.close();
            if (count == 0) {
                break;
            }

            SharedPreferences settings =
                    PreferenceManager.getDefaultSharedPreferences(mContext);

            int version = settings.getInt("medical_terms_database_version", 0);
            // A stored version lower than DATABASE_VERSION means a newer app needs a rebuild. A
            // missing stored version counts as 0, which forces the first build.
            if (version < DATABASE_VERSION) {
                sDatabaseOpenHelper.getReadableDatabase().close();
                break;
            }

            rc = true;

            break;
        }
        return rc;
    }

    /**
     * Raising this value makes isReady() fail until init() rebuilds the database and the callback
     * records the new number.
     */
    private static final int DATABASE_VERSION = 60;

    public class MedicalTermsOpenHelper extends SQLiteOpenHelper
            implements DatabaseInitializationListener {


        public MedicalTermsOpenHelper() {
            super(mContext, "medical_terms.db", null, DATABASE_VERSION);
        }

        public SQLiteDatabase mDatabase;

        /**
         * Left empty because the tables are filled by InitMedicalTermsDatabaseTask, not by
         * SQLiteOpenHelper.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        private void doCreateDatabase() {
            createMedicalTermsDatabase();
        }

        private void createMedicalTermsDatabase() {
            // mDatabase is never assigned in the code shown, so the task receives whatever value
            // the field holds.
            new InitMedicalTermsDatabaseTask(mContext, mDatabase,
                    this).execute();
        }

        @Override
        public void onDatabaseInitializationComplete(String dbName) {

            String dbFileName =
                    String.format("%s%s", Constants.database.getDatabasePath(mContext),
                            "medical_terms.db");
            String tmpFileName = dbFileName + ".tmp";
            File tmpFile = new File(tmpFileName);
            // The rename result is ignored. The version is recorded as current even if the .tmp
            // file was not moved into place.
            tmpFile.renameTo(new File(dbFileName));

            // The flag is cleared before the version is written, so a brief isReady() call in
            // between can still fail on the version check.
            sIsBuilding = false;

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("medical_terms_database_version",
                    DATABASE_VERSION);
            editor.apply();

            Intent intent = new Intent("database_initialization_complete");
            intent.putExtra("DATABASE_NAME", dbName);

            mContext.sendBroadcast(intent);
        }

        @Override
        public void onUpdateDatabaseInitializationProgress(String dbName,
                                                           long current, long total) {

            Intent intent = new Intent("database_initialization_update");
            intent.putExtra("DATABASE_NAME", dbName);
            intent.putExtra("DATABASE_PROGRESS_COUNT", current);
            intent.putExtra("DATABASE_PROGRESS_TOTAL", total);
            mContext.sendBroadcast(intent);
        }

        @Override
        public void onDatabaseInitializationError(String dbName) {

            sIsBuilding = false;

            Intent intent = new Intent("database_initialization_error");
            intent.putExtra("DATABASE_NAME", dbName);
            mContext.sendBroadcast(intent);
        }

        /**
         * Empty on purpose; version changes are handled through isReady() and a full rebuild, not
         * by migration.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
