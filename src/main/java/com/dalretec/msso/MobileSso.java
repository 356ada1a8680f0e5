package com.dalretec.msso;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.ResultReceiver;
import android.util.Log;
import android.util.Pair;

import com.dalretec.msso.conf.ConfigurationProvider;
import com.dalretec.msso.context.MssoContext;
import com.dalretec.msso.policy.ClientCredentialPolicy;
import com.dalretec.msso.policy.MssoPolicy;
import com.dalretec.msso.policy.RequestInfo;
import com.dalretec.msso.service.MssoClient;
import com.dalretec.msso.store.TokenManager;
import com.dalretec.msso.token.Credentials;
import com.dalretec.msso.token.JsonResponse;
import com.dalretec.msso.token.TokenServerClient;
import com.dalretec.msso.token.TokenServerException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;

/**
 * The gateway client: sends each request on a worker thread through the policy chain with a bearer
 * access token from the token server, keeps the response in {@link MssoClient} and tells the
 * request's ResultReceiver (code 0 with the request id, or an error code with a message).
 */
public class MobileSso {
    private static final String TAG = "Msso.MobileSso";

    private final MssoContext mssoContext;
    private final List<MssoPolicy> policies = new ArrayList<MssoPolicy>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private final List<Pair<HttpUriRequest, ResultReceiver>> pendingRequests = new ArrayList<Pair<HttpUriRequest, ResultReceiver>>();

    MobileSso(Context appContext, ConfigurationProvider conf) {
        mssoContext = new MssoContext(appContext, conf);
        policies.add(new ClientCredentialPolicy());
        for (MssoPolicy policy : policies) {
            policy.init(mssoContext, appContext);
        }
    }

    /**
     * Sends the request in the background; the outcome goes to resultReceiver.
     *
     * @return the request id
     */
    public long processRequest(final HttpUriRequest request, final ResultReceiver resultReceiver) {
        final long requestId = MssoClient.newRequestId();
        worker.execute(new Runnable() {
            @Override
            public void run() {
                send(requestId, request, resultReceiver);
            }
        });
        return requestId;
    }

    /**
     * Sends again the requests that failed because no token could be had.
     */
    public void processPendingRequests() {
        List<Pair<HttpUriRequest, ResultReceiver>> retry;
        synchronized (pendingRequests) {
            retry = new ArrayList<Pair<HttpUriRequest, ResultReceiver>>(pendingRequests);
            pendingRequests.clear();
        }
        for (Pair<HttpUriRequest, ResultReceiver> pending : retry) {
            processRequest(pending.first, pending.second);
        }
    }

    private void send(long requestId, HttpUriRequest request, ResultReceiver resultReceiver) {
        RequestInfo requestInfo = new RequestInfo(requestId, request);
        String accessToken;
        try {
            for (MssoPolicy policy : policies) {
                policy.processRequest(mssoContext, requestInfo);
            }
            accessToken = obtainAccessToken();
        } catch (Exception e) {
            Log.w(TAG, "No token for " + request.getURI() + ": " + e);
            synchronized (pendingRequests) {
                pendingRequests.add(new Pair<HttpUriRequest, ResultReceiver>(request, resultReceiver));
            }
            sendError(resultReceiver, requestId, e.getMessage());
            return;
        }

        HttpResponse response;
        try {
            request.setHeader("Authorization", "Bearer " + accessToken);
            response = mssoContext.getHttpClient().execute(request);
            if (response.getEntity() != null) {
                response.setEntity(new BufferedHttpEntity(response.getEntity()));
            }
            // header names are case-insensitive: keep them in lower case
            for (Header header : response.getAllHeaders()) {
                response.removeHeader(header);
                response.addHeader(header.getName().toLowerCase(Locale.US), header.getValue());
            }
            if (response.getStatusLine().getStatusCode() == 401) {
                mssoContext.getTokenManager().clearAccessToken();
            }
            for (MssoPolicy policy : policies) {
                policy.processResponse(mssoContext, requestInfo, response);
            }
        } catch (Exception e) {
            Log.w(TAG, "Request to " + request.getURI() + " failed: " + e);
            sendError(resultReceiver, requestId, "Request failed: " + e.getMessage());
            return;
        }

        MssoClient.putResponse(requestId, response);
        Bundle data = new Bundle();
        data.putLong(MssoClient.RESULT_REQUEST_ID, requestId);
        deliver(resultReceiver, 0, data);
    }

    private void sendError(ResultReceiver resultReceiver, long requestId, String message) {
        Bundle data = new Bundle();
        data.putLong(MssoClient.RESULT_REQUEST_ID, requestId);
        data.putString(MssoClient.RESULT_ERROR_MESSAGE, message);
        deliver(resultReceiver, 1, data);
    }

    /**
     * Results are sent from the main thread, as a service's results would be.
     */
    private void deliver(final ResultReceiver resultReceiver, final int resultCode, final Bundle data) {
        if (resultReceiver != null) {
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    resultReceiver.send(resultCode, data);
                }
            });
        }
    }

    /**
     * The stored access token, or a new one: by the refresh token if there is one, else by this
     * client's credentials.
     */
    private String obtainAccessToken() {
        TokenManager tokenManager = mssoContext.getTokenManager();
        String accessToken = tokenManager.getAccessToken();
        if (accessToken != null) {
            return accessToken;
        }
        ConfigurationProvider conf = mssoContext.getConfigurationProvider();
        String clientId = mssoContext.getClientId() != null ? mssoContext.getClientId() : conf.getClientId();
        String clientSecret = mssoContext.getClientId() != null ? mssoContext.getClientSecret() : conf.getClientSecret();
        String deviceIdentifier = mssoContext.isDeviceRegistered() ? tokenManager.getDeviceIdentifier() : "";

        TokenServerClient client = new TokenServerClient(mssoContext);
        JsonResponse response = null;
        String refreshToken = tokenManager.getRefreshToken();
        if (refreshToken != null) {
            try {
                response = client.obtainTokenUsingRefreshToken(deviceIdentifier, refreshToken, clientId, clientSecret);
            } catch (TokenServerException e) {
                Log.i(TAG, "Refresh token refused: " + e.getMessage());
            }
        }
        if (response == null) {
            response = client.obtainTokensUsingCredentials(deviceIdentifier, CLIENT_CREDENTIALS, clientId, clientSecret, false, null);
        }
        tokenManager.saveTokens(response);
        return response.getAccessToken();
    }

    /**
     * The client's own credentials grant: no user, only the client id and secret.
     */
    private static final Credentials CLIENT_CREDENTIALS = new Credentials() {
        public String getUsername() {
            return null;
        }

        public List<Pair<String, String>> getParams(ConfigurationProvider configurationProvider) {
            return Collections.emptyList();
        }

        public List<Header> getHeaders(ConfigurationProvider configurationProvider) {
            return Collections.emptyList();
        }

        public boolean isReuseable() {
            return true;
        }

        public boolean isValid() {
            return true;
        }

        public void clear() {
        }

        public String getGrantType() {
            return "client_credentials";
        }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel dest, int flags) {
        }
    };
}
