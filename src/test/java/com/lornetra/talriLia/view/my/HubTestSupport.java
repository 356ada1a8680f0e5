/*
 * Signs an account in with the setup the app's login needs around it. The stub server must be
 * running, the location service bound and the appointment helper given the application context
 * before MyTestSupport performs the sign-in itself.
 */
package com.lornetra.talriLia.view.my;

import android.app.Application;

import com.lornetra.talriLia.appointment.AppointmentSettingHelper;
import com.lornetra.talriLia.my.MyTestSupport;
import com.lornetra.talriLia.view.ContentScreensSupport;

import stubserver.StubServer;

/** Sign-in as the app's login dialog does it, for the hub tests. */
final class HubTestSupport {

    private HubTestSupport() {
    }

    /** Signs in through AuthCore against the stub server and hands the session to the appointment helper. */
    static void signIn(Application app, String email, String password) throws Exception {
        StubServer.ensureStarted();
        ContentScreensSupport.bindLocationService(app);
        AppointmentSettingHelper.getInstance().setContext(app);
        MyTestSupport.signInAccount(app, email, password);
    }
}
