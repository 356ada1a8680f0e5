// Stand-in for the Samsung Knox SDK's EnterpriseISLPolicy: no integrity scan agent (ISA) is installed.
package com.sec.enterprise.knox;

import java.util.ArrayList;
import java.util.List;

public class EnterpriseISLPolicy {
    private IntegrityResultSubscriber subscriber;

    public void setIntegrityResultSubscriber(IntegrityResultSubscriber subscriber) {
        this.subscriber = subscriber;
    }

    public List<String> getISAList() {
        return new ArrayList<String>();
    }

    public boolean requestBindISA(String isaPackage) {
        return getISAList().contains(isaPackage);
    }

    public boolean isISAReady() {
        return false;
    }

    public boolean establishBaselineScan(boolean rescan) {
        return isISAReady();
    }

    public boolean performScanNow(int scanType, List<String> packages) {
        return isISAReady();
    }
}
