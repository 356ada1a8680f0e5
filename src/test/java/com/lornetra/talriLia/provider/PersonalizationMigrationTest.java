/*
 * A Robolectric test that writes a version-1 personalization database by hand, then has the
 * migration run through a query to PersonalizationProvider. It checks that the saved conditions
 * and procedures appear in DocumentDatabase under their content names. ContentDatabaseTest.install
 * provides the content database that maps the old ids to names. AuthCore is initialized on this
 * test's application before the migration runs, and its singleton is cleared again after each
 * test.
 */
package com.lornetra.talriLia.provider;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.lornetra.talriLia.appointment.TalriliaAuthHost;
import com.lornetra.talriLia.db.ContentDatabaseTest;
import com.lornetra.talriLia.db.DBHelper;
import com.lornetra.talriLia.my.DocumentDatabase;
import com.lornetra.talriLia.my.MyTalriliaDataItem;
import com.lornetra.talriLia.my.MyTalriliaDocument;
import com.talrilia.auth.AuthCore;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PersonalizationMigrationTest {

    private static void setAuthCore(Object value) throws Exception {
        // Writes AuthCore's private static "instance" field by reflection; passing null removes
        // the singleton.
        Field field = AuthCore.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, value);
    }

    @After
    public void tearDown() throws Exception {
        // Cleared after each test, so the next test does not see the AuthCore bound to this test's
        // application.
        setAuthCore(null);
    }

    private static List<String> names(List<MyTalriliaDataItem> items) {
        List<String> names = new ArrayList<>();
        for (MyTalriliaDataItem item : items) {
            names.add(item.getName());
        }
        // Sorted so the assertions compare a fixed order, whatever order DocumentDatabase returns.
        Collections.sort(names);
        return names;
    }

    /** Conditions and procedures saved by the first version of the app move into the document store on first use. */
    @Test
    public void firstVersionSavedItemsMoveIntoTheDocumentStore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DBHelper content = ContentDatabaseTest.install(app);
        // Also cleared before init, in case an earlier test in the process left an instance
        // behind.
        setAuthCore(null);
        AuthCore.init(app, new TalriliaAuthHost(app));

        // The first version kept the content ids of saved conditions and procedures as row ids.
        SQLiteDatabase old = app.openOrCreateDatabase(PersonalizationDatabase.PERSONALIZED_ITEMS_DATABASE, 0, null);
        old.execSQL("CREATE TABLE saved_diseases (_id INTEGER PRIMARY KEY, disease_date TEXT, disease_doctor TEXT, item_note TEXT)");
        old.execSQL("CREATE TABLE saved_procedures (_id INTEGER PRIMARY KEY)");
        old.execSQL("CREATE TABLE saved_facilities (_id INTEGER PRIMARY KEY)");
        old.execSQL("CREATE TABLE saved_physicians (_id INTEGER PRIMARY KEY)");
        // Only ids are stored, so date, doctor and note stay null. That gives two conditions (11
        // and 20) and one procedure (32); the facilities and physicians tables stay empty.
        old.execSQL("INSERT INTO saved_diseases (_id) VALUES (11), (20)");
        old.execSQL("INSERT INTO saved_procedures (_id) VALUES (32)");
        // The version is set to 1, so the provider sees a first-version database when it opens the
        // file.
        old.setVersion(1);
        old.close();

        Uri diseases = Uri.parse("content://" + PersonalizationProvider.AUTHORITY + "/saved_diseases");
        try (Cursor c = app.getContentResolver().query(diseases, null, null, null, null)) {
            // The old table answers with no rows after opening, so the two rows were moved out,
            // not copied.
            assertEquals(0, c.getCount());
        }

        DocumentDatabase documents = new DocumentDatabase(app);
        // Items are read for the account "0". Ids 11 and 20 come back as Migraine and Strep
        // throat, and 32 as Colonoscopy, all named from the content database.
        assertEquals("[Migraine, Strep throat]",
                names(documents.getSavedDataItemsSync("0", MyTalriliaDocument.DOCUMENT_TYPE.CONDITION)).toString());
        assertEquals("[Colonoscopy]",
                names(documents.getSavedDataItemsSync("0", MyTalriliaDocument.DOCUMENT_TYPE.PROCEDURE)).toString());
        // Closed so that the next test's application opens its own content database.
        content.close();
    }
}
