// Stand-in for the Samsung enterprise SDK's EnterpriseLicenseManager: every activation is refused (invalid license).
package android.app.enterprise.license;

import android.content.Context;
import android.content.Intent;

public class EnterpriseLicenseManager {
    public static final String ACTION_LICENSE_STATUS = "edm.intent.action.license.status";
    public static final String EXTRA_LICENSE_STATUS = "edm.intent.extra.license.status";
    public static final String EXTRA_LICENSE_ERROR_CODE = "edm.intent.extra.license.errorcode";
    public static final int ERROR_INVALID_LICENSE = 201;

    private final Context context;

    private EnterpriseLicenseManager(Context context) {
        this.context = context;
    }

    public static EnterpriseLicenseManager getInstance(Context context) {
        return new EnterpriseLicenseManager(context);
    }

    /**
     * The result comes as a broadcast, as on a device: here always a refusal.
     */
    public void activateLicense(String licenseKey) {
        Intent result = new Intent(ACTION_LICENSE_STATUS);
        result.putExtra(EXTRA_LICENSE_STATUS, "fail");
        // The key is never read: any key gets this same refusal, while the SDK checks the key
        // before answering.
        result.putExtra(EXTRA_LICENSE_ERROR_CODE, ERROR_INVALID_LICENSE);
        context.sendBroadcast(result);
    }

    /**
     * Calls of an unlicensed admin are refused.
     */
    public Object getApiCallDataByAdmin(String adminPackage) {
        throw new SecurityException("Admin " + adminPackage + " does not have android.permission.sec.MDM_LICENSE_LOG");
    }
}
