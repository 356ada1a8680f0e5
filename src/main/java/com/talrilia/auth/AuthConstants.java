/*
 * Constants-only holder with a private constructor: the preference keys under which the signed-in
 * session's token, cookie, email, family id and member id are stored, and the JSON paths of the
 * sign-in, registration, password-reset and session endpoints.
 */
package com.talrilia.auth;

/**
 * Preference keys the session is kept under and the paths of the sign-in service.
 */
public final class AuthConstants {

    private AuthConstants() {
    }

    /**
     * Keys share one prefix so the session entries can be told apart from other preferences in the
     * same file.
     */
    public static final class Prefs {
        public static final String TOKEN = "talrilia_auth_token";
        public static final String SESSION_COOKIE = "talrilia_auth_session_cookie";
        public static final String EMAIL = "talrilia_auth_email";
        public static final String FAMILY_ID = "talrilia_auth_family_id";
        public static final String MEMBER_ID = "talrilia_auth_member_id";
    }

    public static final class Paths {
        // the account paths sit at the root of the auth URL
        public static final String BASE = "";
        public static final String LOGIN = "talrilia_user_session.json";
        public static final String REGISTER = "talrilia_users.json";
        public static final String PASSWORD_RESET = "password_resets.json";
        /**
         * Same path string as LOGIN.
         */
        public static final String SESSION = "talrilia_user_session.json";
    }
}
