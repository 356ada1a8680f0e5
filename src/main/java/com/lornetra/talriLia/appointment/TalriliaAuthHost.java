/*
 * Connects AuthCore to the app. Both URLs AuthCore asks for are the same base address. Login,
 * register, session and password-reset calls each become one GsonRequest queued on the shared
 * NetworkSession, whose cookie store AuthCore also receives. Every reply goes back through the
 * callback AuthCore passed in: successes through a ResponseListener, failures through a
 * HostErrorListener. After a login or registration reply, AuthCore may call back with an encrypted
 * token, which goes to TalriliaCrypto together with the application context.
 */
package com.lornetra.talriLia.appointment;

import android.content.Context;

import com.android.volley.Request;
import com.google.gson.JsonElement;
import com.lornetra.talriLia.my.TalriliaCrypto;
import com.talrilia.auth.AuthCore;
import com.talrilia.auth.models.Message;
import com.talrilia.auth.models.talriLiaUserSession;
import com.talrilia.auth.requests.LoginRequest;
import com.talrilia.auth.requests.PasswordResetRequest;
import com.talrilia.auth.requests.RegisterRequest;
import com.talrilia.network.ErrorListener;
import com.talrilia.network.GsonRequest;
import com.talrilia.network.NetworkSession;
import com.talrilia.network.ResponseListener;

import java.util.Map;

import org.apache.http.client.CookieStore;

/**
 * The app's side of AuthCore: the appointment server's account URLs, the NetworkSession queue as
 * transport (its cookie store keeps the session cookie), and the key made from the password once
 * a login or account is established.
 */
public class TalriliaAuthHost implements AuthCore.AuthHost {

    // the accounts server of AppointmentSettingHelper
    private static final String BASE_URL = "https://www.carebook.example";
    /**
     * Package-visible because TalriliaConnectHost builds its request cookie under this same name,
     * so changing it affects both hosts.
     */
    static final String SESSION_COOKIE_NAME = "_talrilia_production_session";

    private final Context context;

    public TalriliaAuthHost(Context context) {
        // Kept as the application context, so passing an activity here does not keep that activity
        // alive through this host.
        this.context = context.getApplicationContext();
    }

    @Override
    public String onUrlRequested() {
        // The general URL and the auth URL are the same constant.
        return BASE_URL;
    }

    @Override
    public String onAuthUrlRequested() {
        return BASE_URL;
    }

    @Override
    public void onLoginSubmitted(String url, LoginRequest request, AuthCore.ResponseCallback<String> callback) {
        submitForm(url, request, callback);
    }

    @Override
    public void onRegisterSubmitted(String url, RegisterRequest request, AuthCore.ResponseCallback<String> callback) {
        submitForm(url, request, callback);
    }

    @Override
    public void onSessionSubmitted(String url, final AuthCore.SessionCallback callback) {
        // A GET with no body; the reply is parsed as talriLiaUserSession and passed on with its
        // HTTP status.
        NetworkSession.getInstance().add(new GsonRequest<talriLiaUserSession, Object>(Request.Method.GET, url,
                talriLiaUserSession.class, null,
                new ResponseListener<talriLiaUserSession>() {
                    @Override
                    public void onResponse(talriLiaUserSession response, Map<String, String> responseHeaders, int statusCode) {
                        callback.onSuccess(statusCode, response);
                    }
                }, new HostErrorListener(callback)));
    }

    @Override
    public void onPasswordResetSubmitted(String url, PasswordResetRequest request, final AuthCore.ResponseCallback<Message> callback) {
        // The listener argument to onSuccess is null, so unlike login and register, a reset passes
        // nothing to TalriliaCrypto.
        NetworkSession.getInstance().add(new GsonRequest<Message, PasswordResetRequest>(Request.Method.POST, url,
                Message.class, request, null,
                new ResponseListener<Message>() {
                    @Override
                    public void onResponse(Message response, Map<String, String> responseHeaders, int statusCode) {
                        callback.onSuccess(statusCode, response, responseHeaders, null);
                    }
                }, new HostErrorListener(callback)));
    }

    @Override
    public String onSessionCookieNameRequested() {
        return SESSION_COOKIE_NAME;
    }

    @Override
    public CookieStore onCookieStoreRequested() {
        return NetworkSession.getInstance().getCookieStore();
    }

    // login and register: the raw reply goes to the callback, which reads errors from it
    private <T> void submitForm(String url, T request, final AuthCore.ResponseCallback<String> callback) {
        // The reply is parsed as a generic JsonElement, so any JSON shape parses. A null reply
        // reaches the callback as null; anything else arrives as its JSON text.
        NetworkSession.getInstance().add(new GsonRequest<JsonElement, T>(Request.Method.POST, url,
                JsonElement.class, request, null,
                new ResponseListener<JsonElement>() {
                    @Override
                    public void onResponse(JsonElement response, Map<String, String> responseHeaders, int statusCode) {
                        callback.onSuccess(statusCode, response == null ? null : response.toString(), responseHeaders,
                                new AuthCore.AuthEstablishedListener() {
                                    @Override
                                    public void onAuthEstablished(String encryptedToken) {
                                        // This runs only when AuthCore invokes the listener; the
                                        // context is the application context saved in the
                                        // constructor.
                                        TalriliaCrypto.makeKey1Async(context, encryptedToken);
                                    }
                                });
                    }
                }, new HostErrorListener(callback)));
    }

    /**
     * Exactly one of the two callbacks is set, chosen by the constructor used, and onErrorResponse
     * forwards the error, status and body to that one.
     */
    private static class HostErrorListener extends ErrorListener {
        private final AuthCore.ResponseCallback<?> responseCallback;
        private final AuthCore.SessionCallback sessionCallback;

        HostErrorListener(AuthCore.ResponseCallback<?> callback) {
            this.responseCallback = callback;
            this.sessionCallback = null;
        }

        HostErrorListener(AuthCore.SessionCallback callback) {
            this.responseCallback = null;
            this.sessionCallback = callback;
        }

        @Override
        public void onErrorResponse(Throwable error, int statusCode, String responseBody) {
            if (responseCallback != null) {
                responseCallback.onFailure(error, statusCode, responseBody);
            } else {
                sessionCallback.onFailure(error, statusCode, responseBody);
            }
        }
    }
}
