/*
 * Carries only the email; the reset page sends no password.
 */
package com.talrilia.auth.requests;

/**
 * Body of a password reset request, sent as JSON.
 */
public class PasswordResetRequest {
    private String email;

    public PasswordResetRequest(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
