/*
 * Stores the user's saved diseases, procedures, facilities, physicians, medications and insurances
 * in a local SQLite database whose item columns hold hex-encoded ciphertext produced by
 * EncryptionHelper. The disease, facility, medication, physician and procedure inserts add a row
 * holding only the encrypted item id, then call the matching update method, which encrypts each
 * supplied column and writes defaults for the sync columns. Read methods wrap their cursors in
 * CryptoCursor so callers see decrypted strings. The nested open helper builds the schema and, on
 * reaching version 5, copies old rows into DocumentDatabase and empties the tables.
 */
package com.lornetra.talriLia.provider;

import static android.provider.BaseColumns._ID;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.lornetra.talriLia.db.DBHelper;
import com.lornetra.talriLia.my.ConditionDataItem;
import com.lornetra.talriLia.my.DocumentDatabase;
import com.lornetra.talriLia.my.EncryptionHelper;
import com.lornetra.talriLia.my.FacilityDataItem;
import com.lornetra.talriLia.my.InsuranceDataItem;
import com.lornetra.talriLia.my.MedicationDataItem;
import com.lornetra.talriLia.my.PhysicianDataItem;
import com.lornetra.talriLia.my.ProcedureDataItem;
import com.talrilia.auth.AuthCore;

import java.util.HashMap;
import java.util.UUID;

import javax.crypto.spec.SecretKeySpec;

public class PersonalizationDatabase {
	
	private final static String TAG = PersonalizationDatabase.class.getSimpleName();
	
	/**
	 * Raw id columns hold the encrypted, hex-encoded item id as text; lookups and updates match
	 * rows by encrypting the wanted id the same way and comparing the stored strings.
	 */
	public final static String FACILITY_RAW_ID = "facility_id";
	public static final String DISEASE_RAW_ID = "disease_id";
	public final static String PROCEDURE_RAW_ID = "procedure_id";
	public final static String PHYSICIAN_RAW_ID = "physician_id";
	public final static String MEDICATION_RAW_ID = "medication_id";
	public final static String CARRIER_ID = "carrier_id";
	public final static String PLAN_ID = "plan_id";
	public final static String EMPLOYER_ID = "employer_id";
	public final static String EMPLOYER_NAME = "employer_name";
	/**
	 * Insurance flag column; inserts and updates default it to "1" when absent, and the version 5
	 * migration reads "1" as true.
	 */
	public final static String PRIMARY = "_primary";

	public final static String DISEASE_DATE = "disease_date";
	public final static String DISEASE_DOCTOR = "disease_doctor";
	public final static String ITEM_NOTE = "item_note";
	
	public final static String GROUP_ID = "group_id";
	
	public final static String MEMBER_ID = "member_id";
	
	/**
	 * Sync bookkeeping columns shared by every table: an etag, a per-row document key, a "0"/"1"
	 * deleted flag and a "0"/"1" synced flag, all stored encrypted.
	 */
	public static final String ETAG = "_etag";
	public static final String ITEM_NAME = "item_name";
	public final static String DELETED = "_deleted";
	public static final String DOCUMENT_ITEM_KEY = "_document_item_key";
	public final static String HAS_BEEN_SYNCD = "_has_been_syncd";
	
	/**
	 * Medication dosage columns, present only in the medications table and encrypted like the
	 * rest.
	 */
	public static final String MEDICATION_AMOUNT = "amount";
	public static final String MEDICATION_UNIT = "unit_id";
	public static final String MEDICATION_FREQUENCY = "frequency";
	public static final String MEDICATION_METHOD = "method_id";
	
	
	/**
	 * Projection map for query(); it lists only _id, so query() can return nothing but the _id
	 * column.
	 */
	private static final HashMap<String, String> mColumnMap = buildColumnMap();

    /**
     * Table names shared by the open helper's DDL, the CRUD methods and the migration steps, so a
     * rename must change all three together.
     */
    public static final String SAVED_MEDICATIONS_TABLE = "saved_medications";
    public static final String SAVED_DISEASES_TABLE = "saved_diseases";
    public static final String SAVED_FACILITIES_TABLE = "saved_facilities";
    public static final String SAVED_PROCEDURES_TABLE = "saved_procedures";
    public static final String SAVED_PHYSICIANS_TABLE = "saved_physicians";
    public static final String SAVED_INSURANCES_TABLE = "saved_insurances";

	public final static String PERSONALIZED_ITEMS_DATABASE = "personalized_items";
	private final PersonalizationOpenHelper mDatabaseOpenHelper;
	/**
	 * Raising this triggers onUpgrade, which handles old versions 1 to 4 explicitly; a version 6
	 * would need its own branch there.
	 */
	private static final int DATABASE_VERSION = 5;
	/**
	 * Static so the static nested open helper can read it in its migration methods; every
	 * construction replaces it, so the most recently created instance's Context is the one used
	 * for all key lookups.
	 */
	private static Context mContext;
	

	
	
	/**
	 * The helper is created here, but the database file is only opened, created or upgraded on the
	 * first getReadableDatabase or getWritableDatabase call.
	 */
	public PersonalizationDatabase(Context context) {
		mDatabaseOpenHelper = new PersonalizationOpenHelper(context);
		mContext = context;
	}

	/**
	 * Maps _id to itself so SQLiteQueryBuilder accepts exactly that one column in query().
	 */
	private static HashMap<String, String> buildColumnMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(BaseColumns._ID, BaseColumns._ID);
		return map;
	}


	
	
	/**
	 * Soft-deletes a disease by flagging its row as deleted and not yet synced
	 * @param diseaseId the disease id used in the where clause value
	 * @return the number of rows updated
	 */
	public int deleteDisease(int diseaseId)
	{
		Log.v(TAG, "in deleteDisease " + diseaseId);
		SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
    	SecretKeySpec key = EncryptionHelper.getEncryptionKey(mContext);
		// Rows are kept and only flagged, so the row stays visible to getSavedDiseases with a
		// deleted value of "1" and a synced value of "0".
		int status = 0;
		ContentValues values = new ContentValues();
		values.put(HAS_BEEN_SYNCD, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, "0")));
		values.put(DELETED, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, "1")));
		// The where value is the encrypted id, so the match needs encrypt to give the same hex
		// string for the same id; the count is 0 when no row matches, and every row sharing that
		// id is flagged.
		status = db.update(SAVED_DISEASES_TABLE, values, String.format("%s = ?", DISEASE_RAW_ID), 
				new String[]{EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, String.valueOf(diseaseId)))});
		
		return status;
	}
	
	/**
	 * code to delete all diseases
	 * @return the number of rows deleted
	 */
	public int deleteDiseases()
	{
		// Unlike deleteDisease this removes the rows outright, so nothing is left to mark as
		// deleted.
		return deleteAllItems(SAVED_DISEASES_TABLE);
	}
	
	/**
	 * Soft-deletes a facility by flagging its row as deleted and not yet synced
	 * @param facilityId the facility id used in the where clause value
	 * @return the number of rows updated
	 */
	public int deleteFacility(int facilityId)
	{

		Log.v(TAG, "in deleteFacility " + facilityId);
		SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
    	SecretKeySpec key = EncryptionHelper.getEncryptionKey(mContext);
		// Same soft-delete pattern as deleteDisease: the row stays and is flagged deleted and
		// unsynced.
		int status = 0;
		ContentValues values = new ContentValues();
		values.put(HAS_BEEN_SYNCD, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, "0")));
		values.put(DELETED, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, "1")));
		// Returns how many rows carried this encrypted facility id; 0 if none.
		status = db.update(SAVED_FACILITIES_TABLE, values, String.format("%s = ?", FACILITY_RAW_ID), 
				new String[]{EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, String.valueOf(facilityId)))});		
		return status;
	}
	
	/**
	 * code to delete all facilities
	 * @return the number of rows deleted
	 */
	public int deleteFacilities()
	{
		// Hard delete of the whole table through deleteAllItems.
		return deleteAllItems(SAVED_FACILITIES_TABLE);
	}
	
	/**
	 * Soft-deletes a medication by flagging its row as deleted and not yet synced
	 * @param medicationId the medication id used in the where clause value
	 * @return the number of rows updated
	 */
	public int deleteMedication(long medicationId)
	{

		Log.v(TAG, "in deleteMedication " + medicationId);
		SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
    	SecretKeySpec key = EncryptionHelper.getEncryptionKey(mContext);
		// Takes a long id while the other soft deletes take int; String.valueOf gives the same
		// decimal text either way, so a medication with id 42 is matched by the encryption of
		// "42".
		int status = 0;
		ContentValues values = new ContentValues();
		values.put(HAS_BEEN_SYNCD, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, "0")));
		values.put(DELETED, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, "1")));
		status = db.update(SAVED_MEDICATIONS_TABLE, values, String.format("%s = ?", MEDICATION_RAW_ID), 
				new String[]{EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, String.valueOf(medicationId)))});
		
		return status;
	}
	
	/**
	 * code to delete all medications
	 * @return the number of rows deleted
	 */
	public int deleteMedications()
	{
		Log.v(TAG, "in deleteMedications");
		// Removes every medication row rather than flagging them.
		return deleteAllItems(SAVED_MEDICATIONS_TABLE);
	}
	
	/**
	 * Soft-deletes a physician by flagging its row as deleted and not yet synced
	 * @param physicianId the physician id used in the where clause value
	 * @return the number of rows updated
	 */
	public int deletePhysician(int physicianId)
	{

		Log.v(TAG, "in deletePhysician " + physicianId);
		SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
    	SecretKeySpec key = EncryptionHelper.getEncryptionKey(mContext);
    	// Soft delete by the encrypted physician id, as in deleteDisease.
    	int status = 0;
		ContentValues values = new ContentValues();
		values.put(HAS_BEEN_SYNCD, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, "0")));
		values.put(DELETED, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, "1")));
		status = db.update(SAVED_PHYSICIANS_TABLE, values, String.format("%s = ?", PHYSICIAN_RAW_ID), 
				new String[]{EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, String.valueOf(physicianId)))});
		
		return status;
	}
	
	/**
	 * code to delete all physicians
	 * @return the number of rows deleted
	 */
	public int deletePhysicians()
	{
		// Removes every physician row outright.
		return deleteAllItems(SAVED_PHYSICIANS_TABLE);
	}
	
	/**
	 * Soft-deletes a procedure by flagging its row as deleted and not yet synced
	 * @param procedureId the procedure id used in the where clause value
	 * @return the number of rows updated
	 */
	public int deleteProcedure(int procedureId)
	{
		SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
    	SecretKeySpec key = EncryptionHelper.getEncryptionKey(mContext);
		// Soft delete by encrypted procedure id; the returned count is 0 when no row matches.
		int status = 0;
		ContentValues values = new ContentValues();
		values.put(HAS_BEEN_SYNCD, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, "0")));
		values.put(DELETED, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, "1")));
		status = db.update(SAVED_PROCEDURES_TABLE, values, String.format("%s = ?", PROCEDURE_RAW_ID), 
				new String[]{EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, String.valueOf(procedureId)))});		
		return status;
	}
	
	/**
	 * code to delete all procedures
	 * @return the number of rows deleted
	 */	
	public int deleteProcedures()
	{
		// Removes every procedure row outright.
		return deleteAllItems(SAVED_PROCEDURES_TABLE);
	}	

	/**
	 * Insurances are removed by their plain _id through deleteItem, not flagged, so the result is
	 * -1 when no such _id exists instead of 0.
	 */
	public int deleteInsurance(int insuranceId) {
		Log.v(TAG, "in deleteInsurance " + insuranceId);
		return deleteItem(SAVED_INSURANCES_TABLE, insuranceId);
	}

	/**
	 * Removes every insurance row outright.
	 */
	public int deleteInsurances() {
		return deleteAllItems(SAVED_INSURANCES_TABLE);
	}
	
	/**
	 * Removes the row with the given _id from a table, if it exists
	 * @param table the table name
	 * @param id the _id used in the where clause value
	 * @return the number of rows deleted, or -1 if the item was not found
	 */
	private int deleteItem(String table, int id) {
		
		//first get the item using its id
		Log.v(TAG, "in deleteItem " + table + " " + id);
		// -1 marks "not found" so callers can tell a missing row apart from a delete that removed
		// zero rows.
		int deletedRow = -1;
		// getItem returns the row's _id when it exists and -1 otherwise, so the check below also
		// rejects ids of 0 or less.
		long returnId = getItem(table, (long) id);
		if (returnId > 0)
		{
			Log.v(TAG, "in deleteItem getItem is greater than 0. Deleting it");
			SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
			// The id is an int concatenated as a number, so the clause reads like "_id = 7".
			deletedRow = db.delete(table, BaseColumns._ID + " = " + id, null);
			// Closes the writable handle after the single delete.
			db.close();
		}
					
		Log.v(TAG, "in deleteItem deletedRow is: " + deletedRow);
		return deletedRow;
	}
	
	/**
	 * code to delete all rows of a table
	 * @param table the table name
	 * @return the number of rows deleted
	 */	
	private int deleteAllItems(String table)
	{

		SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
		// The clause "1" is true for every row, so every row is removed and delete reports how
		// many went.
		int deletedRow = db.delete(table, "1", null);
		// Closes the handle obtained above once the delete has run.
		db.close();
	
		return deletedRow;
	}
	
	/**
	 * code to insert a new disease into the sqlite database
	 * @return uri
	 */
	
	public Uri insertDisease(int diseaseId, ContentValues values){
		
		
    	Log.v(TAG, String.format("tkw 466; Inserting disease: %s", diseaseId));
    	SecretKeySpec key = EncryptionHelper.getEncryptionKey(mContext);
    	
    	// Keeps a copy of the caller's columns because the caller's ContentValues is cleared and
    	// reused for the insert; values must be non-null here, unlike in insertFacility and
    	// insertPhysician.
    	ContentValues cvs = new ContentValues(values);
    	// After this the caller's object is left holding only the encrypted disease id.
    	values.clear();    
		values.put(PersonalizationDatabase.DISEASE_RAW_ID, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, String.valueOf(diseaseId))));
    	
    	SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
    	
        // The new row holds only the encrypted id; the other columns are filled by updateDisease
        // below, which finds the row again by that same encrypted id.
        long insertId = db.insert(PersonalizationDatabase.SAVED_DISEASES_TABLE, null, values);
        Log.d(TAG, String.format("disease insert; insertion ID = %s", insertId));
        db.close();
        
        // insert returns -1 on failure, so the update runs only for a new row and only when the
        // caller supplied columns; with an empty copy the row keeps null sync columns.
        if (insertId > 0 && cvs.size() > 0) {
            // Dropped so updateDisease does not overwrite the encrypted id with the caller's plain
            // value. For example, values {item_name: "Asthma"} for id 12 leads to a row with the
            // encrypted "12", then an update writing the encrypted name, an empty etag, deleted
            // "0", synced "0" and a fresh document key.
            cvs.remove(PersonalizationDatabase.DISEASE_RAW_ID);
        	updateDisease(diseaseId, cvs);
        }
        
        // On a failed insert the URI ends in -1.
        return ContentUris.withAppendedId(PersonalizationProvider.DISEASES_URI, insertId);
	}
	/**
	 * code to insert a general item into the sqlite database
	 * @return uri
	 */
	private Uri insertItem(String table, Uri uri, long id) {
		
		Log.v(TAG, "in insertItem, table=" + table);
		// Looks for an existing row with this _id first, so calling this twice with the same id
		// inserts only once.
		long i = getItem(table, id);
		
		Uri myUri;
		
		if (i > 0)
		{	
			Log.v(TAG, "in insertItem : i is greater than 0 " + i);
			// Existing row: the URI simply reuses the requested id and nothing is written.
			myUri = ContentUris.withAppendedId(uri, id);	
		}
		else
		{		
			Log.v(TAG, "in insertItem : i is less than 0 " + i);	
			ContentValues values = new ContentValues();
			// Only _id is set; since _id is INTEGER PRIMARY KEY the new row id equals the
			// requested id, e.g. id 7 yields a URI ending in /7, or -1 if the insert fails.
			values.put(BaseColumns._ID, id);
	
			SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
			long insertId = db.insert(table, null, values);
			Log.v(TAG, "in insertItem : insertId is " + insertId);
			db.close();
	
			myUri = ContentUris.withAppendedId(uri, insertId);
		}

		return myUri;
	}

	public Uri insertFacility(int facilityId, ContentValues values){
		Log.v(TAG, "in insertFacility " + facilityId);
    	SecretKeySpec key = EncryptionHelper.getEncryptionKey(mContext);
    	
    	SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
    	// Null values are replaced by a plain id, deleted 0 and synced 0; the update below then
    	// encrypts deleted and synced, so the row still gets every sync column.
    	if (values == null) {
    		values = new ContentValues();
    		values.put(FACILITY_RAW_ID, String.valueOf(facilityId));
    		values.put(DELETED, 0);
    		values.put(HAS_BEEN_SYNCD, 0);
    	}
    	// Copy of the caller's columns, kept because values is cleared and refilled with only the
    	// encrypted id.
    	ContentValues cvs = new ContentValues(values);
    	values.clear();
		values.put(PersonalizationDatabase.FACILITY_RAW_ID, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, String.valueOf(facilityId))));
    	// Inserts the id-only row; updateFacility then locates it by the same encrypted id.
    	long insertId = db.insert(PersonalizationDatabase.SAVED_FACILITIES_TABLE, null, values);
        Log.d(TAG, String.format("facility insert; insertion ID = %s", insertId));
    	db.close();
    	
        // Skipped when the insert failed or no other columns were given; the row then has only its
        // id.
        if (insertId > 0 && cvs.size() > 0) {
        	cvs.remove(PersonalizationDatabase.FACILITY_RAW_ID);
        	updateFacility(facilityId, cvs);
        } else {
        	Log.d("LENO", "why no values");
        }
        
        // The URI carries the SQLite row id, or -1 when the insert failed.
        return ContentUris.withAppendedId(PersonalizationProvider.FACILITIES_URI, insertId);
	}

	
	public Uri insertMedication(long medicationId, ContentValues values){
		
		
    	Log.v(TAG, String.format("tkw 466; Inserting medication: %s", medicationId));
    	SecretKeySpec key = EncryptionHelper.getEncryptionKey(mContext);
    	
    	// values must be non-null; the caller's object is emptied below and left holding only the
    	// encrypted medication id.
    	ContentValues cvs = new ContentValues(values);    
    	values.clear();  
		values.put(PersonalizationDatabase.MEDICATION_RAW_ID, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, String.valueOf(medicationId))));

    	
    	SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
    	
    	// The id-only row is completed by updateMedication, which also encrypts any dosage columns
    	// the caller passed.
    	long insertId = db.insert(PersonalizationDatabase.SAVED_MEDICATIONS_TABLE, null, values);
        Log.d(TAG, String.format("tkw 477; insertion ID = %s", insertId));
        db.close();
        
        // Runs only after a successful insert with extra columns; the raw id is removed first so
        // the update cannot overwrite it with plain text.
        if (insertId > 0 && cvs.size() > 0) {
        	cvs.remove(PersonalizationDatabase.MEDICATION_RAW_ID);
        	updateMedication(medicationId, cvs);
        } else {
        	Log.d("LENO", "why no values");
        }
        
		return ContentUris.withAppendedId(PersonalizationProvider.MEDICATIONS_URI, insertId);
	}


	public Uri insertPhysician(int physicianId, ContentValues values){
		Log.v(TAG, "in insertPhysician " + physicianId);
    	SecretKeySpec key = EncryptionHelper.getEncryptionKey(mContext);

        // Supplies a plain id, deleted "0" and synced "0" when the caller gives nothing, so the
        // update below still fills the sync columns.
        if (values == null) {
        	values = new ContentValues();
        	values.put("physician_id", String.valueOf(physicianId));
        	values.put("_deleted", "0");
        	values.put("_has_been_syncd", "0");
        }
        
        // Keeps the caller's columns before values is reused for the insert.
        ContentValues cvs = new ContentValues(values);
        
        values.clear();
		values.put(PersonalizationDatabase.PHYSICIAN_RAW_ID, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, String.valueOf(physicianId))));
        
    	SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
    	long insertId = db.insert(PersonalizationDatabase.SAVED_PHYSICIANS_TABLE, null, values);
        Log.d(TAG, String.format("physician insert; insertion ID = %s", insertId));
        db.close();    
        
        // updatePhysician encrypts the kept columns and fills any missing sync columns with
        // defaults.
        if (insertId > 0 && cvs.size() > 0) {
        	cvs.remove(PersonalizationDatabase.PHYSICIAN_RAW_ID);
        	updatePhysician(physicianId, cvs);
        }
        
		
    	return ContentUris.withAppendedId(PersonalizationProvider.PHYSICIANS_URI, insertId);
	}

	
	
	public Uri insertProcedure(int procedureId, ContentValues values){
		
		
    	Log.v(TAG, String.format("tkw 466; Inserting procedure: %s", procedureId));
    	SecretKeySpec key = EncryptionHelper.getDecryptionKey(mContext);    	    	
    	
    	// values must be non-null here; it is cleared and refilled with only the encrypted
    	// procedure id.
    	ContentValues cvs = new ContentValues(values);
    	values.clear();    
		values.put(PersonalizationDatabase.PROCEDURE_RAW_ID, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, String.valueOf(procedureId))));

    	SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
    	
    	long insertId = db.insert(PersonalizationDatabase.SAVED_PROCEDURES_TABLE, null, values);
        Log.d(TAG, String.format("procedure insert; insertion ID = %s", insertId));
        db.close();
        
        // Completes the id-only row through updateProcedure when the insert worked and columns
        // were supplied.
        if (insertId > 0 && cvs.size() > 0) {
            cvs.remove(PersonalizationDatabase.PROCEDURE_RAW_ID);
        	updateProcedure(procedureId, cvs);
        }
        
        return ContentUris.withAppendedId(PersonalizationProvider.DISEASES_URI, insertId);
	}

	/**
	 * Handles inserting for an InsuranceDataItem
	 * 
	 * @param values
	 * @return Uri
	 */
	public Uri insertInsurance(ContentValues values) {
    	SecretKeySpec key = EncryptionHelper.getDecryptionKey(mContext);
    	
    	// Every known column is encrypted in place in the caller's ContentValues, and each missing
    	// one is added with a default, so the inserted row has no null columns among these. Keys
    	// not listed here are inserted as given.
    	if (values.containsKey(CARRIER_ID)) {
    		values.put(CARRIER_ID, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, values.getAsString(CARRIER_ID))));
    	} else {
    		// Missing carrier, plan and employer ids default to "-1", and missing text fields to
    		// an empty string.
    		values.put(CARRIER_ID, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, "-1")));
    	}
    	
    	if (values.containsKey(PLAN_ID)) {
    		values.put(PLAN_ID, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, values.getAsString(PLAN_ID))));
    	} else {
    		values.put(PLAN_ID, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, "-1")));
    	}
    	
    	if (values.containsKey(EMPLOYER_ID)) {
    		values.put(EMPLOYER_ID, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, values.getAsString(EMPLOYER_ID))));
    	} else {
    		values.put(EMPLOYER_ID, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, "-1")));
    	}

    	if (values.containsKey(EMPLOYER_NAME)) {
    		values.put(EMPLOYER_NAME, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, values.getAsString(EMPLOYER_NAME))));
    	} else {
    		values.put(EMPLOYER_NAME, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, "")));
    	}
    	
    	if (values.containsKey(PRIMARY)) {
    		values.put(PRIMARY, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, values.getAsString(PRIMARY))));
    	} else {
    		// A new insurance counts as primary unless the caller says otherwise.
    		values.put(PRIMARY, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, "1")));
    	}
    	
    	if (values.containsKey(GROUP_ID)) {
    		values.put(GROUP_ID, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, values.getAsString(GROUP_ID))));
    	} else {
    		values.put(GROUP_ID, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, "")));
    	}
    	
    	if (values.containsKey(MEMBER_ID)) {
    		values.put(MEMBER_ID, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, values.getAsString(MEMBER_ID))));
    	} else {
    		values.put(MEMBER_ID, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, "")));
    	}
    	
    	if (values.containsKey(ETAG)) {
    		values.put(ETAG, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, values.getAsString(ETAG))));
    	} else {
    		values.put(ETAG, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, "")));
    	}
    	
    	if (values.containsKey(DELETED)) {
    		values.put(DELETED, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, values.getAsString(DELETED))));
    	} else {
    		values.put(DELETED, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, "0")));
    	}

    	// A caller-supplied document key is kept; otherwise each insert gets a new random UUID, so
    	// two inserts never share a generated key.
    	if (values.containsKey(DOCUMENT_ITEM_KEY)) {
    		values.put(DOCUMENT_ITEM_KEY, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, values.getAsString(DOCUMENT_ITEM_KEY))));
    	} else {
    		values.put(DOCUMENT_ITEM_KEY, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, UUID.randomUUID().toString())));    
    	}
    	
    	if (values.containsKey(HAS_BEEN_SYNCD)) {
    		values.put(HAS_BEEN_SYNCD, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, values.getAsString(HAS_BEEN_SYNCD))));
    	} else {
    		values.put(HAS_BEEN_SYNCD, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, "0")));
    	}
    	
    	SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        // Unlike the other inserts there is no id-only row and follow-up update; the fully
        // encrypted values go in with one insert, and SQLite assigns the _id.
        long insertId = db.insert(SAVED_INSURANCES_TABLE, null, values);
        
        // The URI carries the new row id, or -1 if the insert failed.
        return ContentUris.withAppendedId(PersonalizationProvider.INSURANCES_URI, insertId);
	}
	
	/**
	 * code to retrieve the _id of a row from the sqlite database
	 * @param table, long id
	 * @return the _id found, or -1 if none
	 */
	private long getItem(String table, long id)
	{	
		Log.v(TAG, "in getItem");
		Cursor cur = null;
		long returnId = -1;
		// query() returns a cursor already on its first row, or null when the table has no such
		// _id.
		cur = query(table, _ID + " = " + id, null);
		if (cur == null)
		{
			Log.v(TAG, "in getItem cursor is null");
		}
		else if (cur.moveToFirst())
		{
			// Repositions to the first row already reached by query(); the only column is _id.
			cur.moveToFirst();
			int columnIndex = cur.getColumnIndex(BaseColumns._ID);
			// Read as an int and widened, so the returned value is the row's _id.
			returnId = cur.getInt(columnIndex);				
			cur.close();					
			Log.v(TAG, "in getItem returnId is:  " + returnId);
		}
		else
		{
			// query() never returns an empty open cursor, so this branch only closes the cursor if
			// that changes.
			cur.close();
			Log.v(TAG, "in getItem cursor.moveToFirst() is false ");
		}	
		// -1 when nothing was found, which deleteItem and insertItem test with a greater-than-zero
		// check.
		return returnId;	
	}
		
	/**
	 * code to retrieve the row with the given _id from the sqlite database
	 * @param table, long id
	 * @return Cursor, or null if nothing was found
	 */
	private Cursor getItemCursor(String table, long id)
	{	
		Log.v(TAG, "in getItemCursor");
		Cursor cur = null;
		// The result has only the _id column, sits on the first row, is null when no row matches,
		// and must be closed by the caller.
		cur = query(table, _ID + " = " + id, null);	
		return cur;	
	}
	
	/**
	 * code to retrive the condition in the sqlite database
	 * @param diseaseId the disease id
	 * @return cursor containing the selected disease if found
	 */
	public Cursor getSavedDisease(int diseaseId)
	{	
		Log.v(TAG, "in getSavedDisease");
    	SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
    	Log.d(TAG, String.format("tkw 523; looking for saved disease with ID %s", diseaseId));
    	SecretKeySpec key = EncryptionHelper.getEncryptionKey(mContext);

    	// Matches the stored encrypted id; an unknown id gives an empty cursor, not null.
    	Cursor cursor = db.query(PersonalizationDatabase.SAVED_DISEASES_TABLE, 
		    					new String[]{BaseColumns._ID, 
		    								 PersonalizationDatabase.DISEASE_RAW_ID,
		    								 PersonalizationDatabase.ITEM_NAME,
		    								 PersonalizationDatabase.ETAG,
		    								 PersonalizationDatabase.DOCUMENT_ITEM_KEY,
		    								 PersonalizationDatabase.DELETED,
		    								 PersonalizationDatabase.HAS_BEEN_SYNCD}, 
		    					String.format("%s = ?", PersonalizationDatabase.DISEASE_RAW_ID),
		    					new String[]{EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, String.valueOf(diseaseId)))}, null, null, null);
    	
    	// The wrapper decrypts each column on getString, so callers read the plain id, name and
    	// flags.
    	return new CryptoCursor(key, cursor);

	}
	/**
	 * code to retrive all saved conditions in the sqlite database
	 * @return cursor containing all saved diseases
	 */
	public Cursor getSavedDiseases()
	{	
		Log.v(TAG, "in getSavedDiseases");
    	SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
    	Log.d(TAG, String.format("tkw 523; looking for saved diseases"));

    	// No selection, so soft-deleted rows are included; callers must check the deleted column
    	// for "1" themselves.
    	Cursor cursor = db.query(PersonalizationDatabase.SAVED_DISEASES_TABLE, 
		    					new String[]{BaseColumns._ID, 
		    								 PersonalizationDatabase.DISEASE_RAW_ID,
		    								 PersonalizationDatabase.ITEM_NAME,
		    								 PersonalizationDatabase.ETAG,
		    								 PersonalizationDatabase.DOCUMENT_ITEM_KEY,
		    								 PersonalizationDatabase.DELETED,
		    								 PersonalizationDatabase.HAS_BEEN_SYNCD}, 
		    					null, null, null, null, null);
    	
    	// Every column read through the wrapper is decrypted with this key.
    	SecretKeySpec key = EncryptionHelper.getDecryptionKey(mContext);
    	return new CryptoCursor(key, cursor);

	}
	
	
	public Cursor getSavedFacilities() {
		Log.v(TAG, "in getSavedFacilities");
		
		SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
		// Returns every facility, including ones flagged deleted.
		Cursor cursor = db.query(PersonalizationDatabase.SAVED_FACILITIES_TABLE, 
								 new String[] {BaseColumns._ID, 
								 				PersonalizationDatabase.FACILITY_RAW_ID, 
								 				PersonalizationDatabase.ETAG,
								 				PersonalizationDatabase.DOCUMENT_ITEM_KEY,
								 				PersonalizationDatabase.DELETED, 
								 				PersonalizationDatabase.HAS_BEEN_SYNCD,
								 				PersonalizationDatabase.ITEM_NAME},
								 				null, null, null, null, null);
    	SecretKeySpec key = EncryptionHelper.getDecryptionKey(mContext);
    	// Column values come back decrypted through the wrapper.
    	return new CryptoCursor(key, cursor);
	}
	
	/**
	 * Returns a cursor referencing a Facility by its id/raw id
	 * @param id  id/raw id
	 * @return  cursor cursor to a facility, empty if it doesn't exist
	 */
	public Cursor getSavedFacility(int id) {
		
		Log.v(TAG, "in getSavedFacility: " + id);

		SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
		SecretKeySpec key = EncryptionHelper.getDecryptionKey(mContext);
		// The id is encrypted the same way as on insert so the stored raw id can be compared
		// directly.
		Cursor cursor = db.query(PersonalizationDatabase.SAVED_FACILITIES_TABLE, 
								 new String[] {BaseColumns._ID, 
								 				PersonalizationDatabase.FACILITY_RAW_ID, 
								 				PersonalizationDatabase.ETAG,
								 				PersonalizationDatabase.DOCUMENT_ITEM_KEY,
								 				PersonalizationDatabase.DELETED, 
								 				PersonalizationDatabase.HAS_BEEN_SYNCD,
								 				PersonalizationDatabase.ITEM_NAME},
								 				String.format("%s = ?", PersonalizationDatabase.FACILITY_RAW_ID),
								 				new String[] {EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, String.valueOf(id)))} , null, null, null);
		
		// getCount forces the query to run; a count of 0 means no facility has this id.
		Log.v(TAG, "in getSavedFacility, count: " + cursor.getCount());
		return new CryptoCursor(key, cursor);
	}
	
	public Cursor getSavedMedication(long medicationId)
	{	
		Log.v(TAG, "in getSavedMedication");
    	SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
    	Log.d(TAG, String.format("tkw 523; looking for saved med with ID %s", medicationId));
    	SecretKeySpec key = EncryptionHelper.getEncryptionKey(mContext);

    	// The projection has no synced column, so callers cannot read the sync flag from this
    	// cursor.
    	Cursor cursor = db.query(PersonalizationDatabase.SAVED_MEDICATIONS_TABLE, 
		    					new String[]{BaseColumns._ID,
    								 		 PersonalizationDatabase.MEDICATION_RAW_ID,
	    									 PersonalizationDatabase.MEDICATION_AMOUNT,
	    									 PersonalizationDatabase.MEDICATION_UNIT,
	    									 PersonalizationDatabase.MEDICATION_FREQUENCY,
	    									 PersonalizationDatabase.MEDICATION_METHOD,
	    									 PersonalizationDatabase.ETAG,
	    									 PersonalizationDatabase.DOCUMENT_ITEM_KEY,
	    									 PersonalizationDatabase.DELETED,
	    									 PersonalizationDatabase.ITEM_NAME}, 
		    					String.format("%s = ?", PersonalizationDatabase.MEDICATION_RAW_ID),
		    					new String[]{EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, String.valueOf(medicationId)))}, null, null, null);
    	
    	// Values are decrypted on read; the wrapper parses getInt on the decrypted text, giving 0
    	// for a missing unit or method.
    	return new CryptoCursor(key, cursor);
	}
	

	public Cursor getSavedMedications()
	{	
		SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
    	// All medications, flagged deleted or not.
    	Cursor cursor = db.query(PersonalizationDatabase.SAVED_MEDICATIONS_TABLE, 
		    					new String[]{BaseColumns._ID,
    								 		 PersonalizationDatabase.MEDICATION_RAW_ID,
	    									 PersonalizationDatabase.MEDICATION_AMOUNT,
	    									 PersonalizationDatabase.MEDICATION_UNIT,
	    									 PersonalizationDatabase.MEDICATION_FREQUENCY,
	    									 PersonalizationDatabase.MEDICATION_METHOD,
	    									 PersonalizationDatabase.ETAG,
	    									 PersonalizationDatabase.DOCUMENT_ITEM_KEY,
	    									 PersonalizationDatabase.DELETED,
	    									 PersonalizationDatabase.ITEM_NAME}, 
		    					null,  null, null, null, null);
    	SecretKeySpec key = EncryptionHelper.getDecryptionKey(mContext);
    	return new CryptoCursor(key, cursor);
	}	
	
	
	public Cursor getSavedPhysician(int id) {
		Log.v(TAG, "in getSavedPhysician");
		
		SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
		SecretKeySpec key = EncryptionHelper.getDecryptionKey(mContext);
		// Looks up a physician by its encrypted raw id; empty when none.
		Cursor cursor = db.query(PersonalizationDatabase.SAVED_PHYSICIANS_TABLE, 
								 new String[] {BaseColumns._ID, 
								 				PersonalizationDatabase.PHYSICIAN_RAW_ID, 
								 				PersonalizationDatabase.ETAG,
								 				PersonalizationDatabase.DOCUMENT_ITEM_KEY,
								 				PersonalizationDatabase.DELETED, 
								 				PersonalizationDatabase.HAS_BEEN_SYNCD,
								 				PersonalizationDatabase.ITEM_NAME},
								 				String.format("%s = ?", PersonalizationDatabase.PHYSICIAN_RAW_ID),
								 				new String[] {EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, String.valueOf(id)))} , null, null, null);
		
		Log.v(TAG, "in getSavedPhysician, count: " + cursor.getCount());
		return new CryptoCursor(key, cursor);
	}
	
	
	public Cursor getSavedPhysicians() {
		Log.v(TAG, "in getSavedPhysicians");
		
		SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
		// A null projection returns every column of the table.
		Cursor cursor = db.query(PersonalizationDatabase.SAVED_PHYSICIANS_TABLE, 
								 null, null, null, null, null, null);
		
		Log.v(TAG, "in getSavedPhysicians, count: " + cursor.getCount());
    	SecretKeySpec key = EncryptionHelper.getDecryptionKey(mContext);
    	return new CryptoCursor(key, cursor);
	}

	/**
	 * Handles retrieving procedures from the SAVED_PROCEDURES_TABLE database
	 * 
	 * @param id
	 */
	public Cursor getSavedProcedure(int id) {
		
		Log.v(TAG, "in getSavedProcedure");
    	SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
    	SecretKeySpec key = EncryptionHelper.getDecryptionKey(mContext);
    	Log.d(TAG, String.format("tkw 523; looking for saved procedure with ID %s", id));
    	// Matches a procedure by its encrypted id; the cursor is empty when there is none.
    	Cursor cursor = db.query(PersonalizationDatabase.SAVED_PROCEDURES_TABLE, 
    												new String[]{BaseColumns._ID,
    															 PersonalizationDatabase.PROCEDURE_RAW_ID,
    															 PersonalizationDatabase.ITEM_NAME,
    															 PersonalizationDatabase.ETAG,
    															 PersonalizationDatabase.DOCUMENT_ITEM_KEY,
    															 PersonalizationDatabase.DELETED},
    												String.format("%s = ?", PersonalizationDatabase.PROCEDURE_RAW_ID, PersonalizationDatabase.HAS_BEEN_SYNCD),
    												new String[]{EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, String.valueOf(id)))}, null, null, null);
    	
    	return new CryptoCursor(key, cursor);
	}
	
	
	public Cursor getSavedInsurances() {
		Log.v(TAG, "in getSavedInsurances");
		SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
    	SecretKeySpec key = EncryptionHelper.getDecryptionKey(mContext);    	
		// Returns every insurance, deleted ones included, with each column decrypted on read.
		Cursor cursor = db.query(PersonalizationDatabase.SAVED_INSURANCES_TABLE, 
								 new String[] {BaseColumns._ID, 
								 				PersonalizationDatabase.CARRIER_ID, 
								 				PersonalizationDatabase.PRIMARY, 
												PersonalizationDatabase.ETAG,
												PersonalizationDatabase.DOCUMENT_ITEM_KEY,
								 				PersonalizationDatabase.DELETED,
								 				PersonalizationDatabase.PLAN_ID,
								 				PersonalizationDatabase.EMPLOYER_ID,
								 				PersonalizationDatabase.EMPLOYER_NAME,
								 				PersonalizationDatabase.GROUP_ID,
								 				PersonalizationDatabase.MEMBER_ID,
								 				PersonalizationDatabase.HAS_BEEN_SYNCD},
								 				null, null, null, null, null);
		
		return new CryptoCursor(key, cursor);
	}
	
	
	
	
	
	public Cursor getSavedInsurance(int id) {
		Log.v(TAG, "in getSavedInsurance");
		SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
    	Log.d(TAG, String.format("tkw 523; looking for saved insurance with ID %s", id));
    	SecretKeySpec key = EncryptionHelper.getDecryptionKey(mContext);    	
		// The id argument is matched against the encrypted plan_id column, not against _id, so
		// several rows with the same plan all come back.
		Cursor cursor = db.query(PersonalizationDatabase.SAVED_INSURANCES_TABLE, 
								 new String[] {BaseColumns._ID, 
								 				PersonalizationDatabase.CARRIER_ID, 
								 				PersonalizationDatabase.PRIMARY,
												PersonalizationDatabase.ETAG,
												PersonalizationDatabase.DOCUMENT_ITEM_KEY,
								 				PersonalizationDatabase.DELETED,
								 				PersonalizationDatabase.PLAN_ID,
								 				PersonalizationDatabase.EMPLOYER_ID,
								 				PersonalizationDatabase.EMPLOYER_NAME,
								 				PersonalizationDatabase.GROUP_ID,
								 				PersonalizationDatabase.MEMBER_ID,
								 				PersonalizationDatabase.HAS_BEEN_SYNCD},
								 				String.format("%s = ?", PersonalizationDatabase.PLAN_ID),
								 				new String[]{EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, String.valueOf(id)))}, null, null, null);
		return new CryptoCursor(key, cursor);
	}
	
	
	/**
	 * Handles retrieving all procedures from the SAVED_PROCEDURES_TABLE database
	 */
	public Cursor getSavedProcedures() {
		
		Log.v(TAG, "in getSavedProcedures");
    	SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
    	SecretKeySpec key = EncryptionHelper.getDecryptionKey(mContext);    
    	// All procedures, including soft-deleted ones.
    	Cursor cursor = db.query(PersonalizationDatabase.SAVED_PROCEDURES_TABLE, 
    												new String[]{BaseColumns._ID,
    															 PersonalizationDatabase.PROCEDURE_RAW_ID,
    															 PersonalizationDatabase.ITEM_NAME,
    															 PersonalizationDatabase.ETAG,	
    															 PersonalizationDatabase.DOCUMENT_ITEM_KEY,
    															 PersonalizationDatabase.DELETED,
    															 PersonalizationDatabase.HAS_BEEN_SYNCD},
    												null, null, null, null, null);
    	
    	return new CryptoCursor(key, cursor);
	}
	
	
	/**
	 * Queries the _id column of a table
	 * @param table is the string name of the table to be queried
	 * @param selection is the where clause
	 * @param selectionArgs are the where clause arguments
	 * @return Cursor positioned on the first row, or null if nothing was found
	 */
	private Cursor query(String table, String selection, String[] selectionArgs){
		
		Log.v(TAG, "in Query " + table + ", " + ((selectionArgs != null && selectionArgs.length > 0) ? selectionArgs[0] : "no args"));
		
		SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();

		// Going through a query builder with a projection map limits the result to columns named
		// in mColumnMap.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(table);
		qb.setProjectionMap(mColumnMap);
		
		// The selection is used as passed; selectionArgs may be null when the values are already
		// in the clause.
		Cursor cursor = qb.query(db, new String[]{BaseColumns._ID}, selection, selectionArgs, null, null, null);
    	Cursor cur = null;
    	if (cursor == null)
		{
			Log.v(TAG, "in Query : Cursor is null");
		}
		else if (cursor.moveToFirst())
		{
			Log.v(TAG, "in Query : Cursor is not null, returning cursor.");
			cur =  cursor;
		}
		else
		{
			Log.v(TAG, "in Query : Cursor has no values");
			// An empty cursor is closed here, so callers never get an open cursor with no rows.
			cursor.close();
		}

		// Null for both a failed and an empty query; only a cursor with at least one row is
		// returned.
		return cur;
		
	}
	
	public int updateMedication(long medId, ContentValues values) {
    	SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
    	SecretKeySpec key = EncryptionHelper.getEncryptionKey(mContext);
    	
        // Dosage columns are encrypted only when supplied; absent ones keep their stored values.
        if (values.containsKey(MEDICATION_AMOUNT)) {
       		values.put(MEDICATION_AMOUNT, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, values.getAsString(MEDICATION_AMOUNT))));        	
        }

        if (values.containsKey(MEDICATION_UNIT)) {
        	values.put(MEDICATION_UNIT, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, values.getAsString(MEDICATION_UNIT))));
        }
        
        if (values.containsKey(MEDICATION_METHOD)) {
        	values.put(MEDICATION_METHOD, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, values.getAsString(MEDICATION_METHOD))));
        }
        
        if (values.containsKey(MEDICATION_FREQUENCY)) {
        	values.put(MEDICATION_FREQUENCY, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, values.getAsString(MEDICATION_FREQUENCY))));
        }
        
        // Every sync column missing from values is overwritten with a default, so a partial update
        // such as {amount: "2"} also clears item_name and the etag, marks the row not deleted and
        // not synced, and gives it a fresh document key.
        if (values.containsKey(DOCUMENT_ITEM_KEY)) {
        	values.put(DOCUMENT_ITEM_KEY, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, values.getAsString(DOCUMENT_ITEM_KEY))));
        } else {
        	values.put(DOCUMENT_ITEM_KEY, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, UUID.randomUUID().toString())));
        }
        
        if (values.containsKey(ETAG))  {
        	values.put(ETAG, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, values.getAsString(ETAG))));
        } else {
        	values.put(ETAG, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, "")));
        }
        
        if (values.containsKey(DELETED)) {
        	values.put(DELETED, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, values.getAsString(DELETED))));
        } else {
        	values.put(DELETED, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, "0")));
        }
        
        if (values.containsKey(ITEM_NAME)) {
        	values.put(ITEM_NAME, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, values.getAsString(ITEM_NAME))));
        } else {
        	values.put(ITEM_NAME, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, "")));
        }
        
        // The caller's ContentValues is changed in place and holds ciphertext when this returns.
        if (values.containsKey(HAS_BEEN_SYNCD)) {
        	values.put(HAS_BEEN_SYNCD, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, values.getAsString(HAS_BEEN_SYNCD))));
        } else {
        	values.put(HAS_BEEN_SYNCD, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, "0")));
        }
        
        
        // Updates every row whose stored raw id equals the encryption of medId and returns how
        // many were changed.
        return db.update(PersonalizationDatabase.SAVED_MEDICATIONS_TABLE, values, String.format("%s = ?", PersonalizationDatabase.MEDICATION_RAW_ID), 
        		new String[]{EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, String.valueOf(medId)))});	
	}
	
	public int updateDisease(long diseaseId, ContentValues values) {
		SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
    	SecretKeySpec key = EncryptionHelper.getEncryptionKey(mContext);
		// Each sync column is encrypted if given and defaulted if not, as in updateMedication, so
		// a partial update resets the others.
		if (values.containsKey(ETAG)) {
			values.put(ETAG, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, values.getAsString(ETAG))));
		} else {
			values.put(ETAG, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, "")));
		}
		
        if (values.containsKey(DELETED)) {
    		values.put(DELETED, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, values.getAsString(DELETED))));
        } else {
    		values.put(DELETED, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, "0")));

        }
        
        if (values.containsKey(ITEM_NAME)) {        	
        	values.put(ITEM_NAME, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, values.getAsString(ITEM_NAME))));
        } else {
        	values.put(ITEM_NAME, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, "")));
        }
        
        if (values.containsKey(DOCUMENT_ITEM_KEY)) {
        	values.put(DOCUMENT_ITEM_KEY, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, values.getAsString(DOCUMENT_ITEM_KEY))));
        } else {
        	values.put(DOCUMENT_ITEM_KEY, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, UUID.randomUUID().toString())));
        }
        
        if (values.containsKey(HAS_BEEN_SYNCD)) {
        	values.put(HAS_BEEN_SYNCD, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, values.getAsString(HAS_BEEN_SYNCD))));
        } else {
        	values.put(HAS_BEEN_SYNCD, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, "0")));
        }

        
        // Matches by the encrypted disease id; returns 0 when no row has it.
        return db.update(PersonalizationDatabase.SAVED_DISEASES_TABLE, values, String.format("%s = ?", PersonalizationDatabase.DISEASE_RAW_ID), 
        		new String[]{EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, String.valueOf(diseaseId)))});	
	}
	
	public int updateProcedure(long procedureId, ContentValues values) {
		SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
    	SecretKeySpec key = EncryptionHelper.getEncryptionKey(mContext);
    	
		// Same encrypt-or-default rule as updateDisease, applied to the procedures table.
		if (values.containsKey(ETAG)) {
			values.put(ETAG, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, values.getAsString(ETAG))));
		} else {
			values.put(ETAG, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, "")));
		}
		
        if (values.containsKey(DELETED)) {
    		values.put(DELETED, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, values.getAsString(DELETED))));
        } else {
    		values.put(DELETED, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, "0")));

        }
        
        if (values.containsKey(ITEM_NAME)) {        	
        	values.put(ITEM_NAME, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, values.getAsString(ITEM_NAME))));
        } else {
        	values.put(ITEM_NAME, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, "")));
        }
        
        if (values.containsKey(DOCUMENT_ITEM_KEY)) {
        	values.put(DOCUMENT_ITEM_KEY, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, values.getAsString(DOCUMENT_ITEM_KEY))));
        } else {
        	values.put(DOCUMENT_ITEM_KEY, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, UUID.randomUUID().toString())));
        }
        
        if (values.containsKey(HAS_BEEN_SYNCD)) {
        	values.put(HAS_BEEN_SYNCD, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, values.getAsString(HAS_BEEN_SYNCD))));
        } else {
        	values.put(HAS_BEEN_SYNCD, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, "0")));
        }

        
        // Matches every row with this encrypted procedure id.
        return db.update(PersonalizationDatabase.SAVED_PROCEDURES_TABLE, values, String.format("%s = ?", PersonalizationDatabase.PROCEDURE_RAW_ID), 
        		new String[]{EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, String.valueOf(procedureId)))});	
	}
	
	
	
	public int updateFacility(long facilityId, ContentValues values) {
		SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
    	SecretKeySpec key = EncryptionHelper.getEncryptionKey(mContext);
    	
		// A missing etag is reset to an empty string, so a name-only update clears any stored
		// etag.
		if (values.containsKey(ETAG)) {
			values.put(ETAG, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, values.getAsString(ETAG))));
		} else {
			values.put(ETAG, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, "")));
		}
		
        if (values.containsKey(DELETED)) {
    		values.put(DELETED, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, values.getAsString(DELETED))));
        } else {
    		values.put(DELETED, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, "0")));

        }
        
        if (values.containsKey(ITEM_NAME)) {        	
        	values.put(ITEM_NAME, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, values.getAsString(ITEM_NAME))));
        } else {
        	values.put(ITEM_NAME, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, "")));
        }
        
        if (values.containsKey(DOCUMENT_ITEM_KEY)) {
        	values.put(DOCUMENT_ITEM_KEY, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, values.getAsString(DOCUMENT_ITEM_KEY))));
        } else {
        	values.put(DOCUMENT_ITEM_KEY, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, UUID.randomUUID().toString())));
        }
        
        if (values.containsKey(HAS_BEEN_SYNCD)) {
        	values.put(HAS_BEEN_SYNCD, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, values.getAsString(HAS_BEEN_SYNCD))));
        } else {
        	values.put(HAS_BEEN_SYNCD, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, "0")));
        }

        
        // Matches rows by the encrypted facility id and returns the count changed.
        return db.update(PersonalizationDatabase.SAVED_FACILITIES_TABLE, values, String.format("%s = ?", PersonalizationDatabase.FACILITY_RAW_ID),
        		new String[]{EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, String.valueOf(facilityId)))});	
	}
	
	
	public int updatePhysician(long physicianId, ContentValues values) {
		SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
    	SecretKeySpec key = EncryptionHelper.getEncryptionKey(mContext);
    	
		// Missing sync columns are reset to defaults, so pass the current etag and document key to
		// keep them.
		if (values.containsKey(ETAG)) {
			values.put(ETAG, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, values.getAsString(ETAG))));
		} else {
			values.put(ETAG, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, "")));
		}
		
        if (values.containsKey(DELETED)) {
    		values.put(DELETED, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, values.getAsString(DELETED))));
        } else {
    		values.put(DELETED, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, "0")));

        }

        if (values.containsKey(DOCUMENT_ITEM_KEY)) {
        	values.put(DOCUMENT_ITEM_KEY, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, values.getAsString(DOCUMENT_ITEM_KEY))));
        } else {
        	values.put(DOCUMENT_ITEM_KEY, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, UUID.randomUUID().toString())));
        }
        
        if (values.containsKey(ITEM_NAME)) {
        	values.put(ITEM_NAME, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, values.getAsString(ITEM_NAME))));
        } else {
        	values.put(ITEM_NAME, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, "")));
        }
        
        if (values.containsKey(HAS_BEEN_SYNCD)) {
        	values.put(HAS_BEEN_SYNCD, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, values.getAsString(HAS_BEEN_SYNCD))));
        } else {
        	values.put(HAS_BEEN_SYNCD, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, "0")));
        }
        
        // Matches by the encrypted physician id; insertPhysician relies on this to finish its
        // id-only row.
        return db.update(PersonalizationDatabase.SAVED_PHYSICIANS_TABLE, values, String.format("%s = ?", PersonalizationDatabase.PHYSICIAN_RAW_ID),
        		new String[]{EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, String.valueOf(physicianId)))});	
	}	
	
	
	public int updateInsurance(long id, ContentValues values) {
    	SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
    	SecretKeySpec key = EncryptionHelper.getEncryptionKey(mContext);
    	
    	// Each insurance column is encrypted if supplied and otherwise reset to the default
    	// insertInsurance uses, so a partial update overwrites the columns it leaves out.
    	if (values.containsKey(CARRIER_ID)) {
    		values.put(CARRIER_ID, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, values.getAsString(CARRIER_ID))));
    	} else {
    		values.put(CARRIER_ID, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, "-1")));
    	}
    	
    	if (values.containsKey(PLAN_ID)) {
    		values.put(PLAN_ID, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, values.getAsString(PLAN_ID))));
    	} else {
    		values.put(PLAN_ID, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, "-1")));
    	}
    	
    	if (values.containsKey(EMPLOYER_ID)) {
    		values.put(EMPLOYER_ID, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, values.getAsString(EMPLOYER_ID))));
    	} else {
    		values.put(EMPLOYER_ID, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, "-1")));
    	}

    	if (values.containsKey(EMPLOYER_NAME)) {
    		values.put(EMPLOYER_NAME, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, values.getAsString(EMPLOYER_NAME))));
    	} else {
    		values.put(EMPLOYER_NAME, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, "")));
    	}
    	
    	if (values.containsKey(PRIMARY)) {
    		values.put(PRIMARY, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, values.getAsString(PRIMARY))));
    	} else {
    		values.put(PRIMARY, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, "1")));
    	}
    	
    	if (values.containsKey(GROUP_ID)) {
    		values.put(GROUP_ID, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, values.getAsString(GROUP_ID))));
    	} else {
    		values.put(GROUP_ID, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, "")));
    	}
    	
    	if (values.containsKey(MEMBER_ID)) {
    		values.put(MEMBER_ID, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, values.getAsString(MEMBER_ID))));
    	} else {
    		values.put(MEMBER_ID, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, "")));
    	}
    	
    	if (values.containsKey(ETAG)) {
    		values.put(ETAG, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, values.getAsString(ETAG))));
    	} else {
    		values.put(ETAG, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, "")));
    	}
    	
    	if (values.containsKey(DELETED)) {
    		values.put(DELETED, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, values.getAsString(DELETED))));
    	} else {
    		values.put(DELETED, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, "0")));
    	}

    	if (values.containsKey(DOCUMENT_ITEM_KEY)) {
    		values.put(DOCUMENT_ITEM_KEY, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, values.getAsString(DOCUMENT_ITEM_KEY))));
    	} else {
    		values.put(DOCUMENT_ITEM_KEY, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, UUID.randomUUID().toString())));    
    	}
    	
    	// Unlike the other updates the row is chosen by its plain _id, which is an unencrypted
    	// integer key.
    	return db.update(SAVED_INSURANCES_TABLE, values, String.format("%s = ?", BaseColumns._ID), new String[]{String.valueOf(id)});
	}

	
	
	/**
	 * Owns the SQLite file and its schema; its migration methods read the outer class's static
	 * mContext for keys, preferences and the other databases.
	 */
	private static class PersonalizationOpenHelper extends SQLiteOpenHelper {
		
		/**
		 * Every data column is TEXT because values are stored as hex strings of ciphertext; only
		 * _id is an integer, aliasing the SQLite row id.
		 */
		private static final String CREATE_SAVED_DISEASES_TABLE = "CREATE TABLE " + SAVED_DISEASES_TABLE + "("
				+ _ID + " INTEGER PRIMARY KEY," 
				+ DISEASE_RAW_ID + " TEXT,"
				+ ITEM_NAME + " TEXT," 
				+ DISEASE_DATE + " TEXT," 
				+ DISEASE_DOCTOR + " TEXT,"
				+ ITEM_NOTE + " TEXT," 
				+ ETAG + " TEXT," 
				+ DOCUMENT_ITEM_KEY + " TEXT,"
				+ DELETED + " TEXT, "
				+ HAS_BEEN_SYNCD + " TEXT );";

		/**
		 * Procedures have the same shape as diseases minus the date, doctor and note columns.
		 */
		private static final String CREATE_SAVED_PROCEDURES_TABLE = "CREATE TABLE " + SAVED_PROCEDURES_TABLE + "("
				+ _ID + " INTEGER PRIMARY KEY," 
				+ PROCEDURE_RAW_ID + " TEXT,"
				+ ITEM_NAME + " TEXT," 
				+ ETAG + " TEXT,"
				+ DOCUMENT_ITEM_KEY + " TEXT,"
				+ DELETED + " TEXT, "
				+ HAS_BEEN_SYNCD + " TEXT  );";
		
	
		/**
		 * Facility and physician tables share one column layout.
		 */
		private static final String CREATE_SAVED_FACILITIES_TABLE = "CREATE TABLE " + SAVED_FACILITIES_TABLE + "(" +
				_ID + " INTEGER PRIMARY KEY, " +
				FACILITY_RAW_ID + " TEXT," +
				ETAG + " TEXT," +
				DOCUMENT_ITEM_KEY + " TEXT," +
				ITEM_NAME + " TEXT," +
				DELETED + " TEXT," + 
				HAS_BEEN_SYNCD + " TEXT );";

		private static final String CREATE_SAVED_PHYSICIANS_TABLE = "CREATE TABLE " + SAVED_PHYSICIANS_TABLE + "(" +
				_ID + " INTEGER PRIMARY KEY, " +
				PHYSICIAN_RAW_ID + " TEXT," +
				ETAG + " TEXT," +
				DOCUMENT_ITEM_KEY + " TEXT," +
				ITEM_NAME + " TEXT," +
				DELETED + " TEXT," + 
				HAS_BEEN_SYNCD + " TEXT );";
		
		
		
		
		/**
		 * Built with String.format for the dosage columns; the sync column names are written
		 * literally and must stay equal to ITEM_NAME, ETAG, DOCUMENT_ITEM_KEY, HAS_BEEN_SYNCD and
		 * DELETED.
		 */
		private static final String CREATE_SAVED_MEDICATIONS_TABLE = String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY," +
				"%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT," +
				"item_name TEXT," + 
				"_etag TEXT," +
				"_document_item_key TEXT," +
				"_has_been_syncd TEXT," +
				"_deleted TEXT" +
				");", 
				SAVED_MEDICATIONS_TABLE, _ID, MEDICATION_RAW_ID, MEDICATION_AMOUNT, MEDICATION_UNIT, MEDICATION_FREQUENCY, MEDICATION_METHOD);
		
		/**
		 * Insurance rows carry their own ids rather than a single raw id, and _id is the key used
		 * by deleteInsurance and updateInsurance.
		 */
		private static final String CREATE_SAVED_INSURANCES_TABLE = "CREATE TABLE " + SAVED_INSURANCES_TABLE + "(" +
				_ID + " INTEGER PRIMARY KEY," +
				CARRIER_ID + " TEXT," +
				PLAN_ID + " TEXT," +
				EMPLOYER_ID + " TEXT," +
				EMPLOYER_NAME + " TEXT," +
				PRIMARY + " TEXT," +
				GROUP_ID + " TEXT," +
				MEMBER_ID + " TEXT," +
				ETAG + " TEXT," +
				DOCUMENT_ITEM_KEY + " TEXT," +
				DELETED + " TEXT, " +
				HAS_BEEN_SYNCD + " TEXT );";
		
		
		
		/**
		 * Opens the personalized_items database at version 5; an older file on disk is upgraded
		 * through onUpgrade on first access.
		 */
		public PersonalizationOpenHelper(Context context) {
			super(context, PERSONALIZED_ITEMS_DATABASE, null, DATABASE_VERSION);
		}

		/**
		 * A fresh database gets all six tables, then any insurance still kept in preferences is
		 * imported and moved straight into DocumentDatabase, leaving the insurances table empty.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d("LENO2", "creating tables");
			db.execSQL(CREATE_SAVED_DISEASES_TABLE);
			db.execSQL(CREATE_SAVED_PROCEDURES_TABLE);
			db.execSQL(CREATE_SAVED_FACILITIES_TABLE);
			db.execSQL(CREATE_SAVED_PHYSICIANS_TABLE);
			db.execSQL(CREATE_SAVED_MEDICATIONS_TABLE);
			db.execSQL(CREATE_SAVED_INSURANCES_TABLE);
			// Must run before the version 5 insurance step, which copies the imported row out and
			// deletes the table's rows.
			importSavedInsuranceFromSharedPrefs(db);
			upgradeSavedInsurancesVersion5(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.d(TAG, String.format("Upgrading database from %s to %s", oldVersion, newVersion));
			// Each branch runs every step from its own version up to 5 in one pass, so the old
			// version picks exactly one branch. Version 1 had no medications or insurances tables,
			// so both are created directly in the version 5 layout and need no medication column
			// steps.
			if (oldVersion == 1) {
				db.execSQL(CREATE_SAVED_MEDICATIONS_TABLE);
				db.execSQL(CREATE_SAVED_INSURANCES_TABLE);
				// The version 4 steps add the sync columns that the version 5 steps read, so they
				// must come first.
				updateSavedDiseasesVersion4(db);
				upgradeSavedFacilitiesVersion4(db);
				upgradeSavedPhysiciansVersion4(db);
				upgradeSavedProceduresVersion4(db);
				importSavedInsuranceFromSharedPrefs(db);
				upgradeSavedMedicationsVersion5(db);
				upgradeSavedDiseasesVersion5(db);
				upgradeSavedFacilitiesVersion5(db);
				upgradeSavedPhysiciansVersion5(db);
				upgradeSavedProceduresVersion5(db);
				upgradeSavedInsurancesVersion5(db);
			}
			
			// Version 2 already has a medications table in its old layout, so it takes both the
			// version 3 and version 4 medication steps before the move to DocumentDatabase.
			if (oldVersion == 2) {
				db.execSQL(CREATE_SAVED_INSURANCES_TABLE);
				updateSavedMedicationsVersion3(db);
				updateSavedMedicationsVersion4(db);
				updateSavedDiseasesVersion4(db);
				upgradeSavedFacilitiesVersion4(db);
				upgradeSavedPhysiciansVersion4(db);
				upgradeSavedProceduresVersion4(db);
				importSavedInsuranceFromSharedPrefs(db);
				upgradeSavedMedicationsVersion5(db);
				upgradeSavedDiseasesVersion5(db);
				upgradeSavedFacilitiesVersion5(db);
				upgradeSavedPhysiciansVersion5(db);
				upgradeSavedProceduresVersion5(db);
				upgradeSavedInsurancesVersion5(db);
			}
			
			// Version 3 medications already have the dosage columns and encrypted ids; only the
			// sync columns are missing.
			if (oldVersion == 3) {
				db.execSQL(CREATE_SAVED_INSURANCES_TABLE);
				updateSavedMedicationsVersion4(db);
				updateSavedDiseasesVersion4(db);
				upgradeSavedFacilitiesVersion4(db);
				upgradeSavedPhysiciansVersion4(db);
				upgradeSavedProceduresVersion4(db);
				importSavedInsuranceFromSharedPrefs(db);
				upgradeSavedMedicationsVersion5(db);
				upgradeSavedDiseasesVersion5(db);
				upgradeSavedFacilitiesVersion5(db);
				upgradeSavedPhysiciansVersion5(db);
				upgradeSavedProceduresVersion5(db);
				upgradeSavedInsurancesVersion5(db);
			}
			
			// Version 4 tables already have every column, so only the move into DocumentDatabase
			// and the clearing of the tables remain.
			if (oldVersion == 4) {
				upgradeSavedMedicationsVersion5(db);
				upgradeSavedDiseasesVersion5(db);
				upgradeSavedFacilitiesVersion5(db);
				upgradeSavedPhysiciansVersion5(db);
				upgradeSavedProceduresVersion5(db);
				upgradeSavedInsurancesVersion5(db);
			}
		}
		
	    private void importSavedInsuranceFromSharedPrefs(SQLiteDatabase db) {
	    	SecretKeySpec key = EncryptionHelper.getEncryptionKey(mContext);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
	    	
			// Runs only when the carrier key is present; otherwise there is nothing to import and
			// no row is added.
			if (prefs.contains("insurance_carrier_id")) {
				// Missing plan values fall back to -1, the same placeholder the insert methods use
				// for absent ids.
				long carrierId = prefs.getLong("insurance_carrier_id", -1);
				long planId = prefs.getLong("insurance_carrier_plan_id", -1);
				// Member and group values were kept in preferences as encrypted hex, so they are
				// decrypted before being encrypted again into the table; an empty stored value
				// stays empty.
				String memberIdHash = prefs.getString("insurance_carrier_member_id", "");
				// Decrypt the value for storage properly encrypted
				String memberId = (!TextUtils.isEmpty(memberIdHash)) ? 
					new String(EncryptionHelper.decrypt(key, EncryptionHelper.hexDecode(memberIdHash))) : "";
			
				String groupNumberHash = prefs.getString("insurance_carrier_group_number", "");
				// Decrypt the value so we can store encrypted
				String groupNumber = (!TextUtils.isEmpty(groupNumberHash)) ? 
					new String(EncryptionHelper.decrypt(key, EncryptionHelper.hexDecode(groupNumberHash))) : "";
			
				// Now that we've imported the previous data that used to
				// be stored as members in SharedPrefs let's remove it
				SharedPreferences.Editor editor = prefs.edit();
				editor.remove("insurance_carrier_id");
				editor.remove("insurance_carrier_plan_id");
				editor.remove("insurance_carrier_member_id");
				editor.remove("insurance_carrier_group_number");
				editor.apply();
			
				// Encrypt for storage
				String _carrierId = EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, String.valueOf(carrierId)));
				String _planId = EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, String.valueOf(planId)));
				String _employerId = EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, String.valueOf(-1L)));
				String _employerName = EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, String.valueOf("")));
				String _memberId = EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, memberId));
				String _groupNumber = EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, groupNumber));
				
				// Written with the fixed _id 1, so the imported insurance is always the first row;
				// the employer id is -1, primary is "1", and deleted and synced are "0".
				db.execSQL("INSERT INTO " + SAVED_INSURANCES_TABLE + " (_id, carrier_id, plan_id, employer_id, employer_name, " +
						"_primary, group_id, member_id, _etag, _document_item_key, _deleted, _has_been_syncd) VALUES " +
						"('1', '" + _carrierId + "', '" + _planId + "', '" + _employerId + "', '" + _employerName + "', '" + 
						EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, "1")) + "', '" + _groupNumber + "', '" + _memberId + "', '" +
						EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, "")) + "', '" + 
						EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, UUID.randomUUID().toString())) + "', '" +
						EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, "0")) + "', '" +
						EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, "0")) + "');");
			}
	    }
		
	    /**
	     * Handles adding new columns for syncing purposes (and
	     * encrypting the current information that's in the SQLite database)
	     * 
	     * @param db
	     */
	    private void updateSavedMedicationsVersion3(SQLiteDatabase db) {
	    	// Adds the dosage columns and a raw id column to the version 2 medications table.
	    	db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT;", SAVED_MEDICATIONS_TABLE, PersonalizationDatabase.MEDICATION_RAW_ID));
	    	db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT;", SAVED_MEDICATIONS_TABLE, PersonalizationDatabase.MEDICATION_AMOUNT));
	    	db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT;", SAVED_MEDICATIONS_TABLE, PersonalizationDatabase.MEDICATION_UNIT));
	    	db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT;", SAVED_MEDICATIONS_TABLE, PersonalizationDatabase.MEDICATION_FREQUENCY));
	    	db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT;", SAVED_MEDICATIONS_TABLE, PersonalizationDatabase.MEDICATION_METHOD));
	    	
	    	// The old _id held the medication's own id, so it is copied into the new raw id column
	    	// before _id is renumbered.
	    	db.execSQL(String.format("UPDATE %s SET %s = %s;", SAVED_MEDICATIONS_TABLE, PersonalizationDatabase.MEDICATION_RAW_ID, _ID));
	    	
	    	// Iterate over all medications and encrypt information
	    	SecretKeySpec key = EncryptionHelper.getEncryptionKey(mContext);
	    	// Ascending order makes the renumbering safe: the k-th smallest positive _id is at
	    	// least k, and ids 1 to k-1 are already taken by earlier rows, so id k is free. For
	    	// example ids 3, 7, 9 become 1, 2, 3.
	    	Cursor cursor = db.rawQuery(String.format("SELECT %s, %s FROM %s ORDER BY %s;", _ID, PersonalizationDatabase.MEDICATION_RAW_ID, SAVED_MEDICATIONS_TABLE, _ID), null);
	    	int i = 1;
	    	while(cursor.moveToNext()) {
	    		// Each row gets the next sequence number as _id and its copied id encrypted, so a
	    		// medication stored at _id 42 keeps "42" only inside the encrypted raw id column.
	    		db.execSQL(String.format("UPDATE %s SET %s = %s, %s = '%s' WHERE %s = %s;",
	    				SAVED_MEDICATIONS_TABLE,
	    				_ID, i,
	    				PersonalizationDatabase.MEDICATION_RAW_ID, EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, cursor.getString(1))),
	    				_ID, cursor.getLong(0)));
	    		i++;
	    	}
	    	cursor.close();
	    }
	    
	    /**
	     * Handles adding new columns for syncing purposes (and
	     * encrypting the current information that's in the SQLite database)
	     * 
	     * @param db
	     */
	    private void updateSavedMedicationsVersion4(SQLiteDatabase db) {
	    	// Adds the sync columns to a medications table that already has the dosage and raw id
	    	// columns.
	    	db.execSQL("ALTER TABLE saved_medications ADD COLUMN item_name TEXT;");
	    	db.execSQL("ALTER TABLE saved_medications ADD COLUMN _etag TEXT;");
	    	db.execSQL("ALTER TABLE saved_medications ADD COLUMN _document_item_key TEXT;");
	    	db.execSQL("ALTER TABLE saved_medications ADD COLUMN _deleted TEXT;");
	    	db.execSQL("ALTER TABLE saved_medications ADD COLUMN _has_been_syncd TEXT;");
	    	
			Cursor cursor = db.rawQuery("SELECT _id, medication_id FROM saved_medications ORDER BY _id;", null);
			DBHelper dbhelper = new DBHelper(mContext);
			// The helper must be initialised before getMedication is used to fill in names.
			dbhelper.init();
			
			String medicationId;
	    	long id;
	    	String _id;
			
	    	SecretKeySpec key = EncryptionHelper.getEncryptionKey(mContext);
	    	
			while(cursor.moveToNext()) {
				medicationId = cursor.getString(cursor.getColumnIndex("medication_id"));
				// The raw id was encrypted by the version 3 step, so it is decrypted here to look
				// up the medication by its numeric id.
				id = Long.parseLong(new String(EncryptionHelper.decrypt(key, EncryptionHelper.hexDecode(medicationId))));
				_id = String.valueOf(cursor.getLong(cursor.getColumnIndex("_id")));
				
				// A null name becomes an empty string before encryption.
				String itemName = dbhelper.getMedication(id).getName();
				if (itemName == null) itemName = "";
				
				// Rows are matched by their unchanged _id; each gets its encrypted name, an empty
				// etag, a new random document key and deleted and synced set to "0".
				db.execSQL("UPDATE saved_medications " + 
					"SET item_name = '" + EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, itemName)) +
					"', _etag = '" + EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, "")) +
					"', _document_item_key = '" + EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, UUID.randomUUID().toString())) +
					"', _deleted = '" + EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, "0")) +
					"', _has_been_syncd = '" + EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, "0")) +
					"' WHERE _id = " + _id + ";");
			}
			cursor.close();
	    }
	    
	    private void upgradeSavedMedicationsVersion5(SQLiteDatabase db) {
			// The member id tags every copied item; when there is none, "0" is used.
			String userGuid = AuthCore.getInstance().getMemberId();
			if (userGuid == null) userGuid = "0";			
			
	    	int medicationId;
	    	String amount;
	    	int unitId;
	    	String frequency;
	    	int methodId;
	    	String _etag, _document_item_key, _deleted, itemName;
	    	
	    	// Destination for the copied rows; after this step the medications table is emptied.
	    	DocumentDatabase dbhelper = new DocumentDatabase(mContext);
	    	
	    	Cursor c = db.query(SAVED_MEDICATIONS_TABLE, 
					new String[]{BaseColumns._ID,
							 PersonalizationDatabase.MEDICATION_RAW_ID,
							 PersonalizationDatabase.MEDICATION_AMOUNT,
							 PersonalizationDatabase.MEDICATION_UNIT,
							 PersonalizationDatabase.MEDICATION_FREQUENCY,
							 PersonalizationDatabase.MEDICATION_METHOD,
							 PersonalizationDatabase.ETAG,
							 PersonalizationDatabase.DOCUMENT_ITEM_KEY,
							 PersonalizationDatabase.DELETED,
							 PersonalizationDatabase.ITEM_NAME}, 
					null, null, null, null, null);
			
	    	SecretKeySpec key = EncryptionHelper.getDecryptionKey(mContext);
			// Reading through CryptoCursor decrypts every column, so the ids parse as numbers and
			// the flags compare as "0" or "1".
			Cursor cursor = new CryptoCursor(key, c);
			
			while(cursor.moveToNext()) {
				Log.d("KIRA", "upgrade insert med");
				// getInt gives 0 when the decrypted text is not a number, so a medication with a
				// missing id is copied with id 0.
				medicationId = cursor.getInt(cursor.getColumnIndex(PersonalizationDatabase.MEDICATION_RAW_ID));
			 	amount = cursor.getString(cursor.getColumnIndex(PersonalizationDatabase.MEDICATION_AMOUNT));
			 	unitId = cursor.getInt(cursor.getColumnIndex(PersonalizationDatabase.MEDICATION_UNIT));
			 	frequency = cursor.getString(cursor.getColumnIndex(PersonalizationDatabase.MEDICATION_FREQUENCY));
			 	methodId = cursor.getInt(cursor.getColumnIndex(PersonalizationDatabase.MEDICATION_METHOD));
			 	_etag = cursor.getString(cursor.getColumnIndex(PersonalizationDatabase.ETAG));
			 	_document_item_key = cursor.getString(cursor.getColumnIndex(PersonalizationDatabase.DOCUMENT_ITEM_KEY));
			 	_deleted = cursor.getString(cursor.getColumnIndex(PersonalizationDatabase.DELETED));
			 	itemName = cursor.getString(cursor.getColumnIndex(PersonalizationDatabase.ITEM_NAME));
			 	
			 	
				MedicationDataItem item = new MedicationDataItem();
				item.setId(medicationId);
				item.setName(itemName);
				// The deleted column must hold a value here; "1" marks the item deleted and
				// anything else does not.
				item.setDeleted(_deleted.equals("1") ? true : false);
				item.setEtag(_etag);
				// Each row becomes a single dosage; a null amount or frequency is passed as an
				// empty string.
				item.addDosage(((amount == null) ? "" : amount), unitId, methodId, ((frequency == null) ? "" : frequency));	
					
				// Keeps the row's existing document key so the copied item can still be matched to
				// what was synced before.
				dbhelper.insertDataItemForUpgrade(item, _document_item_key, userGuid);
	        }
	        cursor.close();
	        
	        // Clears the table only after every row has been copied into DocumentDatabase.
	        db.execSQL("DELETE FROM " + SAVED_MEDICATIONS_TABLE);
	    }
	    
	    
	    /**
	     * Handles adding new columns for syncing purposes (and
	     * encrypting the current information that's in the SQLite database)
	     * 
	     * @param db
	     */
	    private void updateSavedDiseasesVersion4(SQLiteDatabase db) {
	    	// The version 3 disease table keyed rows by the disease's own id in _id, so a raw id
	    	// column is added to hold it.
	    	db.execSQL("ALTER TABLE saved_diseases ADD COLUMN disease_id TEXT;");
	    	db.execSQL("ALTER TABLE saved_diseases ADD COLUMN item_name TEXT;");
	    	db.execSQL("ALTER TABLE saved_diseases ADD COLUMN _etag TEXT;");
	    	db.execSQL("ALTER TABLE saved_diseases ADD COLUMN _document_item_key TEXT;");
	    	db.execSQL("ALTER TABLE saved_diseases ADD COLUMN _deleted TEXT;");
	    	db.execSQL("ALTER TABLE saved_diseases ADD COLUMN _has_been_syncd TEXT;");
	    	
	    	// Rows are visited in ascending _id so they can be renumbered from 1 without
	    	// collisions, as in the medication version 3 step.
	    	Cursor cursor = db.rawQuery("SELECT _id FROM saved_diseases ORDER BY _id;", null);
	    	int sequence = 1;
	    	SecretKeySpec key = EncryptionHelper.getEncryptionKey(mContext);
	    	DBHelper dbhelper = new DBHelper(mContext);
	    	dbhelper.init();
	    	
	    	while(cursor.moveToNext()) {
	    		long oldId = cursor.getLong(cursor.getColumnIndex("_id"));
	    		// Fills the name from the helper's disease record for the old id; a null name
	    		// becomes an empty string.
	    		String itemName = dbhelper.getDisease(oldId).getName();
	    		if (itemName == null) itemName = "";
	    		String _item_name = EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, itemName));
	    		String _etag = EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, ""));
	    		String _document_item_key = EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, UUID.randomUUID().toString()));
	    		String _deleted = EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, "0"));
	    		
	    		// Moves the old id into the encrypted raw id and renumbers _id in one statement:
	    		// rows 12 and 40 become _id 1 and 2, with raw ids holding "12" and "40".
	    		db.execSQL("UPDATE saved_diseases " + 
	    				"SET _id = " + sequence + ", " +
	    					"disease_id = '" + EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, oldId + "")) + "', " + 
	    					"item_name = '" + _item_name + "', " +
	    					"_etag = '" + _etag + "', " +
	    					"_document_item_key = '" + _document_item_key + "', " +
	    					"_deleted = '" + _deleted + "', " +
	    					"_has_been_syncd = '" + EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, "0")) + "' " +
	    					"WHERE _id = " + oldId + ";");
	    		sequence++;
	    	}
	    	cursor.close();
	    }
	    
	    private void upgradeSavedDiseasesVersion5(SQLiteDatabase db) {
			// Missing member ids are replaced with "0" before tagging the copied conditions.
			String userGuid = AuthCore.getInstance().getMemberId();
			if (userGuid == null) userGuid = "0";			
			
	    	int diseaseId;
	    	String _etag, _document_item_key, _deleted, itemName;
	    	
	    	DocumentDatabase dbhelper = new DocumentDatabase(mContext);
	    	
	    	Cursor c = db.query(SAVED_DISEASES_TABLE, 
					new String[]{BaseColumns._ID, 
							 PersonalizationDatabase.DISEASE_RAW_ID,
							 PersonalizationDatabase.ITEM_NAME,
							 PersonalizationDatabase.ETAG,
							 PersonalizationDatabase.DOCUMENT_ITEM_KEY,
							 PersonalizationDatabase.DELETED,
							 PersonalizationDatabase.HAS_BEEN_SYNCD}, 
					null, null, null, null, null);
			
	    	SecretKeySpec key = EncryptionHelper.getDecryptionKey(mContext);
			Cursor cursor = new CryptoCursor(key, c);
			
			while(cursor.moveToNext()) {
				Log.d("KIRA", "upgrade insert condition");
				// The decrypted raw id parses to the disease id; a non-numeric value gives 0.
				diseaseId = cursor.getInt(cursor.getColumnIndex(PersonalizationDatabase.DISEASE_RAW_ID));
			 	_etag = cursor.getString(cursor.getColumnIndex(PersonalizationDatabase.ETAG));
			 	_document_item_key = cursor.getString(cursor.getColumnIndex(PersonalizationDatabase.DOCUMENT_ITEM_KEY));
			 	_deleted = cursor.getString(cursor.getColumnIndex(PersonalizationDatabase.DELETED));
			 	itemName = cursor.getString(cursor.getColumnIndex(PersonalizationDatabase.ITEM_NAME));
			 	

				ConditionDataItem item = new ConditionDataItem();
				item.setId(diseaseId);
				item.setName(itemName);
				item.setDeleted(_deleted.equals("1") ? true : false);
				item.setEtag(_etag);
				
				// Reuses the stored document key for the copied condition.
				dbhelper.insertDataItemForUpgrade(item, _document_item_key, userGuid);
	        }
			
			cursor.close();
	        // Empties the diseases table once all rows are in DocumentDatabase.
	        db.execSQL("DELETE FROM " + SAVED_DISEASES_TABLE);
	    }
	    
	    /**
	     * Handles adding new columns for syncing purposes (and
	     * encrypting the current information that's in the SQLite database)
	     * 
	     * @param db
	     */
	    private void upgradeSavedFacilitiesVersion4(SQLiteDatabase db) {
	    	// Adds the raw id and sync columns to the facilities table.
	    	db.execSQL("ALTER TABLE saved_facilities ADD COLUMN facility_id TEXT;");
	    	db.execSQL("ALTER TABLE saved_facilities ADD COLUMN _etag TEXT;");
	    	db.execSQL("ALTER TABLE saved_facilities ADD COLUMN _document_item_key TEXT;");
	    	db.execSQL("ALTER TABLE saved_facilities ADD COLUMN item_name TEXT;");
	    	db.execSQL("ALTER TABLE saved_facilities ADD COLUMN _deleted TEXT;");
	    	db.execSQL("ALTER TABLE saved_facilities ADD COLUMN _has_been_syncd TEXT;");
	    	
	    	Cursor cursor = db.rawQuery("SELECT _id FROM saved_facilities ORDER BY _id;", null);
	    	int sequence = 1;
	    	SecretKeySpec key = EncryptionHelper.getEncryptionKey(mContext);
	    	
	    	while(cursor.moveToNext()) {
	    		long oldId = cursor.getLong(cursor.getColumnIndex("_id"));
	    		// Facilities get an empty name here, since no name lookup is done for them.
	    		String _item_name = EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, ""));
	    		String _etag = EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, ""));
	    		String _document_item_key = EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, UUID.randomUUID().toString()));
	    		String _deleted = EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, "0"));
	    		String _has_been_syncd = EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, "0"));
	    		
	    		// Renumbers _id from 1 in ascending order and keeps the old id encrypted in
	    		// facility_id, with fresh defaults for the sync columns.
	    		db.execSQL("UPDATE saved_facilities " + 
	    				"SET _id = " + sequence + ", " +
	    					"facility_id = '" + EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, oldId + "")) + "', " + 
	    					"item_name = '" + _item_name + "', " +
	    					"_etag = '" + _etag + "', " +
	    					"_document_item_key = '" + _document_item_key + "', " +
	    					"_deleted = '" + _deleted + "', " +
	    					"_has_been_syncd = '" + _has_been_syncd + "' " +
	    					"WHERE _id = " + oldId + ";");
	    		sequence++;
	    	}
	    	cursor.close();
	    }
	    
	    private void upgradeSavedFacilitiesVersion5(SQLiteDatabase db) {
			// The member id is passed on exactly as AuthCore returns it.
			String userGuid = AuthCore.getInstance().getMemberId();		
			
	    	int facilityId;
	    	String _etag, _document_item_key, _deleted, itemName;
	    	
	    	DocumentDatabase dbhelper = new DocumentDatabase(mContext);
	    	
	    	Cursor c = db.query(SAVED_FACILITIES_TABLE, 
					new String[] {BaseColumns._ID, 
					PersonalizationDatabase.FACILITY_RAW_ID, 
					PersonalizationDatabase.ETAG,
					PersonalizationDatabase.DOCUMENT_ITEM_KEY,
					PersonalizationDatabase.DELETED, 
					PersonalizationDatabase.HAS_BEEN_SYNCD,
					PersonalizationDatabase.ITEM_NAME},
					null, null, null, null, null);
			
	    	SecretKeySpec key = EncryptionHelper.getDecryptionKey(mContext);
			Cursor cursor = new CryptoCursor(key, c);
			
			while(cursor.moveToNext()) {
				Log.d("KIRA", "upgrade insert facility");
				// Values come back decrypted, so the facility id parses from the stored text.
				facilityId = cursor.getInt(cursor.getColumnIndex(PersonalizationDatabase.FACILITY_RAW_ID));
			 	_etag = cursor.getString(cursor.getColumnIndex(PersonalizationDatabase.ETAG));
			 	_document_item_key = cursor.getString(cursor.getColumnIndex(PersonalizationDatabase.DOCUMENT_ITEM_KEY));
			 	_deleted = cursor.getString(cursor.getColumnIndex(PersonalizationDatabase.DELETED));
			 	itemName = cursor.getString(cursor.getColumnIndex(PersonalizationDatabase.ITEM_NAME));
			 	
				FacilityDataItem item = new FacilityDataItem();
				item.setId(facilityId);
				item.setName(itemName);
				item.setDeleted(_deleted.equals("1") ? true : false);
				item.setEtag(_etag);
					
				dbhelper.insertDataItemForUpgrade(item, _document_item_key, userGuid);
	        }
	        cursor.close();
	        
	        // Empties the facilities table once every row has been copied.
	        db.execSQL("DELETE FROM " + SAVED_FACILITIES_TABLE);
	    }
	    
	    /**
	     * Handles adding new columns for syncing purposes (and
	     * encrypting the current information that's in the SQLite database)
	     * 
	     * @param db
	     */
	    private void upgradeSavedPhysiciansVersion4(SQLiteDatabase db) {
	    	// Adds the raw id and sync columns to the physicians table.
	    	db.execSQL("ALTER TABLE saved_physicians ADD COLUMN physician_id TEXT;");
	    	db.execSQL("ALTER TABLE saved_physicians ADD COLUMN _etag TEXT;");
	    	db.execSQL("ALTER TABLE saved_physicians ADD COLUMN _document_item_key TEXT;");
	    	db.execSQL("ALTER TABLE saved_physicians ADD COLUMN item_name TEXT;");
	    	db.execSQL("ALTER TABLE saved_physicians ADD COLUMN _deleted TEXT;");
	    	db.execSQL("ALTER TABLE saved_physicians ADD COLUMN _has_been_syncd TEXT;");
	    	
	    	Cursor cursor = db.rawQuery("SELECT _id FROM saved_physicians ORDER BY _id;", null);
	    	int sequence = 1;
	    	SecretKeySpec key = EncryptionHelper.getEncryptionKey(mContext);
	    	
	    	while(cursor.moveToNext()) {
	    		long oldId = cursor.getLong(cursor.getColumnIndex("_id"));
	    		// Like facilities, physicians get an empty name and the same default sync values.
	    		String _item_name = EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, ""));
	    		String _etag = EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, ""));
	    		String _document_item_key = EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, UUID.randomUUID().toString()));
	    		String _deleted = EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, "0"));
	    		String _has_been_syncd = EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, "0"));
	    		
	    		// The old _id moves into the encrypted physician_id and _id becomes the row's
	    		// position in ascending order.
	    		db.execSQL("UPDATE saved_physicians " + 
	    				"SET _id = " + sequence + ", " +
	    					"physician_id = '" + EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, oldId + "")) + "', " + 
	    					"item_name = '" + _item_name + "', " +
	    					"_etag = '" + _etag + "', " +
	    					"_document_item_key = '" + _document_item_key + "', " +
	    					"_deleted = '" + _deleted + "', " +
	    					"_has_been_syncd = '" + _has_been_syncd + "' " +
	    					"WHERE _id = " + oldId + ";");
	    		sequence++;
	    	}
	    	cursor.close();
	    }
	    
	    private void upgradeSavedPhysiciansVersion5(SQLiteDatabase db) {
			String userGuid = AuthCore.getInstance().getMemberId();
			if (userGuid == null) userGuid = "0";			
			
	    	int physicianId;
	    	String _etag, _document_item_key, _deleted, itemName;
	    	
	    	DocumentDatabase dbhelper = new DocumentDatabase(mContext);
	    	
	    	// A null projection reads every column; the getColumnIndex calls below pick out the
	    	// ones the item needs.
	    	Cursor c = db.query(SAVED_PHYSICIANS_TABLE, 
					null, 
					null, null, null, null, null);
			
	    	SecretKeySpec key = EncryptionHelper.getDecryptionKey(mContext);
			Cursor cursor = new CryptoCursor(key, c);
			
			while(cursor.moveToNext()) {
				Log.d("KIRA", "upgrade insert physician");
				// The decrypted physician id parses through getInt, giving 0 when it is not a
				// number.
				physicianId = cursor.getInt(cursor.getColumnIndex(PersonalizationDatabase.PHYSICIAN_RAW_ID));
			 	_etag = cursor.getString(cursor.getColumnIndex(PersonalizationDatabase.ETAG));
			 	_document_item_key = cursor.getString(cursor.getColumnIndex(PersonalizationDatabase.DOCUMENT_ITEM_KEY));
			 	_deleted = cursor.getString(cursor.getColumnIndex(PersonalizationDatabase.DELETED));
			 	itemName = cursor.getString(cursor.getColumnIndex(PersonalizationDatabase.ITEM_NAME));
			 	

				PhysicianDataItem item = new PhysicianDataItem();
				item.setId(physicianId);
				item.setName(itemName);
				item.setDeleted(_deleted.equals("1") ? true : false);
				item.setEtag(_etag);
					
				dbhelper.insertDataItemForUpgrade(item, _document_item_key, userGuid);
	        }
	        cursor.close();
	        
	        // Empties the physicians table after the copy.
	        db.execSQL("DELETE FROM " + SAVED_PHYSICIANS_TABLE);
	    }
	    
	    /**
	     * Handles adding new columns for syncing purposes (and
	     * encrypting the current information that's in the SQLite database)
	     * 
	     * @param db
	     */
	    private void upgradeSavedProceduresVersion4(SQLiteDatabase db) {
	    	// Adds the raw id and sync columns to the procedures table.
	    	db.execSQL("ALTER TABLE saved_procedures ADD COLUMN procedure_id TEXT;");
	    	db.execSQL("ALTER TABLE saved_procedures ADD COLUMN item_name TEXT;");
	    	db.execSQL("ALTER TABLE saved_procedures ADD COLUMN _etag TEXT;");
	    	db.execSQL("ALTER TABLE saved_procedures ADD COLUMN _document_item_key TEXT;");
	    	db.execSQL("ALTER TABLE saved_procedures ADD COLUMN _deleted TEXT;");
	    	db.execSQL("ALTER TABLE saved_procedures ADD COLUMN _has_been_syncd TEXT;");
	    	
	    	// Procedures whose old _id has no catalog entry are skipped. They are only renumbered
	    	// and get no sync columns. Every row takes the next sequence number in ascending _id
	    	// order, so renumbering stays collision-free as in the medication version 3 step.
	    	Cursor cursor = db.rawQuery("SELECT _id FROM saved_procedures ORDER BY _id;", null);
	    	DBHelper dbhelper = new DBHelper(mContext);
	    	dbhelper.init();
	    	int sequence = 1;
	    	SecretKeySpec key = EncryptionHelper.getEncryptionKey(mContext);
	    	
	    	while(cursor.moveToNext()) {
	    		long oldId = cursor.getLong(cursor.getColumnIndex("_id"));
	    		// Looks up the old id; a null result sends the row down the renumber-only path.
	    		if (dbhelper.getProcedure(oldId) == null) {
	    			db.execSQL("UPDATE saved_procedures SET _id = " + sequence + " WHERE _id = " + oldId + ";");
	    			sequence++;
	    			continue;
	    		}
	    		// A second lookup reads the name for a procedure that exists; a null name becomes
	    		// an empty string.
	    		String itemName = dbhelper.getProcedure(oldId).getName();
	    		if (itemName == null) itemName = "";
	    		String _item_name = EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, itemName));
	    		String _etag = EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, ""));
	    		String _document_item_key = EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, UUID.randomUUID().toString()));
	    		String _deleted = EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, "0"));
	    		
	    		// Stores the old id encrypted and the name, an empty etag, a new document key and
	    		// "0" flags, while renumbering _id.
	    		db.execSQL("UPDATE saved_procedures " + 
	    				"SET _id = " + sequence + ", " +
	    					"procedure_id = '" + EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, oldId + "")) + "', " + 
	    					"item_name = '" + _item_name + "', " +
	    					"_etag = '" + _etag + "', " +
	    					"_document_item_key = '" + _document_item_key + "', " +
	    					"_deleted = '" + _deleted + "', " +
	    					"_has_been_syncd = '" + EncryptionHelper.hexEncode(EncryptionHelper.encrypt(key, "0")) + "' " +
	    					"WHERE _id = " + oldId + ";");
	    		sequence++;
	    	}
	    	cursor.close();
	    }
	    
	    private void upgradeSavedProceduresVersion5(SQLiteDatabase db) {
			String userGuid = AuthCore.getInstance().getMemberId();
			if (userGuid == null) userGuid = "0";			
			
	    	int procedureId;
	    	String _etag, _document_item_key, _deleted, itemName;
	    	
	    	DocumentDatabase dbhelper = new DocumentDatabase(mContext);
	    	
	    	// Reads every procedure row, including those the version 4 step left without sync
	    	// columns.
	    	Cursor c = db.query(SAVED_PROCEDURES_TABLE, 
					new String[]{BaseColumns._ID,
								 PersonalizationDatabase.PROCEDURE_RAW_ID,
								 PersonalizationDatabase.ITEM_NAME,
								 PersonalizationDatabase.ETAG,
								 PersonalizationDatabase.DOCUMENT_ITEM_KEY,
								 PersonalizationDatabase.DELETED,
								 PersonalizationDatabase.HAS_BEEN_SYNCD}, 
					null, null, null, null, null);
			
	    	SecretKeySpec key = EncryptionHelper.getDecryptionKey(mContext);
			Cursor cursor = new CryptoCursor(key, c);
			
			while(cursor.moveToNext()) {
				Log.d("KIRA", "upgrade insert procedure");
				procedureId = cursor.getInt(cursor.getColumnIndex(PersonalizationDatabase.PROCEDURE_RAW_ID));
			 	_etag = cursor.getString(cursor.getColumnIndex(PersonalizationDatabase.ETAG));
			 	_document_item_key = cursor.getString(cursor.getColumnIndex(PersonalizationDatabase.DOCUMENT_ITEM_KEY));
			 	_deleted = cursor.getString(cursor.getColumnIndex(PersonalizationDatabase.DELETED));
			 	itemName = cursor.getString(cursor.getColumnIndex(PersonalizationDatabase.ITEM_NAME));
			 	
				ProcedureDataItem item = new ProcedureDataItem();
				item.setId(procedureId);
				item.setName(itemName);
				// "1".equals leaves a null deleted value as not deleted, which covers rows that
				// never got sync columns.
				item.setDeleted("1".equals(_deleted) ? true : false);
				item.setEtag(_etag);
					
				dbhelper.insertDataItemForUpgrade(item, _document_item_key, userGuid);
	        }
	        cursor.close();
	        
	        // Empties the procedures table once every row is copied.
	        db.execSQL("DELETE FROM " + SAVED_PROCEDURES_TABLE);
	    }
	    
	    private void upgradeSavedInsurancesVersion5(SQLiteDatabase db) {
			String userGuid = AuthCore.getInstance().getMemberId();
			// Missing member ids are replaced with "0".
			if (userGuid == null) userGuid = "0";			
			
	    	int id;
	    	int carrierId;
	    	int employerId;
	    	String employerName;
	    	String primary;
	    	int planId;
	    	String _etag, _document_item_key, _deleted;
	    	
	    	DocumentDatabase dbhelper = new DocumentDatabase(mContext);
	    	
	    	// Reads every insurance column through the decrypting wrapper.
	    	Cursor c = db.query(SAVED_INSURANCES_TABLE, 
					new String[] {BaseColumns._ID, 
					PersonalizationDatabase.CARRIER_ID, 
					PersonalizationDatabase.PRIMARY, 
					PersonalizationDatabase.ETAG,
					PersonalizationDatabase.DOCUMENT_ITEM_KEY,
					PersonalizationDatabase.DELETED,
					PersonalizationDatabase.PLAN_ID,
					PersonalizationDatabase.EMPLOYER_ID,
					PersonalizationDatabase.EMPLOYER_NAME,
					PersonalizationDatabase.GROUP_ID,
					PersonalizationDatabase.MEMBER_ID,
					PersonalizationDatabase.HAS_BEEN_SYNCD},
					null, null, null, null, null);
			
	    	SecretKeySpec key = EncryptionHelper.getDecryptionKey(mContext);
			Cursor cursor = new CryptoCursor(key, c);
			
			while(cursor.moveToNext()) {
				Log.d("KIRA", "upgrade insert insurance");
				// Insurance items take their id from the row's _id, since this table has no raw id
				// column.
				id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
			 	_etag = cursor.getString(cursor.getColumnIndex(PersonalizationDatabase.ETAG));
			 	_document_item_key = cursor.getString(cursor.getColumnIndex(PersonalizationDatabase.DOCUMENT_ITEM_KEY));
			 	_deleted = cursor.getString(cursor.getColumnIndex(PersonalizationDatabase.DELETED));
			 	carrierId = cursor.getInt(cursor.getColumnIndex(PersonalizationDatabase.CARRIER_ID));
			 	planId = cursor.getInt(cursor.getColumnIndex(PersonalizationDatabase.PLAN_ID));
			 	employerId = cursor.getInt(cursor.getColumnIndex(PersonalizationDatabase.EMPLOYER_ID));
			 	employerName = cursor.getString(cursor.getColumnIndex(PersonalizationDatabase.EMPLOYER_NAME));
			 	primary = cursor.getString(cursor.getColumnIndex(PersonalizationDatabase.PRIMARY));
			 	
				InsuranceDataItem item = new InsuranceDataItem();
				item.setId(id);
				// Insurances are copied with an empty name.
				item.setName("");
				item.setDeleted(_deleted.equals("1") ? true : false);
				item.setEtag(_etag);
				item.setCarrierId(carrierId);
				item.setPlanId(planId);
				item.setEmployerId(employerId);
				item.setEmployerName(employerName);
				// The primary column must hold a value; "1" means primary.
				item.setPrimary(primary.equals("1") ? true : false);
					
				dbhelper.insertDataItemForUpgrade(item, _document_item_key, userGuid);
	        }
	        cursor.close();
	        
	        // Clears the insurances table after the copy, so onCreate also ends with this table
	        // empty.
	        db.execSQL("DELETE FROM " + SAVED_INSURANCES_TABLE);
	    }
		
		
		
		
	}
	
	/**
	 * Wraps a cursor over encrypted rows and decrypts values on read. Position, movement, column
	 * lookups and observers go straight to the wrapped cursor, so both always stand on the same
	 * row.
	 */
	private static class CryptoCursor implements Cursor {
		/**
		 * The wrapped cursor, which holds the stored hex ciphertext.
		 */
		private Cursor mBaseCursor;
		/**
		 * Key used to decrypt every string the wrapper returns.
		 */
		private SecretKeySpec mKey;

		public CryptoCursor(SecretKeySpec key, Cursor base) {
			mKey = key;
			mBaseCursor = base;
		}

		@Override
		public void close() {
			// Closing the wrapper closes the wrapped cursor, so callers need only close the
			// wrapper.
			mBaseCursor.close();
		}

		@Override
		public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
			// Copies the stored text, so the buffer gets the encrypted hex string, not the
			// decrypted value.
			mBaseCursor.copyStringToBuffer(columnIndex, buffer);
		}

		@Override
		public void deactivate() {
			mBaseCursor.deactivate();
		}

		@Override
		public byte[] getBlob(int columnIndex) {
			// Returns the bytes of the decrypted string; a null column makes getString return
			// null, so this needs a non-null value.
			return getString(columnIndex).getBytes();
		}

		@Override
		public int getColumnCount() {
            return mBaseCursor.getColumnCount();
		}

		@Override
		public int getColumnIndex(String columnName) {
            return mBaseCursor.getColumnIndex(columnName);
		}

		@Override
		public int getColumnIndexOrThrow(String columnName)
				throws IllegalArgumentException {
            return mBaseCursor.getColumnIndexOrThrow(columnName);
		}

		@Override
		public String getColumnName(int columnIndex) {
			return mBaseCursor.getColumnName(columnIndex);
		}

		@Override
		public String[] getColumnNames() {
			return mBaseCursor.getColumnNames();
		}

		@Override
		public int getCount() {
			return mBaseCursor.getCount();
		}

		@Override
		public double getDouble(int columnIndex) {
			// Parses the decrypted text; unlike getInt and getLong, a null or non-numeric value
			// throws rather than giving 0.
			return Double.parseDouble(getString(columnIndex));
		}

		@Override
		public Bundle getExtras() {
			return mBaseCursor.getExtras();
		}

		@Override
		public void setExtras(Bundle extras) {
			mBaseCursor.setExtras(extras);
		}

		@Override
		public float getFloat(int columnIndex) {
			// Throws on a null or non-numeric decrypted value, like getDouble.
			return Float.parseFloat(getString(columnIndex));
		}

		@Override
		public int getInt(int columnIndex) {
			// 0 is the fallback for null, empty or non-numeric text: a stored value decrypting to
			// "42" gives 42, while a null column gives 0.
			int value = 0;
			try {
				// Integer.parseInt throws on null as on bad text, and both are caught below, so no
				// value makes this throw.
				value = Integer.parseInt(getString(columnIndex));
			} catch (Exception ignore) {}
			return value;
		}

		@Override
		public long getLong(int columnIndex) {
			// Same fallback as getInt: any value that is not a decimal long reads as 0.
			long value = 0;
			try {
				value = Long.parseLong(getString(columnIndex));
			} catch (Exception ignore) {}
			return value;
		}

		@Override
		public int getPosition() {
			return mBaseCursor.getPosition();
		}

		@Override
		public short getShort(int columnIndex) {
			// Throws on a null or non-numeric value and on numbers outside the short range.
			return Short.parseShort(getString(columnIndex));
		}

		@Override
		public String getString(int columnIndex) {
			// Return null when dealing with null values
            String value = mBaseCursor.getString(columnIndex);
            if (value == null) return null;
            
            // Values that fail to decrypt are returned as stored
            try {
            	// The stored hex text is decoded to bytes and decrypted, then turned into a string
            	// with the platform's default charset.
            	value = new String(EncryptionHelper.decrypt(mKey, EncryptionHelper.hexDecode(value)));
            } catch (Exception e) {
            }
            
            return value;
		}

		@Override
		public boolean getWantsAllOnMoveCalls() {
			return mBaseCursor.getWantsAllOnMoveCalls();
		}

		@Override
		public boolean isAfterLast() {
			return mBaseCursor.isAfterLast();
		}

		@Override
		public boolean isBeforeFirst() {
			return mBaseCursor.isBeforeFirst();
		}

		@Override
		public boolean isClosed() {
			return mBaseCursor.isClosed();
		}

		@Override
		public boolean isFirst() {
			return mBaseCursor.isFirst();
		}

		@Override
		public boolean isLast() {
			return mBaseCursor.isLast();
		}

		@Override
		public boolean isNull(int columnIndex) {
			// Reports whether the stored value is null; getString returns null in exactly those
			// cases.
			return mBaseCursor.isNull(columnIndex);
		}

		@Override
		public boolean move(int offset) {
			// Movement is delegated, so the wrapper and the wrapped cursor always stand on the
			// same row.
			return mBaseCursor.move(offset);
		}

		@Override
		public boolean moveToFirst() {
			return mBaseCursor.moveToFirst();
		}

		@Override
		public boolean moveToLast() {
			return mBaseCursor.moveToLast();
		}

		@Override
		public boolean moveToNext() {
			return mBaseCursor.moveToNext();
		}

		@Override
		public boolean moveToPosition(int position) {
			return mBaseCursor.moveToPosition(position);
		}

		@Override
		public boolean moveToPrevious() {
			return mBaseCursor.moveToPrevious();
		}

		@Override
		public void registerContentObserver(ContentObserver observer) {
			mBaseCursor.registerContentObserver(observer);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			mBaseCursor.registerDataSetObserver(observer);
		}

		@Override
		public boolean requery() {
			// Re-runs the wrapped query; the wrapper keeps decrypting the new rows with the same
			// key.
			return mBaseCursor.requery();
		}

		@Override
		public Bundle respond(Bundle extras) {
			return mBaseCursor.respond(extras);
		}

		@Override
		public void setNotificationUri(ContentResolver cr, Uri uri) {
			mBaseCursor.setNotificationUri(cr, uri);
		}

		@Override
		public int getType(int columnIndex) {
			// Reports the type of the stored value, so encrypted numbers read as strings even
			// though getInt and getLong parse them.
			return mBaseCursor.getType(columnIndex);
		}

		@Override
		public Uri getNotificationUri() {
			return mBaseCursor.getNotificationUri();
		}

		@Override
		public void unregisterContentObserver(ContentObserver observer) {
			mBaseCursor.unregisterContentObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			mBaseCursor.unregisterDataSetObserver(observer);
		}
	}
}
