package com.dalretec.msso.store;

import com.dalretec.msso.token.JsonResponse;

/**
 * Holds the device identifier and the tokens the token server issued.
 */
public class TokenManager {
    private String deviceIdentifier;
    private String accessToken;
    private long accessTokenExpiry;
    private String refreshToken;

    public synchronized String getDeviceIdentifier() {
        return deviceIdentifier;
    }

    public synchronized void saveDeviceIdentifier(String deviceIdentifier) {
        this.deviceIdentifier = deviceIdentifier;
    }

    /**
     * Keeps the access token of a token response until it expires, and its refresh token if one
     * was given.
     */
    public synchronized void saveTokens(JsonResponse response) {
        accessToken = response.getAccessToken();
        accessTokenExpiry = System.currentTimeMillis() + response.getExpiresIn() * 1000;
        if (response.getRefreshToken() != null) {
            refreshToken = response.getRefreshToken();
        }
    }

    /**
     * @return the access token, or null if there is none or it has expired.
     */
    public synchronized String getAccessToken() {
        if (accessToken != null && System.currentTimeMillis() < accessTokenExpiry) {
            return accessToken;
        }
        return null;
    }

    public synchronized void clearAccessToken() {
        accessToken = null;
    }

    public synchronized String getRefreshToken() {
        return refreshToken;
    }

    public synchronized String takeRefreshToken() {
        String token = refreshToken;
        refreshToken = null;
        return token;
    }
}
