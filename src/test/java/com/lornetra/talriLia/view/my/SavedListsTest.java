/*
 * Robolectric test of the saved-conditions list. Three conditions are inserted straight into the
 * document store for the signed-in member. The list screen is built, the first row's detail screen
 * is opened and driven to remove that condition, and the list is paused and resumed. The test then
 * checks that the list shows the remaining conditions in name order. names() reads the list's
 * adapter, skipping footer rows.
 */
package com.lornetra.talriLia.view.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.view.View;
import android.widget.ListView;

import com.lornetra.talriLia.R;
import com.lornetra.talriLia.my.ConditionDataItem;
import com.lornetra.talriLia.my.DocumentDatabase;
import com.lornetra.talriLia.my.MyTestSupport;
import com.lornetra.talriLia.view.disease.DiseaseSaveDetail;
import com.talrilia.auth.AuthCore;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

/** The member's saved conditions: listed by name from the document store, one removed on its screen gone on return. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SavedListsTest {

    private Application app;

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        HubTestSupport.signIn(app, "pat.lee@example.com", "garden42");
    }

    @Test
    public void savedConditionShowsInItsListAndIsRemoved() throws Exception {
        String member = AuthCore.getInstance().getMemberId();
        DocumentDatabase database = new DocumentDatabase(app);
        // Each condition is stored under its own name, so none replaces another. They are inserted
        // out of order to show that the list sorts by name.
        for (String name : new String[] {"Asthma", "Migraine", "Gout"}) {
            ConditionDataItem condition = new ConditionDataItem();
            condition.setName(name);
            condition.setmDate("2019");
            database.insertDataItemSync(condition, name, member);
        }

        ActivityController<SavedDiseases> controller = Robolectric.buildActivity(SavedDiseases.class).setup();
        SavedDiseases screen = controller.get();
        assertEquals(List.of("Asthma", "Gout", "Migraine"), names(screen));

        // a saved condition's screen offers Remove, which removes it
        ListView list = (ListView) screen.findViewById(R.id.diseases_list);
        // After sorting, row 0 is Asthma, so Asthma is the condition opened and removed.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        final DiseaseSaveDetail detail = Robolectric.buildActivity(DiseaseSaveDetail.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        MyTestSupport.waitFor(() -> detail.findViewById(R.id.myi_btn_remove).getVisibility() == View.VISIBLE);
        // a date kept as a bare year, as the server keeps one, still opens the date picker
        detail.findViewById(R.id.dateText).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        ShadowDialog.getLatestDialog().dismiss();
        detail.findViewById(R.id.myi_btn_remove).performClick();
        // The detail screen finishes after Remove. Waiting for that means the removal has been
        // issued before the list is refreshed.
        MyTestSupport.waitFor(detail::isFinishing);
        // Pausing and resuming lets the list screen refresh on resume without rebuilding the
        // activity.
        controller.pause().resume();

        assertEquals(List.of("Gout", "Migraine"), names(screen));
    }

    private static List<String> names(SavedDiseases screen) {
        ListView list = (ListView) screen.findViewById(R.id.diseases_list);
        List<String> names = new ArrayList<String>();
        // Footer rows are left out of the count, so only ConditionDataItem rows are cast.
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            names.add(((ConditionDataItem) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }
}
