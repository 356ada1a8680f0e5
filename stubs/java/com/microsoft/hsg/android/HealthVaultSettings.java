// Stand-in for the HealthVault Java/Android SDK (com.microsoft.hsg), which no registry serves.
package com.microsoft.hsg.android;

/** Which application talks to which HealthVault platform and shell. */
public interface HealthVaultSettings {
    void setMasterAppId(String masterAppId);

    void setServiceUrl(String serviceUrl);

    void setShellUrl(String shellUrl);

    String getMasterAppId();

    String getServiceUrl();

    String getShellUrl();
}
