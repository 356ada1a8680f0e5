// Stand-in for the Samsung Knox SDK's EnterpriseContainerObject (a Knox 1 container).
package com.sec.enterprise.knox;

public class EnterpriseContainerObject {
    private final int containerId;
    private final String containerName;

    public EnterpriseContainerObject(int containerId, String containerName) {
        this.containerId = containerId;
        this.containerName = containerName;
    }

    public int getContainerId() {
        return containerId;
    }

    public String getContainerName() {
        return containerName;
    }
}
