// Stand-in for the Samsung Knox SDK's RCPPolicy (moving apps and files between owner and container): not allowed here.
package com.sec.enterprise.knox.container;

public class RCPPolicy {
    public boolean allowMoveAppsToContainer(boolean allow) {
        return false;
    }

    public boolean allowMoveFilesToContainer(boolean allow) {
        return false;
    }

    public boolean allowMoveFilesToOwner(boolean allow) {
        return false;
    }
}
