// Stand-in for the Samsung enterprise SDK's ApplicationPolicy of a Knox 2 container (none exists here).
package android.app.enterprise;

public class ApplicationPolicy {
    public boolean installApplication(String apkPath, boolean installOnSdCard) {
        return false;
    }

    public boolean uninstallApplication(String packageName, boolean keepData) {
        return false;
    }

    public boolean startApp(String packageName, String className) {
        return false;
    }

    /**
     * Always empty here, while the enterprise SDK lists the packages installed on the device.
     */
    public String[] getInstalledApplicationsIDList() {
        return new String[0];
    }
}
