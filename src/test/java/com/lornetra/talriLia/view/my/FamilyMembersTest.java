/*
 * Tests the family members screen under Robolectric with a signed-in account. It checks the family
 * loaded from the server, then a member added through the profile edit screen. The new member is
 * checked twice: first in the stub server's shared store, then in the list after the screen is
 * paused and resumed so it loads again.
 */
package com.lornetra.talriLia.view.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.lornetra.talriLia.R;
import com.lornetra.talriLia.model.ProfileWrapper;
import com.lornetra.talriLia.my.MyTestSupport;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

import stubserver.StubServer;

/** The family members screen: the family from the server, and a member added through the edit screen. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FamilyMembersTest {

    private Application app;

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Signs in before each test, since the screen lists the signed-in account's family.
        HubTestSupport.signIn(app, "pat.lee@example.com", "garden42");
    }

    @Test
    public void addFamilyMember() throws Exception {
        ActivityController<FamilyMembersActivity> controller = Robolectric.buildActivity(FamilyMembersActivity.class).setup();
        final FamilyMembersActivity family = controller.get();
        final ListView list = (ListView) family.findViewById(R.id.listView);
        // Two rows mean the family has loaded from the server.
        MyTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 2;
            }
        });

        family.findViewById(R.id.addButton).performClick();
        // Add starts the profile edit screen, which is built here from that Intent.
        Intent add = shadowOf(family).getNextStartedActivity();
        assertEquals(ProfileEditActivity.class.getName(), add.getComponent().getClassName());
        final ProfileEditActivity edit = Robolectric.buildActivity(ProfileEditActivity.class, add).setup().get();
        ((EditText) edit.findViewById(R.id.patient_first_name_field)).setText("Robin");
        ((EditText) edit.findViewById(R.id.patient_last_name_field)).setText("Lee");
        ((EditText) edit.findViewById(R.id.zipText)).setText("02139");
        edit.findViewById(R.id.saveButton).performClick();
        // The edit screen finishing marks the save as done.
        MyTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return edit.isFinishing();
            }
        });

        boolean stored = false;
        // If the store holds no member list, the loop runs over an empty list and the assertion
        // fails. A member counts only with the first name entered above and family id "7".
        for (Object member : StubServer.sharedStore().get("auth_members") instanceof List
                ? (List<?>) StubServer.sharedStore().get("auth_members") : List.of()) {
            stored |= "Robin".equals(((Map<?, ?>) member).get("first_name")) && "7".equals(((Map<?, ?>) member).get("family_id"));
        }
        assertTrue(stored);

        // Pausing and resuming makes the screen load the family again, which should now give three
        // rows.
        controller.pause().resume();
        MyTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 3;
            }
        });
        boolean listed = false;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ProfileWrapper row = (ProfileWrapper) list.getAdapter().getItem(i);
            // The row name must be the first and last name joined by a space, and the zip is read
            // from the extended profile.
            listed |= "Robin Lee".equals(row.getFamilyMember().getName())
                    && "02139".equals(row.getExtendedProfileDataItem().getZip());
        }
        assertTrue(listed);
    }
}
