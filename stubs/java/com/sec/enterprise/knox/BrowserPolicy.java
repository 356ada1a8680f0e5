// Stand-in for the Samsung Knox SDK's container browser policy.
package com.sec.enterprise.knox;

public class BrowserPolicy {
    private String httpProxy;

    public boolean setHttpProxy(String proxy) {
        httpProxy = proxy;
        return true;
    }

    public String getHttpProxy() {
        return httpProxy;
    }
}
