/*
 * Completes login or registration. A loaded session is stored on AuthCore before saveSession runs,
 * since saveSession reads that field; the form then gets onSuccess with no message. Failures are
 * logged and formatted as errors.
 */
package com.talrilia.auth;

import android.util.Log;

import com.talrilia.auth.models.talriLiaUserSession;

class SessionLoadCallback implements AuthCore.SessionCallback {

    final AuthCore.FormCallback callback;
    final AuthCore authCore;

    SessionLoadCallback(AuthCore authCore, AuthCore.FormCallback formCallback) {
        this.authCore = authCore;
        this.callback = formCallback;
    }

    @Override
    public void onSuccess(int statusCode, talriLiaUserSession session) {
        authCore.session = session;
        authCore.saveSession();
        callback.onSuccess(null);
    }

    @Override
    public void onFailure(Throwable error, int statusCode, String responseBody) {
        Log.i(AuthCore.TAG, "register error: " + statusCode, error);
        authCore.notifyError(callback, responseBody);
    }
}
