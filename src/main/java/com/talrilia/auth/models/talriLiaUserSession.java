/*
 * Read-only after mapping: callers get the signed-in user and the authenticity token through the
 * two getters.
 */
package com.talrilia.auth.models;

/**
 * The signed-in session: {"talrilia_user": {...}, "authenticity_token": "..."} (snake_case keys).
 */
public class talriLiaUserSession {
    private talriLiaUser talriliaUser;
    private String authenticityToken;

    public talriLiaUser getTalriliaUser() {
        return talriliaUser;
    }

    public String getAuthenticityToken() {
        return authenticityToken;
    }
}
