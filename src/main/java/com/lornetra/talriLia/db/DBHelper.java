/*
 * Reads and writes the app's local SQLite database of medical reference data (diagnoses, symptoms,
 * procedures, medications, specialties) and of insurance carriers and plans. Results come back
 * either as model objects built from query rows or as raw cursors for the caller to close. Create,
 * update and delete methods work inside transactions. createMedication and deleteMedication also
 * add or remove the medication's suggestion row in MedicalTermsProvider. Setup works like this:
 * the constructor only checks that the database file exists. initDatabase then either opens the
 * database through init, after the checks in isDatabaseReady pass, or deletes the file and starts
 * InitMainDatabaseTask; that task's callbacks finish the import, fill the talrilia status table
 * and broadcast the outcome. Every query uses the shared mDb handle, which stays null until init,
 * isDatabaseReady or the final initialization step assigns it, and close clears it again.
 */
package com.lornetra.talriLia.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.lornetra.talriLia.common.util.IterUtil;
import com.lornetra.talriLia.common.util.TalriliaHelper;
import com.lornetra.talriLia.model.ContentAttribution;
import com.lornetra.talriLia.model.Disease;
import com.lornetra.talriLia.model.InsuranceCarrier;
import com.lornetra.talriLia.model.InsuranceCarrierPlan;
import com.lornetra.talriLia.model.MedicalSpecialty;
import com.lornetra.talriLia.model.Medication;
import com.lornetra.talriLia.model.Procedure;
import com.lornetra.talriLia.model.Symptom;
import com.lornetra.talriLia.provider.MedicalTermsProvider;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the listener interface so that InitMainDatabaseTask, started in
 * startDatabaseInitialization, can report progress, completion and errors back to this helper.
 */
public class DBHelper implements DatabaseInitializationListener {

	public static final String TAG = DBHelper.class.getSimpleName();

	public static String appInitialUseDate = "";
	private Context mContext;
	/**
	 * Shared handle behind almost every query and write here. It is null until init,
	 * isDatabaseReady (when mIsReady is set) or doFinalDatabaseInitialization assigns it, and
	 * close sets it back to null, so queries must wait until one of those has run.
	 */
	private SQLiteDatabase mDb;

	/**
	 * Set to true only when init opens the database, and cleared by close. The initialization
	 * callback path opens mDb without setting this flag.
	 */
	private boolean mIsOpen = false;
	/**
	 * Source of mDb and of the writable and readable handles used by the update methods. It is
	 * closed and nulled by close; startDatabaseInitialization closes it but leaves the reference
	 * in place.
	 */
	private DBAdapter mDatabaseAdapter;
	/**
	 * Starts from whether the database file exists on disk. startDatabaseInitialization clears it,
	 * and onDatabaseInitializationComplete sets it again. isDatabaseReady checks nothing else
	 * while this is false.
	 */
	private boolean mIsReady = false;

	/**
	 * Opens no connection. It only records whether the database file is present, so a file left
	 * over from a failed import still counts as ready here; the deeper checks happen in
	 * isDatabaseReady.
	 */
	public DBHelper(Context context) {
		mContext = context;

		// The directory from Constants is joined to the file name with no separator, so that path
		// must already end with one. doFinalDatabaseInitialization builds the same path the same
		// way.
		String path = String.format("%s%s",
				Constants.database.getDatabasePath(mContext),
				"lornetra.talrilia.db");
		File file = new File(path);
		if (file.exists()) {
			mIsReady = true;
		}
	}

	/**
	 * Releases the adapter before the raw handle and nulls both. Any query method called
	 * afterwards fails on the null mDb until init or isDatabaseReady opens the database again.
	 */
	public void close() {
		if (mDatabaseAdapter != null) {
			mDatabaseAdapter.close();
			mDatabaseAdapter = null;
		}

		if (mDb != null) {
			mDb.close();
			mDb = null;
		}

		mIsOpen = false;
	}

	/**
	 * Inserts the carrier with its own _id and then reads the row back, so the caller gets the
	 * stored values, including a specialty_type this insert never sets. If the insert fails, the
	 * read-back finds nothing (unless a row with that id already existed) and null is returned.
	 */
	public InsuranceCarrier createInsuranceCarrier(
			InsuranceCarrier insuranceCarrier) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("_id", insuranceCarrier.getId());
		initialValues.put("name", insuranceCarrier.getName());
		long rowId = mDb.insert("insurance_carriers", null,
				initialValues);
		// Checks only when Java assertions are enabled. In every case the method goes on to
		// re-read the row by the carrier's id.
		assert rowId == insuranceCarrier.getId();
		return getInsuranceCarrier(insuranceCarrier.getId());
	}

	/**
	 * Same insert-then-reread pattern as createInsuranceCarrier, with the parent carrier stored in
	 * insurance_carrier_id. A failed insert usually leads to a null return from
	 * getInsuranceCarrierPlan.
	 */
	public InsuranceCarrierPlan createInsuranceCarrierPlan(
			InsuranceCarrierPlan insuranceCarrierPlan) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("_id", insuranceCarrierPlan.getId());
		initialValues.put("name", insuranceCarrierPlan.getName());
		initialValues.put("insurance_carrier_id",
				insuranceCarrierPlan.getCarrierId());
		long rowId = mDb.insert("insurance_carrier_plans", null,
				initialValues);
		assert rowId == insuranceCarrierPlan.getId();
		return getInsuranceCarrierPlan(insuranceCarrierPlan.getId());
	}

	/**
	 * IF NOT EXISTS makes this safe to call on every final initialization. The table holds
	 * key/value status rows that initTalriliaStatusTable seeds.
	 */
	private void createTalriliaStatusTable() throws SQLiteException {
		String sql = "CREATE TABLE IF NOT EXISTS talrilia (_id INTEGER PRIMARY KEY AUTOINCREMENT , key TEXT NOT NULL, value TEXT NOT NULL);";
		mDb.execSQL(sql);
	}

	/**
	 * Inserts the medication with a caller-chosen _id, reloads it with full detail, and for a
	 * non-empty name also adds a suggestion row to MedicalTermsProvider so the name can be found
	 * in term search.
	 */
	public Medication createMedication(long medicationId, String medicationName) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("_id", medicationId);
		initialValues.put("name", medicationName);
		long rowId = mDb.insert("medications", null,
				initialValues);
		assert rowId == medicationId;
		// The lookup uses the id SQLite returned. After a failed insert that is -1, so the
		// medication returned is whatever row has id -1, normally none, giving null.
		Medication medication = getMedication(rowId);
		// An empty or null name gets no suggestion row, so nothing blank is offered in search; the
		// medication row itself is still inserted.
		if (!TextUtils.isEmpty(medicationName)) {
			initialValues.clear();
			initialValues = new ContentValues();
			initialValues.put("suggest_text_1",
					medicationName);
			initialValues.put("term_id", medicationId);
			// deleteMedication removes suggestion rows by matching term_id together with this same
			// term_type "4", so the two values have to stay in step.
			initialValues.put("term_type", "4");
			mContext.getContentResolver().insert(
					MedicalTermsProvider.CONTENT_URI, initialValues);
		}

		return medication;
	}

	/**
	 * Deletes the database by file name through Context. It does not reset mIsReady, mDb or the
	 * adapter, so close should come first if the helper is still in use.
	 */
	public boolean deleteDatabase() {
		return mContext.deleteDatabase("lornetra.talrilia.db");
	}

	/**
	 * Removes the carrier and all of its plans in one transaction, so either both deletes apply or
	 * neither does. An SQLiteException is only printed: the transaction then ends without being
	 * marked successful, and both deletes roll back.
	 */
	public void deleteInsuranceCarrier(long carrierId) {
		mDb.beginTransaction();
		try {
			Log.d(TAG, String.format(
					"Deleting insurance carrier with id %s, and related plans",
					carrierId));
			String carrierIdAsString = String.valueOf(carrierId);
			mDb.delete(
					"insurance_carriers",
					String.format("%s = ?", "_id"),
					new String[] { carrierIdAsString });
			mDb.delete(
					"insurance_carrier_plans",
					String.format("%s = ?", "insurance_carrier_id"),
					new String[] { carrierIdAsString });
			// Marks the transaction for commit only after both deletes have run; endTransaction in
			// the finally block performs the commit or the rollback.
			mDb.setTransactionSuccessful();
			Log.d(TAG, String.format(
					"Deleted insurance carrier with id %s, and related plans",
					carrierId));
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		} finally {
			mDb.endTransaction();
		}
	}

	/**
	 * Finds the carrier by exact name and deletes it with its plans by id. When no carrier has
	 * that name, nothing happens.
	 */
	public void deleteInsuranceCarrier(String name) {
		InsuranceCarrier carrier = getInsuranceCarrier(name);
		if (carrier != null) {
			deleteInsuranceCarrier(carrier.getId());
		}
	}

	/**
	 * Deletes one plan by id in its own transaction and leaves the carrier alone. An
	 * SQLiteException is printed and the delete rolls back.
	 */
	public void deleteInsuranceCarrierPlan(long planId) {
		mDb.beginTransaction();
		try {
			Log.d(TAG,
					String.format("Deleting insurance plan with id %s", planId));
			String planIdAsString = String.valueOf(planId);
			mDb.delete("insurance_carrier_plans",
					String.format("%s = ?", "_id"),
					new String[] { planIdAsString });
			mDb.setTransactionSuccessful();
			Log.d(TAG,
					String.format("Deleted insurance plan with id %s", planId));
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		} finally {
			mDb.endTransaction();
		}
	}

	/**
	 * Removes the medication row and every diagnosis_medications link to it in one transaction,
	 * then removes its search suggestion from MedicalTermsProvider.
	 */
	public void deleteMedication(long medicationId) {
		mDb.beginTransaction();
		try {
			Log.d(TAG,
					String.format(
							"Deleting medication id %s with diagnoses",
							medicationId));
			String medicationIdAsString = String.valueOf(medicationId);
			mDb.delete("medications",
					String.format("%s = ?", "_id"),
					new String[] { medicationIdAsString });
			mDb.delete(
					"diagnosis_medications",
					String.format("%s = ?",
							"medication_id"),
					new String[] { medicationIdAsString });
			mDb.setTransactionSuccessful();
			Log.d(TAG,
					String.format("Deleted medication id %s", medicationId));

			// Runs after setTransactionSuccessful but before endTransaction. An SQLiteException
			// thrown here is caught and printed, yet the two table deletes are still committed,
			// because the transaction is already marked successful.
			mContext.getContentResolver().delete(
					MedicalTermsProvider.CONTENT_URI,
					String.format("%s = ? AND %s = ?",
							"term_id",
							"term_type"),
							new String[] { String.valueOf(medicationId),
							"4" });
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		} finally {
			mDb.endTransaction();
		}
	}

	/**
	 * Called from onDatabaseInitializationComplete once the import has finished. It moves the
	 * imported file into place, opens it, and records in the talrilia table that the data is
	 * complete, so that later calls to isDatabaseReady pass.
	 */
	private void doFinalDatabaseInitialization() {
		Log.d(TAG, String.format("Final DB initialization occurring here"));

		String path = String.format("%s%s",
				Constants.database.getDatabasePath(mContext),
				"lornetra.talrilia.db");
		// Same base path as the constructor, plus the ".tmp" suffix under which the import is
		// written.
		String pathTmp = String.format("%s.tmp", path);
		File fileA = new File(pathTmp);
		File fileB = new File(path);

		// The import is written to a ".tmp" file next to the final path, for example
		// "<dbdir>lornetra.talrilia.db.tmp". It is renamed before the adapter opens the final
		// name, so the adapter must not be opened before this step. The boolean result of the
		// rename is not checked.
		fileA.renameTo(fileB);

		// Only after the rename does the adapter open the final file, so mDb points at the freshly
		// imported data.
		mDatabaseAdapter = DBAdapter.getInstance(mContext);
		mDb = mDatabaseAdapter.getWritableDb();

		// Sends a WAL checkpoint request through rawQuery before the status writes; the result
		// cursor is closed without being read.
		Cursor cursor = mDb.rawQuery("PRAGMA wal_checkpoint;", null);
		if (cursor != null) {
			cursor.close();
		}

		// Creating the table, seeding it and applying the three updates form one transaction, so a
		// failure leaves none of the status changes behind.
		try {
			mDb.beginTransaction();

			createTalriliaStatusTable();
			// Must run before the UPDATE statements below, because UPDATE only changes rows that
			// already exist. Without the seeded rows, database_joined would never become 1 and
			// isDatabaseReady would keep reporting the database as incomplete.
			initTalriliaStatusTable();
			mDb.execSQL("UPDATE talrilia SET value = 1 WHERE key = 'database_joined';");
			// Records the running app's version string in place of the seeded 0.
			mDb.execSQL("UPDATE talrilia SET value = '"
					+ TalriliaHelper.getAppVersionString(mContext)
					+ "' WHERE key = 'talrilia_version';");
			// Writes the same 5.7 that isDatabaseVersionRecentEnough requires as its minimum, so
			// this database passes the version check from now on.
			mDb.execSQL("UPDATE talrilia SET value = 5.7 WHERE key = 'db_version';");

			mDb.setTransactionSuccessful();
		} catch (SQLiteException ex) {
			// Rethrown after the finally block has ended the transaction without success, so the
			// status writes roll back and onDatabaseInitializationComplete stops before it sets
			// mIsReady or broadcasts.
			throw ex;
		} finally {
			mDb.endTransaction();
		}

		// Asks for a second checkpoint after the committed status writes, again closing the result
		// cursor without reading it.
		cursor = mDb.rawQuery("PRAGMA wal_checkpoint;", null);
		if (cursor != null) {
			cursor.close();
		}

	}

	/**
	 * Returns every row of diagnosis_translations as an id/name Disease, sorted by name; an empty
	 * table gives an empty list.
	 */
	public ArrayList<Disease> fetchDiseases() {
		ArrayList<Disease> diseases = new ArrayList<Disease>();

		Cursor cursor = mDb.query("diagnosis_translations",
				new String[] { "_id", "name" }, null,
				null, null, null, "name");

		// Reading the first row and then looping on moveToNext visits each row once, the same as a
		// do/while loop.
		if (cursor.moveToFirst()) {

			diseases.add(new Disease(cursor.getInt(cursor
					.getColumnIndex("_id")), cursor.getString(cursor
							.getColumnIndex("name"))));

			while (cursor.moveToNext()) {
				diseases.add(new Disease(cursor.getInt(cursor
						.getColumnIndex("_id")), cursor
						.getString(cursor.getColumnIndex("name"))));
			}
		}

		cursor.close();
		return diseases;
	}

	/**
	 * diseaseIds is placed as-is inside IN (...), so it must be a comma-separated list of numeric
	 * ids such as "3,7,12". Results are sorted by name, not in the order of the ids.
	 */
	@Deprecated
	public ArrayList<Disease> fetchDiseases(String diseaseIds) {
		ArrayList<Disease> diseases = new ArrayList<Disease>();
		Cursor cursor = mDb.query("diagnosis_translations",
				new String[] { "_id", "name" },
				"_id IN (" + diseaseIds + ")", null, null,
				null, "name");

		if (cursor.moveToFirst()) {
			diseases.add(new Disease(cursor.getInt(cursor
					.getColumnIndex("_id")), cursor.getString(cursor
							.getColumnIndex("name"))));

			while (cursor.moveToNext()) {
				diseases.add(new Disease(cursor.getInt(cursor
						.getColumnIndex("_id")), cursor
						.getString(cursor.getColumnIndex("name"))));
			}
		}

		cursor.close();
		return diseases;
	}

	/**
	 * The ids come from IterUtil.join over column numColumn of cursor c, joined with commas. The
	 * matching diagnoses are returned sorted by name.
	 */
	public ArrayList<Disease> fetchDiseases(Cursor c, int numColumn) {
		ArrayList<Disease> diseases = new ArrayList<Disease>();
		String ids = IterUtil.join(c, ",", numColumn);
		String whereClause = String.format("%s IN (%s)", "_id", ids);
		Cursor cursor = mDb.query("diagnosis_translations",
				new String[] { "_id", "name" },
				whereClause, null, null, null, "name");
		// A new cursor starts before its first row, so moveToNext alone is enough to visit every
		// row.
		while (cursor.moveToNext()) {
			diseases.add(new Disease(cursor.getInt(cursor
					.getColumnIndex("_id")), 
					cursor.getString(cursor.getColumnIndex("name"))));
		}
		cursor.close();
		return diseases;
	}

	/**
	 * Lists only symptoms whose diagnosis_count is above zero, sorted by name, so symptoms with no
	 * linked diagnoses never show up.
	 */
	public ArrayList<Symptom> fetchSymptoms() {
		ArrayList<Symptom> symptoms = new ArrayList<Symptom>();
		Cursor cursor = mDb
				.rawQuery(
						String.format(
								"SELECT * FROM %s WHERE %s > 0 ORDER BY %s",
								"symptoms",
								"diagnosis_count",
								"name"),
								null);
		if (cursor.moveToFirst()) {
			do {
				int id = cursor.getInt(cursor.getColumnIndex("_id"));
				String name = cursor.getString(cursor
						.getColumnIndex("name"));
				int ccId = cursor.getInt(cursor
						.getColumnIndex("chief_complaint_id"));
				int ccNameId = cursor.getInt(cursor
						.getColumnIndex("chief_complaint_name_id"));
				// A flag is true only when the stored value is exactly 1; any other value gives
				// false.
				boolean lifeThreatening = false;
				if (cursor.getInt(cursor
						.getColumnIndex("life_threatening")) == 1) {
					lifeThreatening = true;
				}
				boolean hasMSP = false;
				if (cursor.getInt(cursor
						.getColumnIndex("msp_enabled")) == 1) {
					hasMSP = true;
				}
				int reasonCode = cursor.getInt(cursor
						.getColumnIndex("reason_code"));

				symptoms.add(new Symptom(id, name, ccId, ccNameId,
						lifeThreatening, hasMSP, reasonCode));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return symptoms;
	}

	/**
	 * Finds the symptom's chief complaint and returns the diagnoses linked to it through
	 * differential_diagnoses. Rows with most_common = 1 come first, and each group is sorted by
	 * name.
	 */
	public ArrayList<Disease> fetchSymptomDiseases(long symptomId) {
		ArrayList<Disease> diseases = new ArrayList<Disease>();
		Cursor cursor = null;
		// An id of zero or less runs no query, so the method returns an empty list rather than
		// null.
		if (symptomId > 0) {
			// getChiefComplaintForSymptom returns -1 for an unknown symptom, and that -1 is then
			// used as the chief_complaint_id to match.
			String sql = "SELECT "
					+ "dt._id,dt.name,"
					+ "dt.has_inteli_health_additions, dt.description, dd.chief_complaint_id, "
					+ "dd.life_or_limb_threatening, dd.most_common "
					+ "FROM diagnosis_translations dt  "
					+ "INNER JOIN differential_diagnoses AS dd "
					+ "ON dt._id = dd.diagnosis_id "
					+ " WHERE dd.chief_complaint_id = '"
					+ getChiefComplaintForSymptom(symptomId)
					+ "' ORDER BY dd.most_common DESC, dt.name";
			cursor = mDb.rawQuery(sql, null);
		}

		if (cursor != null && cursor.moveToFirst()) {
			// The four empty strings fill the text fields that getDisease loads
			// (other_specific_tests, workup, symptoms, treatment); this query does not select
			// them.
			diseases.add(new Disease(cursor.getInt(cursor
					.getColumnIndex("_id")), cursor.getString(cursor
							.getColumnIndex("name")), cursor
							.getString(cursor
									.getColumnIndex("description")), "", "",
									"", "", cursor.getInt(cursor
											.getColumnIndex("has_inteli_health_additions")),
											(cursor.getInt(cursor
													.getColumnIndex("life_or_limb_threatening")) == 1),
													(cursor.getInt(cursor
															.getColumnIndex("most_common")) == 1)
					));
			while (cursor.moveToNext()) {
				diseases.add(new Disease(cursor.getInt(cursor
						.getColumnIndex("_id")), cursor.getString(cursor
								.getColumnIndex("name")), cursor
								.getString(cursor
										.getColumnIndex("description")), "", "",
										"", "", cursor.getInt(cursor
												.getColumnIndex("has_inteli_health_additions")),
												(cursor.getInt(cursor
														.getColumnIndex("life_or_limb_threatening")) == 1),
														(cursor.getInt(cursor
																.getColumnIndex("most_common")) == 1)
						));
			}
		}

		// The cursor is null when the id guard skipped the query, so it is closed only when it
		// exists.
		if (cursor != null) {
			cursor.close();
		}
		return diseases;
	}

	/**
	 * Returns every procedure as an id/name pair sorted by name; an empty table gives an empty
	 * list.
	 */
	public ArrayList<Procedure> fetchProcedures() {
		ArrayList<Procedure> procedures = new ArrayList<Procedure>();
		Cursor cursor = mDb.query("procedure_translations",
				new String[] { "_id", "name" }, null,
				null, null, null, "name");

		if (cursor.moveToFirst()) {

			procedures.add(new Procedure(cursor.getInt(cursor
					.getColumnIndex("_id")), cursor.getString(cursor
							.getColumnIndex("name"))));

			while (cursor.moveToNext()) {

				procedures.add(new Procedure(cursor.getInt(cursor
						.getColumnIndex("_id")), cursor
						.getString(cursor.getColumnIndex("name"))));

			}
		}

		cursor.close();
		return procedures;
	}

	/**
	 * procedureIds is placed inside IN (...) and must be a comma-separated list of numeric ids;
	 * results are sorted by name.
	 */
	public ArrayList<Procedure> fetchProcedures(String procedureIds) {
		ArrayList<Procedure> procedures = new ArrayList<Procedure>();
		Cursor cursor = mDb.query("procedure_translations",
				new String[] { "_id", "name" },
				"_id IN (" + procedureIds + ")", null, null,
				null, "name");

		if (cursor.moveToFirst()) {
			procedures.add(new Procedure(cursor.getInt(cursor
					.getColumnIndex("_id")), cursor.getString(cursor
							.getColumnIndex("name"))));

			while (cursor.moveToNext()) {
				procedures.add(new Procedure(cursor.getInt(cursor
						.getColumnIndex("_id")), cursor
						.getString(cursor.getColumnIndex("name"))));
			}
		}

		cursor.close();
		return procedures;
	}

	/**
	 * Builds the IN list with IterUtil.join over column numColumn of c, in the same way as
	 * fetchDiseases(Cursor, int).
	 */
	public ArrayList<Procedure> fetchProcedures(Cursor c, int numColumn) {
		ArrayList<Procedure> procedures = new ArrayList<Procedure>();
		String ids = IterUtil.join(c, ",", numColumn);
		String whereClause = String.format("%s IN (%s)", "_id", ids);
		Cursor cursor = mDb.query("procedure_translations",
				new String[] { "_id", "name" },
				whereClause, null, null, null, "name");
		while (cursor.moveToNext()) {
			procedures.add(new Procedure(cursor.getInt(cursor
					.getColumnIndex("_id")), cursor.getString(cursor
							.getColumnIndex("name"))));
		}
		cursor.close();
		return procedures;
	}

	/**
	 * Returns the current time in the same format as getCurrentDateTime. It is called separately
	 * from getInitialAppUseDateTime, so the two seeded dates can differ slightly.
	 */
	@Deprecated
	private String getAppUpdateDate() {
		return getCurrentDateTime();
	}

	/**
	 * Returns one symptom per chief complaint for the selected body areas, optionally filtered by
	 * gender and by whether the body-area link is marked common, sorted by name. It is
	 * synchronized like the class cursors below.
	 */
	public synchronized ArrayList<Symptom> getBodyAreaSymptoms(
			String bodyareaIds, int genderInd, int commonInd) {
		ArrayList<Symptom> bodyAreaSymptoms = new ArrayList<Symptom>();

		// Build up WHERE clause from user input - body areas, body gender, and
		// common.
		String andToken = " ";

		String bodyAreaClause = "";
		// bodyareaIds is placed inside IN (...), so it must be a comma-separated id list such as
		// "5,9". A null or blank value drops this filter.
		if (bodyareaIds != null && bodyareaIds.trim().length() > 0) {
			bodyAreaClause = String
					.format(" bas.%s IN (%s)",
							"body_area_id", bodyareaIds);
			andToken = " AND ";
		}

		// genderInd 1 filters on is_male and 2 on is_female; any other value adds no gender
		// filter.
		String genderColumnName = null;
		if (genderInd == 1) {
			genderColumnName = "is_male";
		} else if (genderInd == 2) {
			genderColumnName = "is_female";
		}

		String genderClause = "";
		if (genderColumnName != null) {
			genderClause = String.format(" %s bas.%s = '1'",
					andToken, genderColumnName);
		}

		// commonInd 1 keeps links whose is_common equals '1', 2 keeps those where it does not, and
		// any other value adds no filter.
		String commonOperator = null;
		if (commonInd == 1) {
			commonOperator = "=";
		} else if (commonInd == 2) {
			commonOperator = "!=";
		}

		String commonClause = "";
		// The AND before the common clause depends on whether either earlier clause exists. For
		// example, ids "5,9", genderInd 2 and commonInd 1 give "bas.body_area_id IN (5,9) AND
		// bas.is_female = '1' AND bas.is_common = '1'".
		if (!TextUtils.isEmpty(genderClause)
				|| !TextUtils.isEmpty(bodyAreaClause)) {
			andToken = " AND ";
		} else {
			andToken = "";
		}

		if (commonOperator != null) {
			commonClause = String.format(" %s bas.%s %s '1'",
					andToken, "is_common", commonOperator);
		}

		// The inner query keeps only symptoms with primary_complaint = 1 or NULL and joins them to
		// body_areas_symptoms on chief_complaint_id. The outer GROUP BY s.chief_complaint_id then
		// reduces the result to one row per chief complaint.
		String sql = String
				.format("SELECT s.%s as %s, "
						+ "s.%s AS %s, "
						+ "s.%s AS %s, "
						+ "s.%s AS %s, "
						+ "s.%s AS %s, "
						+ "s.%s AS %s, "
						+ "s.%s AS %s "
						+ "FROM %s AS bas "
						+ "JOIN %s %s",
						"chief_complaint_name_id",
						"chief_complaint_name_id",
						"_id",
						"_id",
						"chief_complaint_id",
						"chief_complaint_id",
						"name",
						"name",
						"life_threatening",
						"life_threatening",
						"msp_enabled",
						"msp_enabled",
						"reason_code",
						"reason_code",
						"body_areas_symptoms",
						// Only primary complaints (or those without the flag) are joined in.
						String.format("( SELECT %s, %s AS %s, %s, %s, %s, %s, %s, %s FROM %s %s ORDER BY %s, %s DESC) AS s ON s.%s = bas.%s",
								"chief_complaint_id",
								"name",
								"name",
								"chief_complaint_name_id",
								"_id",
								"life_threatening",
								"msp_enabled",
								"reason_code",
								"primary_complaint",
								"symptoms",
								String.format("WHERE %s = 1 OR %s IS NULL",
										"primary_complaint",
										"primary_complaint"),
										"primary_complaint",
										"name",	 
										"chief_complaint_id",
										"chief_complaint_id"),
										String.format(" WHERE %s %s %s GROUP BY s.%s ORDER BY s.%s", 
												bodyAreaClause, genderClause, commonClause, "chief_complaint_id", "name"));

		// The assembled SQL takes no bound arguments, because every value is already written into
		// the text.
		Cursor cursor = mDb.rawQuery(sql, null);

		if (cursor.moveToFirst()) {
			do {
				int id = cursor.getInt(cursor.getColumnIndex("_id"));
				String name = cursor.getString(cursor
						.getColumnIndex("name"));
				int ccId = cursor.getInt(cursor
						.getColumnIndex("chief_complaint_id"));
				int ccNameId = cursor.getInt(cursor
						.getColumnIndex("chief_complaint_name_id"));
				boolean lifeThreatening = false;
				if (cursor.getInt(cursor
						.getColumnIndex("life_threatening")) == 1) {
					lifeThreatening = true;
				}
				boolean hasMSP = false;
				if (cursor.getInt(cursor
						.getColumnIndex("msp_enabled")) == 1) {
					hasMSP = true;
				}
				int reasonCode = cursor.getInt(cursor
						.getColumnIndex("reason_code"));
				bodyAreaSymptoms.add(new Symptom(id, name, ccId, ccNameId,
						lifeThreatening, hasMSP, reasonCode));
			} while (cursor.moveToNext());
		}

		cursor.close();
		return bodyAreaSymptoms;
	}

	/**
	 * Loads only the id, name and generic id, leaving the longer text fields unset. Returns null
	 * when no medication has that id.
	 */
	public Medication getBriefMedication(long medicationId) {
		Medication medication = null;

		Cursor cursor = mDb.query("medications",
				new String[] { "_id", "name",
				"generic_medication_id", "combination" },
				String.format("%s = ?", "_id"),
				new String[] { String.valueOf(medicationId) }, null, null,
				null);

		if (cursor.moveToFirst()) {
			medication = new Medication(cursor.getLong(cursor
					.getColumnIndex("_id")), cursor.getString(cursor
							.getColumnIndex("name")));
			medication.setGenericId(cursor.getLong(cursor
					.getColumnIndex("generic_medication_id")));
		}
		cursor.close();
		return medication;
	}

	/**
	 * Returns -1 when no symptom has that id, otherwise that symptom's chief_complaint_id.
	 */
	public long getChiefComplaintForSymptom(long symptomId) {
		long chiefComplaintId = -1;

		String whereClause = String.format("%s = ?", "_id");

		Cursor cursor = mDb.query("symptoms",
				new String[] { "chief_complaint_id" }, whereClause,
				new String[] { String.valueOf(symptomId) }, null, null, null);

		if (cursor.moveToFirst()) {
			chiefComplaintId = cursor.getLong(cursor
					.getColumnIndex("chief_complaint_id"));
		}

		cursor.close();
		return chiefComplaintId;
	}

	/**
	 * Produces a UTC timestamp in the form yyyy-MM-ddTHH:mm:ss+0000: the GMT time zone fixes the
	 * clock, and the T and the +0000 offset are added below.
	 */
	private String getCurrentDateTime() {
		Date current = new Date();
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		String currentDateTime = df.format(current);
		// The pattern has a space between date and time, and it is swapped for the T separator
		// here.
		currentDateTime = currentDateTime.replace(" ", "T");
		currentDateTime += "+0000";
		return currentDateTime;
	}

	/**
	 * Reads the device_id row that initTalriliaStatusTable seeds from
	 * TalriliaHelper.getInstallationId. Returns null when that row is missing.
	 */
	public String getDeviceId() {
		String deviceId = null;

		String sql = String.format("SELECT %s FROM %s WHERE %s = '%s'",
				"value", "talrilia",
				"key",
				"device_id");

		Cursor cursor = mDb.rawQuery(sql, null);

		if (cursor.moveToFirst()) {
			deviceId = cursor
					.getString(cursor.getColumnIndex("value"));
		}

		cursor.close();
		return deviceId;
	}

	/**
	 * Joins the names of the diagnosis's medical tests, sorted by name, into one sentence: tests A
	 * and B give "A, B.". An id of zero or less, or a diagnosis with no tests, gives "".
	 */
	public String getDiagnosisMedicalTests(long diagnosisId) {
		String test = "";
		Cursor cursor = null;

		if (diagnosisId > 0) {
			String sql = "SELECT "
					+ "mt._id, mt.name "
					+ " FROM medical_test_translations AS mt "
					+ " JOIN diagnoses_medical_tests AS dmt "
					+ "ON mt._id = dmt.medical_test_id "
					+ " WHERE dmt.diagnosis_id = '"
					+ diagnosisId + "'"
					+ " ORDER BY mt.name";

			cursor = mDb.rawQuery(sql, null);
		}

		if (cursor != null && cursor.moveToFirst()) {
			test += cursor.getString(cursor
					.getColumnIndex("name"));

			while (cursor.moveToNext()) {
				test += ", "
						+ cursor.getString(cursor
								.getColumnIndex("name"));
			}
		}

		if (cursor != null) {
			cursor.close();
		}

		// A period is added only when at least one name was found, so an empty result stays empty.
		if (test.length() > 0) {
			test += ".";
		}

		return test;
	}

	/**
	 * Builds the same kind of comma-joined, period-ended sentence as getDiagnosisMedicalTests,
	 * here from the specialties linked to the diagnosis.
	 */
	public String getDiagnosisMedicalSpecialties(long diagnosisId) {
		String specialization = "";
		Cursor cursor = null;

		if (diagnosisId > 0) {
			String sql = "SELECT "
					+ "ms._id, ms.name "
					+ " FROM medical_specialty_translations AS ms "
					+ " JOIN diagnoses_medical_specialties AS dms "
					+ "ON ms._id = dms.medical_specialty_id "
					+ " WHERE dms.diagnosis_id = '" + diagnosisId + "'"
					+ " ORDER BY ms.name";

			cursor = mDb.rawQuery(sql, null);
		}

		if (cursor != null && cursor.moveToFirst()) {
			specialization += cursor.getString(cursor
					.getColumnIndex("name"));

			while (cursor.moveToNext()) {
				specialization += ", "
						+ cursor.getString(cursor
								.getColumnIndex("name"));
			}
		}

		if (cursor != null) {
			cursor.close();
		}

		if (specialization.length() > 0) {
			specialization += ".";
		}
		return specialization;
	}

	/**
	 * Builds the full Disease and then adds its wise_contents text, link and attribution, the
	 * linked medical society's icon, and the content-reviewer table from three further queries.
	 * Returns null when no diagnosis has that id.
	 */
	public Disease getDisease(long id) {
		Disease disease = null;
		int diseaseId = 0;
		// The LEFT OUTER JOIN keeps diagnoses that have no differential_diagnoses row. Their dd
		// columns come back empty, and the two flags then compare unequal to 1 and become false.
		String sql = "SELECT "
				+ "dt._id,dt.name,"
				+ "dt.has_inteli_health_additions, dt.description, dd.chief_complaint_id, "
				+ "dd.life_or_limb_threatening, dt.other_specific_tests, dt.workup, "
				+ "dt.symptoms, dt.treatment, dd.most_common "
				+ "FROM diagnosis_translations dt  "
				+ "LEFT OUTER JOIN differential_diagnoses "
				+ "AS dd ON dt._id = dd.diagnosis_id  "
				+ "WHERE dt._id = " + String.valueOf(id);

		Cursor cursor = mDb.rawQuery(sql, null);

		// Only the first joined row is used, so a diagnosis listed under several chief complaints
		// takes its flags from whichever row comes first.
		if (cursor.moveToFirst()) {
			diseaseId = cursor.getInt(cursor
					.getColumnIndex("_id"));
			disease = new Disease(cursor.getInt(cursor
					.getColumnIndex("_id")), cursor.getString(cursor
							.getColumnIndex("name")), cursor
							.getString(cursor
									.getColumnIndex("description")), cursor
									.getString(cursor
											.getColumnIndex("other_specific_tests")),
											cursor.getString(cursor
													.getColumnIndex("workup")), cursor.getString(cursor
															.getColumnIndex("symptoms")), cursor.getString(cursor
																	.getColumnIndex("treatment")), cursor.getInt(cursor
																			.getColumnIndex("has_inteli_health_additions")), (cursor
																					.getInt(cursor
																							.getColumnIndex("life_or_limb_threatening")) == 1),
																							(cursor.getInt(cursor.getColumnIndex("most_common")) == 1));
		}
		cursor.close();

		//get choosing wisely content
		String[] wisezSelectionArgs = { String.valueOf(id), "Diagnosis" };

		// wise_contents rows are shared by several content types, so both the id and the type
		// 'Diagnosis' must match; only the first matching row is read.
		cursor = mDb.query("wise_contents", new String[] { "content",
				"attribution_text", "medical_society_id",
				"pdf_url" }, "wiseable_id=? AND wiseable_type=?", wisezSelectionArgs, null, null,
				null);
		// Stays 0 when there is no wise_contents row, and the icon lookup below is then skipped.
		int choseingWisezIconId = 0;
		if (cursor.moveToFirst()) {
			String content = cursor.getString(cursor.getColumnIndex("content"));
			String attribution = cursor.getString(cursor.getColumnIndex("attribution_text"));
			choseingWisezIconId = cursor.getInt(cursor.getColumnIndex("medical_society_id"));
			String url = cursor.getString(cursor.getColumnIndex("pdf_url"));
			disease.setDoINeedContent(content);
			disease.setWiselyAttributionContent(attribution);
			disease.setChoosingWiselyLink(url);
		}
		cursor.close();

		//fetch the images
		if (choseingWisezIconId > 0) {
			// Loads the society icon as a blob. BitmapFactory.decodeByteArray gives null for bytes
			// it cannot decode, so the icon may still end up null.
			cursor = mDb.query("medical_societies", new String[] { "icon_file" }, "_id=?",
					new String[] { String.valueOf(choseingWisezIconId) }, null, null, null);
			if (cursor.moveToFirst()) {
				Bitmap bitmap = null;
				byte[] blob = cursor.getBlob(cursor.getColumnIndex("icon_file"));
				if (blob != null) {
					bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length);
					disease.setChoosingWiselyIcon(bitmap);
				} else {
					disease.setChoosingWiselyIcon(null);

				}
			}
			cursor.close();
		}

		//get content reviewer for this disease
		Hashtable<String, ContentAttribution> contentAttributionTable = new Hashtable<String, ContentAttribution>();
		// Uses the _id read from the row, which stays 0 when the diagnosis was not found. The
		// disease != null check below then keeps anything from being attached.
		cursor = mDb.rawQuery(
				String.format(
						"select b.content_field, a.name, a.attribution_text from content_reviewers a, content_reviews b "
								+ "where b.content_reviewable_id = %s and content_reviewable_type ='Diagnosis' and a._id = b.content_reviewer_id",
								diseaseId), null);
		// The cursor sits before the first row, so the moveToNext loop visits every reviewer row.
		if (disease != null && cursor != null && cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				// Keys are content_field values lowercased with Locale.US, so the result does not
				// depend on the device's language; a later row with the same field replaces an
				// earlier one.
				contentAttributionTable.put(cursor.getString(cursor.getColumnIndex("content_field")).toLowerCase(Locale.US),
						new ContentAttribution(cursor.getString(cursor.getColumnIndex("name")),
								cursor.getString(cursor.getColumnIndex("attribution_text")),
								cursor.getString(cursor.getColumnIndex("name")).toLowerCase(Locale.US)));
			}
			disease.setContentAttribution(contentAttributionTable);

		}
		cursor.close();

		return disease;
	}

	/**
	 * Looks the diagnosis up by its item_name column, bound as an argument, and adds the reviewer
	 * table. Unlike getDisease(long), it does not load wise_contents or an icon.
	 */
	public Disease getDisease(String diseaseName) {
		Disease disease = null;
		String diseaseNameString = diseaseName;
		int diseaseId = 0;
		String sql = "SELECT "
				+ "dt._id,dt.name,"
				+ "dt.has_inteli_health_additions, dt.description, dd.chief_complaint_id, "
				+ "dd.life_or_limb_threatening, dt.other_specific_tests, dt.workup, "
				+ "dt.symptoms, dt.treatment, dd.most_common "
				+ "FROM diagnosis_translations dt  "
				+ "LEFT OUTER JOIN differential_diagnoses "
				+ "AS dd ON dt._id = dd.diagnosis_id  "
				+ "WHERE dt.item_name = ?";

		// When several rows match, only the first one is used to build the Disease.
		Cursor cursor = mDb.rawQuery(sql, new String[] { diseaseNameString });

		if (cursor.moveToFirst()) {
			diseaseId = cursor.getInt(cursor
					.getColumnIndex("_id"));
			disease = new Disease(cursor.getInt(cursor
					.getColumnIndex("_id")), cursor.getString(cursor
							.getColumnIndex("name")), cursor
							.getString(cursor
									.getColumnIndex("description")), cursor
									.getString(cursor
											.getColumnIndex("other_specific_tests")),
											cursor.getString(cursor
													.getColumnIndex("workup")), cursor.getString(cursor
															.getColumnIndex("symptoms")), cursor.getString(cursor
																	.getColumnIndex("treatment")), cursor.getInt(cursor
																			.getColumnIndex("has_inteli_health_additions")), (cursor
																					.getInt(cursor
																							.getColumnIndex("life_or_limb_threatening")) == 1),
																							(cursor.getInt(cursor.getColumnIndex("most_common")) == 1));
		}
		cursor.close();

		//get content reviewer for this disease
		Hashtable<String, ContentAttribution> contentAttributionTable = new Hashtable<String, ContentAttribution>();
		// Same reviewer lookup as getDisease(long), using the id of the matched row.
		cursor = mDb.rawQuery(
				String.format(
						"select b.content_field, a.name, a.attribution_text from content_reviewers a, content_reviews b "
								+ "where b.content_reviewable_id = %s and content_reviewable_type ='Diagnosis' and a._id = b.content_reviewer_id",
								diseaseId), null);
		if (disease != null && cursor != null && cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				contentAttributionTable.put(cursor.getString(cursor.getColumnIndex("content_field")).toLowerCase(Locale.US),
						new ContentAttribution(cursor.getString(cursor.getColumnIndex("name")),
								cursor.getString(cursor.getColumnIndex("attribution_text")),
								cursor.getString(cursor.getColumnIndex("name")).toLowerCase(Locale.US)));
			}
			disease.setContentAttribution(contentAttributionTable);

		}
		cursor.close();

		return disease;
	}

	/**
	 * Returns the diagnoses for the symptom's chief complaint, narrowed by filterSelection. An
	 * unknown filter or a symptom id of zero or less gives null instead of an empty list.
	 */
	public ArrayList<Disease> fetchFilteredSymptomDiseases(long symptomId,
			int filterSelection) {
		ArrayList<Disease> diseases = new ArrayList<Disease>();
		Cursor cursor = null;

		if (symptomId > 0) {
			// 1 keeps all linked diagnoses; 2 keeps most_common = 1; 3 keeps common_peds = 1; 4
			// keeps life_or_limb_threatening = 1. Each case is sorted by name.
			switch (filterSelection) {
			case 1:

				cursor = mDb
						.rawQuery(
								"SELECT dt._id,dt.name, dt.description, dt.has_inteli_health_additions, dd.chief_complaint_id "
								+ " FROM diagnosis_translations dt  "
								+ "INNER JOIN differential_diagnoses "
								+ "AS dd ON dt._id = dd.diagnosis_id "
								+ " WHERE dd.chief_complaint_id = '"
								+ getChiefComplaintForSymptom(symptomId)
								+ "' "
								+ " ORDER BY dt.name", null);
				break;

			case 2:

				cursor = mDb
						.rawQuery(
								"SELECT dt._id,dt.name, dt.description,dt.has_inteli_health_additions, dd.chief_complaint_id "
								+ " FROM diagnosis_translations dt  "
								+ "INNER JOIN differential_diagnoses "
								+ "AS dd ON dt._id = dd.diagnosis_id "
								+ " WHERE dd.chief_complaint_id = '"
								+ getChiefComplaintForSymptom(symptomId)
								+ "' "
								+ "AND dd.most_common=1 "
								+ " ORDER BY dt.name", null);
				break;

			case 3:

				cursor = mDb
						.rawQuery(
								"SELECT dt._id,dt.name, dt.description,dt.has_inteli_health_additions, dd.chief_complaint_id "
								+ " FROM diagnosis_translations dt  "
								+ "INNER JOIN differential_diagnoses "
								+ "AS dd ON dt._id = dd.diagnosis_id "
								+ " WHERE dd.chief_complaint_id = '"
								+ getChiefComplaintForSymptom(symptomId)
								+ "' "
								+ "AND dd.common_peds=1 "
								+ " ORDER BY dt.name", null);
				break;

			case 4:

				cursor = mDb
						.rawQuery(
								"SELECT dt._id,dt.name, dt.description,dt.has_inteli_health_additions, dd.chief_complaint_id "
								+ " FROM diagnosis_translations dt  "
								+ "INNER JOIN differential_diagnoses "
								+ "AS dd ON dt._id = dd.diagnosis_id "
								+ " WHERE dd.chief_complaint_id = '"
								+ getChiefComplaintForSymptom(symptomId)
								+ "' "
								+ "AND dd.life_or_limb_threatening=1 "
								+ " ORDER BY dt.name", null);
				break;

			// Leaves cursor null, which turns into a null return below.
			default:
				break;
			}

		}

		// A null cursor here means no query ran, which is different from a query that ran and
		// found no rows.
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// Both flags are passed as false whatever the filter was, and the text fields this
				// query does not select are left empty.
				diseases.add(new Disease(cursor.getInt(cursor
						.getColumnIndex("_id")), cursor.getString(cursor
								.getColumnIndex("name")), cursor
								.getString(cursor
										.getColumnIndex("description")), "", "", "", "",
										cursor.getInt(cursor
												.getColumnIndex("has_inteli_health_additions")),
												false, false));
				while (cursor.moveToNext()) {
					diseases.add(new Disease(cursor.getInt(cursor
							.getColumnIndex("_id")), cursor
							.getString(cursor
									.getColumnIndex("name")), cursor
									.getString(cursor
											.getColumnIndex("description")), "", "", "", "",
											cursor.getInt(cursor
													.getColumnIndex("has_inteli_health_additions")),
													false, false));

				}
			}
			cursor.close();
		} else {
			// Callers must handle null separately from an empty list.
			diseases = null;
		}

		return diseases;
	}

	/**
	 * Returns one row per print_class among the disease's medications that match the prescription
	 * type and whose name contains s, with a NULL class shown as '<None>'. The caller owns the
	 * returned cursor.
	 */
	public synchronized Cursor getFilteredMedicationClassesForDiseaseCursor(
			long diseaseId, String rxType, CharSequence s) {
		String sql = String
				.format("SELECT DISTINCT m._id AS _id, CASE WHEN m.%s IS NULL THEN '<None>' ELSE m.%s END AS %s FROM %s AS m INNER JOIN %s AS d ON d.%s = m.%s " +
						" WHERE d.%s = ? AND m.%s LIKE ? AND %s GROUP BY %s ORDER BY m.%s COLLATE NOCASE",
						"print_class",
						"print_class",
						"print_class",
						"medications",
						"diagnosis_medications",
						"medication_id",
						"_id",
						"diagnosis_id",
						"name",
						getPrescriptionClause(rxType),
						"print_class",
						"print_class");
		// s is wrapped as %s%, so "amox" becomes "%amox%" and matches anywhere in the name; % or _
		// typed by the user act as wildcards.
		return mDb.rawQuery(sql, new String[] {
				String.valueOf(diseaseId), String.format("%%%s%%", s)
		});
	}

	/**
	 * Searches all medications by name and returns a cursor of _id and name, sorted without regard
	 * to case.
	 */
	public Cursor getFilteredMedicationsCursor(CharSequence medName) {
		// The registered sign is removed from the stored name before matching, so typing "Foo Bar"
		// finds "Foo® Bar".
		String selection = String.format("REPLACE(%s,'®','') LIKE ?",
				"name");
		String selectionArgs[] = {
				String.format("%%%s%%", medName)
		};
		return mDb.query("medications", new String[] {"_id", "name"}, selection,
				selectionArgs, null, null, "name" + " COLLATE NOCASE");
	}

	/**
	 * Lists a disease's medications in one print class whose name contains s. The '<None>' label
	 * produced by the class cursors is mapped back to rows whose class is NULL.
	 */
	public Cursor getFilteredMedicationsByClassForDiseaseCursor(long diseaseId,
			String rxType, String filterClass, CharSequence s) {
		String prescriptionClause = getPrescriptionClause(rxType);
		String selection;
		String[] selectionArgs;
		// An empty class or the '<None>' label both select medications with no class, matching
		// what the class cursors show.
		if (TextUtils.isEmpty(filterClass) || "<None>".equals(filterClass)) {
			// We are only interested in those which has no defined class.
			selection = String.format("m.%s IS NULL", "print_class");
			selectionArgs = new String[] {
					String.valueOf(diseaseId), String.format("%%%s%%", s)		
			};
		} else {
			// We want those which matches the class name.
			selection = String.format("m.%s = ?", "print_class");
			// The argument order follows the placeholders: diagnosis id, name pattern, then the
			// class. The prescription clause has no placeholders.
			selectionArgs = new String[] {
					String.valueOf(diseaseId), String.format("%%%s%%", s), filterClass		
			};
		}
		String sql = String
				.format("SELECT m.%s AS %s, m.%s AS %s FROM %s AS m INNER JOIN %s AS d ON d.%s = m.%s " +
						" WHERE d.%s = ? AND m.%s LIKE ? AND %s AND %s ORDER BY m.%s COLLATE NOCASE",
						"_id",
						"_id",
						"name",
						"name",
						"medications",
						"diagnosis_medications",
						"medication_id",
						"_id",
						"diagnosis_id",
						"name",
						prescriptionClause,
						selection,
						"name");
		return mDb.rawQuery(sql, selectionArgs);
	}

	/**
	 * Like getMedicationsForDiseaseCursor with a name filter added, but it builds its own
	 * prescription filter rather than using getPrescriptionClause.
	 */
	public Cursor getFilteredMedicationsForDiseaseCursor(long diseaseId,
			String rxType, CharSequence s) {
		String prescriptionClause;
		// "rx" or "prescription" keeps prescription = 1, and "otc" keeps 0 or NULL. In
		// getPrescriptionClause, by contrast, "otc" leaves out NULL rows, and "prescription" is
		// not recognised and falls to IS NULL.
		if ("rx".equalsIgnoreCase(rxType)
				|| "prescription".equalsIgnoreCase(rxType)) {
			// We only want rx.
			prescriptionClause = String.format("m.%s = 1",
					"prescription");
		} else if ("otc".equalsIgnoreCase(rxType)) {
			// We only want non rx.
			prescriptionClause = String.format("(m.%s = 0 OR m.%s IS NULL)",
					"prescription", "prescription");
		} else {
			// We simply want all which is not defined.
			prescriptionClause = "m." + "prescription" + " IS NULL";
		}
		// The diagnosis id and the name pattern are bound in that order; the prescription clause
		// is part of the SQL text.
		String sql = String
				.format("SELECT m.%s, m.%s FROM %s AS m INNER JOIN %s AS d ON d.%s = m.%s " +
						" WHERE d.%s = ? AND m.%s LIKE ? AND %s ORDER BY m.%s COLLATE NOCASE",
						"_id",
						"name",
						"medications",
						"diagnosis_medications",
						"medication_id",
						"_id",
						"diagnosis_id",
						"name",
						prescriptionClause,
						"name");
		return mDb.rawQuery(sql, new String[] {
				String.valueOf(diseaseId), String.format("%%%s%%", s)
		});
	}

	/**
	 * medicationIds is placed inside IN (...) and must be a comma-separated list of numeric ids;
	 * filterText is matched anywhere in the name, and results are sorted without regard to case.
	 */
	public Cursor getFilteredSavedMedicationsCursor(String filterText,
			String medicationIds) {
		String selection = String.format("_id IN (%s) AND NAME LIKE ?",
				medicationIds);
		String selectionArgs[] = {
				String.format("%%%s%%", filterText)
		};
		return mDb.query("medications", new String[] {
				"_id", "name",
				"generic_medication_id"
		}, selection, selectionArgs, null, null, "name"
				+ " COLLATE NOCASE");
	}

	/**
	 * Loads every column of one medication and, when it has a generic, the generic as well.
	 * Returns null when no medication has that id.
	 */
	public Medication getFullMedication(long medicationId) {
		Medication medication = null;
		Cursor cursor = mDb.query("medications", new String[] {
				"_id", "name",
				"side_effects", "how",
				"other_information", "overdose",
				"precautions", "special_dietary",
				"storage_conditions", "why",
				"group_name", "prescription",
				"created_at", "updated_at",
				"if_i_forget", "meta_title",
				"meta_description", "deleted_at",
				"print_class", "import_file_name",
				"generic_medication_id", "combination",
				"last_updated_at", "last_deleted_at"
		}, String.format("%s = ?",
				"_id"), new String[] {
				String.valueOf(medicationId)
		}, null, null, null);
		if (cursor.moveToFirst()) {
			// Values are looked up by column name, so the projection order does not matter, but
			// the constructor's parameter order does and must be kept in step with it.
			medication = new Medication(cursor.getLong(cursor
					.getColumnIndex("_id")), cursor.getString(cursor
							.getColumnIndex("name")), cursor
							.getString(cursor
									.getColumnIndex("side_effects")), cursor
									.getString(cursor
											.getColumnIndex("how")), cursor.getString(cursor
													.getColumnIndex("other_information")), cursor.getString(cursor
															.getColumnIndex("overdose")), cursor
															.getString(cursor
																	.getColumnIndex("precautions")), cursor
																	.getString(cursor
																			.getColumnIndex("special_dietary")), cursor
																			.getString(cursor
																					.getColumnIndex("storage_conditions")), cursor
																					.getString(cursor
																							.getColumnIndex("why")), cursor.getString(cursor
																									.getColumnIndex("group_name")), cursor
																									.getString(cursor
																											.getColumnIndex("prescription")), cursor
																											.getString(cursor
																													.getColumnIndex("created_at")), cursor
																													.getString(cursor
																															.getColumnIndex("updated_at")), cursor
																															.getString(cursor
																																	.getColumnIndex("if_i_forget")), cursor
																																	.getString(cursor
																																			.getColumnIndex("meta_title")), cursor
																																			.getString(cursor
																																					.getColumnIndex("meta_description")), cursor
																																					.getString(cursor
																																							.getColumnIndex("deleted_at")), cursor
																																							.getString(cursor
																																									.getColumnIndex("print_class")), cursor
																																									.getString(cursor
																																											.getColumnIndex("import_file_name")), cursor
																																											.getLong(cursor
																																													.getColumnIndex("generic_medication_id")),
																																													cursor.getInt(cursor
																																															.getColumnIndex("combination")),
																																															cursor.getString(cursor.getColumnIndex("last_updated_at")),
																																															cursor.getString(cursor.getColumnIndex("last_deleted_at")));
			// The generic is loaded with full detail too, which in turn follows that medication's
			// own generic id.
			if (medication.getGenericId() != 0) {
				medication.setGeneric(getMedication(medication.getGenericId()));
			}
		}
		cursor.close();
		return medication;
	}

	/**
	 * Timestamp stored in the initial_use_date row when the status table is seeded.
	 */
	private String getInitialAppUseDateTime() {
		return getCurrentDateTime();
	}

	/**
	 * Returns the carrier with this id, or null.
	 */
	public InsuranceCarrier getInsuranceCarrier(long id) {
		InsuranceCarrier carrier = null;
		Cursor cursor = mDb.query("insurance_carriers",
				new String[] { "_id", "name", "specialty_type" },
				String.format("%s = ?", "_id"),
				new String[] { String.valueOf(id) }, null, null, null);
		if (cursor.moveToFirst()) {
			carrier = new InsuranceCarrier(cursor.getLong(cursor
					.getColumnIndex("_id")), cursor.getString(cursor
							.getColumnIndex("name")), cursor.getString(cursor
									.getColumnIndex("specialty_type")));
		}
		cursor.close();
		return carrier;
	}

	/**
	 * Exact match on name; with duplicate names, the first row returned wins. Returns null when
	 * nothing matches.
	 */
	public InsuranceCarrier getInsuranceCarrier(String name) {
		InsuranceCarrier carrier = null;
		Cursor cursor = null;
		cursor = mDb.query("insurance_carriers",
				new String[] { "_id", "name", "specialty_type" },
				String.format("%s = ?", "name"),
				new String[] { name }, null, null, null);
		if (cursor.moveToFirst()) {
			carrier = new InsuranceCarrier(cursor.getLong(cursor
					.getColumnIndex("_id")), cursor.getString(cursor
							.getColumnIndex("name")), cursor.getString(cursor
									.getColumnIndex("specialty_type")));
		}
		cursor.close();
		return carrier;
	}

	/**
	 * Returns the carrier's plans sorted by name; a carrier with no plans gives an empty list.
	 */
	public ArrayList<InsuranceCarrierPlan> getInsuranceCarrierPlans(long carrierId) {
		ArrayList<InsuranceCarrierPlan> insurancePlans = new ArrayList<InsuranceCarrierPlan>();
		Cursor cursor = mDb
				.query("insurance_carrier_plans",
						new String[] { "_id",
						"insurance_carrier_id", "name" },
						String.format("%s = ?", "insurance_carrier_id"),
						new String[] { String.valueOf(carrierId) }, null, null,
						"name");

		if (cursor != null) {

			while (cursor.moveToNext()) {
				insurancePlans.add(new InsuranceCarrierPlan(cursor.getLong(cursor
						.getColumnIndex("_id")), cursor.getLong(cursor
								.getColumnIndex("insurance_carrier_id")), cursor.getString(cursor
										.getColumnIndex("name"))));
			}

			cursor.close();
		}

		return insurancePlans;
	}

	/**
	 * Returns the plan with this id, or null.
	 */
	public InsuranceCarrierPlan getInsuranceCarrierPlan(long planId) {
		InsuranceCarrierPlan plan = null;
		Cursor cursor = mDb.query("insurance_carrier_plans",
				new String[] { "_id", "insurance_carrier_id", "name" },
				String.format("%s = ?", "_id"),
				new String[] { String.valueOf(planId) }, null, null, null);
		if (cursor.moveToFirst()) {
			plan = new InsuranceCarrierPlan(cursor.getLong(cursor
					.getColumnIndex("_id")), cursor.getLong(cursor
							.getColumnIndex("insurance_carrier_id")), cursor.getString(cursor
									.getColumnIndex("name")));
		}
		cursor.close();
		return plan;
	}

	/**
	 * Both id and name must match, so a plan that has since been renamed gives null.
	 */
	public InsuranceCarrierPlan getInsuranceCarrierPlan(long id,
			String name) {
		InsuranceCarrierPlan plan = null;
		Cursor cursor = mDb.query("insurance_carrier_plans",
				new String[] { "_id", "insurance_carrier_id", "name" },
				String.format("%s = ? AND %s = ?", "_id",
						"name"),
						new String[] { String.valueOf(id), name }, null, null, null);
		if (cursor.moveToFirst()) {
			// Columns are read by position, which depends on the projection order above: _id,
			// insurance_carrier_id, name.
			long planId = cursor.getLong(0);
			long carrierIdTmp = cursor.getLong(1);
			String nameTmp = cursor.getString(2);
			plan = new InsuranceCarrierPlan(planId, carrierIdTmp, nameTmp);
		}
		cursor.close();
		return plan;
	}

	/**
	 * Returns every plan with this exact name across all carriers, in no defined order, reading
	 * columns by position like getInsuranceCarrierPlan(long, String).
	 */
	public List<InsuranceCarrierPlan> getInsuranceCarrierPlans(String name) {
		List<InsuranceCarrierPlan> plans = new ArrayList<InsuranceCarrierPlan>();
		Cursor cursor = mDb.query("insurance_carrier_plans",
				new String[] { "_id", "insurance_carrier_id", "name" },
				String.format("%s = ?", "name"), new String[] { name },
				null, null, null);
		while (cursor.moveToNext()) {
			long id = cursor.getLong(0);
			long carrierIdTmp = cursor.getLong(1);
			String nameTmp = cursor.getString(2);
			plans.add(new InsuranceCarrierPlan(id, carrierIdTmp, nameTmp));
		}
		cursor.close();
		return plans;
	}

	/**
	 * Returns carriers whose premier column equals the bound "1", sorted by name.
	 */
	public ArrayList<InsuranceCarrier> getPremiumInsuranceCarriers() {
		ArrayList<InsuranceCarrier> premiumCarriers = new ArrayList<InsuranceCarrier>();
		Cursor cursor = mDb.query("insurance_carriers",
				new String[] { "_id", "name", "specialty_type" },
				String.format("%s = ?", "premier"),
				new String[] { "1" }, null, null, "name");
		while (cursor.moveToNext()) {
			premiumCarriers.add(new InsuranceCarrier(cursor.getLong(cursor
					.getColumnIndex("_id")), cursor.getString(cursor
							.getColumnIndex("name")), cursor.getString(cursor
									.getColumnIndex("specialty_type"))));
		}
		cursor.close();
		return premiumCarriers;
	}

	/**
	 * Returns all carriers. The SQL already sorts by name, but the list is sorted again below.
	 */
	public ArrayList<InsuranceCarrier> getInsuranceCarriers() {
		ArrayList<InsuranceCarrier> insuranceCarriers = new ArrayList<InsuranceCarrier>();

		Cursor cursor = mDb.query("insurance_carriers",
				new String[] { "_id", "name", "specialty_type" },
				null, null, null, null, "name");

		while (cursor.moveToNext()) {
			insuranceCarriers.add(new InsuranceCarrier(cursor.getLong(cursor
					.getColumnIndex("_id")), cursor
					.getString(cursor.getColumnIndex("name")), cursor
					.getString(cursor.getColumnIndex("specialty_type"))));
		}

		cursor.close();

		// Sorted again with InsuranceCarrier.compareToIgnoreCase, so the final order is that
		// comparison's order rather than SQLite's default case-sensitive one; Collections.sort
		// keeps equal entries in their SQL order.
		Collections.sort(insuranceCarriers, new Comparator<InsuranceCarrier>() {
			public int compare(InsuranceCarrier one, InsuranceCarrier two) {
				return one.compareToIgnoreCase(two);
			}
		});
		return insuranceCarriers;
	}

	/**
	 * Gets the insurance carriers flagged as approved.
	 */
	public ArrayList<InsuranceCarrier> getApprovedInsuranceCarriers() {
		ArrayList<InsuranceCarrier> insuranceCarriers = new ArrayList<InsuranceCarrier>();
		Cursor cursor = mDb.query("insurance_carriers",
				new String[] { "_id", "name", "specialty_type",
				"approved" },
				String.format("%s = ?", "approved"),
				new String[] { "1" }, null, null, "name");
		while (cursor.moveToNext()) {
			insuranceCarriers.add(new InsuranceCarrier(cursor.getLong(cursor
					.getColumnIndex("_id")), cursor.getString(cursor
							.getColumnIndex("name")), cursor.getString(cursor
									.getColumnIndex("specialty_type"))));
		}
		cursor.close();
		// Same case-insensitive re-sort as getInsuranceCarriers.
		Collections.sort(insuranceCarriers, new Comparator<InsuranceCarrier>() {
			public int compare(InsuranceCarrier one, InsuranceCarrier two) {
				return one.compareToIgnoreCase(two);
			}
		});
		return insuranceCarriers;
	}

	/**
	 * Exact match on specialty_type, sorted only by the SQL ORDER BY name, with no
	 * case-insensitive re-sort.
	 */
	public List<InsuranceCarrier> getInsuranceCarriersBySpecialty(String specialty) {
		ArrayList<InsuranceCarrier> insuranceCarriers = new ArrayList<InsuranceCarrier>();
		Cursor cursor = mDb.query("insurance_carriers",
				new String[] { "_id", "name", "specialty_type" },
				String.format("%s = ?", "specialty_type"),
				new String[] { specialty }, null, null, "name");

		while (cursor.moveToNext()) {
			insuranceCarriers.add(new InsuranceCarrier(cursor.getLong(cursor
					.getColumnIndex("_id")), cursor.getString(cursor
							.getColumnIndex("name")), cursor.getString(cursor
									.getColumnIndex("specialty_type"))));
		}

		cursor.close();
		return insuranceCarriers;
	}

	/**
	 * Defaults to full detail, so the generic chain is loaded as well.
	 */
	public Medication getMedication(long medicationId) {
		return getMedication(medicationId, true);
	}

	/**
	 * true selects getFullMedication with every column; false selects getBriefMedication with only
	 * id, name and generic id.
	 */
	public Medication getMedication(long medicationId, boolean fullDetail) {
		if (fullDetail) {
			return getFullMedication(medicationId);
		} else {
			return getBriefMedication(medicationId);
		}
	}
	/**
	 * Finds medications whose generic_medication_id equals this medication's id, sorted by name,
	 * and links each one to the same medication instance as its generic.
	 */
	public ArrayList<Medication> getMedicationBrandsForGeneric(Medication medication) {
		ArrayList<Medication> medications = new ArrayList<Medication>();
		String sql = String
				.format("SELECT %s, %s FROM %s WHERE %s = ? ORDER BY %s",
						"_id", "name",
						"medications",
						"generic_medication_id", "name");
		// Columns are read by position: 0 is _id and 1 is name, as in the SELECT above.
		Cursor cursor = mDb.rawQuery(sql, new String[] { String.valueOf(medication.getId()) });
		while (cursor.moveToNext()) {
			Medication tempMedication = new Medication(cursor.getLong(0),
					cursor.getString(1));
			tempMedication.setGeneric(medication);
			medications.add(tempMedication);
		}
		cursor.close();
		return medications;
	}

	/**
	 * Lists every non-combination medication, sorted by name without regard to case, and attaches
	 * a brief copy of its generic when one exists.
	 */
	public ArrayList<Medication> getMedications() {
		ArrayList<Medication> meds = new ArrayList<Medication>();
		Cursor cursor = getMedicationsCursor();
		while (cursor.moveToNext()) {
			Medication medication = new Medication(cursor.getLong(0),
					cursor.getString(1));
			meds.add(medication);
			// Column 2 is the joined generic's _id. A medication with no generic gives 0 here; any
			// other id costs one extra query.
			long genericId = cursor.getLong(2);
			if (genericId != 0) {
				medication.setGeneric(getBriefMedication(genericId));
				medication.setGenericName(cursor.getString(3));
				medication.setGenericId(genericId);
			}
		}
		cursor.close();
		return meds;
	}

	/**
	 * For each listed medication, its generic is added right after it as a separate entry. For
	 * example, ids "10,11", where 10 has generic 3, give [10, 3, 11].
	 */
	public ArrayList<Medication> getMedications(String medicationIds) {
		ArrayList<Medication> meds = new ArrayList<Medication>();
		Cursor cursor = getMedicationsCursor(medicationIds);
		while (cursor.moveToNext()) {
			meds.add(new Medication(cursor.getInt(cursor.getColumnIndex("_id")),
					cursor.getString(cursor.getColumnIndex("name"))));
			long genericId = cursor.getLong(cursor.getColumnIndex("generic_medication_id"));
			// The generic is added to the same list instead of being attached, so it can appear
			// more than once if several medications share it.
			if (genericId != 0) {
				meds.add(getBriefMedication(genericId));
			}
		}
		cursor.close();
		return meds;
	}

	/**
	 * Like getFilteredMedicationsByClassForDiseaseCursor without the name filter, so the argument
	 * array has one less entry.
	 */
	public Cursor getMedicationsByClassForDiseaseCursor(long diseaseId,
			String rxType, String filterClass) {
		String prescriptionClause = getPrescriptionClause(rxType);
		String selection;
		String[] selectionArgs;
		// An empty class or '<None>' selects medications with a NULL class and binds only the
		// diagnosis id.
		if (TextUtils.isEmpty(filterClass) || "<None>".equals(filterClass)) {
			// We are only interested in those which has no defined class.
			selection = String.format("m.%s IS NULL", "print_class");
			selectionArgs = new String[] { String.valueOf(diseaseId) };
		} else {
			// We want those which matches the class name.
			selection = String.format("m.%s = ?", "print_class");
			selectionArgs = new String[] { String.valueOf(diseaseId), filterClass };
		}
		String sql = String
				.format("SELECT m.%s AS %s, m.%s AS %s FROM %s AS m INNER JOIN %s AS d ON d.%s = m.%s " +
						" WHERE d.%s = ? AND %s AND %s ORDER BY m.%s COLLATE NOCASE",
						"_id",
						"_id",
						"name",
						"name",
						"medications",
						"diagnosis_medications",
						"medication_id",
						"_id",
						"diagnosis_id",
						prescriptionClause,
						selection,
						"name");
		return mDb.rawQuery(sql, selectionArgs);
	}

	/**
	 * Returns one row per print_class among the disease's medications of the given prescription
	 * type, with a NULL class shown as '<None>'. Its _id column comes from one medication in each
	 * class.
	 */
	public synchronized Cursor getMedicationClassesForDiseaseCursor(
			long diseaseId, String rxType) {
		String sql = String
				.format("SELECT DISTINCT m._id AS _id, CASE WHEN m.%s IS NULL THEN '<None>' ELSE m.%s END AS %s FROM %s AS m INNER JOIN %s AS d ON d.%s = m.%s " +
						" WHERE d.%s = ? AND %s GROUP BY %s ORDER BY m.%s COLLATE NOCASE",
						"print_class",
						"print_class",
						"print_class",
						"medications",
						"diagnosis_medications",
						"medication_id",
						"_id",
						"diagnosis_id",
						getPrescriptionClause(rxType),
						"print_class",
						"print_class");
		return mDb.rawQuery(sql, new String[] { String.valueOf(diseaseId) });
	}

	/**
	 * Non-combination medications, each left-joined to its generic: columns 0 and 1 are its own id
	 * and name, and 2 and 3 are the generic's.
	 */
	public Cursor getMedicationsCursor() {
		return mDb
				.rawQuery(
						String.format(
								"SELECT m1.%s, m1.%s, m2.%s, m2.%s FROM %s AS m1 LEFT JOIN %s AS m2 ON m1.%s = m2.%s WHERE m1.combination = ? ORDER BY m1.%s COLLATE NOCASE",
								"_id", "name",
								"_id", "name",
								"medications",
								"medications",
								"generic_medication_id", "_id",
								"name"), new String[]{"0"});
	}

	/**
	 * medicationIds is placed inside IN (...) and must be a comma-separated list of numeric ids;
	 * results are sorted without regard to case.
	 */
	public Cursor getMedicationsCursor(String medicationIds) {
		return mDb.query(
				"medications",
				new String[] { "_id", "name",
						"generic_medication_id" }, "_id IN ("
						+ medicationIds + ")", null, null, null, "name"
						+ " COLLATE NOCASE");
	}

	/**
	 * Turns the cursor from getMedicationsForDiseaseCursor into id/name Medication objects; the
	 * int diseaseId is widened to long.
	 */
	public ArrayList<Medication> getMedicationsForDisease(
			int diseaseId, String rxType) {
		ArrayList<Medication> medication = new ArrayList<Medication>();
		Cursor cursor = getMedicationsForDiseaseCursor(diseaseId, rxType);
		while (cursor.moveToNext()) {
			medication.add(new Medication(cursor.getInt(cursor
					.getColumnIndex("_id")), cursor
					.getString(cursor.getColumnIndex("name"))));
		}
		cursor.close();
		return medication;
	}

	/**
	 * Lists a disease's medications of the given prescription type, sorted by name, with a NULL
	 * print_class turned into '' rather than the '<None>' used by the class cursors.
	 */
	public Cursor getMedicationsForDiseaseCursor(long diseaseId, String rxType) {
		String sql = String
				.format("SELECT m.%s AS %s, m.%s AS %s, CASE WHEN m.%s IS NULL THEN '' ELSE m.%s END AS %s FROM %s AS m INNER JOIN %s AS d ON d.%s = m.%s " +
						" WHERE d.%s = ? AND %s ORDER BY m.%s COLLATE NOCASE",
						"_id",
						"_id",
						"name",
						"name",
						"print_class",
						"print_class",
						"print_class",
						"medications",
						"diagnosis_medications",
						"medication_id",
						"_id",
						"diagnosis_id",
						getPrescriptionClause(rxType),
						"name");
		return mDb.rawQuery(sql, new String[] { String.valueOf(diseaseId) });
	}

	/**
	 * "rx" keeps prescription = "1" and "otc" keeps prescription = "0". Anything else, including
	 * null (equalsIgnoreCase returns false for it), keeps rows where prescription is NULL. The
	 * class list and the by-class medication list share this clause, so they select the same rows.
	 */
	private String getPrescriptionClause(String rxType) {
		String prescriptionClause;
		if ("rx".equalsIgnoreCase(rxType)) {
			// We only want rx.
			prescriptionClause = String.format("m.%s = %s",
					"prescription", "\"1\"");
		} else if ("otc".equalsIgnoreCase(rxType)) {
			// We only want non rx.
			prescriptionClause = String.format("m.%s = %s",
					"prescription", "\"0\"");
		} else {
			// We simply want all which is not defined.
			prescriptionClause = "m." + "prescription" + " IS NULL";
		}
		return prescriptionClause;
	}

	/**
	 * Builds the Procedure the same way getDisease(long) builds a Disease: base row, then
	 * wise_contents of type 'Procedure', the society icon, and the reviewer table. Returns null
	 * when no procedure has that id.
	 */
	public Procedure getProcedure(long procedureId) {
		Procedure procedure = null;
		int theProcedureId = 0;
		Cursor cursor = mDb.query("procedure_translations",
				new String[] { "_id", "name",
				"description",
				"common_complications" }, String.format(
						"%s = ?", "_id"),
						new String[] { String.valueOf(procedureId) }, null, null, null);
		if (cursor.moveToFirst()) {
			theProcedureId = cursor.getInt(cursor
					.getColumnIndex("_id"));
			procedure = new Procedure(cursor.getInt(cursor
					.getColumnIndex("_id")), cursor.getString(cursor
							.getColumnIndex("name")), cursor.getString(cursor
									.getColumnIndex("description")), cursor.getString(cursor
											.getColumnIndex("common_complications")));
		}
		cursor.close();

		//get choosing wisely content
		String[] wisezSelectionArgs = { String.valueOf(procedureId), "Procedure" };

		// Uses the id that was passed in, not the one read from the row.
		cursor = mDb.query("wise_contents", new String[] { "content",
				"attribution_text", "medical_society_id",
				"pdf_url" }, "wiseable_id=? AND wiseable_type=?", wisezSelectionArgs, null, null,
				null);
		int choseingWisezIconId = 0;
		if (cursor.moveToFirst()) {
			String content = cursor.getString(cursor.getColumnIndex("content"));
			String attribution = cursor.getString(cursor.getColumnIndex("attribution_text"));
			choseingWisezIconId = cursor.getInt(cursor.getColumnIndex("medical_society_id"));
			String url = cursor.getString(cursor.getColumnIndex("pdf_url"));
			procedure.setDoINeedContent(content);
			procedure.setWiselyAttributionContent(attribution);
			procedure.setChoosingWiselyLink(url);
		}
		cursor.close();

		//fetch the images
		if (choseingWisezIconId > 0) {
			cursor = mDb.query("medical_societies", new String[] { "icon_file" }, "_id=?",
					new String[] { String.valueOf(choseingWisezIconId) }, null, null, null);
			if (cursor.moveToFirst()) {
				Bitmap bitmap = null;
				byte[] blob = cursor.getBlob(cursor.getColumnIndex("icon_file"));
				if (blob != null) {
					bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length);
					procedure.setChoosingWiselyIcon(bitmap);
				} else {
					procedure.setChoosingWiselyIcon(null);

				}
			}
			cursor.close();
		}

		Hashtable<String, ContentAttribution> contentAttributionTable = new Hashtable<String, ContentAttribution>();
		// Uses theProcedureId, which stays 0 when the procedure was not found, and that case is
		// then skipped by the null check.
		cursor = mDb
				.rawQuery(
						String.format(
								"select b.content_field content_field, a.name name, a.attribution_text attribution_text from content_reviewers a, content_reviews b "
								+ "where b.content_reviewable_id = %s and content_reviewable_type ='Procedure' and a._id = b.content_reviewer_id",
								theProcedureId), null);
		if (procedure != null && cursor != null && cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				contentAttributionTable
				.put(cursor.getString(
						cursor.getColumnIndex("content_field")).toLowerCase(Locale.US),
						new ContentAttribution(cursor.getString(cursor
								.getColumnIndex("name")), cursor
								.getString(cursor
										.getColumnIndex("attribution_text")), cursor
										.getString(cursor.getColumnIndex("name")).toLowerCase(Locale.US)));
			}
			procedure.setContentAttribution(contentAttributionTable);

		}
		cursor.close();
		return procedure;
	}

	/**
	 * Builds a sentence of the procedure's specialty names sorted by name, such as "A, B."; an id
	 * of zero or less, or no linked specialty, gives "".
	 */
	public String getProcedureSpecialties(long procedureId) {
		String specialty = "";

		if (procedureId > 0) {
			String sql = "SELECT ms.name"
					+ " FROM medical_specialty_translations AS ms "
					+ " JOIN medical_specialties_procedures AS msp "
					+ "ON ms._id = msp.medical_specialty_id"
					+ " WHERE msp.procedure_id = '" + procedureId + "' ORDER BY ms.name";

			Cursor cursor = mDb.rawQuery(sql, null);

			if (cursor.moveToFirst()) {
				specialty += cursor.getString(cursor
						.getColumnIndex("name"));

				while (cursor.moveToNext()) {
					specialty += ", "
							+ cursor.getString(cursor
									.getColumnIndex("name"));
				}
			}

			cursor.close();

			if (specialty.length() > 0) {
				specialty += ".";
			}
		}

		return specialty;
	}

	/**
	 * Returns specialties not marked deleted (deleted_at NULL or empty), sorted by translated
	 * name. Any SQLException still reaches the caller after the finally block closes the cursor.
	 */
	public ArrayList<MedicalSpecialty> getMedicalSpecialties()
			throws SQLException {
		Cursor cursor = null;
		ArrayList<MedicalSpecialty> specialtyList = new ArrayList<MedicalSpecialty>();

		try {
			cursor = mDb
					.rawQuery(
							"SELECT t.*, o.* FROM medical_specialties o JOIN medical_specialty_translations " +
									"t ON o._id = t._id " +
									"WHERE (o.deleted_at IS NULL OR length(o.deleted_at)=0) " +
									"ORDER BY t.name", null);

			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					// Positions 0 and 1 are the first two columns of
					// medical_specialty_translations, because t.* comes first, so that table's
					// column order decides which values are read.
					specialtyList.add(new MedicalSpecialty(cursor.getInt(0),
							cursor.getString(1), null));
				}
			}
		} catch (SQLException ex) {
			throw ex;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return specialtyList;
	}

	/**
	 * Returns a fixed set of specialties by id, keeping only those linked to at least one
	 * procedure; DISTINCT removes the repeats that the join produces for specialties with several
	 * procedures.
	 */
	public ArrayList<MedicalSpecialty> getCommonMedicalSpecialties()
			throws SQLException {
		Cursor cursor = null;
		ArrayList<MedicalSpecialty> specialtyList = new ArrayList<MedicalSpecialty>();
		try {
			String query = "SELECT distinct ms._id, ms.name "
					+ "FROM medical_specialty_translations AS ms  "
					+ "JOIN medical_specialties_procedures AS msp "
					+ "ON ms._id = msp.medical_specialty_id "
					+ "WHERE ms._id in "
					+ "( 184, 188, 191, 195, 197, 228, 242, 249, 256, 270, 273, 335, 365, 380, 1240, 456, 516, 602, 1196, 183, 1201, 1204, 1205, 1214, 1247, 1295, 1302, 1193, 202 ) "
					+ "ORDER BY ms.name";
			cursor = mDb.rawQuery(query, null);
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					specialtyList.add(new MedicalSpecialty(cursor.getInt(0),
							cursor.getString(1), null));
				}
			}
		} catch (SQLException ex) {
			throw ex;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return specialtyList;
	}

	/**
	 * Hands over the adapter's own handle; the adapter must already be assigned by init,
	 * isDatabaseReady or the completion callback.
	 */
	public SQLiteDatabase getReadableDatabase() {
		return mDatabaseAdapter.getReadableDatabase();
	}

	/**
	 * Returns null when no symptom has that id. The Symptom gets the id that was passed in, cast
	 * to int, not the one read back.
	 */
	public Symptom getSymptom(long id) {
		Symptom symptom = null;
		Cursor cursor = mDb
				.query("symptoms",
						new String[] { "_id", "name",
						"chief_complaint_id",
						"chief_complaint_id",
						"chief_complaint_name_id",
						"life_threatening",
						"msp_enabled",
						"reason_code" }, String.format("%s = ?",
								"_id"), new String[] { String.valueOf(id) },
								null, null, "name");
		if (cursor.moveToFirst()) {
			String name = cursor.getString(cursor
					.getColumnIndex("name"));
			int ccId = cursor.getInt(cursor
					.getColumnIndex("chief_complaint_id"));
			int ccNameId = cursor.getInt(cursor
					.getColumnIndex("chief_complaint_name_id"));
			boolean lifeThreatening = false;
			if (cursor.getInt(cursor
					.getColumnIndex("life_threatening")) == 1) {
				lifeThreatening = true;
			}
			boolean hasMSP = false;
			if (cursor.getInt(cursor
					.getColumnIndex("msp_enabled")) == 1) {
				hasMSP = true;
			}
			int reasonCode = cursor.getInt(cursor
					.getColumnIndex("reason_code"));
			// The cast to int keeps only the low 32 bits of the long id.
			symptom = new Symptom((int) id, name, ccId, ccNameId,
					lifeThreatening, hasMSP, reasonCode);
		}
		cursor.close();
		return symptom;
	}

	/**
	 * With several symptoms sharing the chief complaint, the first by name is returned; the
	 * Symptom stores the argument as its chief complaint id.
	 */
	public Symptom getSymptomByCcId(int id) {
		Symptom symptom = null;
		Cursor cursor = mDb
				.query("symptoms",
						new String[] { "_id", "name",
						"chief_complaint_id",
						"chief_complaint_id",
						"chief_complaint_name_id",
						"life_threatening",
						"msp_enabled",
						"reason_code" }, String.format("%s = ?",
								"chief_complaint_id"), new String[] { String.valueOf(id) },
								null, null, "name");
		if (cursor.moveToFirst()) {
			int sympId = cursor.getInt(cursor
					.getColumnIndex("_id"));
			String name = cursor.getString(cursor
					.getColumnIndex("name"));
			int ccNameId = cursor.getInt(cursor
					.getColumnIndex("chief_complaint_name_id"));
			boolean lifeThreatening = false;
			if (cursor.getInt(cursor
					.getColumnIndex("life_threatening")) == 1) {
				lifeThreatening = true;
			}
			boolean hasMSP = false;
			if (cursor.getInt(cursor
					.getColumnIndex("msp_enabled")) == 1) {
				hasMSP = true;
			}
			int reasonCode = cursor.getInt(cursor
					.getColumnIndex("reason_code"));
			symptom = new Symptom(sympId, name, id, ccNameId,
					lifeThreatening, hasMSP, reasonCode);
		}
		cursor.close();
		return symptom;
	}

	/**
	 * Among symptoms with this reason_code, taken in name order, returns the first one flagged
	 * primary_complaint = 1, or else the first by name; null when there is none.
	 */
	public Symptom getSymptomByReasonCode(int id) {
		Symptom symp_first = null;
		Symptom result = null;
		Cursor cursor = mDb.query("symptoms", new String[] { "_id", "name",
				"chief_complaint_id", "chief_complaint_id",
				"chief_complaint_name_id", "life_threatening", "msp_enabled",
				"reason_code", "primary_complaint" }, String.format("%s = ?",
						"reason_code"), new String[] { String.valueOf(id) }, null, null, "name");
		if (cursor.moveToFirst()) {
			do {
				int sympId = cursor.getInt(cursor.getColumnIndex("_id"));
				String name = cursor.getString(cursor.getColumnIndex("name"));
				int ccId = cursor.getInt(cursor.getColumnIndex("chief_complaint_id"));
				int ccNameId = cursor.getInt(cursor.getColumnIndex("chief_complaint_name_id"));
				boolean lifeThreatening = false;
				if (cursor.getInt(cursor.getColumnIndex("life_threatening")) == 1)
					lifeThreatening = true;
				boolean hasMSP = false;
				if (cursor.getInt(cursor.getColumnIndex("msp_enabled")) == 1)
					hasMSP = true;
				boolean primaryComplaint = false;
				if (cursor.getInt(cursor.getColumnIndex("primary_complaint")) == 1)
					primaryComplaint = true;
				// The argument is passed as the reason code, which equals the stored value for
				// every matched row.
				Symptom symptom = new Symptom(sympId, name, ccId, ccNameId, lifeThreatening, hasMSP, id);
				if (symp_first == null)
					symp_first = symptom;
				// The first primary complaint wins.
				if (primaryComplaint) {
					result = symptom;
					break;
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		// Without a primary complaint, fall back to the first match.
		return result == null ? symp_first : result;
	}

	/**
	 * Same precondition as getReadableDatabase: the adapter must already be assigned.
	 */
	public SQLiteDatabase getWritableDatabase() {
		return mDatabaseAdapter.getWritableDatabase();
	}

	/**
	 * Opens the database only when every check in isDatabaseReady passes; otherwise it returns
	 * false and leaves mIsOpen false.
	 */
	public boolean init() {
		boolean success = true;

		if (!isDatabaseReady()) {
			Log.v(TAG, "Database needs initialisation");
			success = false;
		} else {
			mDatabaseAdapter = DBAdapter.getInstance(mContext);
			mDb = mDatabaseAdapter.getWritableDb();
			mIsOpen = true;
		}
		return success;
	}

	/**
	 * Starts the initialization of the main database if it is not ready yet,
	 * otherwise opens it.
	 * @return success True if the database was already ready.
	 */
	public boolean initDatabase() {
		boolean success = true;

		// On the ready path, the checks in isDatabaseReady run here and then again inside init.
		if (!isDatabaseReady()) {
			// We need to init main db.
			success = false;
			Log.d(TAG, "Database is not ready - starting initialization.");
			startDatabaseInitialization();
		} else {

			// Main database is ready, init db adapter.
			init();
		}

		return success;
	}

	/**
	 * Inserts bootstrapping information into the talrilia table.
	 * @throws SQLiteException
	 */
	private void initTalriliaStatusTable() throws SQLiteException {
		String sql = String.format("SELECT COUNT(_id) as count_x FROM %s",
				"talrilia");
		// The count decides whether to seed, so an existing table keeps its values and is never
		// seeded twice.
		Cursor cursor = mDb.rawQuery(sql, null);
		cursor.moveToFirst();
		int count = cursor.getInt(cursor.getColumnIndex("count_x"));
		cursor.close();

		// Eight rows with fixed ids 1 to 8. The version, db_version and database_joined rows start
		// at 0, and doFinalDatabaseInitialization updates them in the same transaction.
		if (count < 1) {
			// We need to insert the following into talrilia table.
			ContentValues values = new ContentValues();

			values.put("_id", 1);
			values.put("key", "talrilia_version");
			values.put("value", 0);
			mDb.insert("talrilia", null, values);
			values.clear();

			values.put("_id", 2);
			values.put("key", "initial_use_date");
			// Both date rows use getCurrentDateTime's UTC format.
			values.put("value", getInitialAppUseDateTime());
			mDb.insert("talrilia", null, values);
			values.clear();

			values.put("_id", 3);
			values.put("key", "recent_update_date");
			values.put("value", getAppUpdateDate());
			mDb.insert("talrilia", null, values);
			values.clear();

			values.put("_id", 4);
			// Stores the installation id that getDeviceId later reads back.
			values.put("key", "device_id");
			values.put("value",
					TalriliaHelper.getInstallationId(mContext));
			mDb.insert("talrilia", null, values);
			values.clear();

			values.put("_id", 5);
			values.put("key", "db_version");
			values.put("value", 0);
			mDb.insert("talrilia", null, values);
			values.clear();

			values.put("_id", 6);
			values.put("key", "database_joined");
			values.put("value", 0);
			mDb.insert("talrilia", null, values);
			values.clear();

			values.put("_id", 7);
			values.put("key", "total_logs");
			values.put("value", 0);
			mDb.insert("talrilia", null, values);
			values.clear();

			values.put("_id", 8);
			values.put("key", "total_logs_sent");
			values.put("value", 0);
			mDb.insert("talrilia", null, values);
		}

	}

	/**
	 * Scores three checks: database_joined equals 1, db_version is at least 5.7, and the
	 * medications table can be queried. The database counts as complete only with all three. As a
	 * side effect, it opens the adapter and mDb whenever mIsReady is set.
	 */
	public boolean isDatabaseReady() {
		String sql;
		Cursor cursor = null;
		boolean isComplete = false;

		// While the file is missing or being rebuilt, this is false and the method returns false
		// without touching the database.
		if (mIsReady) {
			mDatabaseAdapter = DBAdapter.getInstance(mContext);
			mDb = mDatabaseAdapter.getWritableDb();
			int databaseComplete = 0;

			sql = String.format("SELECT %s FROM %s WHERE %s = '%s'",
					"value", "talrilia",
					"key",
					"database_joined");

			try {
				cursor = mDb.rawQuery(sql, null);

				// A missing row or a value other than 1 leaves the score at 0, but the checks go
				// on. With the other two passing, the score reaches only 2, so the result is
				// false.
				if (cursor.moveToFirst()) {
					databaseComplete = cursor.getInt(cursor
							.getColumnIndex("value")) == 1 ? 1
									: 0;
					Log.d(TAG, "Is database complete? - status says yes");
				}

			} catch (SQLiteException ex) {
				ex.printStackTrace();
				Log.d(TAG, String.format("Is database complete? - talrilia table says no"));
				return isComplete;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			try {
				// A version that is too old, or an unreadable one, returns false at once without
				// checking medications.
				if (isDatabaseVersionRecentEnough() == true) {
					Log.d(TAG, "Is database complete? - version appears to be up to date");
					databaseComplete++;
				} else {
					Log.d(TAG, "Is database complete? - no; version appears out of date");
					return isComplete;
				}

			} catch (SQLiteException ex) {
				Log.d(TAG, "Is database complete? - no; could not read version info");
				return isComplete;
			}
			sql = String
					.format("SELECT count(%s) FROM %s", "_id",
							"medications");
			try {
				// The point is given once rawQuery succeeds; the count itself is never read, so an
				// empty medications table still passes.
				cursor = mDb.rawQuery(sql, null);
				databaseComplete++;
				Log.d(TAG, "Is database complete? - meds says yes");
			} catch (SQLiteException ex) {
				if (cursor != null) {
					cursor.close();
				}
				Log.d(TAG, "Is database complete? - meds says not yet");
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			// For example, joined 1, version 5.7 and a readable medications table give 1 + 1 + 1 =
			// 3, so the result is true.
			if (databaseComplete == 3) {
				// Database is complete.
				isComplete = true;
			}

		}

		return isComplete;
	}

	/**
	 * @throws SQLiteException if the talrilia table is not available.
	 */
	private boolean isDatabaseVersionRecentEnough() {
		String sql = String.format("SELECT %s FROM %s WHERE %s = '%s'",
				"value", "talrilia", "key",
				"db_version");

		Cursor cursor = mDb.rawQuery(sql, null);
		try {
			if (cursor.moveToFirst()) {
				// Read as a double, so a stored "5.7" or anything higher passes and a seeded 0
				// fails; a missing row returns false.
				double dbVersionForApp = cursor.getDouble(cursor.getColumnIndex("value"));
				if (dbVersionForApp >= 5.7) {
					return true;
				}
			}
		} finally {
			cursor.close();
		}

		return false;
	}

	/**
	 * Reports only whether init opened the database; the initialization callback path does not set
	 * this flag.
	 */
	public boolean isOpen() {
		return mIsOpen;
	}

	/**
	 * Only the main database name triggers the final setup. Any name still ends in mIsReady being
	 * set and a completion broadcast, unless the final setup throws first.
	 */
	@Override
	public void onDatabaseInitializationComplete(String databaseName) {
		// We can create db adapter now after init of main db.
		if (databaseName.equals("lornetra.talrilia.db")) {
			doFinalDatabaseInitialization();
		}

		// Covers names that skipped doFinalDatabaseInitialization, which would otherwise have
		// assigned the adapter.
		if (mDatabaseAdapter == null) {
			mDatabaseAdapter = DBAdapter.getInstance(mContext);
		}
		mIsReady = true;

		// Let listeners know that the database is in place.
		Intent intent = new Intent(
				"database_initialization_complete");
		intent.putExtra("DATABASE_NAME",
				databaseName);
		// Sent after the final setup, so receivers of "database_initialization_complete" can open
		// a finished database; the database name is in the DATABASE_NAME extra.
		mContext.sendBroadcast(intent);
	}

	/**
	 * Only broadcasts "database_initialization_error" with the database name; mIsReady stays
	 * false, so the next initDatabase starts over.
	 */
	@Override
	public void onDatabaseInitializationError(String databaseName) {
		Intent intent = new Intent(
				"database_initialization_error");
		intent.putExtra("DATABASE_NAME",
				databaseName);
		mContext.sendBroadcast(intent);
	}

	/**
	 * Forwards the import progress as a broadcast carrying the name, the count so far and the
	 * total.
	 */
	@Override
	public void onUpdateDatabaseInitializationProgress(String databaseName,
			long progressCount, long progressTotal) {
		Intent intent = new Intent(
				"database_initialization_update");
		intent.putExtra("DATABASE_NAME",
				databaseName);
		intent.putExtra("DATABASE_PROGRESS_COUNT",
				progressCount);
		intent.putExtra("DATABASE_PROGRESS_TOTAL",
				progressTotal);
		mContext.sendBroadcast(intent);
	}

	/**
	 * Rebuilds the database from scratch: it releases the adapter, marks the helper not ready,
	 * deletes the old file and starts the import, whose outcome arrives through the three listener
	 * callbacks above.
	 */
	private void startDatabaseInitialization() {
		Log.d(TAG, "Initializing main database");

		// Closed before the file is deleted so no open handle refers to the old database; the
		// reference itself stays set.
		if (mDatabaseAdapter != null) {
			mDatabaseAdapter.close();
		}

		mIsReady = false;

		// Cleanup old database.
		mContext.deleteDatabase("lornetra.talrilia.db");

		// Passing this helper as the listener ties the import's end to
		// onDatabaseInitializationComplete or onDatabaseInitializationError.
		new InitMainDatabaseTask(mContext, this).execute();
	}

	/**
	 * Changes only the carrier's name, leaving specialty_type and the other columns as they are.
	 * An SQLiteException is printed and the update rolls back.
	 */
	public void updateInsuranceCarrier(InsuranceCarrier carrier) {
		// Uses the adapter's writable handle rather than mDb, so the adapter must be assigned.
		SQLiteDatabase db = mDatabaseAdapter.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("name", carrier.getName());
		db.beginTransaction();
		try {
			db.update("insurance_carriers", contentValues,
					String.format("%s = ?", "_id"),
					new String[] { String.valueOf(carrier.getId()) });
			db.setTransactionSuccessful();
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Rewrites the plan's name and its carrier id, which can move the plan to another carrier; a
	 * failure is printed and rolled back.
	 */
	public void updateInsurancePlan(InsuranceCarrierPlan plan) {
		SQLiteDatabase db = mDatabaseAdapter.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("name", plan.getName());
		contentValues.put("insurance_carrier_id",
				plan.getCarrierId());
		db.beginTransaction();
		try {
			db.update("insurance_carrier_plans", contentValues,
					String.format("%s = ?", "_id"),
					new String[] { String.valueOf(plan.getId()) });
			db.setTransactionSuccessful();
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Overwrites the stored medication's text and date columns with the object's values, so a null
	 * getter clears that column. combination, import_file_name and last_deleted_at are not
	 * written.
	 */
	public void updateMedication(Medication medication) {
		SQLiteDatabase db = mDatabaseAdapter.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		// A generic id of 0 or less leaves the stored generic link unchanged instead of clearing
		// it.
		if(medication.getGenericId()>0){
		contentValues.put("generic_medication_id", medication.getGenericId());
		}
		
		contentValues.put("created_at", medication.getCreatedAt());
		contentValues.put("deleted_at", medication.getDeletedAt());
		contentValues.put("group_name", medication.getGroupName());
		contentValues.put("how", medication.getHow());
		contentValues.put("if_i_forget", medication.getIfIForget());
		contentValues.put("meta_description",
				medication.getMetaDescription());
		contentValues.put("meta_title", medication.getMetaTitle());
		contentValues.put("other_information",
				medication.getOtherInformation());
		contentValues.put("overdose", medication.getOverdose());
		contentValues.put("precautions",
				medication.getPrecautions());

		// Empty or null is stored as NULL; "true" or "1", in any case, as 1; any other text, such
		// as "yes", as 0. This maps onto the 1, 0 and NULL values that the prescription filters
		// select.
		String prescription = medication.getPrescription();
		Integer prescriptionValue;
		if (TextUtils.isEmpty(prescription)) {
			prescriptionValue = null;
		} else if ("true".equalsIgnoreCase(prescription)
				|| "1".equalsIgnoreCase(prescription)) {
			prescriptionValue = Integer.valueOf(1);
		} else {
			// Simply insert 0 instead.
			prescriptionValue = Integer.valueOf(0);
		}

		contentValues.put("prescription", prescriptionValue);
		contentValues.put("print_class", medication.getPrintClass());
		contentValues.put("side_effects",
				medication.getSideEffects());
		contentValues.put("special_dietary",
				medication.getSpecialDietary());
		contentValues.put("storage_conditions",
				medication.getStorageConditions());
		contentValues.put("updated_at", medication.getUpdatedAt());
		contentValues.put("last_updated_at", medication.getLastUpdatedAt());
		contentValues.put("why", medication.getWhy());
		contentValues.put("name", medication.getName());
		db.beginTransaction();
		try {
			db.update("medications", contentValues,
					String.format("%s = ?", "_id"),
					new String[] { String.valueOf(medication.getId()) });
			db.setTransactionSuccessful();
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Replaces every diagnosis link of the medication with the ids in the array, in one
	 * transaction. An empty array removes all links. A JSONException from a malformed entry rolls
	 * back everything, leaving the old links in place.
	 */
	public void updateMedicationForDiagnoses(JSONArray diagnoses,
			Medication medication) throws JSONException {
		SQLiteDatabase db = getWritableDatabase();
		String deleteSql = String
				.format("DELETE FROM %s WHERE %s = ?",
						"diagnosis_medications",
						"medication_id");
		String insertSql = String
				.format("INSERT INTO %s (%s, %s) VALUES (?, ?)",
						"diagnosis_medications",
						"diagnosis_id",
						"medication_id");
		Log.d(TAG, String.format(
				"Updating medication diagnoses for %s, %s",
				diagnoses, medication));
		try {
			db.beginTransaction();
			// Deleting first means the final links are exactly the ones in the array, with no
			// leftover rows.
			db.execSQL(deleteSql, new Long[] { Long.valueOf(medication.getId()) });
			for (int i = 0; i < diagnoses.length(); i++) {
				JSONObject jsonObject = diagnoses.getJSONObject(i);
				// Each array element must be an object with a numeric "id"; for example,
				// [{"id":12},{"id":40}] inserts two rows.
				db.execSQL(insertSql, new Long[] { Long.valueOf(jsonObject.getLong("id")),
						Long.valueOf(medication.getId()) });
			}
			db.setTransactionSuccessful();
		} finally {
			// Commits only when setTransactionSuccessful was reached; otherwise the delete and all
			// inserts are undone.
			db.endTransaction();
		}
	}

}
