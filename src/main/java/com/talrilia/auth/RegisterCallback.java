/*
 * Handles a registration reply the way LoginCallback handles a login, adding an info log line for
 * each failure. Status 201 stores the headers, hands the request's password to the listener and
 * starts fetchSession. The form's onSuccess therefore fires only once the session has loaded.
 */
package com.talrilia.auth;

import android.util.Log;

import com.talrilia.auth.requests.RegisterRequest;

import java.net.UnknownHostException;
import java.util.Map;

import org.apache.http.HttpStatus;

class RegisterCallback implements AuthCore.ResponseCallback<String> {

    final RegisterRequest request;
    final AuthCore.FormCallback callback;
    final AuthCore authCore;

    RegisterCallback(AuthCore authCore, RegisterRequest request, AuthCore.FormCallback formCallback) {
        this.authCore = authCore;
        this.request = request;
        this.callback = formCallback;
    }

    @Override
    public void onSuccess(int statusCode, String response, Map<String, String> responseHeaders, AuthCore.AuthEstablishedListener listener) {
        // Only 201 counts as success; a 200 or any other 2xx reply is treated as an error and its
        // body parsed for messages.
        if (statusCode == HttpStatus.SC_CREATED) {
            authCore.cookies = responseHeaders;
            listener.onAuthEstablished(request.getPassword());
            authCore.fetchSession(callback);
        } else {
            Log.i(AuthCore.TAG, "register error: " + statusCode);
            authCore.notifyError(callback, response);
        }
    }

    @Override
    public void onFailure(Throwable error, int statusCode, String responseBody) {
        Log.i(AuthCore.TAG, "register error: " + statusCode, error);
        if (error.getCause() != null && error.getCause() instanceof UnknownHostException) {
            authCore.deliverErrors(callback, responseBody, true);
        } else {
            authCore.notifyError(callback, responseBody);
        }
    }
}
