/*
 * Inserts two clickstream rows into AnalyticsProvider through the ContentResolver and queries them
 * back. The plain content URI returns every row, while PENDING_LOGS_URI returns the closed row and
 * leaves out the open one.
 */
package com.lornetra.talriLia.log;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsProviderTest {

    /**
     * Fills every column with a string value. Only the session, action and closed flag vary, and
     * uploaded is always "0", so the closed flag alone decides whether a row is pending.
     */
    private static ContentValues log(String session, String action, int closed) {
        ContentValues v = new ContentValues();
        v.put(AnalyticsDatabase.LOG_TIMESTAMP, "2026-12-14 10:00:00");
        v.put(AnalyticsDatabase.LOG_SESSION, session);
        v.put(AnalyticsDatabase.LOG_ACTION, action);
        v.put(AnalyticsDatabase.LOG_ACTION_ID, "1");
        v.put(AnalyticsDatabase.LOG_SUBACTION, "");
        v.put(AnalyticsDatabase.LOG_QUERY, "");
        v.put(AnalyticsDatabase.LOG_IS_CLOSED, String.valueOf(closed));
        v.put(AnalyticsDatabase.LOG_IS_UPLOADED, "0");
        return v;
    }

    @Test
    public void clickstreamRowsAreStoredAndClosedSessionsArePending() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        resolver.insert(AnalyticsProvider.CONTENT_URI, log("s1", "home", 1));
        resolver.insert(AnalyticsProvider.CONTENT_URI, log("s2", "search", 0));

        try (Cursor all = resolver.query(AnalyticsProvider.CONTENT_URI, null, null, null, null)) {
            assertEquals(2, all.getCount());
        }
        try (Cursor pending = resolver.query(AnalyticsProvider.PENDING_LOGS_URI, null, null, null, null)) {
            // s1 was inserted closed and s2 open, neither uploaded, so only s1 shows up as
            // pending.
            assertEquals(1, pending.getCount());
            pending.moveToFirst();
            assertEquals("s1", pending.getString(pending.getColumnIndexOrThrow(AnalyticsDatabase.LOG_SESSION)));
        }
    }
}
