// Stand-in for the Samsung Knox SDK's ContainerApplicationPolicy: an empty container.
package com.sec.enterprise.knox;

public class ContainerApplicationPolicy {
    public boolean installPackage(String apkPath, int flags, EnterpriseContainerCallback callback) {
        return false;
    }

    public boolean uninstallPackage(String packageName, EnterpriseContainerCallback callback) {
        return false;
    }

    public boolean startApp(String packageName, String className) {
        return false;
    }

    public String[] getPackages() {
        return new String[0];
    }
}
