/*
 * Keeps one process-wide authentication state: the current session object, the headers from the
 * last 201 login or register reply, and a set of values (token, session cookie, email, family and
 * member ids) stored in the default shared preferences. Login, register and password reset each
 * build a URL from the host's auth address and hand the request to AuthHost together with a
 * callback object. On status 201, login and register chain into fetchSession, whose callback
 * stores the session and then calls saveSession. Failures end in deliverErrors, which turns a
 * response body into three bullet-list strings for the form. init must run exactly once, before
 * any call to getInstance.
 */
package com.talrilia.auth;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.gson.JsonSyntaxException;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talrilia.auth.models.ErrorMessageType;
import com.talrilia.auth.models.HTMLGeneralError;
import com.talrilia.auth.models.JSONArrayError;
import com.talrilia.auth.models.JSONSessionError;
import com.talrilia.auth.models.JSONUsersError;
import com.talrilia.auth.models.Message;
import com.talrilia.auth.models.talriLiaUserSession;
import com.talrilia.auth.requests.LoginRequest;
import com.talrilia.auth.requests.PasswordResetRequest;
import com.talrilia.auth.requests.RegisterRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

public class AuthCore {
    public static final String TAG = AuthCore.class.getSimpleName();


    /**
     * Set only by init; a second init throws, and getInstance throws until init has run.
     */
    private static AuthCore instance;
    private Context context;
    private AuthHost host;
    /**
     * Package-private so SessionLoadCallback can assign it; saveSession dereferences it, so it
     * must be non-null there.
     */
    talriLiaUserSession session;
    /**
     * Assigned the response headers of a 201 login or register reply by LoginCallback and
     * RegisterCallback.
     */
    Map<String, String> cookies;

    public static void init(Context context, AuthHost host) {
        if (instance != null) {
            throw new RuntimeException("Cannot initialize AuthCore more than once");
        }
        instance = new AuthCore(context, host);
    }

    public static AuthCore getInstance() {
        if (instance == null) {
            throw new RuntimeException("Must call init() before calling getInstance()");
        }
        return instance;
    }

    private AuthCore(Context context, AuthHost host) {
        this.context = context;
        this.host = host;
    }

    public talriLiaUserSession getSession() {
        return session;
    }

    public void setSession(talriLiaUserSession session) {
        this.session = session;
    }

    /**
     * The general API address, used by fetchSession; login, register and password reset build on
     * onAuthUrlRequested instead.
     */
    protected String getUrl() {
        return host.onUrlRequested();
    }

    public interface ResponseCallback<T> {
        void onSuccess(int statusCode, T response, Map<String, String> responseHeaders, AuthEstablishedListener listener);

        void onFailure(Throwable error, int statusCode, String responseBody);
    }

    public interface AuthEstablishedListener {
        void onAuthEstablished(String encryptedToken);
    }

    public interface SessionCallback {
        void onSuccess(int statusCode, talriLiaUserSession session);

        void onFailure(Throwable error, int statusCode, String responseBody);
    }

    /**
     * What the form sees: onSuccess carries a message, or null after login or register. onFailure
     * carries three newline-separated bullet strings, any of which may be empty.
     */
    public interface FormCallback {
        void onSuccess(String message);

        void onFailure(String generalError, String emailError, String passwordError);
    }

    /**
     * Supplied by the app: it gives the two base URLs and performs the network call for each
     * request kind. It also exposes the cookie store and the session cookie name that saveSession
     * searches for.
     */
    public interface AuthHost {
        String onUrlRequested();

        String onAuthUrlRequested();

        void onLoginSubmitted(String url, LoginRequest request, ResponseCallback<String> callback);

        void onRegisterSubmitted(String url, RegisterRequest request, ResponseCallback<String> callback);

        void onSessionSubmitted(String url, SessionCallback callback);

        void onPasswordResetSubmitted(String url, PasswordResetRequest request, ResponseCallback<Message> callback);

        String onSessionCookieNameRequested();

        CookieStore onCookieStoreRequested();
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * getToken right after already sees the new value.
     */
    public void setToken(String token) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(AuthConstants.Prefs.TOKEN, token)
                .apply();
    }

    public String getToken() {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(AuthConstants.Prefs.TOKEN, null);
    }

    public void setSessionCookie(String cookie) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(AuthConstants.Prefs.SESSION_COOKIE, cookie)
                .apply();
    }

    public String getSessionCookie() {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(AuthConstants.Prefs.SESSION_COOKIE, null);
    }

    /**
     * Setting the email also drops the stored token in the same edit, so any code that stores both
     * must call setToken afterwards.
     */
    public void setEmail(String email) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove(AuthConstants.Prefs.TOKEN)
                .putString(AuthConstants.Prefs.EMAIL, email)
                .apply();
    }

    public String getEmail() {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(AuthConstants.Prefs.EMAIL, null);
    }

    /**
     * Like setEmail, this removes the stored token as part of the same edit.
     */
    public void setFamilyId(String familyId) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove(AuthConstants.Prefs.TOKEN)
                .putString(AuthConstants.Prefs.FAMILY_ID, familyId)
                .apply();
    }

    public String getFamilyId() {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(AuthConstants.Prefs.FAMILY_ID, null);
    }

    public void setMemberId(String memberId) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(AuthConstants.Prefs.MEMBER_ID, memberId)
                .apply();
    }

    public String getMemberId() {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(AuthConstants.Prefs.MEMBER_ID, null);
    }

    /**
     * Removes the token, session cookie and both ids but keeps the stored email, then drops the
     * in-memory session.
     */
    public void clearSession() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove(AuthConstants.Prefs.TOKEN)
                .remove(AuthConstants.Prefs.SESSION_COOKIE)
                .remove(AuthConstants.Prefs.FAMILY_ID)
                .remove(AuthConstants.Prefs.MEMBER_ID)
                .apply();
        session = null;
    }

    // stores the session's ids, email, token and session cookie in the preferences
    final void saveSession() {
        // Order matters: setFamilyId and setEmail each remove the token, so setToken must come
        // after them or the freshly stored token would be deleted again.
        setMemberId(String.valueOf(session.getTalriliaUser().getFamilyMember().getId()));
        setFamilyId(String.valueOf(session.getTalriliaUser().getFamilyMember().getFamilyId()));
        setEmail(session.getTalriliaUser().getEmail());
        setToken(session.getAuthenticityToken());
        // Only the first cookie whose name equals the host's session cookie name is stored. If
        // none matches, the previously saved cookie value stays in place.
        List<Cookie> cookies = host.onCookieStoreRequested().getCookies();
        for (Cookie cookie : cookies) {
            if (cookie.getName().equals(host.onSessionCookieNameRequested())) {
                setSessionCookie(cookie.getValue());
                break;
            }
        }
    }

    // AuthCore API



    public void login(LoginRequest loginRequest, FormCallback formCallback) {
        LoginCallback listener = new LoginCallback(this, loginRequest, formCallback);
        // Appends BASE then LOGIN to the auth URL as encoded path segments. appendEncodedPath adds
        // them without encoding them again, so the constants must already be URL-safe.
        String url = Uri.parse(host.onAuthUrlRequested())
                .buildUpon()
                .appendEncodedPath(AuthConstants.Paths.BASE)
                .appendEncodedPath(AuthConstants.Paths.LOGIN)
                .build().toString();
        host.onLoginSubmitted(url, loginRequest, listener);
    }

    public void register(RegisterRequest registerRequest, FormCallback formCallback) {
        RegisterCallback callback = new RegisterCallback(this, registerRequest, formCallback);
        String url = Uri.parse(host.onAuthUrlRequested())
                .buildUpon()
                .appendEncodedPath(AuthConstants.Paths.BASE)
                .appendEncodedPath(AuthConstants.Paths.REGISTER)
                .build().toString();
        host.onRegisterSubmitted(url, registerRequest, callback);
    }

    public void resetPassword(PasswordResetRequest passwordResetRequest, FormCallback formCallback) {
        PasswordResetCallback callback = new PasswordResetCallback(this, formCallback);
        // Same URL scheme as login, with PASSWORD_RESET as the last segment.
        String url = Uri.parse(host.onAuthUrlRequested())
                .buildUpon()
                .appendEncodedPath(AuthConstants.Paths.BASE)
                .appendEncodedPath(AuthConstants.Paths.PASSWORD_RESET)
                .build().toString();
        host.onPasswordResetSubmitted(url, passwordResetRequest, callback);
    }

    /**
     * Runs after a 201 login or register. It requests the session from the general API URL and
     * lets SessionLoadCallback store it and report success to the same form callback.
     */
    void fetchSession(FormCallback formCallback) {
        SessionCallback callback = new SessionLoadCallback(this, formCallback);
        String url = Uri.parse(host.onUrlRequested())
                .buildUpon()
                .appendEncodedPath(AuthConstants.Paths.SESSION)
                .build().toString();
        host.onSessionSubmitted(url, callback);
    }

    void notifyError(FormCallback formCallback, String responseBody) {
        deliverErrors(formCallback, responseBody, false);
    }

    /**
     * Tries four error formats in a fixed order, and each later format that reports errors
     * replaces the earlier map. Precedence is therefore array, then HTML, then session JSON, then
     * user JSON.
     */
    final void deliverErrors(FormCallback formCallback, String responseBody, boolean noInternet) {
        StringBuilder errorBuilder = new StringBuilder();
        StringBuilder emailBuilder = new StringBuilder();
        StringBuilder passBuilder = new StringBuilder();

        List<String> general = new ArrayList<>();
        List<String> email = new ArrayList<>();
        List<String> password = new ArrayList<>();

        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();
        Map<ErrorMessageType, List<String>> errorMessages = null;
        try {
            // If the body is not a JSON object this throws, and the session-format check below is
            // skipped too. Gson returns null for an empty or null body, hence the null checks.
            JSONUsersError userErrors = gson.fromJson(responseBody, JSONUsersError.class);
            if (userErrors != null && userErrors.hasErrors()) {
                errorMessages = userErrors.getErrorMessages();
            }

            JSONSessionError sessionErrors = gson.fromJson(responseBody, JSONSessionError.class);
            if (sessionErrors != null && sessionErrors.hasErrors()) {
                errorMessages = sessionErrors.getErrorMessages();
            }
        } catch (JsonSyntaxException exception) {
            // a body that is not a JSON object is left to the HTML and array formats
        }
        // HTML and array parsing sit in a separate try so they still run when the JSON-object
        // formats failed to parse.
        try {
            HTMLGeneralError htmlErrors = new HTMLGeneralError(responseBody);
            if (htmlErrors.hasErrors()) {
                errorMessages = htmlErrors.getErrorMessages();
            }

            JSONArrayError arrayErrors = new JSONArrayError(responseBody);
            if (arrayErrors.hasErrors()) {
                errorMessages = arrayErrors.getErrorMessages();
            }

            // Missing categories are skipped. When no format reported errors, all three lists stay
            // empty and empty strings reach the callback.
            if (errorMessages != null) {
                if (errorMessages.get(ErrorMessageType.GENERAL) != null) {
                    general.addAll(errorMessages.get(ErrorMessageType.GENERAL));
                }
                if (errorMessages.get(ErrorMessageType.EMAIL) != null) {
                    email.addAll(errorMessages.get(ErrorMessageType.EMAIL));
                }
                if (errorMessages.get(ErrorMessageType.PASSWORD) != null) {
                    password.addAll(errorMessages.get(ErrorMessageType.PASSWORD));
                }
            }
        } catch (JsonSyntaxException exception) {
            // an unparseable body leaves whatever messages were collected so far
        }

        // Each message becomes a bullet line. For example, general messages A and B give "• A\n•
        // B\n", which trim() below shortens to "• A\n• B".
        for (String mess : general) {
            errorBuilder.append("\u2022 ").append(mess).append('\n');
        }

        for (String mess : email) {
            emailBuilder.append("\u2022 ").append(mess).append('\n');
        }
        for (String mess : password) {
            passBuilder.append("\u2022 ").append(mess).append('\n');
        }


        // The offline case discards any parsed general messages and shows the no-internet string
        // instead, but email and password messages are still delivered.
        if (noInternet) {
            errorBuilder.setLength(0);
            errorBuilder.append(context.getString(R.string.no_internet_message));
        }
        formCallback.onFailure(errorBuilder.toString().trim(), emailBuilder.toString().trim(), passBuilder.toString().trim());
    }

}
