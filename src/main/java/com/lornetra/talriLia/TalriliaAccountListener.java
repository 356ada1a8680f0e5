/*
 * Callback contract for account creation, login (with an optional error string), logout and a
 * finished password-reset request, carrying the user, submitted fields and session cookies.
 */
package com.lornetra.talriLia;

import com.lornetra.talriLia.appointment.TalriliaUser;

import java.util.Map;

import org.apache.http.client.CookieStore;

public interface TalriliaAccountListener {

    public void onAccountCreated(TalriliaUser user, Map<String, String> fields, CookieStore cookies);

    public void onAccountLogin(TalriliaUser user, Map<String, String> fields, CookieStore cookies);

    public void onAccountLogin(TalriliaUser user, Map<String, String> fields, CookieStore cookies, String error);

    public void onAccountLogout(TalriliaUser user);

    public void onPasswordResetRequestCompleted();
}
