package com.dalretec.msso.token;

/**
 * A client id and secret issued by the token server, with their expiration (seconds since the
 * epoch, 0 for none).
 */
public class ClientCredentials {
    private final String clientId;
    private final String clientSecret;
    private final Long clientExpiration;

    public ClientCredentials(String clientId, String clientSecret, Long clientExpiration) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.clientExpiration = clientExpiration;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public Long getClientExpiration() {
        return clientExpiration;
    }
}
