package com.lornetra.talriLia.view.my;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.lornetra.talriLia.appointment.AppointmentSettingHelper;
import com.lornetra.talriLia.appointment.TalriliaAuthHost;
import com.lornetra.talriLia.appointment.TalriliaUser;
import com.lornetra.talriLia.my.TalriliaCrypto;
import com.lornetra.talriLia.view.ContentScreensSupport;
import com.talrilia.auth.AuthCore;
import com.talrilia.auth.requests.LoginRequest;
import com.talrilia.network.NetworkSession;

import java.lang.reflect.Field;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** Sign-in as the app's login dialog does it, and waiting on the main looper, for the hub tests. */
final class HubTestSupport {

    private HubTestSupport() {
    }

    /** Signs in through AuthCore against the stub server and hands the session to the appointment helper. */
    static void signIn(final Application app, String email, String password) throws Exception {
        StubServer.ensureStarted();
        ContentScreensSupport.bindLocationService(app);
        Field instance = AuthCore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        NetworkSession.initialize(app);
        AuthCore.init(app, new TalriliaAuthHost(app));
        AppointmentSettingHelper helper = AppointmentSettingHelper.getInstance();
        helper.setContext(app);
        helper.clearHeadersAndCookies();
        final String[] result = new String[1];
        AuthCore.getInstance().login(new LoginRequest(email, password), new AuthCore.FormCallback() {
            public void onSuccess(String message) {
                result[0] = "ok";
            }

            public void onFailure(String generalError, String emailError, String passwordError) {
                result[0] = String.valueOf(generalError);
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return result[0] != null && (!"ok".equals(result[0]) || TalriliaCrypto.key1Exists(app));
            }
        });
        assertEquals("ok", result[0]);
        TalriliaUser user = TalriliaUser.fromTalriliaUserSession(AuthCore.getInstance().getSession());
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-CSRF-Token", AuthCore.getInstance().getToken());
        helper.setHeadersAndCookies(headers, NetworkSession.getInstance().getCookieStore());
        helper.saveAccount(user, true);
    }

    /** Runs the main looper until the condition holds (at most 20 s). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(condition, 20000);
    }

    static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
