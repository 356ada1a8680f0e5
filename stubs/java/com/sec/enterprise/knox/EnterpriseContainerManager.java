// Stand-in for the Samsung Knox SDK's EnterpriseContainerManager: Knox 1 containers cannot be made on this device.
package com.sec.enterprise.knox;

public class EnterpriseContainerManager {
    private final int containerId;

    EnterpriseContainerManager(int containerId) {
        this.containerId = containerId;
    }

    public static boolean createContainer(EnterpriseContainerCallback callback) {
        return false;
    }

    public static boolean removeContainer(int containerId, EnterpriseContainerCallback callback) {
        return false;
    }

    public static EnterpriseContainerObject[] getOwnContainers() {
        return new EnterpriseContainerObject[0];
    }

    public ContainerApplicationPolicy getContainerApplicationPolicy() {
        return new ContainerApplicationPolicy();
    }

    public BrowserPolicy getBrowserPolicy() {
        return new BrowserPolicy();
    }
}
