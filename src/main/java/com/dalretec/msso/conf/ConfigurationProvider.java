package com.dalretec.msso.conf;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * The client's configuration: its client id, an optional fixed client secret and the token
 * server's endpoints ("msso.url.*" keys holding paths on "msso.token_host").
 */
public class ConfigurationProvider {
    public static final String CLIENT_ID = "msso.client_id";
    public static final String CLIENT_SECRET = "msso.client_secret";
    public static final String TOKEN_HOST = "msso.token_host";

    private final Map<String, String> options;

    public ConfigurationProvider(Map<String, String> options) {
        this.options = new HashMap<String, String>(options);
    }

    public String getClientId() {
        return options.get(CLIENT_ID);
    }

    /**
     * @return the configured client secret, or null when the client gets its credentials from the
     *         token server.
     */
    public String getClientSecret() {
        return options.get(CLIENT_SECRET);
    }

    /**
     * @return the token server URI configured under the key, or null if there is none.
     */
    public URI getTokenUri(String key) {
        String path = options.get(key);
        if (path == null) return null;
        return URI.create(options.get(TOKEN_HOST) + path);
    }
}
