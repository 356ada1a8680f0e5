/*
 * Downloads medication change pages from a web service into temporary files, deletions first and
 * then updates, and records in preferences that processing is needed. Inputs are the last-update
 * timestamp and the counts of deleted and updated medications. Each count is split into pages of
 * 25, and page p is fetched gzipped and decompressed into a uniquely named file under an app
 * directory. Runs share the lock from LockableAsyncTask, and a lock older than two hours can be
 * overridden. A result of -1 means every page was saved; 1 means cancellation or an I/O failure.
 */
package com.lornetra.talriLia.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lornetra.talriLia.common.NonDbConstants;
import com.lornetra.talriLia.common.util.FileUtil;
import com.lornetra.talriLia.common.util.RemoteUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Date;

public class MedicationsUpdateDownloadTask extends LockableAsyncTask<String, Integer, Integer> {
    private static final String TAG = MedicationsUpdateDownloadTask.class.getSimpleName();

    /**
     * Page sizes serve both to compute page counts and as per_page in the request.
     */
    private static final int UPDATES_PAGE_SIZE = 25;
    private static final int DELETES_PAGE_SIZE = 25;

    private int mMedicationsToUpdate;
    private int mMedicationsToDelete;
    private Context mContext;

    public MedicationsUpdateDownloadTask(Context context) {
        this.mContext = context;
    }

    @Override
    protected Integer doInBackground(String... params) {
        Integer totalResultCount;
        int pageCount;

        if (this.isCancelled()) {
            return 1;
        }

        // params[0] is the last-update timestamp, URL-encoded for the query; params[1] and
        // params[2] are the delete and update counts, and parseInt throws on non-numeric text.
        String lastUpdated = URLEncoder.encode(params[0]);
        this.mMedicationsToDelete = Integer.parseInt(params[1]);

        if (this.mMedicationsToDelete > 0) {
            // Rounds up: for example, 60 deletions at 25 per page gives ceil(2.4) = 3 pages.
            pageCount = (int) Math.ceil(this.mMedicationsToDelete / (float) DELETES_PAGE_SIZE);
            Log.d(
                    TAG,
                    String.format(
                            "Expect %d deletion page(s) of size %s",
                            pageCount,
                            DELETES_PAGE_SIZE
                    )
            );

            for (int p = 1; p <= pageCount; p++) {
                File deletesBaseDir = FileUtil.getAppDir(mContext, "deletes");

                try {
                    // The prefix carries page and total, for example DELETE-2_3-, and
                    // createTempFile appends a unique suffix, so repeated runs do not overwrite
                    // earlier files.
                    File deletesFile = File.createTempFile(String.format("DELETE-%s_%s-", p, pageCount), "", deletesBaseDir);
                    RemoteUtil.decompressUriToFile(
                        String.format(
                        "%s?last_deleted_since=%s&gzip=true&page=%s&per_page=%s",
                        NonDbConstants.webservice.MEDICATIONS_UPDATE_SERVICE_URL,
                        lastUpdated,
                        p,
                        DELETES_PAGE_SIZE
                    ),
                    deletesFile
                    );
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    // A failed page ends the task with status 1; nothing here removes pages
                    // already written.
                    return 1;
                }
            }
        }

        this.mMedicationsToUpdate = Integer.parseInt(params[2]);
        if (this.mMedicationsToUpdate > 0) {
            pageCount = (int) Math.ceil(this.mMedicationsToUpdate / (float) UPDATES_PAGE_SIZE);
            Log.d(
                    TAG,
                    String.format(
                            "Expect %d update page(s) of size %s",
                            pageCount,
                            UPDATES_PAGE_SIZE
                    )
            );

            for (int p = 1; p <= pageCount; p++) {
                File updatesBaseDir = FileUtil.getAppDir(mContext, "updates");
                try {
                    // Update pages go under the updates directory with an UPDATE- prefix.
                    File deletesFile = File.createTempFile(String.format("UPDATE-%s_%s-", p, pageCount), "", updatesBaseDir);
                    RemoteUtil.decompressUriToFile(
                           String.format(
                           "%s?last_updated_since=%s&gzip=true&page=%s&per_page=%s",
                           NonDbConstants.webservice.MEDICATIONS_UPDATE_SERVICE_URL,
                           lastUpdated,
                           p,
                           UPDATES_PAGE_SIZE
                    ),
                    deletesFile
                );
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    return 1;
                }
            }
        }

        // -1 signals that all pages were downloaded; onPostExecute updates preferences only for
        // that value.
        totalResultCount = -1;
        return totalResultCount;
    }

    @Override
    protected void onPreExecute() {
        if (this.isLocked()) {
            // Another holder's lock is overridden only when it looks stale; otherwise the method
            // returns without incrementing, and mLock stays 0.
            if (this.isWedged()) {
                LockableAsyncTask.forceUnlock();
            } else {
                return;
            }
        }
        this.mLock = this.lock();
    }

    /**
     * Determine if a lock is left on the current process because the last update is two hours or more old.
     * @return true if more than two hours old, otherwise false
     */
    private boolean isWedged() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // the last update is stored in seconds
        double lastUpdate = Double.parseDouble(preferences.getString(
                "last_medications_update", "0"));
        // Compares seconds since last_medications_update with 7200. For example, a value written
        // at 1000 s is stale after 8200 s, and a missing preference reads as 0, so it counts as
        // wedged.
        return ((new Date().getTime() / 1000.0) - lastUpdate) > (60 * 60 * 2);
    }

    @Override
    protected void onCancelled() {
        this.unlock();
    }

    @Override
    protected void onPostExecute(Integer downloadStatus) {
        if (downloadStatus == -1) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            int updateNeeded = preferences.getInt("medications_update_processing_needed", 0);
            SharedPreferences.Editor prefsEditor = preferences.edit();
            // Whole seconds as a double string, for example 1234.0, which isWedged parses back
            // with parseDouble.
            String updateTimestamp = String.valueOf((double) (System.currentTimeMillis() / 1000));
            prefsEditor.putString("last_medications_update", updateTimestamp);
            // Pending counts are reset because their pages are now on disk.
            prefsEditor.putInt("medications_to_update", 0);
            prefsEditor.putInt("medications_to_delete", 0);

            if ((mMedicationsToUpdate > 0) || (mMedicationsToDelete > 0)) {
                // Increments a counter rather than setting a flag, so downloads made before
                // processing accumulate; for example, 1 becomes 2.
                prefsEditor.putInt("medications_update_processing_needed", ++updateNeeded);
            }
            prefsEditor.apply();
            // Re-read only for the log; apply updates the in-memory preferences at once, so the
            // new value is visible.
            updateNeeded = preferences.getInt("medications_update_processing_needed", 0);
            Log.d(
                TAG,
                String.format(
                    "Wrote meds update count: %s",
                    updateNeeded
                )
            );
        }
        // Unlocks for every result, including failures.
        this.unlock();
    }
}
