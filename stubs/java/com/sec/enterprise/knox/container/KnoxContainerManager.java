// Stand-in for the Samsung Knox SDK's KnoxContainerManager: Knox 2 containers cannot be made on this device.
package com.sec.enterprise.knox.container;

import android.app.enterprise.ApplicationPolicy;

import java.util.ArrayList;
import java.util.List;

public class KnoxContainerManager {
    /** Result of createContainer/removeContainer when Knox containers are not supported. */
    public static final int ERROR_PLATFORM_VERSION_MISMATCH = -1014;

    private final int containerId;

    public KnoxContainerManager(int containerId) {
        this.containerId = containerId;
    }

    public static int createContainer(String type) {
        return ERROR_PLATFORM_VERSION_MISMATCH;
    }

    public static int removeContainer(int containerId) {
        return ERROR_PLATFORM_VERSION_MISMATCH;
    }

    public static List<Integer> getContainers() {
        return new ArrayList<Integer>();
    }

    /**
     * @return the container's configuration type, or null if there is no such container
     */
    public static KnoxConfigurationType getConfigurationType(int containerId) {
        return getContainers().contains(containerId) ? new KnoxConfigurationType("knox-b2b") : null;
    }

    public RCPPolicy getRCPPolicy() {
        return new RCPPolicy();
    }

    public ApplicationPolicy getApplicationPolicy() {
        return new ApplicationPolicy();
    }
}
