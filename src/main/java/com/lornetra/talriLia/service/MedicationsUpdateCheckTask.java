package com.lornetra.talriLia.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lornetra.talriLia.common.NonDbConstants;
import com.lornetra.talriLia.common.util.ProgressListener;
import com.lornetra.talriLia.common.util.RemoteUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Locale;

/**
 * Asks the web service how many medications were deleted and updated since a time, storing the
 * counts in preferences.
 */
public class MedicationsUpdateCheckTask extends LockableAsyncTask<Double, Void, Integer> {
    private static final String TAG = MedicationsUpdateCheckTask.class.getSimpleName();

    private Context mContext;
    private ProgressListener mListener;
    private int mDeletedCount = 0;
    private int mUpdatedCount = 0;

    public MedicationsUpdateCheckTask(Context context, ProgressListener listener) {
        this.mContext = context;
        this.mListener = listener;
    }

    public void kill() {
        Log.d(TAG, "I am killed! Waily!");
        this.cancel(true);
    }

    /**
     * Check with the web service how many medications were deleted and updated since a given time.
     * @param timestamps the first element is the time to check from; it is used for both the
     * deletes and the updates query
     * @return the number of rows required to be retrieved, 0 if cancelled, or -1 on error
     */
    @Override
    protected Integer doInBackground(Double... timestamps) {
        int totalResultCount;
        try {
            // Locale.US keeps a dot as decimal separator, e.g. 1400000000.5 becomes
            // "1400000000.500".
            String lastDate = String.format(Locale.US, "%.3f", timestamps[0]);
            String deletionCountURL = String.format(
                    "%s?last_deleted_since=%s",
                    NonDbConstants.webservice.MEDICATIONS_UPDATE_CHECK_SERVICE_URL,
                    lastDate
            );
            Log.i(TAG, String.format("Checking deleted meds as of %s, at %s", lastDate, deletionCountURL));

            if (this.isCancelled()) {
                return 0;
            }

            String deletedResult = RemoteUtil.readUrl(deletionCountURL);
            try {
                // A non-numeric reply leaves the count at its previous value, 0 for a new task.
                this.mDeletedCount = Integer.parseInt(deletedResult);
            } catch (NumberFormatException nfe) {
                // i believe this means an invalid result came from the webservice
            }

            if (this.isCancelled()) {
                return 0;
            }

            String updatesCountURL = String.format(
                    "%s?last_updated_since=%s",
                    NonDbConstants.webservice.MEDICATIONS_UPDATE_CHECK_SERVICE_URL,
                    lastDate
            );
            Log.i(TAG, String.format("Checking updated meds as of %s, at %s", lastDate, updatesCountURL));

            if (this.isCancelled()) {
                return 0;
            }

            String updatedResult = RemoteUtil.readUrl(updatesCountURL);
            try {
                this.mUpdatedCount = Integer.parseInt(updatedResult);
            } catch (NumberFormatException nfe) {
                // i believe this means an invalid result came from the webservice
            }

            if (this.isCancelled()) {
                return 0;
            }

            totalResultCount = this.mDeletedCount + this.mUpdatedCount;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            totalResultCount = -1;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            totalResultCount = -1;
        } catch (Exception e) {
            e.printStackTrace();
            totalResultCount = -1;
        }
        return totalResultCount;
    }

    @Override
    protected void onPreExecute() {
        // When another task holds the lock this one cancels, yet still takes a lock that
        // onCancelled then releases.
        if (this.isLocked()) {
            this.cancel(true);
        }
        this.mLock = this.lock();
    }

    @Override
    protected void onCancelled() {
        this.unlock();
        this.mListener.onProgressCancel();
    }

    /**
     * Store the counts of rows to be updated and deleted in the preferences and notify the listener.
     * @param totalResultCount the number of rows required to be retrieved
     */
    @Override
    protected void onPostExecute(Integer totalResultCount) {
        if (!this.isCancelled()) {
            Log.i(TAG, String.format("Total deletes+updates: %d", totalResultCount));
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            SharedPreferences.Editor prefsEditor = preferences.edit();

            // set "medication update available" in shared preferences if update needed
            boolean updateNeeded = (totalResultCount > 0);
            prefsEditor.putBoolean("medications_update_needed", updateNeeded);
            prefsEditor.putInt("medications_to_update", mUpdatedCount);
            prefsEditor.putInt("medications_to_delete", mDeletedCount);
            // The check time is recorded only after a successful query, so a failed check is
            // retried from the same time.
            if (totalResultCount != -1) {
                prefsEditor.putString(
                        "last_medications_check",
                        String.valueOf((double) (System.currentTimeMillis() / 1000))
                );
            }
            prefsEditor.apply();
            Log.d(
                TAG,
                String.format(
                        "Wrote update_needed=%s to prefs",
                        updateNeeded
                )
            );
            this.unlock();
            if (totalResultCount != -1) {
                this.mListener.onProgressComplete();
            } else {
                this.mListener.onProgressCancel();
            }
        }
    }
}
