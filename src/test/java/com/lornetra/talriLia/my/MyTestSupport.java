package com.lornetra.talriLia.my;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.lornetra.talriLia.appointment.TalriliaAuthHost;
import com.talrilia.auth.AuthCore;
import com.talrilia.auth.requests.LoginRequest;
import com.talrilia.network.NetworkSession;
import com.lornetra.talriLia.NewProcess;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/** Shared set-up of the document store tests: a fresh process state per test, and waiting for queued work. */
public final class MyTestSupport {

    private MyTestSupport() {
    }

    /** What a new process starts with: no open database, no core, no session, an empty task queue. */
    public static void newProcess() throws Exception {
        NewProcess.reset();
    }

    /** Runs the main looper and lets background tasks work until the condition holds (at most 20 s). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in the way the app does: AuthCore over the NetworkSession queue against the accounts server. */
    public static void signIn(Context context, String email, String password) throws Exception {
        NetworkSession.initialize(context);
        AuthCore.init(context, new TalriliaAuthHost(context));
        final AtomicReference<String> outcome = new AtomicReference<String>();
        AuthCore.getInstance().login(new LoginRequest(email, password), new AuthCore.FormCallback() {
            public void onSuccess(String message) {
                outcome.set("ok");
            }

            public void onFailure(String generalError, String emailError, String passwordError) {
                outcome.set("failed: " + generalError);
            }
        });
        waitFor(() -> outcome.get() != null);
        if (!"ok".equals(outcome.get())) {
            throw new AssertionError(outcome.get());
        }
    }


}
