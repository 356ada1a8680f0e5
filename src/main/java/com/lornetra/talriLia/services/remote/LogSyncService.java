package com.lornetra.talriLia.services.remote;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lornetra.talriLia.common.util.TalriliaHelper;
import com.lornetra.talriLia.common.util.TalriliaHttpClient;
import com.lornetra.talriLia.common.util.TalriliaJSONHelper;
import com.lornetra.talriLia.log.AnalyticsLogEntry;
import com.lornetra.talriLia.log.AnalyticsProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background service that uploads analytics logs one session at a time on a worker thread, with
 * each run limited to about 15 seconds.
 */
public class LogSyncService extends Service {

    private static final String TAG = LogSyncService.class.getSimpleName();

    private Runnable myTask;
    private TalriliaHttpClient mHttpClient;

    /**
     * Set true when a task starts and false when it ends or the service is destroyed; the upload
     * loop checks it so it can stop early.
     */
    public static boolean sIsRunning = false;

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onDestroy() {
        // The analytics_service_active flag is cleared in talrilia.settings when the service goes
        // away.
        SharedPreferences settings = getSharedPreferences(
                "talrilia.settings", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("analytics_service_active", false);
        editor.apply();

        sIsRunning = false;

        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // A null intent or missing extras is replaced by an empty bundle, so
        // force_open_logs_closed defaults to false.
        Bundle myArguments = intent == null ? null : intent.getExtras();
        if (myArguments == null) {
            myArguments = new Bundle();
        }

        startServiceTask(myArguments);
    }

    private void startServiceTask(Bundle arguments) {
        sIsRunning = true;
        myTask = new TransmitTask(this, arguments.getBoolean("force_open_logs_closed", false));
        // Each start spawns a new thread; run() is synchronized on its own task instance, so two
        // starts can run at the same time.
        new Thread(myTask).start();
    }

    private class TransmitTask implements Runnable
    {
        private long mStartTime;
        private Context mContext;
        private boolean mForceOpenLogsClosed;

        public TransmitTask(Service s, boolean forceOpenLogsClosed) {
            mContext = s;
            mForceOpenLogsClosed = forceOpenLogsClosed;
        }

        /**
         * Matches rows whose session_id is an empty string or NULL and assigns them the current
         * session id.
         */
        private void fixMissingSessionIds() {
            // assigns the current session id to logs that are missing one
            String currentSessionId = TalriliaHelper.getSessionId();
            ContentValues cv = new ContentValues();
            cv.put("session_id", currentSessionId);
            getContentResolver().update(
                    AnalyticsProvider.CONTENT_URI,
                    cv,
                    String.format("%s = ? or %s IS NULL",
                            "session_id",
                            "session_id"),
                    new String[] {""});
        }

        /**
         * With no selection, every row in CONTENT_URI is marked closed.
         */
        private void forceOpenLogsClosed() {
            Log.d(TAG, String.format("Force-closing open logs.."));
            ContentValues cv = new ContentValues();
            cv.put("is_closed", "1");
            LogSyncService.this.getContentResolver().update(
                    AnalyticsProvider.CONTENT_URI,
                    cv,
                    null,
                    null);
        }

        /**
         * One row per pending session, ordered by timestamp, so the oldest sessions are uploaded
         * first.
         */
        private Cursor getPendingLogSessions() {
            return LogSyncService.this.getContentResolver().query(
                    AnalyticsProvider.PENDING_LOGS_URI,
                    new String[] {"session_id"},
                    null,
                    null,
                    "timestamp");
        }

        private List<AnalyticsLogEntry> getSessionData(String session) {
            List<AnalyticsLogEntry> entries = new ArrayList<AnalyticsLogEntry>();

            Cursor c = LogSyncService.this.getContentResolver().query(
                    AnalyticsProvider.PENDING_LOGS_URI,
                    new String[] {
                            "rowid AS _id",
                            "session_id",
                            "timestamp",
                            "action",
                            "action_id",
                            "subaction",
                            "query"
                    },
                    String.format("%s = ?", "session_id"),
                    new String[] {session},
                    "timestamp");
            while (c.moveToNext()) {
                long id = c.getLong(0);
                String sessionId = c.getString(1);
                String timestamp = c.getString(2);
                String action = c.getString(3);
                long actionId = c.getLong(4);
                String subAction = c.getString(5);
                String query = c.getString(6);

                entries.add(new AnalyticsLogEntry(
                        id, timestamp, sessionId, action, actionId, subAction, query));
            }
            c.close();
            return entries;
        }

        private boolean isOkToUploadData() {
            boolean okToUpload = true;

            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                Log.i(TAG, String.format("No connectivity manager found; data upload disabled"));
                okToUpload = false;
            }
            else if (!cm.getBackgroundDataSetting()) {
                Log.i(TAG, String.format("Background data is disabled; data upload disabled"));
                okToUpload = false;
            }
            else if (!isConnectedToNetwork(cm)) {
                Log.i(TAG, String.format("No network connection found; data upload disabled"));
                okToUpload = false;
            }
            else if (isNetworkRoaming(cm)) {
                Log.i(TAG, String.format("Network is roaming; data upload disabled"));
                okToUpload = false;
            }

            return okToUpload;
        }

        /**
         * True once more than 15000 ms have passed since run() started.
         */
        private boolean isOutOfTime() {
            return System.currentTimeMillis() - mStartTime > 15000L;
        }

        private void logStartTime(long time) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("log_uploader_start_time", time);
            editor.apply();
        }

        private void logStopTime(long time) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("log_uploader_stop_time", time);
            editor.apply();
        }

        /**
         * The ids returned by postLog are ignored; every row in the session is marked uploaded,
         * including rows added after the read.
         */
        private void markSessionAsUploaded(String session, long[] ids) {
            ContentValues cv = new ContentValues();
            cv.put("is_uploaded", "1");
            getContentResolver().update(
                    AnalyticsProvider.CONTENT_URI,
                    cv,
                    String.format("%s = ?",
                            "session_id"),
                    new String[] {session});
        }

        private void purgeUploadedSessions() {
            Log.d(TAG, String.format("Purging uploaded sessions.."));
            getContentResolver().delete(
                    AnalyticsProvider.CONTENT_URI_ALL,
                    String.format("%s = ?",
                            "is_uploaded"),
                    new String[] {"1"});
        }

        private void removeStartTime() {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("log_uploader_start_time");
            editor.apply();
        }

        @Override
        public synchronized void run() {
            if (mHttpClient == null) {
                mHttpClient = new TalriliaHttpClient();
            }

            sIsRunning = true;
            mStartTime = System.currentTimeMillis();
            try {
                logStartTime(mStartTime);
                Log.d(TAG, String.format("Starting log service at %s", mStartTime));

                if (mForceOpenLogsClosed) forceOpenLogsClosed();

                purgeUploadedSessions();

                fixMissingSessionIds();

                trimLargeData();

                uploadPendingSessions();

                Log.d(TAG, String.format("Log service complete"));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                removeStartTime();
                logStopTime(System.currentTimeMillis());
                sIsRunning = false;
            }
        }

        /**
         * Only when there are more than 2000 rows, logs from one month ago or earlier are deleted.
         * The row count itself is not limited, so more than 2000 recent rows can remain.
         */
        private void trimLargeData() {
            Cursor c = LogSyncService.this.getContentResolver().query(
                    AnalyticsProvider.CONTENT_URI_ALL,
                    new String[] { "rowid AS _id" },
                    null,
                    null,
                    null);

            // For example, 2500 rows run on March 15 deletes everything timestamped on or before
            // February 15.
            if (c.getCount() > 2000) {
                Date date = new Date();
                date.setMonth(date.getMonth() - 1);
                Log.d(TAG, String.format("Number of logs %s exceeds max %s, trimming older than %s.",
                        c.getCount(), 2000, date));
                String formattedDate = TalriliaHelper.getFormattedDateForLogs(date);
                getContentResolver().delete(
                        AnalyticsProvider.CONTENT_URI_ALL,
                        String.format("%s <= ?",
                                "timestamp"),
                        new String[] { formattedDate });
            }
            c.close();
        }

        private void uploadLogData() {
            Log.d(TAG, String.format("Starting log upload"));

            Cursor c = getPendingLogSessions();
            if (c.getCount() == 0) {
                Log.d(TAG, "No logs to upload");
                c.close();
                return;
            }

            boolean moreToRead = true;
            c.moveToFirst();
            // The loop stops at the end of the cursor, at the time limit, or when sIsRunning goes
            // false; remaining sessions stay pending for the next run.
            while (moreToRead && !isOutOfTime() && sIsRunning) {
                uploadLogSession(c.getString(0));
                c.moveToNext();
                moreToRead = !c.isAfterLast();
            }
            c.close();

            Log.d(TAG, String.format("Completed log upload"));
        }

        /**
         * A JSON or HTTP failure, or a reply without the logged ids, leaves the session unmarked,
         * so it is retried on a later run.
         */
        private void uploadLogSession(String session) {
            List<AnalyticsLogEntry> entries = getSessionData(session);

            try {
                JSONArray arr = TalriliaJSONHelper.convertLogsToJSONArray(entries);
                JSONObject obj = TalriliaJSONHelper.prepareLogJsonForUpload(arr, getApplicationContext());
                long[] ids = mHttpClient.postLog(mContext, "https://tracker.example/clickstream-logger.php", obj);
                // No ids back (refused or unreadable reply): the session stays pending.
                if (ids != null) {
                    markSessionAsUploaded(session, ids);
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            } catch (HttpException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        private void uploadPendingSessions() {
            // Upload is skipped when there is no connectivity manager, background data is off,
            // there is no connection, or the network is roaming.
            if (isOkToUploadData()) {
                try {
                    uploadLogData();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    LogSyncService.this.stopSelf();
                }
            }
        }
    }

    private boolean isConnectedToNetwork(ConnectivityManager cm) {
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private boolean isNetworkRoaming(ConnectivityManager cm) {
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isRoaming();
    }
}
