/*
 * Same shape as the sign-in body, built by AuthDialog's register page from its trimmed email and
 * password fields.
 */
package com.talrilia.auth.requests;

/**
 * Body of a create-account request, sent as JSON.
 */
public class RegisterRequest {
    private String email;
    private String password;

    public RegisterRequest(String email, String password) {
        this.email = email;
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }
}
