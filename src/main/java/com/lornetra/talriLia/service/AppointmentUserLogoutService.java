/*
 * Started service that ends the current appointment login, if there is one, and then clears a
 * stored crypto key. Each start gets the shared settings helper and binds it to this service. It
 * logs the current account out only when an account exists and its session is active, and the
 * listener ignores any logout error. Binding is not supported.
 */
package com.lornetra.talriLia.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.webkit.CookieSyncManager;

import com.lornetra.talriLia.appointment.AppointmentSettingHelper;
import com.lornetra.talriLia.appointment.TalriliaUser;
import com.lornetra.talriLia.appointment.SimpleAppointmentListener;
import com.lornetra.talriLia.my.TalriliaCrypto;

public class AppointmentUserLogoutService extends Service {
    private static final String TAG = AppointmentUserLogoutService.class.getSimpleName();

    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Bundle bundle = null;
        if (intent != null) {
            bundle = intent.getExtras();
        }
        if (bundle == null) {
            bundle = new Bundle();
        }
        // Creates the cookie sync manager singleton for the application context; createInstance
        // must be called before any getInstance use.
        CookieSyncManager.createInstance(getApplicationContext());
        AppointmentSettingHelper u = AppointmentSettingHelper.getInstance();
        u.setContext(this);
        TalriliaUser user = u.getCurrentAccount();
        if ((user != null) && u.isActiveLoginSession()) {
            u.logoutAccount(user, new SimpleAppointmentListener() {
                @Override public void onAppointmentEventException(Exception e) {
                }
            });
        }
        // Runs whether or not a logout was attempted.
        TalriliaCrypto.clearKey1(this);
    }
}
