// Stand-in for the HealthVault Java/Android SDK (com.microsoft.hsg), which no registry serves.
package com.microsoft.hsg;

/** Where requests of one application go: the platform URL and the application id. */
public class Connection {
    private final String appId;
    private final String serviceUrl;

    public Connection(String appId, String serviceUrl) {
        this.appId = appId;
        this.serviceUrl = serviceUrl;
    }

    public String getAppId() {
        return appId;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }
}
