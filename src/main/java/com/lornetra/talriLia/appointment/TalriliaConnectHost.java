/*
 * Answers TalriliaConnectCore's requests from AuthCore's current state on every call, with nothing
 * cached, so the values follow sign-in and sign-out; only the base URL is fixed.
 */
package com.lornetra.talriLia.appointment;

import com.lornetra.talriLia.connect.TalriliaConnectCore;
import com.talrilia.auth.AuthCore;

import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * The app's side of TalriliaConnectCore: the clinical inbox lives on the accounts server, and every
 * request carries the signed-in member, session cookie and CSRF token AuthCore keeps.
 */
public class TalriliaConnectHost implements TalriliaConnectCore.TalriliaConnectCoreListener {

    private static final String BASE_URL = "https://www.carebook.example";

    public String onRequestBaseUrl() {
        return BASE_URL;
    }

    public String onRequestFamilyMemberId() {
        String memberId = AuthCore.getInstance().getMemberId();
        // When no member is signed in, this yields "0" rather than null.
        return memberId == null ? "0" : memberId;
    }

    public BasicClientCookie onRequestCookie() {
        // Uses TalriliaAuthHost's cookie name, so both hosts name the session cookie alike.
        return new BasicClientCookie(TalriliaAuthHost.SESSION_COOKIE_NAME, AuthCore.getInstance().getSessionCookie());
    }

    public String getCsrfToken() {
        return AuthCore.getInstance().getToken();
    }
}
