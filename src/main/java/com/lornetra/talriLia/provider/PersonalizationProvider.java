/*
 * Exposes saved personal items (medications, diseases, procedures, facilities, physicians and
 * insurances) through content Uris under one authority, each kind with a collection path and a
 * "/#" path for a single numeric row. Every public operation first matches the Uri with the shared
 * static matcher, then forwards to the PersonalizationDatabase method for that kind, reading the
 * row id from the last Uri segment or, for collection inserts, from the "_id" value. onCreate must
 * run before query, insert, update or delete, because it creates the database helper they all use.
 * Unmatched Uris make query, insert, delete and getType throw IllegalArgumentException, while
 * update returns 0.
 */
package com.lornetra.talriLia.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class PersonalizationProvider extends ContentProvider {

  /**
   * Built from the package name plus the simple class name, so it reads
   * com.lornetra.talriLia.provider.PersonalizationProvider; every content Uri and every matcher
   * entry below is derived from it, and a resolver reaches this provider only if it is registered
   * under the same string.
   */
  public static final String AUTHORITY = PersonalizationProvider.class.getPackage().getName() + "."
    + PersonalizationProvider.class.getSimpleName();

  /*
   * MIME type definitions.
   */
  public static final String SAVED_DISEASES_MIME_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "vnd.com.lornetra.talrilia.disease";

  public static final String SAVED_DISEASE_MIME_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "vnd.com.lornetra.talrilia.disease";

  public static final String SAVED_FACILITIES_MIME_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "vnd.com.lornetra.talrilia.facility";
  public static final String SAVED_FACILITY_MIME_TYPE =
                    ContentResolver.CURSOR_ITEM_BASE_TYPE + "vnd.com.lornetra.talrilia.facility";
  /**
   * Declared without initializers and assigned in the static block near the end of the class; each
   * holds the collection path for its kind, and a single row is addressed by appending a numeric
   * id segment.
   */
  public static final Uri MEDICATIONS_URI;
  public static final Uri DISEASES_URI;
  public static final Uri PROCEDURES_URI;
  public static final Uri FACILITIES_URI;
  public static final String SAVED_PROCEDURES_MIME_TYPE =
                    ContentResolver.CURSOR_DIR_BASE_TYPE + "vnd.com.lornetra.talrilia.procedure";
  public static final String SAVED_PROCEDURE_MIME_TYPE =
                    ContentResolver.CURSOR_ITEM_BASE_TYPE + "vnd.com.lornetra.talrilia.procedure";

  public static final String SAVED_PHYSICIANS_MIME_TYPE =
                    ContentResolver.CURSOR_DIR_BASE_TYPE + "vnd.com.lornetra.talrilia.facility";

  public static final String SAVED_PHYSICIAN_MIME_TYPE =
                    ContentResolver.CURSOR_ITEM_BASE_TYPE + "vnd.com.lornetra.talrilia.facility";

  public static final String SAVED_INSURANCES_MIME_TYPE =
                    ContentResolver.CURSOR_DIR_BASE_TYPE + "vnd.com.lornetra.talrilia.insurance";

  public static final String SAVED_INSURANCE_MIME_TYPE =
                    ContentResolver.CURSOR_ITEM_BASE_TYPE + "vnd.com.lornetra.talrilia.insurance";
  public static final Uri PHYSICIANS_URI;
  public static final Uri INSURANCES_URI;
  /*
   * Uri match codes.
   */
  private static final int DISEASES = 10;
  /**
   * Each kind has a collection code and a single-row code; the values only have to differ from
   * each other and from UriMatcher.NO_MATCH, which is -1.
   */
  private static final int DISEASE = 11;
  private static final int PROCEDURES = 20;
  private static final int PROCEDURE = 21;
  private static final int FACILITIES = 30;
  private static final int FACILITY = 31;

  private static final int PHYSICIANS = 40;

  private static final int PHYSICIAN = 41;
  private static final int INSURANCES = 61;

  private static final int INSURANCE = 60;
  private static final int MEDICATIONS = 51;

  private static final int MEDICATION = 50;

  /**
   * Log tag for the verbose logging in query and insert.
   */
  private static final String tag = "##################### PersonalizationProvider: ";

  /**
   * Static fields initialize in textual order, so AUTHORITY is already set when buildUriMatcher
   * runs here; the matcher is shared by all instances and only read after this point.
   */
  private static final UriMatcher sUriMatcher = buildUriMatcher();

  /*
   * The main SQLite database accessed by this provider.
   */
  private PersonalizationDatabase mDatabase;

  /*
  * {@inheritDoc} <p> Creates the Personalization database helper.
  */
  @Override
  public boolean onCreate() {

    // The helper is kept for the provider's lifetime; returning true tells the framework that
    // startup succeeded.
    mDatabase = new PersonalizationDatabase(this.getContext());
    return true;
  }

  /*
                                   * {@inheritDoc} <p> Routes each saved-item Uri to the matching
                                   * Personalization database method.
                                   */
  @Override
  public Cursor query(Uri uri, String[] projection, String selection,
    String[] selectionArgs, String sortOrder) {
    Cursor c = null;
    Integer id = 0;

    // Logs the Uri together with its match code, where -1 means no registered pattern matched.
    Log.v(tag, "in Query " + uri + " " + sUriMatcher.match(uri));
    switch (sUriMatcher.match(uri)) {
      case PersonalizationProvider.MEDICATIONS:
        c = mDatabase.getSavedMedications();
        break;
      case PersonalizationProvider.MEDICATION:
        // Medication ids are parsed as Long while the other kinds use Integer; "/#" admits any run
        // of digits, so a segment such as 3000000000 matches the pattern but makes Integer.valueOf
        // throw NumberFormatException for the Integer kinds.
        c = mDatabase.getSavedMedication(Long.valueOf(uri.getLastPathSegment()));
        break;
      case PersonalizationProvider.DISEASES:
        Log.v(tag, "in Query for diseases");

        c = mDatabase.getSavedDiseases();
        break;
      case PersonalizationProvider.DISEASE:

        c = mDatabase.getSavedDisease(Integer.valueOf(uri.getLastPathSegment()));
        break;
      case PersonalizationProvider.PROCEDURES:
        c = mDatabase.getSavedProcedures();
        break;
      case PersonalizationProvider.PROCEDURE:
        id = Integer.valueOf(uri.getLastPathSegment());
        c = mDatabase.getSavedProcedure(id);
        break;
      case PersonalizationProvider.FACILITIES:
        Log.v(tag, "in Query for facilities");

        c = mDatabase.getSavedFacilities();
        break;
      case PersonalizationProvider.FACILITY:
        Log.v(tag, "in Query for facility");

        c = mDatabase.getSavedFacility(Integer.valueOf(uri.getLastPathSegment()));
        break;
      case PersonalizationProvider.PHYSICIANS:
        Log.v(tag, "in Query for providers");

        c = mDatabase.getSavedPhysicians();
        break;
      case PersonalizationProvider.PHYSICIAN:
        Log.v(tag, "in Query for provider");

        c = mDatabase.getSavedPhysician(Integer.valueOf(uri.getLastPathSegment()));
        break;

      case PersonalizationProvider.INSURANCES:
        c = mDatabase.getSavedInsurances();
        break;
      case PersonalizationProvider.INSURANCE:
        c = mDatabase.getSavedInsurance(Integer.valueOf(uri.getLastPathSegment()));
        break;
      default:
        // Reached for any Uri outside the registered patterns, including paths with extra
        // segments.
        throw new IllegalArgumentException("Unknown uri at PersonalizationProvider.query: " + uri);
    }
    return c;
  }

  /*
   * {@inheritDoc} <p> Returns the MIME type of the supplied Uri, or throws
   * IllegalArgumentException for an unknown Uri.
   */
  @Override
  public String getType(Uri uri) {

    switch (sUriMatcher.match(uri)) {
      case PersonalizationProvider.DISEASES:
        return SAVED_DISEASES_MIME_TYPE;
      case PersonalizationProvider.DISEASE:
        return SAVED_DISEASE_MIME_TYPE;
      case PersonalizationProvider.PROCEDURES:
        return SAVED_PROCEDURES_MIME_TYPE;
      case PersonalizationProvider.PROCEDURE:
        return SAVED_PROCEDURE_MIME_TYPE;
      case PersonalizationProvider.FACILITIES:
        return SAVED_FACILITIES_MIME_TYPE;
      case PersonalizationProvider.FACILITY:
        return SAVED_FACILITY_MIME_TYPE;
      case PersonalizationProvider.PHYSICIANS:
        return SAVED_PHYSICIANS_MIME_TYPE;
      case PersonalizationProvider.PHYSICIAN:
        return SAVED_PHYSICIAN_MIME_TYPE;
      case PersonalizationProvider.INSURANCES:
        return SAVED_INSURANCES_MIME_TYPE;
      case PersonalizationProvider.INSURANCE:
        return SAVED_INSURANCE_MIME_TYPE;
      default:
        throw new IllegalArgumentException("unknown Url " + uri);
    }
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    // Each branch takes the row id from a different place: the Uri's last segment, or, for
    // collection Uris, the "_id" value. Insurance inserts pass no id at all.
    Integer id = 0;
    Log.v(tag, "in insert: " + uri);
    switch (sUriMatcher.match(uri)) {
      case PersonalizationProvider.DISEASES:
        // ContentValues.getAsInteger yields null when "_id" is missing or cannot be converted, and
        // that null is passed on unchanged as the id.
        id = values.getAsInteger("_id");
        return mDatabase.insertDisease(id, values);
      case PersonalizationProvider.DISEASE:
        // For a single-row Uri the id comes only from the path, so an "_id" inside values is not
        // read here; inserting into saved_diseases/7 passes 7.
        id = Integer.valueOf(uri.getLastPathSegment());
        return mDatabase.insertDisease(id, values);
      case PersonalizationProvider.PROCEDURES:
        id = values.getAsInteger("_id");
        return mDatabase.insertProcedure(id, values);
      case PersonalizationProvider.PROCEDURE:
        id = Integer.valueOf(uri.getLastPathSegment());
        return mDatabase.insertProcedure(id, values);

      case PersonalizationProvider.FACILITIES:
        Log.v(tag, "in insert FACILITIES");
        id = values.getAsInteger("_id");

        return mDatabase.insertFacility(id, values);
      case PersonalizationProvider.FACILITY:
        Log.v(tag, "in insert FACILITY");
        id = Integer.valueOf(uri.getLastPathSegment());

        return mDatabase.insertFacility(id, values);
      case PersonalizationProvider.PHYSICIANS:
        Log.v(tag, "in insert PHYSICIANS");
        id = values.getAsInteger("_id");
        return mDatabase.insertPhysician(id, values);
      case PersonalizationProvider.PHYSICIAN:
        Log.v(tag, "in insert PHYSICIAN");
        id = Integer.valueOf(uri.getLastPathSegment());

        return mDatabase.insertPhysician(id, values);
      case PersonalizationProvider.INSURANCES:

        // Both insurance codes make the same call with values alone, so an id segment in the Uri
        // has no effect on the insert.
        return mDatabase.insertInsurance(values);
      case PersonalizationProvider.INSURANCE:
        return mDatabase.insertInsurance(values);

      case PersonalizationProvider.MEDICATIONS:

        // As for the other collection Uris, the id comes from the values' "_id".
        Long lid = values.getAsLong("_id");
        return mDatabase.insertMedication(lid, values);
      case PersonalizationProvider.MEDICATION:
        lid = Long.valueOf(uri.getLastPathSegment());
        return mDatabase.insertMedication(lid, values);
    }
    // Reached only when no case returned, which means the Uri matched no registered pattern.
    throw new IllegalArgumentException("Unknown uri at PersonalizationProvider.insert: " + uri);
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection,
    String[] selectionArgs) {
    int id = 0;
    // Only facility, physician and medication single-row Uris are routed; every other Uri,
    // collections included, skips the switch and returns 0 without touching the database, and
    // selection and selectionArgs are ignored throughout.
    switch (sUriMatcher.match(uri)) {

      case PersonalizationProvider.FACILITY:
        // The id is parsed as Long for all three routed kinds, so any digit string that fits in a
        // long is accepted.
        Long lid = Long.valueOf(uri.getLastPathSegment());
        return mDatabase.updateFacility(lid, values);
      case PersonalizationProvider.PHYSICIAN:
        lid = Long.valueOf(uri.getLastPathSegment());

        return mDatabase.updatePhysician(lid, values);
      case PersonalizationProvider.MEDICATION:
        lid = Long.valueOf(uri.getLastPathSegment());
        return mDatabase.updateMedication(lid, values);
    }
    // Still 0 here, which signals that no rows were updated.
    return id;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    int id = 0;
    // Collection Uris clear every saved row of that kind, while single-row Uris delete by the id
    // in the last segment; the selection arguments are never consulted.
    switch (sUriMatcher.match(uri)) {
      case PersonalizationProvider.DISEASES:
        return mDatabase.deleteDiseases(); // delete all.
      case PersonalizationProvider.DISEASE:
        id = Integer.valueOf(uri.getLastPathSegment());

        return mDatabase.deleteDisease(id);
      case PersonalizationProvider.PROCEDURES:
        return mDatabase.deleteProcedures(); // delete all.
      case PersonalizationProvider.PROCEDURE:
        id = Integer.valueOf(uri.getLastPathSegment());

        return mDatabase.deleteProcedure(id);

      case PersonalizationProvider.FACILITIES:
        Log.v(tag, "in delete FACILITIES");

        return mDatabase.deleteFacilities(); // delete all.
      case PersonalizationProvider.FACILITY:
        Log.v(tag, "in delete FACILITY");

        id = Integer.valueOf(uri.getLastPathSegment());

        return mDatabase.deleteFacility(id);
      case PersonalizationProvider.PHYSICIANS:
        Log.v(tag, "in delete PHYSICIANS");

        return mDatabase.deletePhysicians(); // delete all.
      case PersonalizationProvider.PHYSICIAN:
        Log.v(tag, "in delete PHYSICIAN");

        id = Integer.valueOf(uri.getLastPathSegment());

        return mDatabase.deletePhysician(id);
      case PersonalizationProvider.MEDICATIONS:
        return mDatabase.deleteMedications();
      case PersonalizationProvider.MEDICATION:
        // Parsed as Long, consistent with how query, insert and update read medication ids.
        return mDatabase.deleteMedication(Long.valueOf(uri.getLastPathSegment()));
      case PersonalizationProvider.INSURANCES:
        return mDatabase.deleteInsurances();
      case PersonalizationProvider.INSURANCE:
        return mDatabase.deleteInsurance(Integer.valueOf(uri.getLastPathSegment()));

    }
    // Unmatched Uris throw here rather than returning 0 as update does.
    throw new IllegalArgumentException("Unknown uri in PersonalizationProvider.delete: " + uri);
  }

  static {
    // Runs after all the field initializers above it; the path strings must stay identical to
    // those registered in buildUriMatcher, since for example DISEASES_URI matches code 10 and
    // DISEASES_URI with "/7" appended matches code 11.
    MEDICATIONS_URI = Uri.parse("content://" + AUTHORITY
                    + "/" + "saved_medications");
    DISEASES_URI = Uri.parse("content://" + AUTHORITY
                    + "/" + "saved_diseases");
    PROCEDURES_URI = Uri.parse("content://" + AUTHORITY
                    + "/" + "saved_procedures");
    FACILITIES_URI = Uri.parse("content://" + AUTHORITY
                    + "/" + "saved_facilities");
    PHYSICIANS_URI = Uri.parse("content://" + AUTHORITY
                    + "/" + "saved_physicians");
    INSURANCES_URI = Uri.parse("content://" + AUTHORITY
                    + "/" + "saved_insurances");
  }

  /*
   * Construct the structured URI matcher that maps each type of URI supported
   * by the Provider to a unique identifier that will be returned by
   * UriMatcher.match for that URI.
   */
  private static UriMatcher buildUriMatcher() {
    // Using NO_MATCH as the root code makes unregistered Uris return -1, which falls to the
    // default branches or past each switch.
    UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    matcher.addURI(AUTHORITY, "saved_diseases", DISEASES);
    // "#" matches one segment made only of digits, so saved_diseases/abc or saved_diseases/7/x
    // match nothing.
    matcher.addURI(AUTHORITY, "saved_diseases" + "/#", DISEASE);
    matcher.addURI(AUTHORITY, "saved_procedures", PROCEDURES);
    matcher.addURI(AUTHORITY, "saved_procedures" + "/#", PROCEDURE);
    matcher.addURI(AUTHORITY, "saved_facilities", FACILITIES);
    matcher.addURI(AUTHORITY, "saved_facilities" + "/#", FACILITY);
    matcher.addURI(AUTHORITY, "saved_physicians", PHYSICIANS);
    matcher.addURI(AUTHORITY, "saved_physicians" + "/#", PHYSICIAN);
    matcher.addURI(AUTHORITY, "saved_medications", MEDICATIONS);
    matcher.addURI(AUTHORITY, "saved_medications" + "/#", MEDICATION);
    matcher.addURI(AUTHORITY, "saved_insurances", INSURANCES);
    matcher.addURI(AUTHORITY, "saved_insurances" + "/#", INSURANCE);

    return matcher;
  }
}
