/*
 * Exercises the bundled content database through DBHelper under Robolectric. Each test first calls
 * install, which starts the unpack, polls until the database reports ready while draining the main
 * looper, and then opens it. The result is kept in mDb so the @After hook closes it however the
 * test ends. The tests check the broadcasts sent during install, then compare query results for
 * symptoms, conditions, procedures, specialties, medications and insurance carriers against rows
 * the bundled data holds. names and medicationNames turn result lists into bracketed strings, so a
 * whole list, order included, is compared in one assertion.
 */
package com.lornetra.talriLia.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.lornetra.talriLia.model.Disease;
import com.lornetra.talriLia.model.InsuranceCarrier;
import com.lornetra.talriLia.model.InsuranceCarrierPlan;
import com.lornetra.talriLia.model.MedicalSpecialty;
import com.lornetra.talriLia.model.Medication;
import com.lornetra.talriLia.model.Procedure;
import com.lornetra.talriLia.model.Symptom;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContentDatabaseTest {

    /**
     * Set by each test from install and released by close() afterwards; it stays null when install
     * throws before assigning it.
     */
    private DBHelper mDb;

    /** Unpacks the bundled content database the way the app's start does and opens it. */
    public static DBHelper install(Application app) throws InterruptedException {
        DBHelper db = new DBHelper(app);
        // initDatabase only starts the unpack, and readiness can lag behind it, so the polling
        // loop must run before init is called.
        db.initDatabase();
        // Polls at most 500 times with 10 ms sleeps, about five seconds in all. Each pass idles
        // the paused main looper so work posted to it can run. If the database is still not ready,
        // the loop simply ends and init's assertion below reports the failure.
        for (int i = 0; i < 500 && !db.isDatabaseReady(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // init must return true; otherwise the test stops here with this message instead of
        // failing later on a query against an unopened database.
        assertTrue("content database installed", db.init());
        return db;
    }

    @After
    public void close() {
        // Guards the case where install failed before the field was set.
        if (mDb != null) {
            mDb.close();
        }
    }

    /**
     * Relies on each item's toString, so the comparisons depend on the model classes printing
     * their name; an empty list gives "[]".
     */
    private static List<String> names(List<?> items) {
        List<String> names = new ArrayList<>();
        for (Object item : items) {
            names.add(item.toString());
        }
        return names;
    }

    @Test
    public void installReportsProgressThenCompletion() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        mDb = install(app);

        // Robolectric records every broadcast the application sent, in order; the first must be a
        // progress update that carries the database name and a positive total.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent update = sent.get(0);
        assertEquals("database_initialization_update", update.getAction());
        assertEquals("lornetra.talrilia.db", update.getStringExtra("DATABASE_NAME"));
        long total = update.getLongExtra("DATABASE_PROGRESS_TOTAL", 0);
        assertTrue(total > 0);
        // The last broadcast marks completion, and the one just before it must report a count
        // equal to the total, so the final progress update reached the full amount.
        Intent complete = sent.get(sent.size() - 1);
        assertEquals("database_initialization_complete", complete.getAction());
        assertEquals(total, sent.get(sent.size() - 2).getLongExtra("DATABASE_PROGRESS_COUNT", 0));

        // The status table the app keeps in the content database.
        assertEquals(36, mDb.getDeviceId().length());
        // A fresh DBHelper on the same application already reports ready, so readiness is not held
        // in the instance that did the install.
        assertTrue(new DBHelper(app).isDatabaseReady());
    }

    @Test
    public void symptomsOfABodyAreaAndTheirCauses() throws Exception {
        mDb = install(RuntimeEnvironment.getApplication());

        // Head, common only; one row per complaint, its primary name.
        List<Symptom> head = mDb.getBodyAreaSymptoms("1", 0, 1);
        // Exactly one symptom comes back, which is why head.get(0) below is the headache row.
        assertEquals("[Headache]", names(head).toString());
        // Pelvis for a woman and for a man.
        assertEquals("[Abdominal pain, Pelvic pain]", names(mDb.getBodyAreaSymptoms("5", 2, 0)).toString());
        // Only the second argument differs from the call above, and it decides whether pelvic pain
        // is included for area "5".
        assertEquals("[Abdominal pain]", names(mDb.getBodyAreaSymptoms("5", 1, 0)).toString());

        // Causes of a headache: most common first.
        List<Disease> causes = mDb.fetchSymptomDiseases(head.get(0).getId());
        // The whole list string is compared, so the order of the causes is checked and not just
        // their membership.
        assertEquals("[Migraine, Tension headache, Sinusitis]", names(causes).toString());
        // Chest pain: the heart attack is flagged as life threatening.
        Symptom chestPain = mDb.getSymptom(3);
        assertTrue(chestPain.isLifeThreatening());
        for (Disease d : mDb.fetchSymptomDiseases(chestPain.getId())) {
            // The flag must be set exactly when the name is heart attack, so both a missing flag
            // on it and a stray flag on any other cause fail.
            assertEquals(d.getName().equals("Heart attack"), d.isLifeThreatening());
        }
    }

    @Test
    public void aConditionAProcedureAndSpecialties() throws Exception {
        mDb = install(RuntimeEnvironment.getApplication());

        // Ids 11, 12 and 14 are looked up directly; the assertions depend on those rows of the
        // bundled data.
        Disease tension = mDb.getDisease(12);
        assertEquals("Tension headache", tension.getName());
        assertTrue(tension.getDoINeedContent().startsWith("Brain scans"));
        assertNotNull(tension.getChoosingWiselyIcon());
        // Periods are stripped before the comparison, so the check holds whether or not the joined
        // list ends with one; the tests list on the next line is compared with its trailing
        // period.
        assertEquals("Family Medicine, Neurology", mDb.getDiagnosisMedicalSpecialties(12).replace(".", ""));
        assertEquals("Electrocardiogram (ECG), Troponin blood test.", mDb.getDiagnosisMedicalTests(14));
        // getContentAttribution returns a map keyed by section, and only its "treatment" entry is
        // checked.
        assertEquals("Reviewed by the medical review board.",
                mDb.getDisease(11).getContentAttribution().get("treatment").getAttributionText());

        Procedure colonoscopy = mDb.getProcedure(32);
        assertEquals("Colonoscopy", colonoscopy.getName());
        assertTrue(colonoscopy.getDoINeedContent().contains("every ten years"));
        assertTrue(mDb.getProcedureSpecialties(32).contains("Gastroenterology"));

        List<MedicalSpecialty> all = mDb.getMedicalSpecialties();
        // Eight specialties in total with "Cardiology" first; getCommonMedicalSpecialties must
        // return exactly the four names listed, in that order.
        assertEquals(8, all.size());
        assertEquals("Cardiology", all.get(0).getName());
        assertEquals("[Cardiology, Gastroenterology, General Surgery, Otolaryngology]",
                names(mDb.getCommonMedicalSpecialties()).toString());
    }

    @Test
    public void medicationsOfAConditionByKind() throws Exception {
        mDb = install(RuntimeEnvironment.getApplication());

        // The kind string picks the list: for disease 11, "rx" gives one medication and "otc"
        // gives three, compared in the order returned.
        assertEquals("[Sumatriptan]", medicationNames(mDb.getMedicationsForDisease(11, "rx")));
        assertEquals("[Acetaminophen, Advil®, Ibuprofen]", medicationNames(mDb.getMedicationsForDisease(11, "otc")));
        Medication advil = mDb.getMedication(42);
        // Medication 42 is a brand entry whose getGeneric resolves to the generic ibuprofen row.
        assertEquals("Ibuprofen", advil.getGeneric().getName());

        // Typing in a condition's over-the-counter list keeps to that condition.
        try (Cursor c = mDb.getFilteredMedicationsForDiseaseCursor(11, "otc", "ibu")) {
            // Filtering disease 11's "otc" list by "ibu" matches one row, even though that list
            // also holds a brand whose name lacks the text. Column 1 holds the name.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Ibuprofen", c.getString(1));
        }
        try (Cursor c = mDb.getFilteredMedicationsForDiseaseCursor(17, "otc", "dex")) {
            // Disease 17 filtered by "dex" must likewise yield exactly one row.
            assertEquals(1, c.getCount());
        }
        // The A-Z list leaves out combinations and names the generic.
        try (Cursor c = mDb.getMedicationsCursor()) {
            // Eleven rows in the A-Z cursor, a count that depends on combinations being left out.
            assertEquals(11, c.getCount());
        }
    }

    /**
     * Unlike names, this reads getName, so it does not depend on toString.
     */
    private static String medicationNames(List<Medication> meds) {
        List<String> names = new ArrayList<>();
        for (Medication m : meds) {
            names.add(m.getName());
        }
        return names.toString();
    }

    @Test
    public void insuranceCarriersAndTheirPlans() throws Exception {
        mDb = install(RuntimeEnvironment.getApplication());

        List<InsuranceCarrier> carriers = mDb.getInsuranceCarriers();
        assertEquals(7, carriers.size());
        // The name at index 2 is compared exactly, lowercase as returned.
        assertEquals("blue ridge mutual", carriers.get(2).getName());
        // Filtering by the specialty "dental" gives two carriers, and so does the premium list.
        assertEquals(2, mDb.getInsuranceCarriersBySpecialty("dental").size());
        assertEquals(2, mDb.getPremiumInsuranceCarriers().size());

        // Carrier 33 has three plans, and each must report carrier id 33, so no plan of another
        // carrier slips into the result.
        List<InsuranceCarrierPlan> plans = mDb.getInsuranceCarrierPlans(33);
        assertEquals(3, plans.size());
        for (InsuranceCarrierPlan plan : plans) {
            assertEquals(33, plan.getCarrierId());
        }
    }
}
