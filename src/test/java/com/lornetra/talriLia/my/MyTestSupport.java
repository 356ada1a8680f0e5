package com.lornetra.talriLia.my;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.talrilia.auth.AuthCore;
import com.talrilia.auth.requests.LoginRequest;
import com.talrilia.auth.requests.PasswordResetRequest;
import com.talrilia.auth.requests.RegisterRequest;
import com.talrilia.auth.models.Message;
import com.talrilia.network.NetworkSession;

import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.concurrent.Callable;

import org.apache.http.client.CookieStore;

/** Shared set-up of the document store tests: a fresh process state per test, and waiting for queued work. */
final class MyTestSupport {

    private MyTestSupport() {
    }

    /** What a new process starts with: no open database, no core, no session, an empty task queue. */
    static void newProcess() throws Exception {
        setStatic(SynchronizedDocumentDatabase.class, "sDatabaseManager", null);
        setStatic(SynchronizedDocumentDatabase.class, "sOpenHelper", null);
        setStatic(MyTalriliaCore.class, "sInstance", null);
        setStatic(AuthCore.class, "instance", null);
        setStatic(MyTalriliaQueueManager.class, "sRunningTask", null);
        ((LinkedList<?>) getStatic(MyTalriliaQueueManager.class, "sQueue")).clear();
    }

    /** Runs the main looper and lets background tasks work until the condition holds (at most 20 s). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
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

    /** The sign-in the app keeps: AuthCore's member, family and token, and the session cookie in NetworkSession. */
    static void signIn(Context context, String memberId, String familyId, String cookieValue) {
        AuthCore.init(context, new AuthCore.AuthHost() {
            public String onUrlRequested() { return "https://www.carebook.example"; }
            public String onAuthUrlRequested() { return "https://www.carebook.example"; }
            public void onLoginSubmitted(String url, LoginRequest request, AuthCore.ResponseCallback<String> callback) { }
            public void onRegisterSubmitted(String url, RegisterRequest request, AuthCore.ResponseCallback<String> callback) { }
            public void onSessionSubmitted(String url, AuthCore.SessionCallback callback) { }
            public void onPasswordResetSubmitted(String url, PasswordResetRequest request, AuthCore.ResponseCallback<Message> callback) { }
            public String onSessionCookieNameRequested() { return "_talrilia_production_session"; }
            public CookieStore onCookieStoreRequested() { return NetworkSession.getInstance().getCookieStore(); }
        });
        AuthCore.getInstance().setEmail("pat@example.com");
        AuthCore.getInstance().setMemberId(memberId);
        AuthCore.getInstance().setFamilyId(familyId);
        AuthCore.getInstance().setToken("csrf-" + cookieValue);
        NetworkSession.initialize(context);
        if (cookieValue != null) {
            org.apache.http.impl.cookie.BasicClientCookie cookie =
                    new org.apache.http.impl.cookie.BasicClientCookie("_talrilia_production_session", cookieValue);
            cookie.setDomain("www.carebook.example");
            cookie.setPath("/");
            NetworkSession.getInstance().getCookieStore().addCookie(cookie);
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
