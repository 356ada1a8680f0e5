/*
 * Email and password pair the sign-in page sends; AuthDialog builds it from the trimmed email and
 * password fields.
 */
package com.talrilia.auth.requests;

/**
 * Body of a sign-in request, sent as JSON.
 */
public class LoginRequest {
    private String email;
    private String password;

    public LoginRequest(String email, String password) {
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
