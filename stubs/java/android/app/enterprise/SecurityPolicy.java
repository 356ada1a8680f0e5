// Stand-in for the Samsung enterprise SDK's SecurityPolicy: wiping through it needs a licence, which this device never has.
package android.app.enterprise;

public class SecurityPolicy {
    /**
     * Always false and erases nothing, whereas the enterprise SDK's call wipes the device.
     */
    public boolean wipeDevice(int flags) {
        return false;
    }
}
