/*
 * Holds the fixed gateway endpoint addresses and, built once in the static initializer, a
 * read-only map of options for the single sign-on client.
 */
package com.pelbevio.config;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Gateway addresses and the mobile SSO client's configuration.
 */
public class ApiConfig {
    /**
     * Base of every address here and also the token host, so endpoint calls and token requests go
     * to the same server.
     */
    static final String GATEWAY = "https://mag.insurer.example";

    public static final String SERVICE_BUNDLE_CATEGORIES_URL = GATEWAY + "/mpe/v1/servicebundlecategories";
    public static final String ACCOUNTS_URL = GATEWAY + "/mpe/v1/accounts";

    /**
     * Options of the gateway client (com.dalretec.msso.conf.ConfigurationProvider keys). There is
     * no fixed client secret: the client gets its credentials from the token server.
     */
    public static final Map<String, String> SSO_OPTIONS;

    static {
        Map<String, String> options = new HashMap<String, String>();
        options.put("msso.client_id", "talrilia-mpe");
        options.put("msso.token_host", GATEWAY);
        options.put("msso.url.client_credentials", "/connect/client/initialize");
        options.put("msso.url.register_device", "/connect/device/register");
        options.put("msso.url.request_token", "/auth/oauth/v2/token");
        // Both token requests use the same path.
        options.put("msso.url.request_token_sso", "/auth/oauth/v2/token");
        options.put("msso.url.resource_owner_logout", "/connect/session/logout");
        options.put("msso.url.remove_device_x509", "/connect/device/remove");
        // Wrapped read-only, so an attempt to change the shared options throws instead of altering
        // them for every user.
        SSO_OPTIONS = Collections.unmodifiableMap(options);
    }
}
