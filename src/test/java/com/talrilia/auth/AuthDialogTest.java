/*
 * Exercises the sign-in dialog end to end. Each test opens an AuthDialog of one type over a bare
 * activity, types into its fields, clicks submit and pumps the main looper until the listener
 * reports. The listener appends one string per callback to outcomes, so comparing the whole list
 * shows which callback fired and how often. Results are then read from the AuthCore singleton and,
 * for sessions and password resets, from the map the stub server keeps.
 */
package com.talrilia.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lornetra.talriLia.R;
import com.talrilia.network.NetworkSession;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * The sign-in dialog against the stub server's accounts, through AuthCore, the app's host and the
 * NetworkSession queue.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthDialogTest {

    private Activity activity;
    /**
     * Filled only by the listener; its toString, such as "[login true]", is what the tests
     * compare, and waitForOutcome stops as soon as it holds any entry.
     */
    private final List<String> outcomes = new ArrayList<String>();

    private final AuthDialog.AuthDialogListener listener = new AuthDialog.AuthDialogListener() {
        @Override
        public void onLoginAttempt(boolean successful) {
            // Each callback records its kind and result, so a wrong callback or a second one shows
            // up in the compared list.
            outcomes.add("login " + successful);
        }

        @Override
        public void onRegisterAttempt(boolean successful) {
            outcomes.add("register " + successful);
        }

        @Override
        public void onPasswordResetAttempt(boolean successful) {
            outcomes.add("reset " + successful);
        }

        @Override
        public void onCancel() {
            outcomes.add("cancel");
        }
    };

    @Before
    public void setUp() throws Exception {
        StubServer.ensureStarted();
        // setup() takes the activity through create, start, resume and visible, so a dialog can be
        // shown on it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void logInMakesASessionAndKeepsItsIds() {
        AuthDialog dialog = open(AuthDialog.AuthDialogType.LOGIN_DEFAULT);
        // An account the stub server knows, with its right password.
        submit(dialog, "pat.lee@example.com", "garden42");

        assertEquals("[login true]", outcomes.toString());
        // A successful login closes the dialog.
        assertFalse(dialog.isShowing());
        AuthCore core = AuthCore.getInstance();
        // The ids the server gave this account, kept as strings.
        assertEquals("11", core.getMemberId());
        assertEquals("7", core.getFamilyId());
        assertEquals("pat.lee@example.com", core.getEmail());
        // the saved cookie names the server's session, whose token the app now sends
        Map<?, ?> sessions = (Map<?, ?>) StubServer.sharedStore().get("sessions");
        // The stub's "sessions" map is keyed by cookie value, so finding an entry proves the saved
        // cookie names a live server session.
        Map<?, ?> onServer = (Map<?, ?>) sessions.get(core.getSessionCookie());
        assertNotNull(onServer);
        assertEquals(core.getToken(), onServer.get("token"));
    }

    @Test
    public void wrongPasswordIsRefusedOnTheForm() {
        AuthDialog dialog = open(AuthDialog.AuthDialogType.LOGIN_ONLY);
        // LOGIN_ONLY hides the link to the register form.
        assertEquals(View.GONE, dialog.findViewById(R.id.auth_show_register).getVisibility());
        // One digit off the right password.
        submit(dialog, "pat.lee@example.com", "garden43");

        assertEquals("[login false]", outcomes.toString());
        // A refused login leaves the dialog open so its error can be read.
        assertTrue(dialog.isShowing());
        // Errors come back prefixed with a bullet and a space; a bad login lands in the general
        // error field rather than under one input.
        assertEquals("\u2022 Invalid email or password.",
                ((TextView) dialog.findViewById(R.id.auth_general_error)).getText().toString());
        // A refusal keeps neither a member id nor a session.
        assertNull(AuthCore.getInstance().getMemberId());
        assertNull(AuthCore.getInstance().getSession());
    }

    @Test
    public void createAnAccountSignsItIn() {
        AuthDialog dialog = open(AuthDialog.AuthDialogType.REGISTER_DEFAULT);
        // An email the stub has no account for; success is reported as a registration, and the
        // checks below show the new member is also signed in.
        submit(dialog, "new.member@example.com", "meadow55");

        assertEquals("[register true]", outcomes.toString());
        assertEquals("new.member@example.com", AuthCore.getInstance().getEmail());
        assertNotNull(AuthCore.getInstance().getMemberId());
        assertNotNull(AuthCore.getInstance().getSessionCookie());
    }

    @Test
    public void takenEmailAndShortPasswordShowOnTheirFields() {
        AuthDialog dialog = open(AuthDialog.AuthDialogType.REGISTER_DEFAULT);
        // Two faults in one submit: the email belongs to an existing account, and "abc" has 3
        // characters against a minimum of 6; each message lands under its own field.
        submit(dialog, "sam.rivera@example.com", "abc");

        assertEquals("[register false]", outcomes.toString());
        assertEquals("\u2022 has already been taken",
                ((TextView) dialog.findViewById(R.id.auth_email_error)).getText().toString());
        assertEquals("\u2022 is too short (minimum is 6 characters)",
                ((TextView) dialog.findViewById(R.id.auth_password_error)).getText().toString());
        assertNull(AuthCore.getInstance().getMemberId());
    }

    @Test
    public void resetPasswordShowsTheServersMessage() {
        AuthDialog dialog = open(AuthDialog.AuthDialogType.LOGIN_DEFAULT);
        // Switches the dialog to the reset form, which is then submitted with the email alone.
        dialog.findViewById(R.id.auth_show_reset_password).performClick();
        ((EditText) dialog.findViewById(R.id.auth_email)).setText("sam.rivera@example.com");
        dialog.findViewById(R.id.auth_submit).performClick();
        waitForOutcome();

        assertEquals("[reset true]", outcomes.toString());
        assertTrue(((TextView) dialog.findViewById(R.id.auth_message)).getText().toString()
                .startsWith("You will receive an email"));
        // The stub records each reset request, so the email must appear in its "password_resets"
        // entry.
        assertTrue(StubServer.sharedStore().get("password_resets").toString().contains("sam.rivera@example.com"));
    }

    private AuthDialog open(AuthDialog.AuthDialogType type) {
        // The dialog gets its frame layout, one layout each for the login, register and reset
        // forms, and a theme.
        AuthDialog dialog = new AuthDialog(activity, listener, type, R.layout.auth_dialog_default,
                R.layout.auth_login, R.layout.auth_register, R.layout.auth_reset_password,
                android.R.style.Theme_Black);
        dialog.show();
        return dialog;
    }

    private void submit(AuthDialog dialog, String email, String password) {
        ((EditText) dialog.findViewById(R.id.auth_email)).setText(email);
        ((EditText) dialog.findViewById(R.id.auth_password)).setText(password);
        // performClick runs the submit handler at once on this thread; only the reply has to be
        // waited for.
        dialog.findViewById(R.id.auth_submit).performClick();
        waitForOutcome();
    }

    private void waitForOutcome() {
        // A 20-second limit; if no callback arrives the loop just ends, and the test's outcome
        // assertion fails on an empty list.
        long end = System.currentTimeMillis() + 20000;
        while (outcomes.isEmpty() && System.currentTimeMillis() < end) {
            // Runs tasks posted to the main looper, which would otherwise not run while the test
            // thread waits here.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // Sleeping between checks gives the request time to finish away from the test
                // thread.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt becomes an unchecked exception, so the helpers need no throws
                // clause.
                throw new IllegalStateException(e);
            }
        }
    }
}
