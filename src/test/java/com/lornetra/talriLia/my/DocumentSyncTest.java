/*
 * Runs the sync of MyTalriliaDocumentService against StubServer, whose shared store holds sessions
 * and document JSON keyed as profile id, slash, document name. Each test signs in, writes local
 * items through DocumentDatabase and starts a QUERY command. It then polls with waitFor until the
 * local store or the sent broadcasts reach the expected state, and compares local items with the
 * server's copy. The sync runs on its own threads, so every check is a poll, and tearDown waits
 * for those threads before the next simulated restart. The cases covered are upload with family
 * download, a 409 conflict, a 422 refusal and a 401 signed-out session.
 */
package com.lornetra.talriLia.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.lornetra.talriLia.my.MyTalriliaDocument.DOCUMENT_TYPE;
import com.talrilia.auth.AuthCore;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DocumentSyncTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        MyTestSupport.newProcess();
        app = RuntimeEnvironment.getApplication();
        // Starts StubServer only if it is not already running, so tests share one instance.
        StubServer.ensureStarted();
    }

    @After
    public void tearDown() throws Exception {
        // the sync's own threads finish in this test: left running, they would rebuild the store's singletons in the next
        MyTestSupport.waitFor(MyTestSupport::syncThreadsIdle);
        MyTestSupport.newProcess();
    }

    @SuppressWarnings("unchecked")
    private String serverDocument(String key) {
        // Returns a document's JSON text from the server store, or null when the server holds
        // none, which the signed-out test relies on.
        return (String) ((Map<String, Object>) StubServer.sharedStore().get("my_documents")).get(key);
    }

    private void runSync() {
        // The COMMAND extra set to QUERY selects the sync; startCommand runs onStartCommand
        // directly with flags 0 and start id 1.
        Intent intent = new Intent(Intent.ACTION_SYNC, null, app, MyTalriliaDocumentService.class);
        intent.putExtra(MyTalriliaDocumentService.COMMAND, MyTalriliaDocumentService.QUERY);
        Robolectric.buildService(MyTalriliaDocumentService.class, intent).create().startCommand(0, 1);
    }

    private boolean broadcastSent(String action) {
        // Scans every broadcast the application has sent so far, in order.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /** A condition saved here goes up to the server; the family member's documents come down. */
    @Test
    public void syncUploadsChangedDocumentsAndDownloadsFamilyDocuments() throws Exception {
        // Signing in gives the sync a session; the condition is then written for profile "11"
        // under key "c-11-1".
        MyTestSupport.signIn(app, "pat.lee@example.com", "garden42");
        final DocumentDatabase db = new DocumentDatabase(app);
        ConditionDataItem condition = new ConditionDataItem();
        condition.setName("Migraine");
        condition.setmNotes("worse in spring");
        db.insertDataItemSync(condition, "c-11-1", "11");

        runSync();
        // Waits until profile "12"'s condition and profile are stored locally and the completion
        // broadcast has been sent, so both upload and download are finished.
        MyTestSupport.waitFor(() -> db.getSavedDataItemsSync("12", DOCUMENT_TYPE.CONDITION).size() == 1
                && db.getSavedDataItemByKeySync("12", DOCUMENT_TYPE.PROFILE, "my-profile") != null
                && broadcastSent(MyTalriliaDocumentService.DOCUMENT_SERVICE_COMPLETE_ACTION));

        // On the server, the item sits under its key inside the conditions document, and its notes
        // are sent under "item_note".
        JSONObject onServer = new JSONObject(serverDocument("11/my-conditions")).getJSONObject("c-11-1");
        assertEquals("Migraine", onServer.getString("name"));
        assertEquals("worse in spring", onServer.getString("item_note"));
        MyTalriliaDataItem mine = db.getSavedDataItemsSync("11", DOCUMENT_TYPE.CONDITION).get(0);
        // The local item carries the etag the server assigned, and the conditions document no
        // longer waits for upload.
        assertEquals(onServer.getString("_etag"), mine.getEtag());
        for (MyTalriliaDocument waiting : db.getDocumentsAwaitingUpload("11")) {
            assertFalse(waiting.getName().equals("my-conditions"));
        }

        // Everything for profile "12" came only from the server.
        ConditionDataItem family = (ConditionDataItem) db.getSavedDataItemsSync("12", DOCUMENT_TYPE.CONDITION).get(0);
        assertEquals("Asthma", family.getName());
        assertEquals("Dr. Imani Okafor", family.getmDoctor());
        ProfileDataItem profile = (ProfileDataItem) db.getSavedDataItemByKeySync("12", DOCUMENT_TYPE.PROFILE, "my-profile");
        assertEquals("02139", profile.getZip());
        assertTrue(broadcastSent(MyTalriliaDocumentService.DOCUMENT_SERVICE_NEW_DOC_ACTION));
    }

    /** An item changed here after the server changed it (409) takes the server's latest copy. */
    @Test
    public void conflictTakesTheServersLatestItem() throws Exception {
        MyTestSupport.signIn(app, "pat.lee@example.com", "garden42");
        final DocumentDatabase db = new DocumentDatabase(app);
        MedicationDataItem medication = new MedicationDataItem();
        medication.setName("Ibuprofen");
        db.insertDataItemSync(medication, "m-1", "11");
        runSync();
        // The first sync uploads the item; a non-null etag on the medication document means the
        // server accepted it.
        MyTestSupport.waitFor(() -> etag(db) != null);

        // another device changes the item on the server
        MedicationDataItem mine = (MedicationDataItem) db.getSavedDataItemsSync("11", DOCUMENT_TYPE.MEDICATION).get(0);
        // Edits the server copy directly, with a different note and a new etag, so the local etag
        // no longer matches the server's.
        JSONObject changed = new JSONObject(serverDocument("11/my-medications"));
        changed.getJSONObject("m-1").put("item_note", "with food").put("_etag", "other-device-1");
        putServerDocument("11/my-medications", changed.toString());

        mine.setNotes("at night");
        // Replacing the item locally clears the document's etag, which the next wait observes, and
        // marks the document for upload.
        assertTrue(db.replaceDataItem(DOCUMENT_TYPE.MEDICATION, mine, mine, "11", null));
        MyTestSupport.waitFor(() -> etag(db) == null);
        runSync();
        // The second sync meets the conflict and takes the server's item: its etag becomes the
        // server's etag and its note the server's note.
        MyTestSupport.waitFor(() -> etag(db) != null && "other-device-1".equals(itemEtag(db)));
        assertEquals("with food", ((MedicationDataItem) db.getSavedDataItemsSync("11", DOCUMENT_TYPE.MEDICATION).get(0)).getNotes());
    }

    /** An item the server refuses (422) is dropped here; the other items of the document stay and are stored there. */
    @Test
    public void refusedItemIsDropped() throws Exception {
        MyTestSupport.signIn(app, "pat.lee@example.com", "garden42");
        final DocumentDatabase db = new DocumentDatabase(app);
        ProcedureDataItem good = new ProcedureDataItem();
        good.setName("Knee arthroscopy");
        db.insertDataItemSync(good, "p-good", "11");
        ProcedureDataItem bad = new ProcedureDataItem();
        bad.setName("Appendectomy");
        // new char[1001] holds only NUL characters, which replace turns into 1001 'x' characters;
        // the server refuses an item with this note.
        bad.setNotes(new String(new char[1001]).replace('\0', 'x'));
        db.insertDataItemSync(bad, "p-bad", "11");

        runSync();
        MyTestSupport.waitFor(() -> {
            MyTalriliaDocument doc = db.getDocumentByTypeAndProfile(DOCUMENT_TYPE.PROCEDURE, "11");
            // Waits until the procedure document has an etag and no longer contains "p-bad": the
            // refused item was removed locally while the rest of the document was accepted.
            return doc != null && doc.getEtag() != null && !doc.getContent().contains("p-bad");
        });

        assertEquals("Knee arthroscopy", db.getSavedDataItemsSync("11", DOCUMENT_TYPE.PROCEDURE).get(0).getName());
        JSONObject onServer = new JSONObject(serverDocument("11/my-procedures"));
        assertTrue(onServer.has("p-good"));
        assertFalse(onServer.has("p-bad"));
    }

    /** A signed-out session (401) ends the sign-in here and leaves the local document as it was. */
    @Test
    public void signedOutStopsAndKeepsTheLocalDocument() throws Exception {
        MyTestSupport.signIn(app, "pat.lee@example.com", "garden42");
        // the server ends the session on its side
        ((Map<?, ?>) StubServer.sharedStore().get("sessions")).remove(AuthCore.getInstance().getSessionCookie());
        final DocumentDatabase db = new DocumentDatabase(app);
        AllergyDataItem allergy = new AllergyDataItem();
        allergy.setName("Penicillin");
        db.insertDataItemSync(allergy, "a-1", "11");

        runSync();
        // This broadcast arrives even though the upload never reached the server.
        MyTestSupport.waitFor(() -> broadcastSent(MyTalriliaDocumentService.DOCUMENT_SERVICE_UPLOADED_DOC_ACTION));

        // The signed-out reply cleared the member id. The allergy stays locally and still waits
        // for upload, and the server has no allergy document.
        assertNull(AuthCore.getInstance().getMemberId());
        List<MyTalriliaDataItem> allergies = db.getSavedDataItemsSync("11", DOCUMENT_TYPE.ALLERGY);
        assertEquals("Penicillin", allergies.get(0).getName());
        assertFalse(db.getDocumentsAwaitingUpload("11").isEmpty());
        assertNull(serverDocument("11/my-allergies"));
    }

    /** The etag of member 11's medication document (null while it waits for upload or is being rewritten). */
    private static String etag(DocumentDatabase db) {
        // A null document and a null etag both return null, so the waits treat "not stored yet"
        // and "awaiting upload" alike.
        MyTalriliaDocument doc = db.getDocumentByTypeAndProfile(DOCUMENT_TYPE.MEDICATION, "11");
        return doc == null ? null : doc.getEtag();
    }

    /** The etag of member 11's one medication, or null. */
    private static String itemEtag(DocumentDatabase db) {
        List<MyTalriliaDataItem> items = db.getSavedDataItemsSync("11", DOCUMENT_TYPE.MEDICATION);
        // Returns null unless exactly one item exists, so the wait keeps going while the document
        // holds anything other than a single item.
        return items.size() == 1 ? items.get(0).getEtag() : null;
    }

    @SuppressWarnings("unchecked")
    private void putServerDocument(String key, String content) {
        ((Map<String, Object>) StubServer.sharedStore().get("my_documents")).put(key, content);
    }
}
