/*
 * Checks four ways a signed-in session ends, each against the stub server's shared store. setUp
 * starts the server, points the AppointmentSettingHelper singleton at the application and clears
 * its headers and cookies. It then signs in and keeps the session cookie, after confirming the
 * server lists that cookie under sessions. Each test ends the session in its own way, then checks
 * that the cookie's entry is gone from the server. It also checks which local state was dropped:
 * the AuthCore session, member id, cookie store, stored account or TalriliaCrypto key.
 */
package com.lornetra.talriLia.appointment;

import static com.lornetra.talriLia.my.MyTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.lornetra.talriLia.R;
import com.lornetra.talriLia.UserLogoutTask;
import com.lornetra.talriLia.common.util.TalriliaHelper;
import com.lornetra.talriLia.my.MyTestSupport;
import com.lornetra.talriLia.my.TalriliaCrypto;
import com.lornetra.talriLia.service.AppointmentUserLogoutService;
import com.lornetra.talriLia.view.my.PasswordResetConfirmation;
import com.lornetra.talriLia.view.my.ResetPassword;
import com.talrilia.auth.AuthCore;
import com.talrilia.network.NetworkSession;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import stubserver.StubServer;

/**
 * After a sign-in: the helper's logout, the automatic logout the alarm starts, UserLogoutTask's
 * expiry and the password reset screen, each against the session the stub server made at login.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSessionTest {

    private Application app;
    /**
     * The shared singleton, pointed at this application before every test.
     */
    private AppointmentSettingHelper helper;
    /**
     * The key under which the stub server keeps this login's session, checked again after each
     * logout path.
     */
    private String sessionCookie;

    @Before
    public void setUp() throws Exception {
        StubServer.ensureStarted();
        app = RuntimeEnvironment.getApplication();
        helper = AppointmentSettingHelper.getInstance();
        helper.setContext(app);
        // The helper outlives each test, so headers and cookies left by an earlier sign-in are
        // cleared first.
        helper.clearHeadersAndCookies();
        MyTestSupport.signInAccount(app, "pat.lee@example.com", "garden42");
        sessionCookie = AuthCore.getInstance().getSessionCookie();
        assertTrue(serverSessions().containsKey(sessionCookie));
    }

    @Test
    public void logOutEndsTheServersSessionAndForgetsIt() throws Exception {
        // The map holds the callback's user. The assertions read it right after logoutAccount
        // returns without waiting, so the callback must run before the call returns.
        final Map<String, TalriliaUser> loggedOut = new HashMap<String, TalriliaUser>();
        helper.logoutAccount(helper.getCurrentAccount(), new SimpleAppointmentListener() {
            @Override
            public void onAppointmentEventException(Exception e) {
                // Turns a reported failure into a test failure instead of letting the logout seem
                // to pass.
                throw new AssertionError(e);
            }

            @Override
            public void onAccountLogout(TalriliaUser user) {
                loggedOut.put("user", user);
            }
        });

        assertEquals("pat.lee@example.com", loggedOut.get("user").mEmail);
        assertFalse(serverSessions().containsKey(sessionCookie));
        assertNull(AuthCore.getInstance().getSession());
        assertNull(AuthCore.getInstance().getMemberId());
        assertTrue(NetworkSession.getInstance().getCookieStore().getCookies().isEmpty());
    }

    @Test
    public void automaticLogoutAlarmStartsTheServiceThatSignsOut() throws Exception {
        // 15 * 60 * 1000 is 900000 ms, a fifteen-minute delay.
        TalriliaHelper.startAutoLogoutAlarm(app, 15 * 60 * 1000);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        // The alarm never fires under Robolectric. Its PendingIntent's saved intent names the
        // service, and the test starts that service with this intent itself.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AppointmentUserLogoutService.class.getName(), fired.getComponent().getClassName());

        Robolectric.buildService(AppointmentUserLogoutService.class, fired).create().startCommand(0, 1);

        assertFalse(serverSessions().containsKey(sessionCookie));
        assertNull(AuthCore.getInstance().getSession());
        assertFalse(TalriliaCrypto.key1Exists(app));
    }

    @Test
    public void userLogoutTaskExpiresTheSessionAndForgetsTheCurrentAccount() throws Exception {
        // get() blocks until the task returns its Boolean, which must be true.
        assertTrue(new UserLogoutTask(app).execute().get());

        assertFalse(serverSessions().containsKey(sessionCookie));
        // The current-account key must be removed, not merely emptied, for the null default to
        // come back.
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("appointment_current_account", null));
        assertNull(AuthCore.getInstance().getSession());
        // the account itself stays saved on the device
        assertNotNull(helper.getSavedAccount("pat.lee@example.com"));
    }

    @Test
    public void resetPasswordScreenSendsTheRequestAndSignsOut() throws Exception {
        Intent intent = new Intent(app, ResetPassword.class).putExtra("username", "pat.lee@example.com");
        final ResetPassword screen = Robolectric.buildActivity(ResetPassword.class, intent).setup().get();
        screen.findViewById(R.id.reset_password).performClick();
        // Polls until the screen finishes, then reads the screen it started and the server's
        // records.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.isFinishing();
            }
        });

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(PasswordResetConfirmation.class.getName(), next.getComponent().getClassName());
        // The stub server keeps reset requests under password_resets, and the email is searched
        // for in that value's string form.
        assertTrue(StubServer.sharedStore().get("password_resets").toString().contains("pat.lee@example.com"));
        assertFalse(serverSessions().containsKey(sessionCookie));
        assertFalse(TalriliaCrypto.key1Exists(app));
    }
    /**
     * Returns the stub server's sessions map, keyed by session cookie; it is null if nothing was
     * ever stored there.
     */
    private static Map<?, ?> serverSessions() {
        return (Map<?, ?>) StubServer.sharedStore().get("sessions");
    }

}
