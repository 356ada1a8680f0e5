/*
 * Follows one procedure from the procedures list to its page, its advice screen and the
 * save-detail screen. It then checks the saved item in DocumentDatabase and removes it again
 * through the same save screen. ContentScreensSupport supplies the helpers: show builds a screen
 * from an intent, nextStarted takes the intent a screen started for a given class, position finds
 * a row by its text, and waitFor polls with a label.
 */
package com.lornetra.talriLia.view.procedure;

import static com.lornetra.talriLia.view.ContentScreensSupport.nextStarted;
import static com.lornetra.talriLia.view.ContentScreensSupport.position;
import static com.lornetra.talriLia.view.ContentScreensSupport.show;
import static com.lornetra.talriLia.view.ContentScreensSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lornetra.talriLia.R;
import com.lornetra.talriLia.my.DocumentDatabase;
import com.lornetra.talriLia.my.MyTalriliaDataItem;
import com.lornetra.talriLia.my.MyTalriliaDocument;
import com.lornetra.talriLia.my.ProcedureDataItem;
import com.lornetra.talriLia.view.ContentScreensSupport;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ProcedureTest {

    private Application app;

    @Before
    public void setUp() {
        StubServer.ensureStarted();
        app = RuntimeEnvironment.getApplication();
        // The content must be in place before any screen is shown; tearDown closes it even when a
        // test fails.
        ContentScreensSupport.installContent(app);
    }

    @After
    public void tearDown() {
        ContentScreensSupport.closeContent();
    }

    /** Home tile -> procedures -> Colonoscopy -> its choosing-wisely advice; saved to the user's procedures. */
    @Test
    public void aProcedureOpensWithItsAdviceIsSavedAndRemoved() {
        ProceduresView list = show(ProceduresView.class,
                new Intent(app, ProceduresView.class).putExtra("sessionId", "s1").putExtra("button", 5));
        ListView procedures = list.findViewById(R.id.procedures_list);
        // The row is found by its text rather than a fixed index, so the test does not depend on
        // list order.
        shadowOf(procedures).performItemClick(position(procedures, "Colonoscopy"));

        ProcedureView page = show(ProcedureView.class, nextStarted(list, ProcedureView.class));
        assertEquals("Gastroenterology.", ((TextView) page.findViewById(R.id.procedure_specialists)).getText().toString());
        // The advice button is checked for visibility before clicking, because performClick would
        // fire on a hidden view too.
        View advice = page.findViewById(R.id.btn_procedure_choosing_wisely);
        assertEquals(View.VISIBLE, advice.getVisibility());
        advice.performClick();
        ProcedureChoosingWiselyView wisely = show(ProcedureChoosingWiselyView.class, nextStarted(page, ProcedureChoosingWiselyView.class));
        assertEquals("Most adults at average risk need a colonoscopy only every ten years.",
                ((TextView) wisely.findViewById(R.id.disease_do_i_need)).getText().toString());

        page.findViewById(R.id.btn_procedure_save).performClick();
        ProcedureSaveDetail save = show(ProcedureSaveDetail.class, nextStarted(page, ProcedureSaveDetail.class));
        // The save screen fills in the name after it starts, so the test waits for it before
        // typing the doctor.
        waitFor("name shown", () -> "Colonoscopy".equals(((TextView) save.findViewById(R.id.save_detail_name_display)).getText().toString()));
        ((EditText) save.findViewById(R.id.et_doctor)).setText("Dr. Okafor");
        save.findViewById(R.id.btn_save_detail_save).performClick();
        // The save screen finishing is the sign the save is done, so the database is read only
        // after it.
        waitFor("saved and closed", save::isFinishing);

        // Signed out, the saved items are read under member id "0", filtered to the procedure type
        // only.
        List<MyTalriliaDataItem> saved = new DocumentDatabase(app).getSavedDataItemsSync("0", MyTalriliaDocument.DOCUMENT_TYPE.PROCEDURE);
        // Exactly one item must be saved, with the procedure's name, id 32 and the doctor typed on
        // the save screen.
        assertEquals(1, saved.size());
        ProcedureDataItem item = (ProcedureDataItem) saved.get(0);
        assertEquals("Colonoscopy", item.getName());
        assertEquals(32, item.getId());
        assertEquals("Dr. Okafor", item.getDoctor());

        // saved, its screen offers Remove, which removes it
        page.findViewById(R.id.btn_procedure_save).performClick();
        // Opening the save screen a second time must show Remove, because the item now exists. The
        // earlier intent was already taken, so nextStarted sees this new one.
        ProcedureSaveDetail again = show(ProcedureSaveDetail.class, nextStarted(page, ProcedureSaveDetail.class));
        waitFor("name shown", () -> "Colonoscopy".equals(((TextView) again.findViewById(R.id.save_detail_name_display)).getText().toString()));
        assertEquals(View.VISIBLE, again.findViewById(R.id.myi_btn_remove).getVisibility());
        again.findViewById(R.id.myi_btn_remove).performClick();
        waitFor("removed and closed", again::isFinishing);
        // Read again after the screen finishes, the saved list for member "0" must be empty.
        assertTrue(new DocumentDatabase(app).getSavedDataItemsSync("0", MyTalriliaDocument.DOCUMENT_TYPE.PROCEDURE).isEmpty());
    }
}
