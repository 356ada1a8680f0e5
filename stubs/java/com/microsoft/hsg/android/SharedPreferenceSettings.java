// Stand-in for the HealthVault Java/Android SDK (com.microsoft.hsg), which no registry serves.
package com.microsoft.hsg.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/** HealthVault settings kept in the app's shared preferences, so they outlive the activity. */
public class SharedPreferenceSettings implements HealthVaultSettings {
    private final SharedPreferences prefs;

    public SharedPreferenceSettings(Activity activity) {
        prefs = activity.getApplicationContext().getSharedPreferences("healthvault_settings", Context.MODE_PRIVATE);
    }

    public void setMasterAppId(String masterAppId) {
        prefs.edit().putString("master_app_id", masterAppId).apply();
    }

    public void setServiceUrl(String serviceUrl) {
        prefs.edit().putString("service_url", serviceUrl).apply();
    }

    public void setShellUrl(String shellUrl) {
        prefs.edit().putString("shell_url", shellUrl).apply();
    }

    public String getMasterAppId() {
        return prefs.getString("master_app_id", null);
    }

    public String getServiceUrl() {
        return prefs.getString("service_url", null);
    }

    public String getShellUrl() {
        return prefs.getString("shell_url", null);
    }
}
