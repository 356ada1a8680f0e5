/*
 * Applies queued medication changes from JSON files in the app's files directory to the local
 * database as a background task. onPreExecute collects batch files from the "updates" and
 * "deletes" folders, and doInBackground first reads every file once to size the progress total. It
 * then applies all update files, oldest first, followed by all delete files, removing each file
 * once it has been applied. A JSON error in a file deletes that file and ends the run with result
 * 1, and onPostExecute then rolls the stored check timestamps back to the newest database row and
 * cancels the listener. Result -1 instead decrements a pending-work counter in preferences and
 * reports completion.
 */
package com.lornetra.talriLia.services.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.lornetra.talriLia.common.util.JsonUtil;
import com.lornetra.talriLia.common.util.ProgressListener;
import com.lornetra.talriLia.db.DBHelper;
import com.lornetra.talriLia.model.Medication;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MedicationsUpdateService extends AsyncTask<Void, Integer, Integer> {
    private static final String TAG = MedicationsUpdateService.class.getSimpleName();
    /**
     * Used as a modulus on the running entry count; with 1, counter % 1 is always 0, so every
     * entry publishes progress.
     */
    private static final int PROGRESS_THRESHOLD = 1;  // fire 1 progress update at a time
    /**
     * Delete batches found by onPreExecute; this is a hash set, so the order in which they are
     * processed is unspecified.
     */
    private Set<File> mDeleteFiles = new HashSet<File>();
    /**
     * Update batches ordered oldest modification time first. On equal times the paths compare in
     * reverse, so two distinct files never compare as 0 and both stay in the set; for example,
     * /u/A and /u/B both modified at 100 are ordered B, then A.
     */
    private SortedSet<File> mUpdateFiles = new TreeSet<File>(new Comparator<File>() {
        @Override
        public int compare(File lhs, File rhs) {
            // sort by file last modified date, asc.  Since the purpose is to walk through files in order of date,
            // we can use the fact that the second comparison is 0 on identical string to reliably sort.
            return lhs.lastModified() < rhs.lastModified() ? -1 :
                    lhs.lastModified() > rhs.lastModified() ? 1 : rhs.getAbsolutePath().compareTo(lhs.getAbsolutePath());
        }
    });
    private DBHelper mDbHelper;
    private Context mContext;
    private ProgressListener mListener;
    /**
     * Sum of entries across all batch files, computed in doInBackground before any entry is
     * applied and used as the denominator of per-entry progress.
     */
    private int mTotal;

    /**
     * Creates and initializes its own DBHelper, which all database work in this task goes through.
     */
    public MedicationsUpdateService(Context context, ProgressListener listener){
        mListener = listener;
        mContext = context;
        mDbHelper = new DBHelper(context);
        mDbHelper.init();
    }

    private void deleteMedication(int id) {
        mDbHelper.deleteMedication(id);
    }

    @Override
    protected Integer doInBackground(Void... params) {
        try {
            // counter carries across all files, so progress runs from 1 up to mTotal; for example,
            // update files of 3 and 2 entries publish 1 to 3 and then 4 to 5.
            int counter = 0;

            // Compute total number of entries processed
            int i = 0;
            // This first pass parses each file fully just to count its entries, so every file is
            // read twice; its progress callbacks report files counted rather than entries.
            for (File file : mUpdateFiles) {
                mTotal += getFileCount(file);
                mListener.onPublishProgress(++i, mUpdateFiles.size());
            }

            for (File file : mDeleteFiles) {
                mTotal += getFileCount(file);
                mListener.onPublishProgress(++i, mDeleteFiles.size());
            }

            Log.d(TAG, "Processing updates");
            for (File file : mUpdateFiles) {
                Log.d(TAG, String.format("Processing updates in %s..", file.getName()));
                counter += processUpdates(file, counter);
                Log.d(TAG, String.format("Deleting updates file %s", file.getName()));
                // A file is removed only after all its entries are applied; a parse failure throws
                // before this line, and the processing method has already deleted the bad file.
                file.delete();
            }

            Log.d(TAG, "Processing deletions");
            // Deletes run after all updates, so a medication both updated and deleted in the same
            // run ends up deleted.
            for (File file : mDeleteFiles) {
                Log.d(TAG, String.format("Processing deletes in %s..", file.getName()));
                counter += processDeletes(file, counter);
                Log.d(TAG, String.format("Deleting deletes file %s", file.getName()));
                file.delete();
            }

            return -1;
        } catch (JSONException e) {
            e.printStackTrace();
            return 1;
        } catch (IOException e) {
            e.printStackTrace();
            return 1;
        }
    }

    /**
     * Counts the top-level array entries. An unparsable file is deleted before the exception
     * propagates, so the next run does not read it again; an IOException passes through without
     * deleting the file.
     */
    private int getFileCount(File file) throws IOException, JSONException {
        try {
            return JsonUtil.fileToJsonArray(file).length();
        } catch (JSONException e) {
            if (file.exists()) {
                file.delete();
            }
            throw e;
        }
    }

    @Override
    public void onPostExecute(Integer result) {
        // -1 is the success code from doInBackground.
        if(result == -1) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            // Decrements, by one per successful run, a stored count of pending update runs; a
            // missing key is read as 0.
            int meds = prefs.getInt("medications_update_processing_needed", 0);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("medications_update_processing_needed", meds - 1);
            editor.apply();

            mListener.onProgressComplete();
        } else {
            // Any failure rolls the stored update timestamps back before the listener is told the
            // run was cancelled.
            resetLastGoodUpdateTimestamp();
            mListener.onProgressCancel();
        }
    }

    @Override
    public void onPreExecute() {
        try {
            File dir = new File(mContext.getFilesDir(), "deletes");
            if(!dir.exists())
                dir.mkdirs();

            // A file with the fixed name deletes.txt is renamed to a unique DELETE-prefixed temp
            // name, so the batch has a distinct name and the fixed name becomes free again; files
            // renamed on earlier runs are picked up as they are.
            for (File file : dir.listFiles()) {
                if (file.getName().equals("deletes.txt")) {
                    File f = File.createTempFile("DELETE", "", dir);
                    file.renameTo(f);
                    file = f;
                }
                // exists is checked on the file variable, which may now point to the renamed
                // target.
                if (file.exists()) {
                    mDeleteFiles.add(file);
                }
            }

            File updates = new File(mContext.getFilesDir(), "updates");
            if(!updates.exists())
                updates.mkdirs();

            // Handled the same way as the deletes folder, with UPDATE-prefixed names for
            // updates.txt.
            for (File file : updates.listFiles()) {
                if (file.getName().equals("updates.txt")) {
                    File f = File.createTempFile("UPDATE", "", updates);
                    file.renameTo(f);
                    file = f;
                }
                if (file.exists()) {
                    mUpdateFiles.add(file);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each entry must be an object whose medication object holds an integer id. Any entry missing
     * these deletes the whole file and aborts, while entries before it have already been removed
     * from the database. Returns the entry count so the caller can advance its running count.
     */
    private int processDeletes(File file, int counter) throws JSONException, IOException {
        JSONArray array;

        try {
            array = JsonUtil.fileToJsonArray(file);
        } catch (JSONException e) {
            if (file.exists()) {
                file.delete();
            }

            throw e;
        } catch (IOException e) {
            if (file.exists()) {
                file.delete();
            }

            throw e;
        }

        for(int i=0;i<array.length();i++) {
            int id;
            try {
                JSONObject deleteObject = array.getJSONObject(i);
                JSONObject medication = deleteObject.getJSONObject("medication");
                id = medication.getInt("id");
            } catch (JSONException e) {
                if (file.exists()) {
                    file.delete();
                }

                throw e;
            }
            deleteMedication(id);

            // Post-increment: the check uses the old count and the published value is the new one,
            // so the first entry reports 1.
            if(counter++%PROGRESS_THRESHOLD == 0) {
                mListener.onPublishProgress(counter, mTotal);
            }

        }
        return array.length();
    }

    /**
     * Processes a json file
     * @param file file containing json updates
     * @return total number of updates
     */
    private int processUpdates(File file, int counter) throws JSONException, IOException {
        JSONArray medications;

        try {
            medications = JsonUtil.fileToJsonArray(file);
        } catch (JSONException e) {

            if (file.exists()) {
                file.delete();
            }

            throw e;
        } catch (IOException e) {
            if (file.exists()) {
                file.delete();
            }

            throw e;
        }

        // Follows the same failure rule as processDeletes: a bad entry deletes the file and throws
        // after the earlier entries were already saved.
        for(int i=0;i<medications.length();i++) {
            JSONObject medication;
            try {
                medication = medications.getJSONObject(i).getJSONObject("medication");
            } catch (JSONException e) {
                if (file.exists()) {
                    file.delete();
                }

                throw e;
            }
            updateMedication(medication);

            if(counter++%PROGRESS_THRESHOLD == 0) {
                mListener.onPublishProgress(counter, mTotal);
            }
        }
        return medications.length();
    }

    /**
     * Resets the stored medication update timestamps to the newest "last_updated_at" value in the database,
     * so that updates after the last good state are processed again.
     */
    private void resetLastGoodUpdateTimestamp() {
        // Takes the newest last_updated_at row. If the medications table is empty, no value is
        // read and the stored timestamps are cleared.
        SQLiteDatabase qdb = mDbHelper.getReadableDatabase();
        // Descending order with limit 1 returns only the newest row; only column 1,
        // last_updated_at, is read.
        Cursor cursor = qdb.query("medications", new String[]{"_id", "last_updated_at"}, null, null, null, null,
                String.format("%s DESC", "last_updated_at"), "1");

        String value = null;
        try {
            if (cursor.moveToFirst()) {
                value = cursor.getString(1);
            }
        } finally {
            cursor.close();
        }

        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        // Both the check timestamp and the update timestamp get the same value.
        prefs.putString("last_medications_check", value);
        prefs.putString("last_medications_update", value);
        prefs.apply();

        Log.d(TAG, String.format("Corrupted file detected; reset meds update to last good timestamp %s", value));
    }

    private void updateMedication(JSONObject medication) throws JSONException {
        // id is required; a missing or non-integer id throws JSONException and fails the whole
        // file.
        int id = medication.getInt("id");
        // optString gives an empty string when the key is missing; both that and the literal text
        // null mean the medication is not deleted.
        String lastDeletedAt = medication.optString("last_deleted_at");
        // A deleted entry is only logged: it neither creates nor removes a database row.
        if (!TextUtils.isEmpty(lastDeletedAt) && !lastDeletedAt.equalsIgnoreCase("null")) {
            // This element contains update information and it has been deleted at the given date.
            Log.d(TAG, String.format("Encountered deleted medication in update, with ID %s, deleted at = '%s'",
                    id, lastDeletedAt));
        } else {
            // This element contains update information but hasn't been deleted.
            Medication med = mDbHelper.getMedication(id);
            // An unknown id gets a new row created with just the name, before the remaining fields
            // are copied onto it.
            if(med == null) {
                String name = medication.optString("name");
                Log.d(TAG, String.format("Adding new medication with id %s, name = '%s'", id, name));
                med = mDbHelper.createMedication(id, name);
            }

            // Only set generic ID if the input is valid.
            if(medication.has("generic_medication_id")) {
                try {
                    // A value that cannot be read as a long is ignored, keeping the existing
                    // generic ID.
                    med.setGenericId(medication.getLong("generic_medication_id"));
                } catch(JSONException e) {}
            }

            // Each field is overwritten only when its key is present, so a partial update keeps
            // the stored values of the keys it omits.
            if(medication.has("created_at")) med.setCreatedAt(medication.getString("created_at"));
            if(medication.has("how")) med.setHow(medication.getString("how"));
            if(medication.has("group_name")) med.setGroupName(medication.getString("group_name"));
            if(medication.has("if_i_forget")) med.setIfIForget(medication.getString("if_i_forget"));
            if(medication.has("meta_description")) med.setMetaDescription(medication.getString("meta_description"));
            if(medication.has("meta_title")) med.setMetaTitle(medication.getString("meta_title"));
            if(medication.has("name")) med.setName(medication.getString("name"));
            if(medication.has("other_information")) med.setOtherInformation(medication.getString("other_information"));
            if(medication.has("overdose")) med.setOverdose(medication.getString("overdose"));
            if(medication.has("precautions")) med.setPrecautions(medication.getString("precautions"));
            if(medication.has("prescription")) med.setPrescription(medication.getString("prescription"));
            if(medication.has("special_dietary")) med.setSpecialDietary(medication.getString("special_dietary"));
            if(medication.has("side_effects")) med.setSideEffects(medication.getString("side_effects"));
            if(medication.has("storage_conditions")) med.setStorageConditions(medication.getString("storage_conditions"));
            if(medication.has("updated_at")) med.setUpdatedAt(medication.getString("updated_at"));
            if(medication.has("last_updated_at")) med.setLastUpdatedAt(medication.getString("last_updated_at"));
            if(medication.has("why")) med.setWhy(medication.getString("why"));
            Log.d(TAG, String.format("Update has diagnoses?", medication.has("diagnoses")));
            if(medication.has("diagnoses")) {
                Log.d(TAG, String.format("Update diagnoses: ", medication.getJSONArray("diagnoses")));
                mDbHelper.updateMedicationForDiagnoses(medication.getJSONArray("diagnoses"), med);
            }

            // Persists the accumulated field changes; without this call the setters only change
            // the in-memory object.
            mDbHelper.updateMedication(med);
        }
    }
}
