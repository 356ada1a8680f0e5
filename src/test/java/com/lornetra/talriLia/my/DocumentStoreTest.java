/*
 * Checks DocumentDatabase, which keeps saved items per profile id and document type, including
 * what it writes to disk and what survives a simulated restart. MyTestSupport.newProcess runs
 * before and after every test, so a new DocumentDatabase built after it has to read its data back
 * from the database file. Items are written either asynchronously, with a DatabaseChangeListener
 * whose completions are counted, or through the Sync variants. They are read back with
 * getSavedDataItemsSync. The raw SQLite file is also opened directly to look at the stored
 * content.
 */
package com.lornetra.talriLia.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lornetra.talriLia.my.MyTalriliaDocument.DOCUMENT_TYPE;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DocumentStoreTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        MyTestSupport.newProcess();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        MyTestSupport.newProcess();
    }

    /** A provider, a condition and a medication saved for a member are there after a restart, and not in plain text on disk. */
    @Test
    public void savedItemsAreReadBackAfterRestart() throws Exception {
        DocumentDatabase db = new DocumentDatabase(app);
        // Each asynchronous insert calls onChangeCompleted when it finishes; problem() ignores
        // failures, so a failed write shows up only as the count never reaching 3.
        final AtomicInteger saved = new AtomicInteger();
        DocumentDatabase.DatabaseChangeListener listener = new DocumentDatabase.DatabaseChangeListener() {
            public void onChangeCompleted() {
                saved.incrementAndGet();
            }

            public void problem() {
            }
        };
        PhysicianDataItem physician = new PhysicianDataItem();
        physician.setId(4711);
        physician.setName("Dr. Ana Ruiz");
        physician.setSpecialty("Cardiology");
        physician.setPhone("555-0101");
        ConditionDataItem condition = new ConditionDataItem();
        condition.setName("Asthma");
        condition.setmDoctor("Dr. Ana Ruiz");
        condition.setmDate("2020");
        MedicationDataItem medication = new MedicationDataItem();
        medication.setName("Albuterol");
        medication.addDosage("2", 3, 1, "twice a day");
        // All three items go to profile "11", and each type lands in its own document.
        db.insertDataItem(physician, "11", listener);
        db.insertDataItem(condition, "11", listener);
        db.insertDataItem(medication, "11", listener);
        MyTestSupport.waitFor(() -> saved.get() == 3);

        // Opens the file read-only, bypassing DocumentDatabase, to see exactly what is on disk for
        // the "my-medications" document.
        SQLiteDatabase raw = SQLiteDatabase.openDatabase(app.getDatabasePath("documents_database").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = raw.rawQuery("SELECT content, encrypted FROM documents WHERE name = ?", new String[] {"my-medications"});
        assertTrue(cursor.moveToFirst());
        // The stored content must not contain the medication name in plain text, and the encrypted
        // column must read "1".
        assertFalse(cursor.getString(0).contains("Albuterol"));
        assertEquals("1", cursor.getString(1));
        cursor.close();
        raw.close();

        // Simulated restart: the reads below go through a new instance and therefore come from
        // disk.
        MyTestSupport.newProcess();
        DocumentDatabase restarted = new DocumentDatabase(app);
        List<MyTalriliaDataItem> physicians = restarted.getSavedDataItemsSync("11", DOCUMENT_TYPE.PHYSICIAN);
        assertEquals(1, physicians.size());
        PhysicianDataItem readPhysician = (PhysicianDataItem) physicians.get(0);
        assertEquals(4711, readPhysician.getId());
        assertEquals("Dr. Ana Ruiz", readPhysician.getName());
        assertEquals("Cardiology", readPhysician.getSpecialty());
        ConditionDataItem readCondition = (ConditionDataItem) restarted.getSavedDataItemsSync("11", DOCUMENT_TYPE.CONDITION).get(0);
        assertEquals("Asthma", readCondition.getName());
        assertEquals("2020", readCondition.getmDate());
        MedicationDataItem readMedication = (MedicationDataItem) restarted.getSavedDataItemsSync("11", DOCUMENT_TYPE.MEDICATION).get(0);
        assertEquals("Albuterol", readMedication.getName());
        // The dosage frequency survives the round trip, so nested dosage data is stored along with
        // the item.
        assertEquals("twice a day", readMedication.getDosages().get(0).getFrequency());
        // Another profile sees no medications, and a type that was never saved returns null rather
        // than an empty document.
        assertEquals(0, restarted.getSavedDataItemsSync("12", DOCUMENT_TYPE.MEDICATION).size());
        assertNull(restarted.getDocumentByTypeAndProfile(DOCUMENT_TYPE.ALLERGY, "11"));
    }

    /** An item flagged as deleted no longer reads back, and its document waits for upload. */
    @Test
    public void deletedItemIsLeftOut() throws Exception {
        DocumentDatabase db = new DocumentDatabase(app);
        ConditionDataItem condition = new ConditionDataItem();
        condition.setName("Asthma");
        // Synchronous insert under key "c1" for profile "11".
        db.insertDataItemSync(condition, "c1", "11");
        MyTalriliaDocument stored = db.getDocumentByTypeAndProfile(DOCUMENT_TYPE.CONDITION, "11");
        // Computes the etag, deletes the stored document and re-inserts the same object flagged as
        // encrypted. After that, nothing for profile "11" waits for upload.
        stored.calculateEtag();
        db.deleteDocumentByNameAndProfileSync(stored.getName(), "11");
        stored.setEncrypted(true);
        db.insertDocumentSync(stored);
        assertEquals(0, db.getDocumentsAwaitingUpload("11").size());

        MyTalriliaDataItem read = db.getSavedDataItemsSync("11", DOCUMENT_TYPE.CONDITION).get(0);
        // Flagging returns true; the item then stops reading back, and its document waits for
        // upload again.
        assertTrue(db.flagDataItemAsDeletedSync(DOCUMENT_TYPE.CONDITION, read, "11"));
        assertEquals(0, db.getSavedDataItemsSync("11", DOCUMENT_TYPE.CONDITION).size());
        assertEquals(1, db.getDocumentsAwaitingUpload("11").size());
    }
}
