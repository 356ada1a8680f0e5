/*
 * Drives the clinical inbox screens under Robolectric against the stub server. It covers reaching
 * the inbox from the hub after picking an insurance carrier, composing and opening a message, the
 * unread count, and the sign-in prompt shown when nobody is signed in. Each screen is built from
 * the Intent the previous screen started. A result between two separately built activities is
 * handed over by hand. Server and database work finishes later, so every step polls with waitFor
 * before the next one.
 */
package com.lornetra.talriLia.view.inbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lornetra.talriLia.R;
import com.lornetra.talriLia.appointment.AppointmentSettingHelper;
import com.lornetra.talriLia.view.ContentScreensSupport;
import com.lornetra.talriLia.connect.CIMessage;
import com.lornetra.talriLia.connect.TalriliaConnectCore;
import com.lornetra.talriLia.my.DocumentDatabase;
import com.lornetra.talriLia.my.MyTalriliaDocument;
import com.lornetra.talriLia.my.MyTestSupport;
import com.lornetra.talriLia.view.my.InsuranceCarriersDialog;
import com.lornetra.talriLia.view.my.MyInsurance;
import com.lornetra.talriLia.view.my.MyTalrilia;
import com.talrilia.auth.AuthCore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** The clinical inbox screens: list, compose and detail, over the stub server's inbox. */
@RunWith(RobolectricTestRunner.class)
public class ClinicalInboxScreensTest {

    private Application app;

    @Before
    public void setUp() {
        StubServer.ensureStarted();
        app = RuntimeEnvironment.getApplication();
        // Binds the location service for the screens under test, once the server is up.
        ContentScreensSupport.bindLocationService(app);
    }

    /**
     * Returns the index of the first row holding a message with this subject, or -1. Rows that are
     * not messages are skipped. The adapter is read again on every call, so rows added since the
     * last call are seen.
     */
    private static int rowOf(ListView list, String subject) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof CIMessage && subject.equals(((CIMessage) item).getSubject())) {
                return i;
            }
        }
        return -1;
    }

    /** A member who picks a carrier offering the inbox in My Insurance finds the inbox row on the hub; it opens the inbox. */
    @Test
    public void sentMessageShowsInTheListAndOpens() throws Exception {
        // The appointment helper receives the application context before anyone signs in or the
        // hub opens.
        AppointmentSettingHelper.getInstance().setContext(app);
        MyTestSupport.signInAccount(app, "pat.lee@example.com", "garden42");
        // The controller is kept so the hub can be paused and resumed after the insurance is
        // saved.
        ActivityController<MyTalrilia> hubController = Robolectric.buildActivity(MyTalrilia.class).setup();
        final MyTalrilia hub = hubController.get();
        hub.findViewById(R.id.my_insurance).performClick();
        // Peeking leaves the started Intent in place, so getNextStartedActivity on the next line
        // can take it.
        MyTestSupport.waitFor(() -> shadowOf(hub).peekNextStartedActivity() != null);
        final MyInsurance insurance = Robolectric.buildActivity(MyInsurance.class, shadowOf(hub).getNextStartedActivity()).setup().get();
        // The progress layout becoming GONE is the sign that the insurance screen has finished
        // loading.
        MyTestSupport.waitFor(() -> insurance.findViewById(R.id.progressRelativeLayout).getVisibility() == View.GONE);
        insurance.findViewById(R.id.myi_carrier).performClick();
        MyTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof InsuranceCarriersDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ListView carriers = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.insurance_picker_list);
        // Every row whose label matches is clicked, with no row view passed. If no row matches,
        // nothing is picked and the wait for a saved insurance document never succeeds.
        for (int i = 0; i < carriers.getAdapter().getCount(); i++) {
            if ("Blue Valley Health".equals(carriers.getAdapter().getItem(i).toString())) {
                carriers.performItemClick(null, i, i);
            }
        }
        insurance.findViewById(R.id.myi_btn_done).performClick();
        final DocumentDatabase documents = new DocumentDatabase(app);
        // Exactly one insurance document for the signed-in member shows that the done button
        // stored the pick.
        MyTestSupport.waitFor(() -> documents.getSavedDataItemsSync(AuthCore.getInstance().getMemberId(),
                MyTalriliaDocument.DOCUMENT_TYPE.INSURANCE).size() == 1);
        // Pausing and resuming makes the hub check again, and the inbox row then becomes visible.
        hubController.pause().resume();
        MyTestSupport.waitFor(() -> hub.findViewById(R.id.clinical_inbox).getVisibility() == View.VISIBLE);
        hub.findViewById(R.id.clinical_inbox).performClick();
        final ClinicalInboxMessages inbox = Robolectric.buildActivity(ClinicalInboxMessages.class,
                ContentScreensSupport.nextStarted(hub, ClinicalInboxMessages.class)).setup().get();
        final ListView list = (ListView) inbox.findViewById(R.id.messagesList);
        // More than one row means the inbox has loaded from the server.
        MyTestSupport.waitFor(() -> list.getAdapter().getCount() > 1);

        inbox.findViewById(R.id.composeButton).performClick();
        Intent composeIntent = shadowOf(inbox).getNextStartedActivity();
        assertEquals(ClinicalInboxMessageCompose.class.getName(), composeIntent.getComponent().getClassName());
        final ClinicalInboxMessageCompose compose = Robolectric.buildActivity(ClinicalInboxMessageCompose.class, composeIntent).setup().get();
        // The nanoTime suffix makes the subject unique, so rowOf finds this message and not one an
        // earlier run sent to the same server.
        final String subject = "Refill question " + System.nanoTime();
        ((EditText) compose.findViewById(R.id.toText)).setText("ana.ortiz@direct.northclinic.example");
        ((EditText) compose.findViewById(R.id.subjectText)).setText(subject);
        ((EditText) compose.findViewById(R.id.messageText)).setText("May I get a refill?");
        compose.findViewById(R.id.sendButton).performClick();
        MyTestSupport.waitFor(compose::isFinishing);
        // The compose screen was built on its own, so its result is delivered to the inbox by hand
        // through the shadow.
        shadowOf(inbox).receiveResult(composeIntent, Activity.RESULT_OK, shadowOf(compose).getResultIntent());

        MyTestSupport.waitFor(() -> rowOf(list, subject) >= 0);
        int row = rowOf(list, subject);
        // The click passes a freshly built row view, the row index and the item id, as a real tap
        // supplies them.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        Intent detailIntent = shadowOf(inbox).getNextStartedActivity();
        assertEquals(ClinicalInboxMessageDetail.class.getName(), detailIntent.getComponent().getClassName());
        ClinicalInboxMessageDetail detail = Robolectric.buildActivity(ClinicalInboxMessageDetail.class, detailIntent).setup().get();
        final TextView body = (TextView) detail.findViewById(R.id.bodyText);
        // The body arrives after the screen opens, so it is polled until it is not empty.
        MyTestSupport.waitFor(() -> body.getText().length() > 0);
        assertEquals("May I get a refill?", body.getText().toString());
        assertEquals(subject, ((TextView) detail.findViewById(R.id.subjectText)).getText().toString());
    }

    @Test
    public void unreadCountShowsAndIsKeptForTheHub() throws Exception {
        MyTestSupport.login("sam.rivera@example.com", "harbor77");
        ClinicalInboxMessages inbox = Robolectric.buildActivity(ClinicalInboxMessages.class).setup().get();
        final TextView unread = (TextView) inbox.findViewById(R.id.unreadText);
        // The unread label fills in once messages have loaded. Only after that are the new rows
        // counted.
        MyTestSupport.waitFor(() -> unread.getText().length() > 0);
        int count = 0;
        ListView list = (ListView) inbox.findViewById(R.id.messagesList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof CIMessage && ((CIMessage) item).isNew()) {
                count++;
            }
        }
        // The account must have unread messages, or the label check would not test counting.
        assertTrue(count > 0);
        // The label is the number of new rows followed by " unread". For example, three new rows
        // give "3 unread".
        assertEquals(count + " unread", unread.getText().toString());
        final int expected = count;
        // The same count must reach the connect core, which keeps it for the hub.
        MyTestSupport.waitFor(() -> TalriliaConnectCore.getInstance().getLastKnownUnreadMessageCount() == expected);
    }

    /** Signed out, the inbox asks for a login first and then lists the member's messages. */
    @Test
    public void signedOutInboxAsksForLoginThenLists() throws Exception {
        // Built with nobody signed in, the inbox opens the sign-in dialog straight away.
        ClinicalInboxMessages inbox = Robolectric.buildActivity(ClinicalInboxMessages.class).setup().get();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof com.talrilia.auth.AuthDialog && dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.auth_email)).setText("pat.lee@example.com");
        ((EditText) dialog.findViewById(R.id.auth_password)).setText("garden42");
        dialog.findViewById(R.id.auth_submit).performClick();
        final ListView list = (ListView) inbox.findViewById(R.id.messagesList);
        MyTestSupport.waitFor(() -> list.getAdapter().getCount() > 1);
        // Once sign-in has succeeded and the list has loaded, the dialog must be closed.
        assertTrue(!dialog.isShowing());
    }
}
