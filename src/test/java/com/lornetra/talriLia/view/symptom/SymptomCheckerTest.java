/*
 * Robolectric tests for the symptom checker's screens. They cover the path from body map to body
 * area, the symptom list, the ranked causes and a condition page; the warning for a critical
 * symptom; the filtered list of all symptoms; and recreating the causes screen. Taps are driven by
 * touch events, list clicks and checkbox changes. Each test follows the intents that one screen
 * starts into the next. Because the causes come from the stub classifier asynchronously, the tests
 * poll the causes list through the causes helper instead of reading it right away. Content is
 * installed before each test and closed after it.
 */
package com.lornetra.talriLia.view.symptom;

import static com.lornetra.talriLia.view.ContentScreensSupport.nextStarted;
import static com.lornetra.talriLia.view.ContentScreensSupport.position;
import static com.lornetra.talriLia.view.ContentScreensSupport.rows;
import static com.lornetra.talriLia.view.ContentScreensSupport.show;
import static com.lornetra.talriLia.view.ContentScreensSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lornetra.talriLia.R;
import com.lornetra.talriLia.model.Disease;
import com.lornetra.talriLia.view.ContentScreensSupport;
import com.lornetra.talriLia.view.avatar.Avatar;
import com.lornetra.talriLia.view.avatar.BodyAreaSymptoms;
import com.lornetra.talriLia.view.disease.DiseaseDetail;
import com.lornetra.talriLia.widget.CriticalSymptomDialog;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SymptomCheckerTest {

    private Application app;

    @Before
    public void setUp() {
        StubServer.ensureStarted();
        app = RuntimeEnvironment.getApplication();
        ContentScreensSupport.installContent(app);
    }

    @After
    public void tearDown() {
        ContentScreensSupport.closeContent();
    }

    /** Touches the body map in the band of the placeholder mask that carries the area's colour. */
    private static void touchBand(ImageView layer2, int band, int bands) {
        long now = SystemClock.uptimeMillis();
        // Aims at the vertical centre of the band. For example, on a 1100-pixel-high view, band 0
        // of 11 gives y = 1100 × 0.5 / 11 = 50. The x coordinate is always the horizontal centre.
        float y = layer2.getHeight() * (band + 0.5f) / bands;
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, layer2.getWidth() / 2f, y, 0);
        layer2.dispatchTouchEvent(down);
        // The event is returned to the pool after dispatch, since it came from obtain.
        down.recycle();
    }

    /**
     * Casts every adapter item to Disease, so the section headers such as "Common causes" are also
     * Disease items, read by name. A null adapter gives an empty list, which the waits treat as
     * not loaded yet.
     */
    private static List<String> causes(SymptomCauses screen) {
        ListView list = screen.findViewById(R.id.diseases_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            names.add(((Disease) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /** Home tile -> body map -> head -> Headache -> causes ranked by the classifier; a follow-up re-ranks them. */
    @Test
    public void aBodyAreasSymptomLeadsToRankedCauses() {
        Avatar avatar = show(Avatar.class, new Intent(app, Avatar.class).putExtra("sessionId", "s1"));
        ImageView layer2 = avatar.findViewById(R.id.layer2);
        // Checks that the map has been laid out. With a height of 0, every touch would land at y =
        // 0 whatever band was asked for.
        assertTrue(layer2.getHeight() > 0);
        touchBand(layer2, 0, 11);

        Intent areaIntent = nextStarted(avatar, BodyAreaSymptoms.class);
        // The body area is passed as the string "1" and the gender as the int 1.
        assertEquals("1", areaIntent.getStringExtra("bodyAreas"));
        assertEquals(1, areaIntent.getIntExtra("gender", 0));
        BodyAreaSymptoms area = show(BodyAreaSymptoms.class, areaIntent);
        ListView symptoms = area.findViewById(R.id.symptoms_list);
        // The section headers "Common" and "Less common" are rows of the list too, so they appear
        // in rows and shift the positions of the symptoms.
        assertEquals(List.of("Common", "Headache", "Less common", "Fever"), rows(symptoms));
        shadowOf(symptoms).performItemClick(position(symptoms, "Headache"));

        Intent causesIntent = nextStarted(area, SymptomCauses.class);
        SymptomCauses causes = show(SymptomCauses.class, causesIntent);
        // The causes arrive from the classifier after the screen is shown, so the test polls until
        // the list is filled.
        waitFor("causes from the classifier", () -> !causes(causes).isEmpty());
        assertEquals(List.of("Migraine", "Tension headache", "Sinusitis"), causes(causes));

        // The shelf asks the classifier's follow-ups; a yes re-ranks the causes with both symptoms.
        LinearLayout followUps = causes.findViewById(R.id.additionalHolder);
        // The shelf holds one view for each follow-up from the classifier, two here.
        assertEquals(2, followUps.getChildCount());
        NextSymptomView fever = (NextSymptomView) followUps.getChildAt(0);
        assertEquals("Fever", fever.getSymptom().getName());
        ((CheckBox) fever.findViewById(R.id.answerCheck)).setChecked(true);
        // The test waits for the header to appear at index 0, because the list keeps the old three
        // causes until the re-ranked answer arrives.
        waitFor("re-ranked causes", () -> causes(causes).get(0).equals("Common causes"));
        assertEquals(List.of("Common causes", "Migraine", "Tension headache", "Influenza", "Pneumonia", "Sinusitis",
                "Additional causes", "Strep throat"), causes(causes));

        // A cause opens its condition page with its rank.
        ListView list = causes.findViewById(R.id.diseases_list);
        // Position 3 is "Influenza" in the list asserted above. MSP_RANK 2 matches its index among
        // the causes once the "Common causes" header at position 0 is left out.
        shadowOf(list).performItemClick(3);
        Intent condition = nextStarted(causes, DiseaseDetail.class);
        assertEquals(21L, condition.getLongExtra("diseaseId", 0));
        // A default of -1 tells a missing rank apart from rank 0.
        assertEquals(2, condition.getIntExtra("MSP_RANK", -1));
    }

    /** A life-threatening symptom warns first; "view possible causes" closes the warning over the causes. */
    @Test
    public void aCriticalSymptomWarnsBeforeItsCauses() {
        // The symptom id is given directly, so the screen opens without going through the body
        // map.
        Intent intent = new Intent(app, SymptomCauses.class).putExtra("symptomId", 3L).putExtra("sessionId", "s1");
        SymptomCauses causes = show(SymptomCauses.class, intent);
        // The warning is shown as soon as the screen opens, before any cause is listed.
        CriticalSymptomDialog warning = (CriticalSymptomDialog) ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        warning.findViewById(R.id.viewCausesButton).performClick();
        assertTrue(!warning.isShowing());
        // The causes load asynchronously, and only after the warning has been closed are they
        // checked.
        waitFor("chest pain causes", () -> !causes(causes).isEmpty());
        assertEquals("Angina", causes(causes).get(0));
    }

    /** The body map's "all symptoms" replaces it with the full list; the typed text filters it; a symptom opens its causes. */
    @Test
    public void allSymptomsFilterToOneThatOpensItsCauses() {
        Avatar avatar = show(Avatar.class, new Intent(app, Avatar.class).putExtra("sessionId", "s1"));
        avatar.findViewById(R.id.btn_avt_all_symptoms).performClick();
        // The body map finishes itself when the full list replaces it.
        assertTrue(avatar.isFinishing());

        SymptomsView all = show(SymptomsView.class, nextStarted(avatar, SymptomsView.class));
        ListView list = all.findViewById(R.id.symptoms_list);
        // The full list is alphabetical, and it has no section header rows, unlike the list for a
        // body area.
        assertEquals(List.of("Abdominal pain", "Chest pain", "Cough", "Fever", "Head pain", "Headache", "Sore throat"), rows(list));
        ((android.widget.EditText) all.findViewById(R.id.filter_box)).setText("thr");
        // Filtering is asynchronous, so every poll looks the list up again and compares its rows.
        waitFor("filtered", () -> rows(all.<ListView>findViewById(R.id.symptoms_list)).equals(List.of("Sore throat")));
        ListView filtered = all.findViewById(R.id.symptoms_list);
        shadowOf(filtered).performItemClick(0);
        // The only row left after filtering opens symptom 6.
        assertEquals(6L, nextStarted(all, SymptomCauses.class).getLongExtra("symptomId", 0));
    }

    /** Recreated with its saved state (as when the phone is turned), the causes screen reloads its symptom. */
    @Test
    public void theCausesScreenSurvivesBeingRecreated() {
        Intent intent = new Intent(app, SymptomCauses.class).putExtra("symptomId", 1L).putExtra("sessionId", "s1");
        // The controller drives the full create, start, resume and visible lifecycle, so that
        // recreate can pass saved state to a new instance.
        ActivityController<SymptomCauses> controller = Robolectric.buildActivity(SymptomCauses.class, intent).setup().visible();
        waitFor("causes", () -> !causes(controller.get()).isEmpty());
        // recreate saves the instance state, destroys the activity and builds a new instance from
        // that state, so controller.get() returns a different object afterwards.
        controller.recreate();
        SymptomCauses again = controller.get();
        assertTrue(!again.isFinishing());
        waitFor("causes again", () -> !causes(again).isEmpty());
        // The reloaded screen shows the same three causes as the first load of symptom 1 in the
        // body-map test.
        assertEquals(List.of("Migraine", "Tension headache", "Sinusitis"), causes(again));
    }
}
