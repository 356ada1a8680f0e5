/*
 * Covers the medication screens under Robolectric with installed content and the stub server. The
 * first test opens a medication from the list, saves it with a doctor and a dosage whose unit is
 * picked in a dialog, and reopens the saved entry. The second test edits one of two medications
 * the user named and checks the other is unchanged. Saved items are read back straight from the
 * document database under profile "0", so each check sees what the save screen stored.
 */
package com.lornetra.talriLia.view.med;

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
import com.lornetra.talriLia.my.MedicationDataItem;
import com.lornetra.talriLia.my.MyTalriliaDataItem;
import com.lornetra.talriLia.my.MyTalriliaDocument;
import com.lornetra.talriLia.view.ContentScreensSupport;
import com.lornetra.talriLia.view.my.SavedMedications;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MedicationTest {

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

    /** Signed out, the user's items are kept under profile "0". */
    private List<MyTalriliaDataItem> savedMedications() {
        return new DocumentDatabase(app).getSavedDataItemsSync("0", MyTalriliaDocument.DOCUMENT_TYPE.MEDICATION);
    }

    /** Home tile -> medications -> Ibuprofen -> save with doctor and dosage -> in the user's list, shown again as saved. */
    @Test
    public void aMedicationIsSavedToTheUsersListAndShowsThere() {
        // The medication list is opened with no extras.
        MedicationsView list = show(MedicationsView.class, new Intent(app, MedicationsView.class));
        ListView medications = list.findViewById(R.id.medications_list);
        // The row is found by its label, so the click does not depend on the list's order.
        shadowOf(medications).performItemClick(position(medications, "Ibuprofen"));

        MedicationView medication = show(MedicationView.class, nextStarted(list, MedicationView.class));
        assertEquals("Relieves pain, fever and swelling.", ((TextView) medication.findViewById(R.id.medication_why)).getText().toString());
        medication.findViewById(R.id.btn_medication_save).performClick();

        // The save Intent is kept so the same screen can be opened again after saving.
        Intent saveIntent = nextStarted(medication, MedicationSaveDetail.class);
        MedicationSaveDetail save = show(MedicationSaveDetail.class, saveIntent);
        TextView name = save.findViewById(R.id.save_detail_name_display);
        waitFor("name shown", () -> "Ibuprofen".equals(name.getText().toString()));
        // Nothing is saved yet, so no remove button is offered.
        assertEquals(View.GONE, save.findViewById(R.id.myi_btn_remove).getVisibility());
        ((EditText) save.findViewById(R.id.et_doctor)).setText("Dr. Ames");
        ((EditText) save.findViewById(R.id.et_amount)).setText("2");
        ((EditText) save.findViewById(R.id.et_frequency)).setText("twice a day");
        // The unit picker: the dialog's pick reaches the screen.
        save.findViewById(R.id.save_detail_unit_display).performClick();
        // The unit picker is the latest dialog. The row at position 1, with item id 1, is clicked,
        // and the screen must then show "tablets".
        MedicationDosageDetailDialog units = (MedicationDosageDetailDialog) ShadowDialog.getLatestDialog();
        ListView unitList = units.findViewById(R.id.my_carriers_list);
        unitList.performItemClick(unitList.getAdapter().getView(1, null, unitList), 1, 1);
        waitFor("unit picked", () -> "tablets".equals(((TextView) save.findViewById(R.id.save_detail_unit_display)).getText().toString()));

        save.findViewById(R.id.btn_save_detail_save).performClick();
        waitFor("saved and closed", save::isFinishing);
        List<MyTalriliaDataItem> saved = savedMedications();
        assertEquals(1, saved.size());
        MedicationDataItem item = (MedicationDataItem) saved.get(0);
        assertEquals("Ibuprofen", item.getName());
        // 41 is the id the content gives this medication. The dose type id 1 matches the row
        // picked in the unit dialog.
        assertEquals(41, item.getId());
        assertEquals("Dr. Ames", item.getDoctor());
        // Amount, unit and frequency are stored in the first dosage of the saved item.
        assertEquals("2", item.getDosages().get(0).getAmount());
        assertEquals(1, item.getDosages().get(0).getDoseTypeId());
        assertEquals("twice a day", item.getDosages().get(0).getFrequency());

        // Opened again from the medication's page, the saved entry shows with its details and can be removed.
        MedicationSaveDetail again = show(MedicationSaveDetail.class, saveIntent);
        waitFor("saved details shown", () -> "Dr. Ames".equals(((EditText) again.findViewById(R.id.et_doctor)).getText().toString()));
        assertEquals("tablets", ((TextView) again.findViewById(R.id.save_detail_unit_display)).getText().toString());
        waitFor("remove offered", () -> again.findViewById(R.id.myi_btn_remove).getVisibility() == View.VISIBLE);
    }

    /** Two medications the user named (no id): editing one from the saved list changes that one only. */
    @Test
    public void editingOneOfTheUsersOwnMedicationsLeavesTheOtherAlone() {
        // Both medications are inserted straight into the database under profile "0" with only a
        // name, so neither has an id from the content.
        DocumentDatabase database = new DocumentDatabase(app);
        for (String name : new String[] {"Fish oil", "Vitamin D"}) {
            MedicationDataItem custom = new MedicationDataItem();
            custom.setName(name);
            database.insertDataItemSync(custom, name, "0");
        }
        SavedMedications list = show(SavedMedications.class, new Intent(app, SavedMedications.class));
        ListView medications = list.findViewById(R.id.medications_list);
        // Clicking by label opens the save screen for that one entry.
        shadowOf(medications).performItemClick(position(medications, "Fish oil"));

        MedicationSaveDetail save = show(MedicationSaveDetail.class, nextStarted(list, MedicationSaveDetail.class));
        waitFor("name shown", () -> "Fish oil".equals(((TextView) save.findViewById(R.id.save_detail_name_display)).getText().toString()));
        ((EditText) save.findViewById(R.id.et_doctor)).setText("Dr. Ames");
        save.findViewById(R.id.btn_save_detail_save).performClick();
        waitFor("saved and closed", save::isFinishing);

        // Each entry becomes "name: doctor". The list is sorted, so the order the database returns
        // does not matter.
        List<String> doctors = new ArrayList<String>();
        for (MyTalriliaDataItem item : savedMedications()) {
            doctors.add(item.getName() + ": " + ((MedicationDataItem) item).getDoctor());
        }
        Collections.sort(doctors);
        // The untouched entry must read "Vitamin D: ", so an unset doctor comes back as an empty
        // string, not "null". Only the edited entry gains a doctor.
        assertEquals(List.of("Fish oil: Dr. Ames", "Vitamin D: "), doctors);
    }
}
