/*
 * An end-to-end test of the medication update against the stub server, in three AsyncTasks run one
 * after another. MedicationsUpdateCheckTask counts the changes since a time and writes the counts
 * to the default shared preferences. MedicationsUpdateDownloadTask takes those counts and writes
 * pages into files/updates and files/deletes. MedicationsUpdateService then applies those files.
 * The preferences carry state from step to step, so each task is finished before the next starts.
 * The results are then checked in DBHelper, in the terms provider and on the Medications screen.
 */
package com.lornetra.talriLia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.lornetra.talriLia.R;
import com.lornetra.talriLia.common.util.ProgressListener;
import com.lornetra.talriLia.db.ContentDatabaseTest;
import com.lornetra.talriLia.db.DBHelper;
import com.lornetra.talriLia.model.Medication;
import com.lornetra.talriLia.provider.MedicalTermsProvider;
import com.lornetra.talriLia.provider.MedicalTermsProviderTest;
import com.lornetra.talriLia.services.remote.MedicationsUpdateService;
import com.lornetra.talriLia.view.ContentScreensSupport;
import com.lornetra.talriLia.view.med.MedicationsView;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MedicationsUpdateTest {

    /** Records how a task ended. */
    static class Progress implements ProgressListener {
        /**
         * Set by the callbacks; progress counts are ignored.
         */
        boolean complete;
        boolean cancelled;

        @Override
        public void onPublishProgress(long currentCount, long totalCount) {
        }

        @Override
        public void onProgressCancel() {
            cancelled = true;
        }

        @Override
        public void onProgressComplete() {
            complete = true;
        }
    }

    /**
     * Waits up to 1000 rounds of 10 ms, about ten seconds. Each round idles the main looper so the
     * task's result is delivered there, which is when its status becomes FINISHED.
     */
    private static void finish(AsyncTask<?, ?, ?> task) throws InterruptedException {
        for (int i = 0; i < 1000 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }

    private static int termCount(Application app, String text) {
        // A null cursor means no match, as the provider returns for unknown text, and is counted
        // as 0.
        Cursor c = app.getContentResolver().query(MedicalTermsProvider.CONTENT_URI, null, null, new String[] {text}, null);
        if (c == null) {
            return 0;
        }
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    /** Counts since the last check, pages downloaded, then applied to the content and search databases. */
    @Test
    public void medicationUpdatesAreCheckedDownloadedAndApplied() throws Exception {
        StubServer.ensureStarted();
        Application app = RuntimeEnvironment.getApplication();
        // Both the content and the terms databases are installed first, because the applied update
        // is checked in both.
        DBHelper db = ContentDatabaseTest.install(app);
        MedicalTermsProviderTest.installTerms(app);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

        Progress check = new Progress();
        MedicationsUpdateCheckTask checkTask = new MedicationsUpdateCheckTask(app, check);
        // The argument is the time of the last check, in seconds as a double. The stub server
        // reports the changes made since then.
        checkTask.execute(1350000000.0);
        finish(checkTask);
        assertTrue(check.complete);
        // Expected: the update flag is set, with two medications to update and one to delete.
        assertTrue(prefs.getBoolean("medications_update_needed", false));
        assertEquals(2, prefs.getInt("medications_to_update", -1));
        assertEquals(1, prefs.getInt("medications_to_delete", -1));

        MedicationsUpdateDownloadTask download = new MedicationsUpdateDownloadTask(app);
        // The arguments are the same time as a string, then the delete count, then the update
        // count, both read back from preferences.
        download.execute("1350000000", String.valueOf(prefs.getInt("medications_to_delete", 0)),
                String.valueOf(prefs.getInt("medications_to_update", 0)));
        finish(download);
        // The flag for the service is set to 1, and the download has written one file to each
        // folder.
        assertEquals(1, prefs.getInt("medications_update_processing_needed", 0));
        assertEquals(1, new File(app.getFilesDir(), "updates").listFiles().length);
        assertEquals(1, new File(app.getFilesDir(), "deletes").listFiles().length);

        Progress apply = new Progress();
        MedicationsUpdateService service = new MedicationsUpdateService(app, apply);
        service.execute();
        finish(service);
        assertTrue(apply.complete);
        // After applying, the flag is back to 0 and the updates folder is empty; the deletes
        // folder is not checked.
        assertEquals(0, prefs.getInt("medications_update_processing_needed", -1));
        assertEquals(0, new File(app.getFilesDir(), "updates").listFiles().length);

        // Id 51 is added, id 48 has new text and id 50 is gone, matching the counted changes.
        Medication added = db.getMedication(51);
        assertEquals("Loratadine", added.getName());
        // linked to its conditions, as over the counter
        assertEquals("Loratadine", db.getMedicationsForDisease(13, "otc").get(0).getName());
        assertTrue(db.getMedication(48).getWhy().startsWith("Relieves mild to moderate pain"));
        assertNull(db.getMedication(50));
        // The search terms follow the update: the prefix "lorat" finds the new medication once,
        // and "dextro" finds nothing.
        assertEquals(1, termCount(app, "lorat"));
        assertEquals(0, termCount(app, "dextro"));
        // the Medications screen's unfiltered list shows the added one
        ContentScreensSupport.bindLocationService(app);
        // Only the location service is bound here, not installContent, because both databases are
        // already installed.
        MedicationsView list = ContentScreensSupport.show(MedicationsView.class, new Intent(app, MedicationsView.class));
        List<String> rows = ContentScreensSupport.rows((ListView) list.findViewById(R.id.medications_list));
        assertTrue(rows.toString(), rows.contains("Loratadine"));
        // closeContent closes the screen and the static helper it opened; db, this test's own
        // helper, is closed on its own line.
        ContentScreensSupport.closeContent();
        db.close();
    }
}
