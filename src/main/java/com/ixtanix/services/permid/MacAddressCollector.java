package com.ixtanix.services.permid;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.ixtanix.sdk.Sdk;

import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Locale;

/**
 * Class for receiving MAC address of android device.
 */
public class MacAddressCollector {

    private static MacAddressCollector instance;

    private MacAddressCollector() {
    }

    /**
     * Singleton design pattern.
     *
     * @return this class instance.
     */
    public static MacAddressCollector getInstance() {
        if (instance == null) {
            instance = new MacAddressCollector();
        }
        return instance;
    }

    /**
     * Receive MAC address from WiFi adapter.
     */
    @SuppressWarnings("deprecation")
	private static String readWifiMac(Context context) {
        String mac;
        PackageManager packageManager;
        try {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            packageManager = Sdk.getApplication().getPackageManager();

            if (wm.isWifiEnabled()) {
                mac = wm.getConnectionInfo().getMacAddress();
                if (!isValidMac(mac)) {
                    mac = null;
                }
                if (mac != null) {
                    mac = mac.toLowerCase(Locale.ENGLISH);
                }
            } else if (packageManager.checkPermission(Manifest.permission.CHANGE_WIFI_STATE, Sdk.getApplication().getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT > 22) {
                    if (packageManager.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, Sdk.getApplication().getPackageName()) == PackageManager.PERMISSION_GRANTED || packageManager.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Sdk.getApplication().getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                        wm.setWifiEnabled(true);
                        try {
                            mac = wm.getConnectionInfo().getMacAddress();
                        } finally {
                            wm.setWifiEnabled(false);
                        }
                        if (!isValidMac(mac)) {
                            mac = null;
                        }
                        if (mac != null) {
                            mac = mac.toLowerCase(Locale.ENGLISH);
                        }
                    } else {
                        mac = null;
                    }
                } else {
                    wm.setWifiEnabled(true);
                    try {
                        mac = wm.getConnectionInfo().getMacAddress();
                    } finally {
                        wm.setWifiEnabled(false);
                    }
                    if (!isValidMac(mac)) {
                        mac = null;
                    }
                    if (mac != null) {
                        mac = mac.toLowerCase(Locale.ENGLISH);
                    }
                }

            } else {
                mac = null;
            }
        } catch (Exception e) {
            mac = null;
        }
        return mac;
    }

    /**
     * Checking MAC values.
     *
     * @param mac - string with mac address.
     * @return true if mac address is valid.
     */
    private static boolean isValidMac(String mac) {
        if (mac == null) {
            return false;
        }
        for (String part : mac.split(":")) {
            if (!"02".equals(part) && !"00".equals(part)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Methods for receiving MAC address and binary transformation.
     *
     * @return transformed MAC address.
     */
    public static String getMacAddress2() {

        String macAddress;
        String interfaceName = findInterfaceName();
        if (interfaceName != null) {
            int length = interfaceName.length();

            byte str[] = interfaceName.getBytes();
            byte result[] = PNDK.getInstance().transformAddr(str, length);
            if (result != null) {
                String mac = new String(result);
                if (mac != null && !"".equals(mac) && mac.length() > 10) {
                    macAddress = mac.toLowerCase(Locale.ENGLISH);
                } else {
                    macAddress = readWifiMac(Sdk.getApplication().getApplicationContext());
                }
            } else {
                macAddress = readWifiMac(Sdk.getApplication().getApplicationContext());
            }
        } else {
            macAddress = readWifiMac(Sdk.getApplication().getApplicationContext());
        }

        if (macAddress == null) {
            macAddress = "00:00:00:00:00:00";
        }
        return macAddress;
    }

    /**
     * Method for returning Serial Number of device
     *
     * @return lower-cased Serial Number, or "" if none is available
     */
    private static String readSerial() {
        String serial;
        String serialHidden;

        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            serialHidden = (String) (get.invoke(c, "ro.serialno"));
        } catch (Exception ignored) {
            serialHidden = null;
        }

        if (Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.FROYO) {
            serial = Build.SERIAL;
        } else {
            serial = null;
        }

        if (serial != null) {
            serialHidden = serial;
        }
        if (serialHidden != null && !"".equals(serialHidden)) {
            serialHidden = serialHidden.toLowerCase(Locale.ENGLISH);
        }
        if (serialHidden == null) {
            serialHidden = "";
        }
        return serialHidden;
    }

    /**
     * Receiving Interface Name: on devices with wlan.
     *
     * @return Interface name or Ethernet of device.
     */
    private static String findInterfaceName() {
        try {
            for (Enumeration en =
                         NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();
                    ) {
                NetworkInterface intf = (NetworkInterface) en.nextElement();
                String name = intf.getDisplayName();
                if (name != null && name.contains("wlan")) {
                    return name;
                }
                if (name != null && name.contains("eth")) {
                    return name;
                }
            }
        } catch (SocketException ex) {
            return null;
        }
        return null;
    }

    /**
     * Returning formated MAC address.
     *
     * @param application current application.
     * @return transformed MAC address.
     */
    public String computeMacAddress(Application application) {

        String wlan0 = "wlan0";
        int lengthWlan0 = 5;

        String interName = getInstance().findInterfaceName();
        if (interName != null) {
            wlan0 = interName;
            lengthWlan0 = wlan0.length();
        }

        String mac = getInstance().readWifiMac(application);
        int macLength = 0;
        if (mac != null ) {
            macLength = mac.length();
        }
        String serial = getInstance().readSerial();
        int serialLength = 0;
        if (serial != null) {
            serialLength = serial.length();
        }

        return CipherUtil.getInstance().decryptDdmString(wlan0, lengthWlan0, mac, macLength, serial, serialLength);
    }
}
