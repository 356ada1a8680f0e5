/*
 * Tests MultiSymptomsApiWorker.getCausesForSymptom against the stub classifier, using symptoms
 * read from the installed content. Each test loads symptoms through DBHelper and sets their
 * answers. It then calls classify, which blocks until the callback has stored the ranked causes
 * and the follow-up symptoms in fields. The tests check the order of the causes, which causes are
 * flagged as common, which symptoms are sent, and that a refused call yields no causes.
 */
package com.lornetra.talriLia.view.symptom;

import static com.lornetra.talriLia.view.ContentScreensSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lornetra.talriLia.db.DBHelper;
import com.lornetra.talriLia.model.Disease;
import com.lornetra.talriLia.model.Symptom;
import com.lornetra.talriLia.model.UserInterviewResult;
import com.lornetra.talriLia.view.ContentScreensSupport;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** The classifier call the causes screen rests on: what is sent, how the answer is read, and its refusal. */
@RunWith(RobolectricTestRunner.class)
public class MultiSymptomsApiWorkerTest {

    /**
     * Opened in setUp after the content is installed, and closed in tearDown before the content is
     * closed.
     */
    private DBHelper db;
    private ArrayList<Disease> diseases;
    private ArrayList<Symptom> next;
    /**
     * Reset at the start of every classify, so an answer left over from an earlier call cannot
     * satisfy the wait.
     */
    private boolean returned;

    @Before
    public void setUp() {
        StubServer.ensureStarted();
        Application app = RuntimeEnvironment.getApplication();
        ContentScreensSupport.installContent(app);
        db = new DBHelper(app);
        // init runs before any getSymptom call that reads from it.
        db.init();
    }

    @After
    public void tearDown() {
        db.close();
        ContentScreensSupport.closeContent();
    }

    private void classify(List<Symptom> symptoms, UserInterviewResult.AGE_RANGE age) {
        returned = false;
        // The callback stores the causes and the follow-up symptoms, ignores its third argument,
        // and sets returned last.
        MultiSymptomsApiWorker.getCausesForSymptom(db, (d, n, m) -> {
            diseases = d;
            next = n;
            returned = true;
        }, symptoms, UserInterviewResult.GENDER.FEMALE, age);
        // Polls until the callback has run, because the worker answers asynchronously.
        waitFor("classifier answered", () -> returned);
    }

    /**
     * Compares items by toString, so the asserts depend on Disease and Symptom printing their
     * names.
     */
    private static List<String> names(List<?> items) {
        List<String> names = new ArrayList<>();
        for (Object item : items) {
            names.add(item.toString());
        }
        return names;
    }

    /** Only yes answers are sent; the first five causes are common; at most two follow-ups, yes ones kept as yes. */
    @Test
    public void yesAnswersRankTheCausesAndTheFirstFiveAreCommon() {
        Symptom headache = db.getSymptom(1);
        headache.setAnswer(Symptom.ANSWER.YES);
        Symptom cough = db.getSymptom(4);
        cough.setAnswer(Symptom.ANSWER.YES);
        Symptom fever = db.getSymptom(7);
        fever.setAnswer(Symptom.ANSWER.YES);
        Symptom soreThroat = db.getSymptom(6);
        // An UNSURE answer is not sent to the classifier, so only the three YES symptoms rank the
        // causes.
        soreThroat.setAnswer(Symptom.ANSWER.UNSURE);
        classify(List.of(headache, cough, fever, soreThroat), UserInterviewResult.AGE_RANGE.AGE_GROUP_1);

        // headache + cough + fever for a child (sore throat unsure, not sent): strep throat counts twice
        assertEquals(List.of("Influenza", "Pneumonia", "Migraine", "Tension headache", "Common cold", "Strep throat",
                "Sinusitis"), names(diseases));
        // Index 4 is "Common cold", the last of the first five causes, and it is common. Index 5
        // is "Strep throat", the first cause after that cut, and it is not common.
        assertTrue(diseases.get(4).isCommon());
        assertTrue(!diseases.get(5).isCommon());
        // There are two follow-ups, and the first one keeps the YES answer that fever was given
        // before the call.
        assertEquals(List.of("Fever", "Cough"), names(next));
        assertEquals(Symptom.ANSWER.YES, next.get(0).getAnswer());
    }

    /** A call the classifier refuses (no symptom answered yes) reports no causes at all, which closes the screen. */
    @Test
    public void aRefusedCallReportsNoCauses() {
        Symptom headache = db.getSymptom(1);
        headache.setAnswer(Symptom.ANSWER.UNSURE);
        classify(List.of(headache), UserInterviewResult.AGE_RANGE.AGE_GROUP_3);
        // A refused call gives null, not an empty list.
        assertNull(diseases);
    }
}
