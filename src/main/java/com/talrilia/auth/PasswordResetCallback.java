/*
 * Reports a password-reset reply to the form. Any delivered response passes the server's message
 * text to onSuccess, whatever its status, while failures go through AuthCore's standard error
 * formatting.
 */
package com.talrilia.auth;

import com.talrilia.auth.models.Message;

import java.util.Map;

class PasswordResetCallback implements AuthCore.ResponseCallback<Message> {

    final AuthCore.FormCallback callback;
    final AuthCore authCore;

    PasswordResetCallback(AuthCore authCore, AuthCore.FormCallback formCallback) {
        this.authCore = authCore;
        this.callback = formCallback;
    }

    @Override
    public void onSuccess(int statusCode, Message response, Map<String, String> responseHeaders, AuthCore.AuthEstablishedListener listener) {
        callback.onSuccess(response.getMessage());
    }

    @Override
    public void onFailure(Throwable error, int statusCode, String responseBody) {
        authCore.notifyError(callback, responseBody);
    }
}
