/*
 * Test helpers that reset the app to a new-process state, sign an account in through AuthCore, and
 * block until queued work has settled. signIn initializes NetworkSession and AuthCore and then
 * calls login. signInAccount assumes both are already initialized; after login it hands the
 * session to AppointmentSettingHelper. Every wait goes through waitFor, which drains the
 * Robolectric main looper between checks so that results posted from background threads, such as
 * the login callback, are delivered. syncThreadsIdle is built to serve as a waitFor condition; it
 * reads the state of the executors by reflection.
 */
package com.lornetra.talriLia.my;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import com.lornetra.talriLia.appointment.AppointmentSettingHelper;
import com.lornetra.talriLia.appointment.TalriliaAuthHost;
import com.lornetra.talriLia.appointment.TalriliaUser;
import com.talrilia.auth.AuthCore;
import com.talrilia.auth.requests.LoginRequest;
import com.talrilia.network.NetworkSession;
import com.lornetra.talriLia.NewProcess;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;

/** Shared test set-up: a fresh process state, signing in, and waiting for queued work. */
public final class MyTestSupport {

    /**
     * Holds static helpers only, so it is never instantiated.
     */
    private MyTestSupport() {
    }

    /** What a new process starts with: no open database, no core, no session, an empty task queue. */
    public static void newProcess() throws Exception {
        NewProcess.reset();
    }

    /** Runs the main looper and lets background tasks work until the condition holds (at most 20 s). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(condition, 20000);
    }

    /** Runs the main looper and lets background tasks work until the condition holds (at most the given time). */
    public static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        // The deadline is fixed once, from wall-clock time. The condition is checked before the
        // deadline, so a condition that already holds returns at once, even with millis of zero.
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Runs whatever background threads posted to the main thread. Without this, callbacks
            // such as the login result would never run, and the loop could only end by timing out.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more idle after the condition holds, so that work posted together with the deciding
        // event is also run before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * No task of the sync runs or waits, on the document service's pools or on AsyncTask's, and nothing they posted
     * waits on the main looper. A task hands work on from one pool to another, so the pools are checked twice, and
     * the looper last.
     */
    public static boolean syncThreadsIdle() throws Exception {
        if (!poolsIdle()) {
            return false;
        }
        // The pause lets a task that has just finished on one pool hand its follow-up to another.
        // A short gap between the two then isn't mistaken for idleness.
        Thread.sleep(50);
        return poolsIdle() && shadowOf(Looper.getMainLooper()).isIdle();
    }

    private static boolean poolsIdle() throws Exception {
        // The pools are private static fields of MyTalriliaDocumentService, reached by name.
        // Renaming one makes getDeclaredField throw NoSuchFieldException.
        for (String pool : new String[] {"DEFAULT_THREAD_POOL", "IMAGE_DOWNLOAD_POOL", "IMAGE_SAVE_POOL"}) {
            Field field = MyTalriliaDocumentService.class.getDeclaredField(pool);
            field.setAccessible(true);
            if (!idle((ThreadPoolExecutor) field.get(null))) {
                return false;
            }
        }
        // AsyncTask.THREAD_POOL_EXECUTOR is declared as an Executor, so it is cast here to read
        // its counts.
        return idle((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static boolean idle(ThreadPoolExecutor executor) {
        // A pool counts as idle only when no task is running and nothing waits in its queue.
        return executor.getActiveCount() == 0 && executor.getQueue().isEmpty();
    }

    /** Signs in the way the app does: AuthCore over the NetworkSession queue against the accounts server. */
    public static void signIn(Context context, String email, String password) throws Exception {
        // The order matters: the network session is set up before AuthCore, and AuthCore before
        // login, which calls AuthCore.getInstance().
        NetworkSession.initialize(context);
        AuthCore.init(context, new TalriliaAuthHost(context));
        login(email, password);
    }

    /** Logs in through the app's AuthCore as the login dialog does, and fails unless the accounts server accepts. */
    public static void login(String email, String password) throws Exception {
        // The callback runs on another thread, so the answer is passed through an AtomicReference.
        // null means no answer yet, which is what waitFor polls for.
        final AtomicReference<String> outcome = new AtomicReference<String>();
        AuthCore.getInstance().login(new LoginRequest(email, password), new AuthCore.FormCallback() {
            public void onSuccess(String message) {
                outcome.set("ok");
            }

            public void onFailure(String generalError, String emailError, String passwordError) {
                outcome.set("failed: " + generalError);
            }
        });
        // Uses the default 20 s limit; if no callback comes in that time, this throws
        // AssertionError("timed out").
        waitFor(() -> outcome.get() != null);
        // On failure the assertion message is the recorded outcome, that is "failed: " followed by
        // the general error.
        if (!"ok".equals(outcome.get())) {
            throw new AssertionError(outcome.get());
        }
    }

    /**
     * Logs in, then hands the session to the appointment helper the way the screens' onAccountLogin does: the
     * accounts token as a header, the session's cookies, and the account saved as the current one.
     */
    public static void signInAccount(final Context context, String email, String password) throws Exception {
        login(email, password);
        // Waits, with the same 20 s limit, until TalriliaCrypto.key1Exists reports true for this
        // context, before the session is read and handed on.
        waitFor(() -> TalriliaCrypto.key1Exists(context));
        AppointmentSettingHelper helper = AppointmentSettingHelper.getInstance();
        TalriliaUser user = TalriliaUser.fromTalriliaUserSession(AuthCore.getInstance().getSession());
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-CSRF-Token", AuthCore.getInstance().getToken());
        // Clearing first means the helper starts from nothing and receives only this session's
        // token header and cookie store.
        helper.clearHeadersAndCookies();
        helper.setHeadersAndCookies(headers, NetworkSession.getInstance().getCookieStore());
        helper.saveAccount(user, true);
    }
}
