// Stand-in for the Samsung Knox SDK's EnterpriseContainerCallback (Knox 1 container results).
package com.sec.enterprise.knox;

import android.os.Bundle;

public abstract class EnterpriseContainerCallback {
    public abstract void updateStatus(int status, Bundle data);
}
