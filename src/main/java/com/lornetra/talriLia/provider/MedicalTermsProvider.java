package com.lornetra.talriLia.provider;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.ralvanix.tpi.analytics.AnalyticsService;
import com.lornetra.talriLia.common.R;

import java.util.Locale;

/**
 * Serves medical-term search results, including Android search suggestions and shortcut refreshes,
 * from a MedicalTermsDatabase. Each Uri is routed through sUriMatcher; query accepts only the four
 * match codes below and throws IllegalArgumentException for anything else.
 */
public class MedicalTermsProvider extends ContentProvider {
  public static final Uri CONTENT_URI;
  /**
   * The authority is built from the class's package and simple name, so renaming or moving the
   * class changes the authority. The manifest declaration and every Uri built on it must change
   * with it.
   */
  public static final String AUTHORITY =
    MedicalTermsProvider.class.getPackage().getName()
      + "." + MedicalTermsProvider.class.getSimpleName();
  private static final String TAG = MedicalTermsProvider.class.getSimpleName();
  /*
          * Path used by the ContentProvider base Uri.
          */
  public static final String CONTENT_PATH = "medical_terms.db";
  /*
          * MIME type of a list of medical terms.
          */
  public static final String MEDICAL_TERMS_MIME_TYPE =
    ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.com.lornetra.talrilia.medical_terms";

  /*
          * MIME type of a single medical term.
          */
  public static final String MEDICAL_TERM_MIME_TYPE =
    ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.com.lornetra.talrilia.medical_term";

  /**
   * This is a static field initializer, so it runs in declaration order. AUTHORITY is declared
   * above it and is already set when buildUriMatcher reads it. The match codes are compile-time
   * constants, so their later position does not matter.
   */
  private static final UriMatcher sUriMatcher = buildUriMatcher();
  /*
  * Match code for the base Uri used to search medical terms.
  */
  private static final int GET_MEDICAL_TERMS = 0;
  /*
  * Match code used to retrieve one medical_term by its id.
  */
  private static final int GET_MEDICAL_TERM = 1;
  /*
   * Match code for search suggestion queries.
   */
  private static final int MEDICAL_TERMS_SUGGEST = 2;
  /**
   * Match code for shortcut refresh requests from the SearchManager. Such requests are answered
   * from the stored row named by the Uri's last segment.
   */
  private static final int REFRESH_SHORTCUT = 3;
  /*
          * Aliases so that Search Suggest values don't need to be created in the
          * database, but are able to be returned as a column in query results.
          */
  private String TYPE_CASE_STATEMENT = String
    .format("CASE WHEN %s == '%s' THEN 'Symptom' " + " WHEN %s == '%s' THEN 'Condition' "
        + " WHEN %s == '%s' THEN 'Procedure' " + " WHEN %s == '%s' THEN 'Medication' "
        + " WHEN %s == '%s' THEN 'Specialty' " + " END AS %s",
      "term_type", "1",
      "term_type", "2",
      "term_type", "3",
      "term_type", "4",
      "term_type", "5", SearchManager.SUGGEST_COLUMN_TEXT_2);

  /**
   * SQL column expression that maps the same term_type values to drawable resource ids, exposed as
   * SUGGEST_COLUMN_ICON_1. The ids are integers from R and are inlined as numbers when the string
   * is built. Any new term_type needs a branch here and in TYPE_CASE_STATEMENT.
   */
  private String ICON_CASE_STATEMENT = String
    .format("CASE WHEN %s == '%s' THEN %s " + " WHEN %s == '%s' THEN %s "
        + " WHEN %s == '%s' THEN %s " + " WHEN %s == '%s' THEN %s "
        + " WHEN %s == '%s' THEN %s " + " END AS %s",
      "term_type", "1",
      R.drawable.ic_search_symptoms, "term_type",
      "2", R.drawable.ic_search_diseases, "term_type",
      "3", R.drawable.ic_search_procedures,
      "term_type", "4", R.drawable.ic_search_medication,
      "term_type", "5", R.drawable.ic_search_physician,
      SearchManager.SUGGEST_COLUMN_ICON_1);
  /*
          * The main SQLite database accessed by this provider.
          */
  private MedicalTermsDatabase mDatabase;

  /*
   * {@inheritDoc} <p> Creates the MedicalTerms database helper.
   */
  @Override
  public boolean onCreate() {
    mDatabase = new MedicalTermsDatabase(getContext());

    return true;
  }

  /*
      * {@inheritDoc} <p> The ContentProvider API allows for different types of
      * queries to be signaled by implementing differently structured Uris. For
      * example, a SUGGEST_URI would have the format: <segment, segment, ...>/
      * search_suggest_query/<suggestion criteria> This function routes these
      * different queries (based on their Uri) to the appropriate MedicalTerms
      * database methods.
      */
  @Override
  public Cursor query(Uri uri, String[] projection, String selection,
    String[] selectionArgs, String sortOrder) {

    Cursor c = null;
    switch (sUriMatcher.match(uri)) {
      case GET_MEDICAL_TERMS:
        /*
          * Search the medical terms for the first selection argument.
          */
        if (selectionArgs == null) {
          throw new IllegalArgumentException(
            "selectionArgs must be"
                + " provided for the uri" + " for searching animals at sp 3" + ":\n " + uri);
        }
        // Only the first selection argument is used as the search text. Any further arguments, as
        // well as projection, selection and sortOrder, are ignored.
        c = searchMedicalTerms(selectionArgs[0]);
        break;

      case GET_MEDICAL_TERM:
        /*
          * Given a rowId, return a single row result for that medical_term.
          */
        String rowId = uri.getLastPathSegment();
        // This case uses a fixed projection regardless of what the caller asked for. The row is
        // looked up by the last path segment, which the matcher has already limited to digits.
        String[] columns = new String[] { SearchManager.SUGGEST_COLUMN_TEXT_1,
            "term_id", "term_type" };
        c = mDatabase.getMedicalTerm(rowId, columns);
        break;
      case REFRESH_SHORTCUT:
        /*
          * Return the stored data of the medical_term named by the shortcut Uri.
          */
        c = refreshShortcut(uri);
        break;
      case MEDICAL_TERMS_SUGGEST:
        /*
          * Announce the current query, then return a cursor of the medical_terms
          * matching the query string entered thus far.
          */
        if (selectionArgs == null) {
          throw new IllegalArgumentException(
            " selectionArgs must be provided for "
                + "the uri for suggestion at sp 2" + ":\n " + uri);
        }
          Context context = getContext();
          // The broadcast is limited to this app's own package by setPackage, so only its
          // receivers see the current search text.
          Intent i = new Intent("UNIVERSAL_SEARCH_CHANGE");
          i.setPackage(context.getPackageName());
          i.putExtra("VALUE", selectionArgs[0]);
          context.sendBroadcast(i);
        // getSuggestions lower-cases the text in Locale.US before matching. Callers therefore get
        // the same results whatever case they type.
        c = getSuggestions(selectionArgs[0]);
        break;
      default:
        throw new IllegalArgumentException("Unknown Uri at sp 4 : " + uri);
    }

    return c;
  }

  /*
   * {@inheritDoc} <p> Returns the MIME type of the supplied Uri, or throws
   * IllegalArgumentException for an unknown Uri.
   */
  @Override
  public String getType(Uri uri) {
    // Logging here has no effect on the result. Only the match code decides the MIME type
    // returned.
    Log.d(TAG, String.format("getType Uri is %s", uri));
    switch (sUriMatcher.match(uri)) {
      case GET_MEDICAL_TERMS:
        return MEDICAL_TERMS_MIME_TYPE;
      case GET_MEDICAL_TERM:
        return MEDICAL_TERM_MIME_TYPE;
      case MEDICAL_TERMS_SUGGEST:
        return SearchManager.SUGGEST_MIME_TYPE;
      case REFRESH_SHORTCUT:
        return SearchManager.SHORTCUT_MIME_TYPE;
      default:
        throw new IllegalArgumentException("unknown Url " + uri);
    }
  }

  /*
   * {@inheritDoc} <p> This ContentProvider does not support updates. As such,
   * this method returns 0.
   */
  @Override
  public int update(Uri contentUri, ContentValues values, String whereClause, String[] whereArgs) {
    // Updates are not supported: any update request reports zero affected rows and changes
    // nothing.
    return 0;
  }

  /*
   * {@inheritDoc} <p> Inserts through the MedicalTerms database.
   */
  @Override
  public Uri insert(Uri uri, ContentValues values) {
    // Insert and delete bypass sUriMatcher, so the Uri is passed to the database unchecked.
    return mDatabase.insert(uri, values);
  }

  /*
  * {@inheritDoc} <p> Deletes through the MedicalTerms database.
  */
  @Override
  public int delete(Uri uri, String whereClause, String[
    ] whereArgs) {
    return mDatabase.delete(uri, whereClause, whereArgs);
  }

  /*
          * Return a cursor of the medical_terms matching the query string
          * entered thus far, in the columns expected for search suggestions.
          * The query is also reported to analytics.
          *
          * @param query
          * the suggestion query entered thus far by the user
          * @return A cursor of the medical_terms matching the query string.
  */
  private Cursor getSuggestions(String query) {
    // Locale.US keeps lower-casing independent of the device locale. For example, "I" becomes "i"
    // even under a Turkish locale. The lower-cased text is also what gets reported to analytics.
    query = query.toLowerCase(Locale.US);
    AnalyticsService.trackGlobalSearch(this.getContext(), query);
    // The CASE statements are passed as column entries, so they are expected to be placed directly
    // into the SELECT list. This yields the suggestion label and icon columns without storing them
    // in the database.
    String[] columns = new String[] { BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1,
        "term_id", TYPE_CASE_STATEMENT, ICON_CASE_STATEMENT,
        SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID };

    return mDatabase.getMedicalTermMatches(query, columns);
  }

  /*
   * Return the medical_term named by the last segment of a shortcut Uri,
   * so global search can refresh the shortcut.
   */
  private Cursor refreshShortcut(Uri uri) {
    // The shortcut id is taken from the last path segment. The matcher also accepts a shortcut Uri
    // with no trailing segment, in which case this segment is the shortcut path itself.
    String rowId = uri.getLastPathSegment();
    String[] columns = new String[] { BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1,
        "term_id", "term_type",
        SearchManager.SUGGEST_COLUMN_SHORTCUT_ID, SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID };
    return mDatabase.getMedicalTerm(rowId, columns);
  }

  /*
   * Return a cursor of the medical_terms matching the query string.
   */
  private Cursor searchMedicalTerms(String query) {
    query = query.toLowerCase(Locale.US);
    // Unlike the suggestion projection, this one keeps the raw term_type next to its label, so
    // callers can use the numeric type directly.
    String[] columns = new String[] { BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1,
        "term_id", "term_type", TYPE_CASE_STATEMENT, ICON_CASE_STATEMENT };
    return mDatabase.getMedicalTermMatches(query, columns);
  }

  static {
    // Static blocks run after the field initializers above, so AUTHORITY is already set when this
    // runs.
    CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + CONTENT_PATH);
  }

  private static UriMatcher buildUriMatcher() {
    // Anything not added below maps to NO_MATCH, which every switch in this class treats as an
    // unknown Uri.
    UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    /*
    * The base Uri used to search the medical terms.
    */
    matcher.addURI(AUTHORITY, CONTENT_PATH, GET_MEDICAL_TERMS);
    /*
    * A single medical_term by its id.
    */
    matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/#", GET_MEDICAL_TERM);
    /*
    * Search suggestion queries, with or without the query as last segment.
    */
    matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, MEDICAL_TERMS_SUGGEST);
    // A suggestion Uri with one non-numeric trailing segment is routed as a suggestion query. A
    // purely numeric one is already claimed by GET_MEDICAL_TERM, because that pattern was added
    // first.
    matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", MEDICAL_TERMS_SUGGEST);
    /*
    * Shortcut refresh requests from the SearchManager.
    */
    matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT, REFRESH_SHORTCUT);
    // Shortcut refreshes are accepted both with and without a trailing shortcut id segment.
    matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*", REFRESH_SHORTCUT);
    return matcher;
  }
}
