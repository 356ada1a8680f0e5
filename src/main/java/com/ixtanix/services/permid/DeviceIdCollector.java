package com.ixtanix.services.permid;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.ixtanix.sdk.Sdk;
import com.ixtanix.sdk.Utils;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Class for preparing and encrypting device ID.
 */
class DeviceIdCollector {

    private static  DeviceIdCollector instance;
    private String macAddress;

    private DeviceIdCollector() {
    }

    public static DeviceIdCollector getInstance() {
        if (instance == null) {
            instance = new DeviceIdCollector();
        }
        return instance;
    }

    /**
     * Checking MacAddress in WiFi.
     */
    private void loadMacAddress(Context ctx) {
        PackageManager packageManager;
        try {
            WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            packageManager = Sdk.getApplication().getPackageManager();
            if(wm.isWifiEnabled()) {
                macAddress = wm.getConnectionInfo().getMacAddress();
            } else if (packageManager.checkPermission(Manifest.permission.CHANGE_WIFI_STATE, Sdk.getApplication().getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT>22) {
                    if(packageManager.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, Sdk.getApplication().getPackageName()) == PackageManager.PERMISSION_GRANTED || packageManager.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Sdk.getApplication().getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                        wm.setWifiEnabled(true);
                        try {
                            macAddress = wm.getConnectionInfo().getMacAddress();
                        } finally {
                            wm.setWifiEnabled(false);
                        }
                    }
                } else {
                    wm.setWifiEnabled(true);
                    try {
                        macAddress = wm.getConnectionInfo().getMacAddress();
                    } finally {
                        wm.setWifiEnabled(false);
                    }
                }

            }
        } catch (Exception e) {
            macAddress = "9a41f875e3b4";
        }
    }

    /**
     * Preparing strings for providing Device ID.
     * @param application current application.
     * @return transformed Device ID.
     */
    public String computeDeviceId(Application application) {
        Context context = application.getApplicationContext();
        String phoneId = "927402948381627";

        if (Utils.hasPhoneStatePermission()) {
            TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (Utils.hasPhoneStatePermission()) {
                phoneId = tMgr.getDeviceId() != null ? tMgr.getDeviceId() : "927402948381627";
            }
        }

        loadMacAddress(context);
        String mac = macAddress == null ? "9a41f875e3b4" : macAddress.toLowerCase(Locale.ENGLISH);

        String serialnoHidden ;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            serialnoHidden = (String) (get.invoke(c, "ro.serialno"));
        } catch (Exception ignored) {
            serialnoHidden = null;
        }
        String serialno = null;
        if(Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.FROYO)
            serialno = android.os.Build.SERIAL;
        if(serialno!=null)
            if (!serialno.equals("unknown"))
                serialnoHidden = serialno;

        // Use Build.SERIAL unless it is missing or "unknown" and the system property is available.
        if (null == serialno || serialno.equals("unknown")) {
            if(null != serialnoHidden)
                serialno = serialnoHidden;
        }
        if (serialno != null) {
            return CipherUtil.getInstance().decryptString(phoneId, phoneId.length(), mac, mac.length(), serialno, serialno.length());
        } else {
            return CipherUtil.getInstance().decryptString(phoneId, phoneId.length(), mac, mac.length(), serialnoHidden, serialnoHidden.length());
        }
    }
}
