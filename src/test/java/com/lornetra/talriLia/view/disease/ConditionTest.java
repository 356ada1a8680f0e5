/*
 * Walks the condition screens under Robolectric against the stub server and the installed content.
 * It covers the filtered condition list, a condition's page, its tests, its medications grouped by
 * class, its further reading by section, and saving the condition. Each step clicks the control
 * that leads on, takes the Intent that screen started from nextStarted and opens the next screen
 * from it with show. Anything that arrives from the service or the database is polled with waitFor
 * instead of being asserted at once.
 */
package com.lornetra.talriLia.view.disease;

import static com.lornetra.talriLia.view.ContentScreensSupport.nextStarted;
import static com.lornetra.talriLia.view.ContentScreensSupport.position;
import static com.lornetra.talriLia.view.ContentScreensSupport.rows;
import static com.lornetra.talriLia.view.ContentScreensSupport.show;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.lornetra.talriLia.R;
import com.lornetra.talriLia.view.ContentScreensSupport;
import com.lornetra.talriLia.view.med.MedicationsView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ConditionTest {

    /**
     * The Robolectric application, fetched again before each test and used to build Intents and
     * open the document database.
     */
    private Application app;

    @Before
    public void setUp() {
        // The server is started before content is installed. ensureStarted lets every test make
        // this call.
        StubServer.ensureStarted();
        app = RuntimeEnvironment.getApplication();
        ContentScreensSupport.installContent(app);
    }

    @After
    public void tearDown() {
        // Closes the content installed in setUp, so the next test installs it again.
        ContentScreensSupport.closeContent();
    }

    /**
     * Reads a TextView's text by id. An id that is missing or is not a TextView makes the test
     * fail with an exception.
     */
    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Home tile -> conditions (filtered) -> Pneumonia's page -> its tests and specialists. */
    @Test
    public void aConditionOpensWithItsTests() {
        // The list is opened with a session id and a button extra, as the home tile passes them.
        DiseasesView list = show(DiseasesView.class,
                new Intent(app, DiseasesView.class).putExtra("sessionId", "s1").putExtra("button", 4));
        ListView conditions = list.findViewById(R.id.diseases_list);
        // Twelve conditions appear before filtering. The two letters typed below must narrow them
        // to one.
        assertEquals(12, conditions.getAdapter().getCount());
        ((EditText) list.findViewById(R.id.filter_box)).setText("pn");
        // Running queued main-thread work for up to 100 ms lets the text typed into the filter box
        // reach the list before its rows are read.
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(java.util.List.of("Pneumonia"), rows(conditions));
        // The row is found by its label, so the click does not depend on the list's order.
        shadowOf(conditions).performItemClick(position(conditions, "Pneumonia"));

        // The Intent the list started must target the detail screen and carry the clicked
        // condition's id, which is 16 here.
        Intent detailIntent = nextStarted(list, DiseaseDetail.class);
        assertEquals(16L, detailIntent.getLongExtra("diseaseId", 0));
        DiseaseDetail detail = show(DiseaseDetail.class, detailIntent);
        assertEquals("Pneumonia", text(detail, R.id.disease_name));
        assertEquals("Cough with phlegm, fever, chills, trouble breathing.", text(detail, R.id.disease_symptoms));
        // Pneumonia has no further-reading additions.
        assertEquals(View.GONE, detail.findViewById(R.id.btn_disease_further_reading).getVisibility());
        detail.findViewById(R.id.btn_disease_tests).performClick();

        DiseaseTestsView tests = show(DiseaseTestsView.class, nextStarted(detail, DiseaseTestsView.class));
        assertEquals("Exam and chest X-ray.", text(tests, R.id.disease_workup));
        assertEquals("Blood count, Chest X-ray.", text(tests, R.id.disease_tests));
        assertEquals("Blood tests and sputum culture.", text(tests, R.id.disease_specific_tests));
        // Only the start of the text is fixed, so other specialties may follow the first.
        assertTrue(text(tests, R.id.disease_specialists).startsWith("Pulmonology"));
    }

    /** The condition page's medications link lists that condition's medications grouped by class. */
    @Test
    public void aConditionsMedicationsAreListedByClass() {
        DiseaseDetail detail = show(DiseaseDetail.class,
                new Intent(app, DiseaseDetail.class).putExtra("diseaseId", 11L).putExtra("sessionId", "s1"));
        detail.findViewById(R.id.btn_disease_medications).performClick();
        Intent medicationsIntent = nextStarted(detail, MedicationsView.class);
        // The default of -1 makes a missing extra fail instead of matching any real id.
        assertEquals(11L, medicationsIntent.getLongExtra("diseaseId", -1));

        MedicationsView medications = show(MedicationsView.class, medicationsIntent);
        ExpandableListView groups = medications.findViewById(R.id.expandable_medications_list);
        ExpandableListAdapter adapter = groups.getExpandableListAdapter();
        // Group title mapped to child names. If two groups had the same title, put would keep only
        // the later group's names.
        java.util.Map<String, java.util.List<String>> byClass = new java.util.TreeMap<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            // Each header is built without a view to reuse, and its title is read from
            // list_header_title. Children are read the same way from text_1.
            String group = ((TextView) adapter.getGroupView(g, true, null, groups).findViewById(R.id.list_header_title)).getText().toString();
            java.util.List<String> names = new java.util.ArrayList<>();
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                names.add(((TextView) adapter.getChildView(g, c, false, null, groups).findViewById(R.id.text_1)).getText().toString());
            }
            byClass.put(group, names);
        }
        // The condition's medications whose availability is not recorded (the list's default availability).
        assertEquals(java.util.Map.of("NSAIDs", java.util.List.of("Naproxen")), byClass);
    }

    /** A condition with further reading opens it from the service; a section opens with its text. */
    @Test
    public void aConditionsFurtherReadingOpensBySection() {
        DiseaseDetail detail = show(DiseaseDetail.class,
                new Intent(app, DiseaseDetail.class).putExtra("diseaseId", 14L).putExtra("sessionId", "s1"));
        View furtherReading = detail.findViewById(R.id.btn_disease_further_reading);
        assertEquals(View.VISIBLE, furtherReading.getVisibility());
        furtherReading.performClick();
        // The reading comes from the service, so the next screen starts only after the reply.
        // Peeking waits for it without taking the Intent that nextStarted needs.
        ContentScreensSupport.waitFor("further reading loaded", () -> shadowOf(detail).peekNextStartedActivity() != null);

        InteliHealth reading = show(InteliHealth.class, nextStarted(detail, InteliHealth.class));
        assertEquals("Heart attack", text(reading, R.id.av2_text1));
        // The third section's button shows that section's view and loads its text into its
        // WebView.
        reading.findViewById(R.id.acc1_button3).performClick();
        assertEquals(View.VISIBLE, reading.findViewById(R.id.acc1_view_3).getVisibility());
        // The WebView shadow keeps the data last passed to loadData. That text is also the
        // assertion message, so a failure prints it.
        String prevention = shadowOf((android.webkit.WebView) reading.findViewById(R.id.acc1_Text3)).getLastLoadData().data;
        assertTrue(prevention, prevention.contains("Do not smoke"));
    }

    /** The condition page's save opens the save screen on that condition; saved, it is in the user's conditions. */
    @Test
    public void aConditionIsSavedToTheUsersConditions() {
        DiseaseDetail detail = show(DiseaseDetail.class,
                new Intent(app, DiseaseDetail.class).putExtra("diseaseId", 20L).putExtra("sessionId", "s1"));
        detail.findViewById(R.id.btn_disease_save).performClick();
        DiseaseSaveDetail save = show(DiseaseSaveDetail.class, nextStarted(detail, DiseaseSaveDetail.class));
        // The name appears only after the screen has loaded the condition, so it is polled.
        ContentScreensSupport.waitFor("name shown", () -> "Strep throat".equals(text(save, R.id.save_detail_name_display)));
        ((EditText) save.findViewById(R.id.notesTexts)).setText("Twice last winter");
        save.findViewById(R.id.btn_save_detail_save).performClick();
        // The screen finishing is the only sign that the save has gone through.
        ContentScreensSupport.waitFor("saved and closed", save::isFinishing);

        // Profile "0" holds the signed-out user's items. Exactly one condition must be there, with
        // the id, name and notes given above.
        java.util.List<com.lornetra.talriLia.my.MyTalriliaDataItem> saved = new com.lornetra.talriLia.my.DocumentDatabase(app)
                .getSavedDataItemsSync("0", com.lornetra.talriLia.my.MyTalriliaDocument.DOCUMENT_TYPE.CONDITION);
        assertEquals(1, saved.size());
        com.lornetra.talriLia.my.ConditionDataItem item = (com.lornetra.talriLia.my.ConditionDataItem) saved.get(0);
        assertEquals("Strep throat", item.getName());
        assertEquals(20, item.getId());
        assertEquals("Twice last winter", item.getmNotes());
    }
}
