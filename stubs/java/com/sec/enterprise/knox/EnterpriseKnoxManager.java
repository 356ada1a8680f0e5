// Stand-in for the Samsung Knox SDK's EnterpriseKnoxManager: a device without Knox (no version, no containers).
package com.sec.enterprise.knox;

import android.content.Context;

import com.sec.enterprise.knox.container.KnoxContainerManager;

public class EnterpriseKnoxManager {
    public enum EnterpriseKnoxSdkVersion {
        KNOX_ENTERPRISE_SDK_VERSION_NONE,
        KNOX_ENTERPRISE_SDK_VERSION_1_0,
        KNOX_ENTERPRISE_SDK_VERSION_1_0_1,
        KNOX_ENTERPRISE_SDK_VERSION_1_0_2,
        KNOX_ENTERPRISE_SDK_VERSION_1_1_0,
        KNOX_ENTERPRISE_SDK_VERSION_1_2_0,
        KNOX_ENTERPRISE_SDK_VERSION_2_0
    }

    private static final EnterpriseKnoxManager instance = new EnterpriseKnoxManager();
    private final EnterpriseISLPolicy islPolicy = new EnterpriseISLPolicy();

    public static EnterpriseKnoxManager getInstance() {
        return instance;
    }

    public EnterpriseKnoxSdkVersion getVersion() {
        return EnterpriseKnoxSdkVersion.KNOX_ENTERPRISE_SDK_VERSION_NONE;
    }

    public EnterpriseISLPolicy getEnterpriseISLPolicy() {
        return islPolicy;
    }

    /**
     * @return the manager of the container, or null if there is no such container
     */
    public EnterpriseContainerManager getEnterpriseContainerManager(int containerId) {
        for (EnterpriseContainerObject container : EnterpriseContainerManager.getOwnContainers()) {
            if (container.getContainerId() == containerId) return new EnterpriseContainerManager(containerId);
        }
        return null;
    }

    /**
     * @return the manager of the container, or null if there is no such container
     */
    public KnoxContainerManager getKnoxContainerManager(Context context, int containerId) {
        return KnoxContainerManager.getContainers().contains(containerId) ? new KnoxContainerManager(containerId) : null;
    }
}
