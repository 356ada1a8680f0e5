package com.dalretec.msso.token;

import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.dalretec.msso.cert.CertUtils;
import com.dalretec.msso.conf.ConfigurationProvider;
import com.dalretec.msso.context.MssoContext;
import com.dalretec.msso.context.MssoException;
import com.dalretec.msso.io.Charsets;
import com.dalretec.msso.io.IoUtils;
import com.dalretec.msso.io.http.HttpUtils;
import com.dalretec.msso.policy.exceptions.ClientCredentialCreateException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object that knows how to talk to Token Server to perform various token-related operations.
 */
public class TokenServerClient {
    private static final String TAG = "Msso.TokenServerClient";

    /** Maximum number of bytes to read from an SSL client certificate chain, before giving up because it's too big. */
    static final int MAX_CHAIN_BYTES = 100 * 1024;
    /** Maximum number of bytes to read from a server response, before giving up because it's too big. */
    static final int MAX_JSON_BYTES = 100 * 1024;

    final MssoContext mssoContext;
    final ConfigurationProvider conf;

    public enum DeviceStatus {
        ACTIVATED,
        REGISTERED
    }

    /**
     * @param mssoContext the MSSO Context from which to extract configuration, HTTP client, and anything else needed.  Must not be null.
     * @throws NullPointerException if context is null
     * @throws IllegalArgumentException if context contains no ConfigurationProvider
     */
    public TokenServerClient(MssoContext mssoContext) {
        // The context and its configuration provider are both required. Failing early here means
        // no request method has to check for them later.
        if (mssoContext == null) throw new NullPointerException("mssoContext");
        this.mssoContext = mssoContext;
        this.conf = mssoContext.getConfigurationProvider();
        if (conf == null) throw new IllegalArgumentException("mssoContext contains no configurationProvider");
    }

    /**
     * Represents the result of a successful call to {@link #registerDevice(byte[], Credentials, String, String, String, String, boolean)
     * }.
     */
    public interface DeviceRegistrationResult {
        /** @return a value of the DeviceStatus enum, indicating the current device registration status. */
        DeviceStatus getDeviceStatus();

        /** @return an opaque identifier used to identify the registered device with token server. */
        String getDeviceIdentifier();

        /** @return the newly-created ID Token */
        IdToken getIdToken();

        /** @return the newly-created Client Certificate chain.  This will be a minimum of one X509Certificate, and may be more. */
        X509Certificate[] getClientCertificateChain();
    }

    /**
     * Perform device registration.
     *
     * @param certificateSigningRequest byte array containing the CSR for the public key of the newly-generated key pair that the client creates.  This is required.
     * @param credentials object containing appropriate credentials for the configured resource owner authentication technique.  For example, username-and-password. Required.
     * @param clientId  the client_id for the native app requesting device registration.  Required.
     * @param clientSecret  the client secret for the native app requesting device registration.  Required.
     * @param deviceId  an arbitrary identifier for the device, set by the application, to be used when matching devices in the future. For example, this may be an Android device ID.  Required.
     * @param deviceName  a human-readable name for the device that token server may display for the end user.  For example, "iPad".  Required.
     * @param wantIdToken  if the device registration succeeds, whether to ask token server to also authenticate the user and return an ID Token.
     * @return a DeviceRegistrationResult from which the assigned device identifier and client certificate chain may be retrieved.
     * @throws NullPointerException if any required argument is null
     * @throws com.dalretec.msso.context.MssoException if a registration URL is not configured, or the server's response was otherwise unusable.
     * @throws com.dalretec.msso.token.TokenServerException if token server could not provide the requested token for any reason, including invalid credentials, expired certificate, etc.
     */
    public DeviceRegistrationResult registerDevice(final byte[] certificateSigningRequest, final Credentials credentials, final String clientId, final String clientSecret, final String deviceId, final String deviceName, final boolean wantIdToken) {
        if (certificateSigningRequest == null) throw new NullPointerException("certificateSigningRequest");
        if (credentials == null) throw new NullPointerException("credentials");
        if (clientId == null) throw new NullPointerException("clientId");
        if (clientSecret == null) throw new NullPointerException("clientSecret");
        if (deviceId == null) throw new NullPointerException("deviceId");
        if (deviceName == null) throw new NullPointerException("deviceName");

        // The registration URL comes from configuration, and a missing one is reported before
        // anything is sent.
        final URI registerDeviceUri = conf.getTokenUri("msso.url.register_device");
        if (registerDeviceUri == null) throw new MssoException("No device registration URL is configured");
        final HttpPost httpPost = new HttpPost(registerDeviceUri);
        final List<Header> credHeaders = credentials.getHeaders(conf);
        for (Header credHeader : credHeaders) {
            httpPost.addHeader(credHeader);
        }

        // Client authorization uses HTTP Basic form: Base64 of "clientId:clientSecret" in ASCII.
        // For example, "app:pw" becomes "Basic YXBwOnB3".
        final String clientAuthorizationValue = "Basic " + IoUtils.base64(clientId + ":" + clientSecret, Charsets.ASCII);
        httpPost.addHeader("client-authorization", clientAuthorizationValue);
        // The device id and device name are Base64 encoded in ASCII so arbitrary text can travel
        // in header values.
        httpPost.addHeader("device-id", IoUtils.base64(deviceId, Charsets.ASCII));
        httpPost.addHeader("device-name", IoUtils.base64(deviceName, Charsets.ASCII));
        // create-session asks the server to also log in the user and return an ID token in the
        // response headers.
        httpPost.addHeader("create-session", Boolean.toString(wantIdToken));
        // A PEM chain is requested, and that body is later decoded by CertUtils.
        httpPost.addHeader("cert-format", "pem");

        // The CSR bytes are sent as Base64 text with the Android DEFAULT flags, which insert line
        // breaks.
        final ByteArrayEntity entity = new ByteArrayEntity(Base64.encode(certificateSigningRequest, Base64.DEFAULT));
        entity.setContentType("text/plain");
        httpPost.setEntity(entity);

        final HttpClient httpClient = mssoContext.getHttpClient();
        final HttpResponse httpResponse;
        try {
            httpResponse = httpClient.execute(httpPost);
        } catch (IOException e) {
            throw new MssoException("Unable to post to register_device: " + e.getMessage(), e);
        }

        Log.d(TAG, "register_device response status: " + httpResponse.getStatusLine().toString());

        int httpStatus = httpResponse.getStatusLine().getStatusCode();
        if (HttpStatus.SC_OK != httpStatus) {
            // At most 8192 bytes of the error body are read for logging and parsing.
            final String errorResponse = HttpUtils.responseBodyToString(httpResponse, 8192, null);
            Log.d(TAG, "register_device error response: " + errorResponse);
            JsonResponse jsonResponse;
            try {
                jsonResponse = new JsonResponse(httpStatus, errorResponse);
                // A non-200 response whose JSON carries no error does not throw here. Processing
                // falls through to header extraction, which throws if the expected headers are
                // absent.
                if (jsonResponse.isError()) {
                    // An invalid_client error with status 401 means the server rejected this app's
                    // client credentials. Those credentials are cleared from the context before
                    // throwing, so the caller can obtain new ones. Every other JSON error becomes
                    // a TokenServerException.
                    if (jsonResponse.getError().contains("invalid_client") && jsonResponse.getStatus() == HttpStatus.SC_UNAUTHORIZED) {
                        mssoContext.clearClientCredentials();
                        throw new ClientCredentialCreateException(jsonResponse.getStatus(), jsonResponse.getError(), jsonResponse.getErrorDescription());
                    } else {
                        throw new TokenServerException(httpStatus, jsonResponse.getError(), jsonResponse.getErrorDescription());
                    }
                }
            } catch (JSONException e) {
                throw new MssoException("register_device response status failed; status=" + httpStatus + "; error response was not valid JSON object: " + e.getMessage(), e);
            }
        }

        // Extract the results from the response
        final DeviceStatus deviceStatus = findDeviceStatus(httpResponse);
        final String deviceIdentifier = findDeviceIdentifier(httpResponse);
        final IdToken idToken = findIdToken(httpResponse, wantIdToken);

        // Decode the client certificate chain
        final HttpEntity responseEntity = httpResponse.getEntity();
        // The certificate chain is carried in the body, while the status, identifier and token
        // travel in headers.
        if (responseEntity == null) throw new MssoException("register_device response did not contain an entity");
        try {
            // Reading stops with an error once the chain exceeds MAX_CHAIN_BYTES, which is 102400
            // bytes.
            final byte[] responseBody = IoUtils.slurpStream(responseEntity.getContent(), MAX_CHAIN_BYTES);
            if (responseBody.length < 1) throw new MssoException("register_device response was empty");
            final X509Certificate[] clientCertificateChain = CertUtils.decodeCertificateChain(responseBody);
            // A result is returned only if it holds at least one certificate, as promised by
            // getClientCertificateChain.
            if (clientCertificateChain.length < 1) throw new MssoException("register_device response did not include a certificate chain");
            return new DeviceRegistrationResult() {
                @Override
                public DeviceStatus getDeviceStatus() {
                    return deviceStatus;
                }

                public String getDeviceIdentifier() {
                    return deviceIdentifier;
                }

                public IdToken getIdToken() {
                    return idToken;
                }

                public X509Certificate[] getClientCertificateChain() {
                    return clientCertificateChain;
                }
            };
        } catch (IOException e) {
            throw new MssoException("Unable to read response from CSR signer: " + e.getMessage(), e);
        }
    }

    private static DeviceStatus findDeviceStatus(HttpResponse httpResponse) {
        final Header[] deviceStatusHeaders = httpResponse.getHeaders("device-status");
        // Exactly one device-status header is required, because zero or several would be
        // ambiguous.
        if (deviceStatusHeaders == null || deviceStatusHeaders.length != 1)
            throw new MssoException("register_device response did not include exactly one device status header.");
        final String deviceStatusString = deviceStatusHeaders[0].getValue();

        final DeviceStatus deviceStatus;
        // The status is matched case-insensitively against the two known values. Any other value
        // is rejected rather than mapped to a default.
        if ("activated".equalsIgnoreCase(deviceStatusString)) {
            deviceStatus = DeviceStatus.ACTIVATED;
        } else if ("registered".equalsIgnoreCase(deviceStatusString)) {
            deviceStatus = DeviceStatus.REGISTERED;
        } else {
            throw new MssoException("register_device response did not include a recognized device status.  Status was: " + deviceStatusString);
        }
        return deviceStatus;
    }

    private String findDeviceIdentifier(HttpResponse httpResponse) {
        final Header[] deviceIdHeaders = httpResponse.getHeaders("device-identifier");
        if (deviceIdHeaders == null || deviceIdHeaders.length != 1)
            throw new MssoException("register_device response did not include exactly one device identifier header.");
        final String deviceIdentifier = deviceIdHeaders[0].getValue();
        // The header must Base64-decode to at least one byte. The returned value is the
        // still-encoded header text, exactly as the server sent it.
        final byte[] deviceIdentifierBytes = Base64.decode(deviceIdentifier, Base64.DEFAULT);
        if (deviceIdentifierBytes == null || deviceIdentifierBytes.length < 1)
            throw new MssoException("register_device response did not include a valid device identifier.");
        return deviceIdentifier;
    }

    private IdToken findIdToken(HttpResponse httpResponse, boolean wantIdToken) {
        final Header[] idTokenHeaders = httpResponse.getHeaders("id-token");
        final Header[] idTokenTypeHeaders = httpResponse.getHeaders("id-token-type");
        final IdToken idToken;
        // Both the token header and the type header must appear exactly once. If either is missing
        // or repeated, the result is null when no ID token was requested, and an exception when
        // one was requested.
        if (idTokenHeaders == null || idTokenHeaders.length != 1 || idTokenTypeHeaders == null || idTokenTypeHeaders.length != 1) {
            if (wantIdToken)
                throw new MssoException("register_device response did not include exactly one ID token and ID Token type header.");
            idToken = null;
        } else {
            String jwt = idTokenHeaders[0].getValue();
            // The header values must not be blank after trimming. The untrimmed values are what
            // get stored.
            if (jwt.trim().length() < 1)
                throw new MssoException("register_device response did not include a valid ID token.");
            String type = idTokenTypeHeaders[0].getValue();
            if (type.trim().length() < 1)
                throw new MssoException("register_device response did not include a valid ID token type.");
            idToken = new IdToken(jwt, type);
        }
        return idToken;
    }

    /**
     * Obtain a new ID Token and/or Access Token from Token Server, by presenting resource owner credentials.
     *
     * <p/>If the log-in was successful, and token server was willing to issue an access token, the returned
     * JsonResponse will contain the access token, and possibly a refresh token, but not an ID Token.
     *
     * <p/>If the log-in was successful, and token server was willing to issue an access token and ID Token pair,
     * the returned JsonResponse will contain both an access token (an possible refresh token) and an assertion
     * (ID Token).
     *
     * @param deviceIdentifier an opaque identifier for the device.  Required.
     * @param credentials an object representing appropriate credentials to be presented to token server as part of log-in.  Requrired.
     * @param clientId the client_id for the native app requesting the log-in.  Required.
     * @param clientSecret the client secret for the native app requesting the log-in.  Required.
     * @param wantIdToken if true, add the "msso" scope, which will cause token server to create a user SSO session and return an ID Token.
     * @param scope a space-separated list of the desired scopes.  Or null to use the default scope: openid.
     * @return a JsonResponse containing either an access token, or both an access token and an assertion (ID Token).  Never null.
     * @throws com.dalretec.msso.context.MssoException if token server's response was unusable for some reason
     * @throws TokenServerException if credentials were valid but present for some reason such that token server declined to issue an ID Token and/or Access token
     */
    public JsonResponse obtainTokensUsingCredentials(String deviceIdentifier, Credentials credentials, String clientId, String clientSecret, boolean wantIdToken, String scope) {
        if (deviceIdentifier == null) throw new NullPointerException("deviceIdentifier");
        if (credentials == null) throw new NullPointerException("credentials");
        if (clientId == null) throw new NullPointerException("clientId");
        if (clientSecret == null) throw new NullPointerException("clientSecret");
        // A null scope defaults to "openid", which differs from the default used for the ID token
        // grant.
        if (scope ==null) scope = "openid";
        // Requesting an ID token adds the "msso" scope once. For example, null becomes "openid
        // msso". A scope that already contains "msso" anywhere, even inside another word, is left
        // unchanged.
        if (wantIdToken && !scope.contains("msso")) scope = scope + " msso";

        final StringBuilder details = new StringBuilder();
        final List<Pair<String, String>> idpParams = credentials.getParams(conf);
        // Identity provider parameters are appended without URL encoding, each followed by "&".
        // They must already be encoded form values.
        if (idpParams != null) for (Pair<String, String> idpParam: idpParams) {
            details.append(idpParam.first + "=" + idpParam.second + "&");
        }
        details.append("client_id=" + urlEncode(clientId) + "&").
                append("client_secret=" + urlEncode(clientSecret) + "&").
                append("scope=" + urlEncode(scope) + "&").
                append("grant_type=" + credentials.getGrantType());
        HttpPost post = new HttpPost();
        post.addHeader("device-identifier", deviceIdentifier);
        // The request_token endpoint is shared with the refresh-token grant. The ID token grant
        // uses request_token_sso.
        final JsonResponse response = obtainJsonResponseToPostedForm("msso.url.request_token", details.toString(), post);
        if (response.isError()) {
            if (response.getError().contains("invalid_client") && response.getStatus() == HttpStatus.SC_UNAUTHORIZED) {
                mssoContext.clearClientCredentials();
                throw new ClientCredentialCreateException(response.getStatus(), response.getError(), response.getErrorDescription());
            } else {
                throw new TokenServerException(response.getStatus(), response.getError(), response.getErrorDescription());
            }
        }

        // A non-200 status without a JSON error is still a failure, reported with the status code.
        if (HttpStatus.SC_OK != response.getStatus()) {
            throw new MssoException("request_token response failed with status " + response.getStatus() + " with no error description");
        }
        // Only bearer tokens are accepted. A response of any other type is refused even if it
        // holds an access token.
        if (!response.isBearer()) {
            throw new MssoException("request_token response was token_type other than bearer");
        }

        final String accessToken = response.getAccessToken();
        // An empty access token counts as missing.
        if (accessToken == null || accessToken.length() < 1) {
            throw new MssoException("request_token response did not include an access_token");
        }

        return response;
    }

    /**
     * Obtain a new ID Token and/or Access Token from Token Server, by presenting an ID Token (assertion).
     *
     * <p/>If the assertion was valid, and token server was willing to issue an access token, the returned
     * JsonResponse will contain the access token, and possibly a refresh token, but not an ID Token.
     *
     * <p/>If the assertion was valid, and token server was willing to issue an access token and a new ID Token,
     * the returned JsonResponse will contain both an access token (an possible refresh token) and an assertion
     * (new ID Token).
     *
     * @param deviceIdentifier an opaque identifier for the device.  Required.
     * @param assertion an object representing appropriate credentials to be presented to token server as part of log-in.  Required.
     * @param clientId the client_id for the native app requesting the log-in.  Required.
     * @param clientSecret the client secret for the native app requesting the log-in.  Required.
     * @param scope a space-separated list of the desired scopes.  Or null to use the default scopes: openid, phone, email.
     * @return a JsonResponse containing either an access token, or both an access token and an assertion (ID Token).  Never null.
     * @throws com.dalretec.msso.context.MssoException if token server's response was unusable for some reason
     * @throws TokenServerException if credentials were valid but present for some reason such that token server declined to issue an ID Token and/or Access token
     */
    public JsonResponse obtainAccessTokenUsingIdToken(String deviceIdentifier, IdToken assertion, String clientId, String clientSecret, String scope) {
        if (deviceIdentifier == null) throw new NullPointerException("deviceIdentifier");
        if (assertion == null) throw new NullPointerException("idToken");
        if (clientId == null) throw new NullPointerException("clientId");
        if (clientSecret == null) throw new NullPointerException("clientSecret");
        // A null scope defaults to "openid phone email".
        if (scope ==null) scope = "openid phone email";

        final StringBuilder details = new StringBuilder();
        details.append("assertion=" + urlEncode(assertion.getValue()) + "&").
                append("client_id=" + urlEncode(clientId) + "&").
                append("client_secret=" + urlEncode(clientSecret) + "&").
                append("scope=" + urlEncode(scope) + "&").
                append("grant_type=" + urlEncode(assertion.getType()));
        HttpPost post = new HttpPost();
        post.addHeader("device-identifier", deviceIdentifier);
        // The assertion endpoint is separate from the password or credentials endpoint.
        final JsonResponse response = obtainJsonResponseToPostedForm("msso.url.request_token_sso", details.toString(), post);
        if (response.isError()) {
            if (response.getError().contains("invalid_client") && response.getStatus() == HttpStatus.SC_UNAUTHORIZED) {
                mssoContext.clearClientCredentials();
                throw new ClientCredentialCreateException(response.getStatus(), response.getError(), response.getErrorDescription());
            } else {
                throw new TokenServerException(response.getStatus(), response.getError(), response.getErrorDescription());
            }
        }

        if (HttpStatus.SC_OK != response.getStatus()) {
            throw new MssoException("request_token_sso response failed with status " + response.getStatus() + " with no error description");
        }
        if (!response.isBearer()) {
            throw new MssoException("request_token_sso response was token type other than bearer");
        }

        final String accessToken = response.getAccessToken();
        if (accessToken == null || accessToken.length() < 1) {
            throw new MssoException("request_token_sso response did not include an access_token");
        }

        return response;
    }

    /**
     * Obtain a new Access Token and/or ID Token and/or Refresh Token from Token Server, by presenting an existing Refresh Token.
     *
     * <p/>If the Refresh Token was valid, and token server was willing to issue an access token, the returned
     * JsonResponse will contain the access token, and possibly a new refresh token, but not an ID Token.
     *
     * <p/>If the assertion was valid, and token server was willing to issue an access token and a new ID Token,
     * the returned JsonResponse will contain an access token, a possible refresh token, and an assertion (new ID Token).
     *
     * @param deviceIdentifier an opaque identifier for the device.  Required.
     * @param refreshToken an object representing appropriate credentials to be presented to token server as part of log-in.  Required.
     * @param clientId the client_id for the native app requesting the log-in.  Required.
     * @param clientSecret the client secret for the native app requesting the log-in.  Required.
     * @return a JsonResponse containing either an access token, or both an access token and an assertion (ID Token).  Never null.
     * @throws com.dalretec.msso.context.MssoException if token server's response was unusable for some reason
     * @throws TokenServerException if credentials were valid but present for some reason such that token server declined to issue an ID Token and/or Access token
     */
    public JsonResponse obtainTokenUsingRefreshToken(String deviceIdentifier, String refreshToken, String clientId, String clientSecret) {
        if (deviceIdentifier == null) throw new NullPointerException("deviceIdentifier");
        if (refreshToken == null) throw new NullPointerException("refreshToken");
        if (clientId == null) throw new NullPointerException("clientId");
        if (clientSecret == null) throw new NullPointerException("clientSecret");

        final StringBuilder details = new StringBuilder();
        details.append("refresh_token=" + urlEncode(refreshToken) + "&").
                append("client_id=" + urlEncode(clientId) + "&").
                append("client_secret=" + urlEncode(clientSecret) + "&").
                append("grant_type=" + urlEncode("refresh_token"));
        HttpPost post = new HttpPost();
        post.addHeader("device-identifier", deviceIdentifier);
        final JsonResponse response = obtainJsonResponseToPostedForm("msso.url.request_token", details.toString(), post);
        // The stored refresh token is taken from the context as soon as the server has answered,
        // before the response is inspected. This runs whether the answer is a success or an error.
        // It is skipped only when the request itself fails with an exception.
        mssoContext.takeRefreshToken();
        if (response.isError()) {
            if (response.getError().contains("invalid_client") && response.getStatus() == HttpStatus.SC_UNAUTHORIZED) {
                mssoContext.clearClientCredentials();
                throw new ClientCredentialCreateException(response.getStatus(), response.getError(), response.getErrorDescription());
            } else {
                throw new TokenServerException(response.getStatus(), response.getError(), response.getErrorDescription());
            }
        }

        if (HttpStatus.SC_OK != response.getStatus()) {
            throw new MssoException("request_token(refresh) response failed with status " + response.getStatus() + " with no error description");
        }
        if (!response.isBearer()) {
            throw new MssoException("request_token(refresh) response was token type other than bearer");
        }

        final String accessToken = response.getAccessToken();
        if (accessToken == null || accessToken.length() < 1) {
            throw new MssoException("request_token(refresh) response did not include an access_token");
        }

        return response;
    }

    /**
     * Logout the indicated user session, and optionally also revoke all access tokens and refresh tokens for the user.
     *
     * @param deviceIdentifier a valid identifier for the device.  Required.
     * @param assertion the ID token for the user session to cancel.  Required.
     * @param clientId the client_id that was used to create the session.  Required.
     * @param clientSecret the client secret of a configured app that has rights to logout a user session.  Required.
     * @param allAccessTokens if true, revoke all access tokens issued to this user, by any client, as part of the logout.
     *
     * @throws com.dalretec.msso.context.MssoException if token server's response was unusable for some reason
     * @throws TokenServerException if token server was unable to logout the session
     */
    public void logout(String deviceIdentifier, IdToken assertion, String clientId, String clientSecret, boolean allAccessTokens) {
        if (assertion == null) throw new NullPointerException("idToken");
        if (clientId == null) throw new NullPointerException("clientId");
        if (clientSecret == null) throw new NullPointerException("clientSecret");
        if (deviceIdentifier == null) throw new NullPointerException("deviceIdentifier");

        final StringBuilder details = new StringBuilder();
        // logout_apps carries the allAccessTokens flag as "true" or "false".
        details.append("id_token" + "=" + urlEncode(assertion.getValue()) + "&").
                append("id_token_type" + "=" + urlEncode(assertion.getType()) + "&").
                append("logout_apps" + "=" + urlEncode(Boolean.toString(allAccessTokens)));
        HttpPost post = new HttpPost();
        // Logout authenticates the client with a standard Authorization Basic header. Registration
        // instead uses the custom client-authorization header.
        post.addHeader("authorization", "Basic " + IoUtils.base64(clientId + ":" + clientSecret, Charsets.ASCII));
        post.addHeader("device-identifier", deviceIdentifier);

        final JsonResponse response = obtainJsonResponseToPostedForm("msso.url.resource_owner_logout", details.toString(), post);
        if (response.isError()) {
            if (response.getError().contains("invalid_client") && response.getStatus() == HttpStatus.SC_UNAUTHORIZED) {
                mssoContext.clearClientCredentials();
                throw new ClientCredentialCreateException(response.getStatus(), response.getError(), response.getErrorDescription());
            } else {
                throw new TokenServerException(response.getStatus(),response.getError(),response.getErrorDescription());
            }
        }

        // A successful logout needs status 200 with no JSON error. The body is otherwise ignored.
        if (HttpStatus.SC_OK != response.getStatus()) {
            throw new MssoException("resource_owner_logout response failed with status " + response.getStatus() + " with no error description");
        }
    }

    /** Remove the existing device registration from token server. */
    public void removeDeviceRegistration(String deviceIdentifier) {
        // The device identifier header is optional here. Any status other than 200 throws,
        // including a 200 response that carries an error in its JSON, which passes.
        final HttpDelete httpDelete = new HttpDelete(conf.getTokenUri("msso.url.remove_device_x509"));
        if (deviceIdentifier != null) httpDelete.addHeader("device-identifier", deviceIdentifier);
        final JsonResponse response = obtainJsonResponse(httpDelete);
        if (HttpStatus.SC_OK != response.getStatus()) {
            throw new TokenServerException(response.getStatus(), response.getError(), response.getErrorDescription());
        }
    }

    /**
     * A null template gets a fresh POST. Otherwise the caller's headers are kept while the URI and
     * the form-encoded UTF-8 body are set on it.
     */
    private JsonResponse obtainJsonResponseToPostedForm(String tokenUrl, String requestBody, HttpPost requestTemplate) {
        if (requestTemplate == null) requestTemplate = new HttpPost();
        final URI tokenUri = conf.getTokenUri(tokenUrl);
        final ByteArrayEntity entity = new ByteArrayEntity(requestBody.getBytes(Charsets.UTF8));
        entity.setContentType("application/x-www-form-urlencoded");
        requestTemplate.setURI(tokenUri);
        requestTemplate.setEntity(entity);
        return obtainJsonResponse(requestTemplate);
    }

    /**
     * Every path returns a parsed JsonResponse whatever the HTTP status. Interpreting the status
     * and error is left to the caller.
     */
    private JsonResponse obtainJsonResponse(final HttpUriRequest httpRequest) throws MssoException {
        final URI tokenUri = httpRequest.getURI();
        final HttpClient httpClient = mssoContext.getHttpClient();
        final HttpResponse httpResponse;
        try {
            httpResponse = httpClient.execute(httpRequest);
        } catch (IOException e) {
            throw new MssoException("Unable to post to " + tokenUri + ": " + e.getMessage(), e);
        }

        Log.d(TAG, "JWT response status: " + httpResponse.getStatusLine().toString());

        final HttpEntity responseEntity = httpResponse.getEntity();
        if (responseEntity == null) throw new MssoException("Response from " + tokenUri + " did not contain an entity");
        try {
            final InputStream respBodyStream = responseEntity.getContent();
            // The body is capped at MAX_JSON_BYTES, which is 102400 bytes. A null content stream
            // is reported as an empty response.
            final byte[] responseBodyJson = respBodyStream == null ? null : IoUtils.slurpStream(respBodyStream, MAX_JSON_BYTES);
            // The bytes are decoded with the platform default charset.
            final String responseJson = responseBodyJson == null ? null : new String(responseBodyJson);
            final int httpStatus = httpResponse.getStatusLine().getStatusCode();
            if (responseJson == null) throw new MssoException("response from " + tokenUri + " was empty, with status=" + httpStatus);
            return new JsonResponse(httpStatus, responseJson);
        } catch (IOException e) {
            throw new MssoException("I/O error obtaining token from " + tokenUri + ": " + e.getMessage(), e);
        } catch (JSONException e) {
            throw new MssoException("response from " + tokenUri + " was not valid JSON: " + e.getMessage(), e);
        }
    }

    /**
     * Null passes through as null, so a null value yields the text "null" when concatenated into
     * the form.
     */
    private static String urlEncode(String what) {
        try {
            return what == null ? null : URLEncoder.encode(what, "utf-8");
        } catch (UnsupportedEncodingException e) {
            // this should never happen since UTF-8 is required to be supported
            throw new MssoException(e);
        }
    }

    public ClientCredentials getClientCredentials(String clientId, String nonce, String deviceId, String deviceIdentifier) {
        if(clientId == null) throw new NullPointerException("clientId");
        if(clientId == null) throw new NullPointerException("clientId");
        if(deviceId == null) throw new NullPointerException("deviceId");

        // The endpoint is not checked for null before the request is built.
        final URI postClientCredentials = conf.getTokenUri("msso.url.client_credentials");

        final HttpPost httpPost = new HttpPost(postClientCredentials);

        httpPost.addHeader("device-id", IoUtils.base64(deviceId, Charsets.ASCII));
        httpPost.addHeader("device-identifier", deviceIdentifier);
        // The form is encoded by UrlEncodedFormEntity, which uses ISO-8859-1 by default, not
        // UTF-8.
        httpPost.setHeader("Content-Type","application/x-www-form-urlencoded");
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("client_id", clientId));
        // A null nonce is not rejected here.
        params.add(new BasicNameValuePair("nonce", nonce));

        try {
            httpPost.setEntity(new UrlEncodedFormEntity(params));
        } catch (UnsupportedEncodingException e) {
            throw new MssoException("Unable to set post for client credentials: " + e.getMessage(), e);
        }

        final HttpClient httpClient = mssoContext.getHttpClient();
        final HttpResponse httpResponse;
        try {
            httpResponse = httpClient.execute(httpPost);
        } catch (IOException e) {
            throw new MssoException("Unable to post to register_device: " + e.getMessage(), e);
        }

        int httpStatus = httpResponse.getStatusLine().getStatusCode();
        // A non-200 response with no JSON error falls through to body parsing, which then yields
        // null credentials.
        if (HttpStatus.SC_OK != httpStatus) {
            final String errorResponse = HttpUtils.responseBodyToString(httpResponse, 8192, null);
            Log.d(TAG, "create client credentials error response: " + errorResponse);
            JsonResponse jsonResponse;
            try {
                jsonResponse = new JsonResponse(httpStatus, errorResponse);
                if (jsonResponse.isError()) {
                    // Failures here do not clear stored client credentials, unlike the token
                    // calls, because this is the call that creates them.
                    throw new ClientCredentialCreateException(httpStatus,jsonResponse.getError(),jsonResponse.getErrorDescription());
                }
            } catch (JSONException e) {
                throw new MssoException("create client credentials response status failed; status=" + httpStatus + "; error response was not valid JSON object: " + e.getMessage(), e);
            }
        }

        //parse json to create a new ClientCredentials object

        ClientCredentials clientCreds = null;
        try {
            // Any failure while reading or parsing, including a missing field, is swallowed, so
            // the method returns null instead of throwing. A consumed or missing entity also ends
            // in null.
            final String response = EntityUtils.toString(httpResponse.getEntity());
            JSONObject jsonObject = new JSONObject(response);
            String id = jsonObject.getString("client_id");
            String secret = jsonObject.getString("client_secret");
            // The expiration is read with getLong. It must be numeric, or parsable as a number, or
            // the credentials become null.
            Long expiration = jsonObject.getLong("client_expiration");

            clientCreds = new ClientCredentials(id,secret,expiration);

        } catch (Exception e) {
            // swallow; an unreadable or incomplete response yields null credentials
        }
        return clientCreds;
    }
}
