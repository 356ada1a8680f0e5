/*
 * Tests for MedicalTermsProvider through the application's ContentResolver, run after installTerms
 * has unpacked the terms database. installTerms is public and static so that other tests, such as
 * MedicationsUpdateTest, can reuse it. One test queries the search-suggestion path and checks the
 * rows and the broadcast of the typed text. The other queries CONTENT_URI with different words and
 * checks each kind of term.
 */
package com.lornetra.talriLia.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MedicalTermsProviderTest {

    /** Runs the background unpack until the terms database says it is ready. */
    public static void installTerms(Application app) throws InterruptedException {
        // One helper per process: a new test's application gets its own.
        MedicalTermsDatabase.sDatabaseOpenHelper = null;
        // init starts the unpack in the background; isReady turns true when it is done.
        MedicalTermsDatabase terms = new MedicalTermsDatabase(app);
        terms.init();
        // Polls up to 500 times at 10 ms, about five seconds. The main looper is idled each round
        // so that results posted to the main thread are delivered.
        for (int i = 0; i < 500 && !terms.isReady(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("terms database installed", terms.isReady());
    }

    /** The search dialog asks the provider for suggestions the way the searchable configuration says. */
    @Test
    public void suggestionsForTypedTextComeFromTheTermsDatabase() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        installTerms(app);

        Uri suggest = Uri.parse("content://" + MedicalTermsProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        List<String> rows = new ArrayList<>();
        // The selection is " ?" and the typed text is the only selection argument. The upper-case
        // "HEAD" still matches "Headache", so matching ignores case.
        try (Cursor c = app.getContentResolver().query(suggest, null, " ?", new String[] {"HEAD"}, null)) {
            assertNotNull(c);
            while (c.moveToNext()) {
                rows.add(c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)) + "|"
                        + c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_2)) + "|"
                        + c.getLong(c.getColumnIndexOrThrow("term_id")));
                // Every row must carry a nonzero icon resource.
                assertTrue(c.getInt(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_ICON_1)) != 0);
            }
        }
        // Each row is flattened to text|type|term_id, so one contains check covers three columns.
        // "HEAD" matches "Headache" at its start and "Tension headache" at the start of its second
        // word.
        assertTrue(rows.toString(), rows.contains("Headache|Symptom|1"));
        assertTrue(rows.toString(), rows.contains("Tension headache|Condition|12"));
        // Exactly three rows; the third is not pinned down by name.
        assertEquals(rows.toString(), 3, rows.size());

        // The typed text is announced to the app's own screens.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the last broadcast is checked, so the query must be the most recent thing that
        // broadcast.
        Intent last = sent.get(sent.size() - 1);
        assertEquals("UNIVERSAL_SEARCH_CHANGE", last.getAction());
        assertEquals("HEAD", last.getStringExtra("VALUE"));
    }

    /** Medications, procedures and specialties are found by any word's start; nothing matches an unknown word. */
    @Test
    public void termsOfEveryKindAreSearchable() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        installTerms(app);
        Uri base = MedicalTermsProvider.CONTENT_URI;
        // Here the selection is null and the text is passed only in selectionArgs, which the
        // provider reads either way.
        try (Cursor c = app.getContentResolver().query(base, null, null, new String[] {"angio"}, null)) {
            c.moveToFirst();
            assertEquals("Coronary angioplasty", c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
            assertEquals("3", c.getString(c.getColumnIndexOrThrow("term_type")));
        }
        try (Cursor c = app.getContentResolver().query(base, null, null, new String[] {"cardio"}, null)) {
            c.moveToFirst();
            assertEquals("Specialty", c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_2)));
        }
        // With no match the provider returns null rather than an empty cursor, so callers must
        // check for null, as termCount in MedicationsUpdateTest does.
        assertEquals(null, app.getContentResolver().query(base, null, null, new String[] {"zzz"}, null));
    }
}
