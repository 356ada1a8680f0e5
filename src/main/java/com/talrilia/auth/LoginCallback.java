/*
 * Turns a login reply into form callbacks. A 201 stores the reply headers, passes the request's
 * password to the host's listener and chains a session fetch, whose callback later reports
 * success. Other statuses and all failures go to AuthCore's error formatting.
 */
package com.talrilia.auth;

import com.talrilia.auth.requests.LoginRequest;

import java.net.UnknownHostException;
import java.util.Map;

import org.apache.http.HttpStatus;

class LoginCallback implements AuthCore.ResponseCallback<String> {
    final LoginRequest request;
    final AuthCore.FormCallback callback;
    final AuthCore authCore;

    LoginCallback(AuthCore authCore, LoginRequest request, AuthCore.FormCallback callback) {
        this.authCore = authCore;
        this.request = request;
        this.callback = callback;
    }

    @Override
    public void onSuccess(int statusCode, String response, Map<String, String> responseHeaders, AuthCore.AuthEstablishedListener listener) {
        if (statusCode == HttpStatus.SC_CREATED) {
            authCore.cookies = responseHeaders;
            listener.onAuthEstablished(request.getPassword());
            authCore.fetchSession(callback);
        } else {
            authCore.notifyError(callback, response);
        }
    }

    @Override
    public void onFailure(Throwable error, int statusCode, String responseBody) {
        // A cause of UnknownHostException, meaning the host name could not be resolved, switches
        // to the no-internet message.
        if (error.getCause() != null && error.getCause() instanceof UnknownHostException) {
            authCore.deliverErrors(callback, responseBody, true);
        } else {
            authCore.notifyError(callback, responseBody);
        }
    }
}
