// Stand-in for the Samsung enterprise SDK's DeviceInventory: the values of android.os.Build.
package android.app.enterprise;

import android.os.Build;

public class DeviceInventory {
    public String getDeviceName() { return Build.DEVICE; }
    public String getSerialNumber() { return Build.SERIAL; }
    public String getDeviceMaker() { return Build.MANUFACTURER; }
    public String getModelName() { return Build.MODEL; }
    public String getModelNumber() { return Build.PRODUCT; }
    public String getDevicePlatform() { return "Android"; }
    public String getPlatformVersionName() { return Build.VERSION.CODENAME; }
    public String getPlatformSDK() { return String.valueOf(Build.VERSION.SDK_INT); }
    public String getDeviceOS() { return "Android"; }
    public String getDeviceOSVersion() { return Build.VERSION.RELEASE; }
}
