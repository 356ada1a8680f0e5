/*
 * A Robolectric test for LogSyncService. It logs clickstream events in three sessions, closes two
 * of them and runs the service. It then checks which lines reached the stub server's clickstream
 * list and which rows the analytics provider marks as uploaded. The server list is shared across
 * the process, so lines are filtered by this installation's id and counted only from where the
 * list stood before the run.
 */
package com.lornetra.talriLia.services.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;

import com.lornetra.talriLia.common.util.TalriliaHelper;
import com.lornetra.talriLia.log.AnalyticsProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LogSyncServiceTest {

    /**
     * Sums is_uploaded over the session's rows, giving the number of uploaded events; session-a,
     * with two events, gives 2.
     */
    private static int uploadedFor(ContentResolver cr, String session) {
        try (Cursor c = cr.query(AnalyticsProvider.CONTENT_URI_ALL, new String[] {"is_uploaded"},
                "session_id = ?", new String[] {session}, null)) {
            int uploaded = 0;
            while (c.moveToNext()) {
                uploaded += c.getInt(0);
            }
            return uploaded;
        }
    }

    /** Closed sessions go to the clickstream logger once each; the open session waits. */
    @Test
    public void closedSessionsAreUploadedToTheLogger() throws Exception {
        StubServer.ensureStarted();
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver cr = app.getContentResolver();
        String installation = TalriliaHelper.getInstallationId(app);
        // The device allows background data (the service uploads only then).
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);

        TalriliaHelper.logClickstreamEvent(cr, "session-a", "symptom_show", 1001, "", "");
        TalriliaHelper.logClickstreamEvent(cr, "session-a", "msp_warning", 1003, "show", "");
        TalriliaHelper.closeLogSession(app, "session-a");
        TalriliaHelper.logClickstreamEvent(cr, "session-b", "global_search", 0, "", "head");
        TalriliaHelper.closeLogSession(app, "session-b");
        TalriliaHelper.logClickstreamEvent(cr, "session-c", "home", 0, "", "");

        // Without a shared store, received stays an empty local list and the count of three fails.
        // Otherwise computeIfAbsent makes one synchronized list under "clickstream", which the
        // test then watches grow.
        List<Object> received = StubServer.sharedStore() == null ? new ArrayList<>()
                : (List<Object>) ((java.util.Map<String, Object>) StubServer.sharedStore()).computeIfAbsent("clickstream",
                        k -> java.util.Collections.synchronizedList(new ArrayList<>()));
        // Lines left from earlier runs in the process are skipped by their index.
        int before = mine(received, installation).size();

        Robolectric.buildService(LogSyncService.class, new Intent("com.lornetra.talriLia.action.LOG_SYNC"))
                .create().startCommand(0, 1);
        // Polls up to about five seconds until the service is no longer running and session-b's
        // event is marked as uploaded. The second check covers a start where sIsRunning is not yet
        // set. No looper is idled, so the upload must finish on its own.
        for (int i = 0; i < 500 && (LogSyncService.sIsRunning || uploadedFor(cr, "session-b") == 0); i++) {
            Thread.sleep(10);
        }

        // sent holds only this run's lines, from before up to the current end.
        List<String> sent = mine(received, installation).subList(before, mine(received, installation).size());
        // Three lines: two from session-a and one from session-b. Session-c was never closed, so
        // nothing is sent for it. Each line carries name/number/third/fourth of the event between
        // bars, in logging order.
        assertEquals(sent.toString(), 3, sent.size());
        assertTrue(sent.toString(), sent.get(0).contains("|symptom_show/1001//|"));
        assertTrue(sent.toString(), sent.get(2).contains("|global_search/0//head|"));
        assertEquals(2, uploadedFor(cr, "session-a"));
        assertEquals(1, uploadedFor(cr, "session-b"));
        assertEquals(0, uploadedFor(cr, "session-c"));
    }

    private static List<String> mine(List<Object> received, String installation) {
        List<String> result = new ArrayList<>();
        // A synchronized list locks on itself, so iterating it while the server appends from other
        // threads must hold that lock.
        synchronized (received) {
            for (Object o : received) {
                // The "|" after the id keeps an id that is a prefix of another from matching.
                if (o.toString().startsWith(installation + "|")) {
                    result.add(o.toString());
                }
            }
        }
        return result;
    }
}
