package com.ixtanix.services.device;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.ixtanix.sdk.Sdk;
import com.ixtanix.sdk.Utils;
import com.ixtanix.services.permid.MacAddressCollector;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class DeviceInfoCollector {

    /**
     * Returns the total size of the system partition in MiB, not the free space. Before API 18 the
     * int values are widened to long before multiplying so the product cannot overflow. For
     * example, 1,000,000 blocks × 4096 bytes / 1,048,576 gives 3906.
     */
    private long getRootDiskSizeMb(){
        File root = Environment.getRootDirectory();
        StatFs statFs = new StatFs(root.getAbsolutePath());
        long availSize;
        if (Build.VERSION.SDK_INT < 18) {
            int availBlocks = statFs.getBlockCount();
            int blockSize = statFs.getBlockSize();
            availSize = (long)availBlocks * (long)blockSize / (1024 * 1024);
        } else {
            long availBlocks = statFs.getBlockCountLong();
            long blockSize = statFs.getBlockSizeLong();
            availSize = availBlocks * blockSize / (1024 * 1024);
        }
        return availSize;
    }

    private static InetAddress getDeviceIpAddress(Application application) throws IOException {
        byte[] ip = new byte[4];
        try {
            WifiManager wifiMgr = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
            DhcpInfo dhcpInfo = wifiMgr.getDhcpInfo();
            int address = dhcpInfo.ipAddress; // device address
            for (int k = 0; k < 4; ++k) {
                // DhcpInfo stores the address in little-endian order, so the lowest byte becomes
                // the first octet.
                ip[k] = (byte) ((address >> k * 8) & 0xFF);
            }
        } catch (Exception e) {
            ip = null;
        }
        return InetAddress.getByAddress(ip);
    }

    /**
     * Returns a single-element list holding one map of device properties. "cell_number" is present
     * only when the phone-state permission is granted. "serial_number" is present only when a
     * serial was found.
     */
    public List collectDeviceInfo(Application application) {
        List deviceInfo = new ArrayList();
        Map map = new HashMap();
        TelephonyManager telephonyManager = (TelephonyManager)application.getSystemService("phone");
        WifiManager wm = (WifiManager) application.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wm.getConnectionInfo();
        String macAddress = null;
        boolean unknownSourcesEnabled = false;
        InetAddress ipAddr = null;
        String ipaddress = null;
        try {
            ipAddr = getDeviceIpAddress(application);
            // Only this branch uses the Global setting. Every other API level reads the Secure
            // setting instead, and the default of 0 means disabled.
            if (Build.VERSION.SDK_INT >= 17 && Build.VERSION.SDK_INT < 21) {
                unknownSourcesEnabled = Settings.Global.getInt(application.getContentResolver(), Settings.Global.INSTALL_NON_MARKET_APPS, 0) == 1;
            } else {
                unknownSourcesEnabled = Settings.Secure.getInt(application.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 1;
            }
        } catch (Exception e){
            // A failure while reading the setting also clears the IP address, and
            // unknownSourcesEnabled keeps the value it had reached.
            ipAddr = null;
        }
        if(ipAddr != null) {
            // toString() gives "hostname/address", and the hostname is empty here, so removing the
            // first character leaves only the dotted address.
            ipaddress = ipAddr.toString().substring(1);
        } else {
            ipaddress = "";
        }
        String serialNumber = null;
        String serial = null;
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.FROYO) {
            serialNumber = Build.SERIAL;
        }else{
            try {
                Class<?> c = Class.forName("android.os.SystemProperties");
                Method get = c.getMethod("get", String.class);
                // Read only at API 8 and below; later versions use Build.SERIAL.
                serial = (String) get.invoke(c, "ro.serialno");
            }catch(Exception e){
                //do nothing
            }
        }

        macAddress = MacAddressCollector.getInstance().getMacAddress2();

        map.put("build_version", "" + Build.VERSION.RELEASE);
        map.put("sdk_code", "" + Build.VERSION.SDK_INT);
        map.put("board", Build.BOARD);
        map.put("brand", android.os.Build.BRAND);
        map.put("device", Build.DEVICE);
        map.put("display", Build.DISPLAY);
        map.put("fingerprint", Build.FINGERPRINT);
        map.put("model", Build.MODEL);
        map.put("manufacturer", Build.MANUFACTURER);
        map.put("product", Build.PRODUCT);
        if(Utils.hasPhoneStatePermission()) {
            map.put("cell_number", telephonyManager.getLine1Number());
        }
        map.put("ip", ipaddress);
        map.put("device_type", Build.ID);
        map.put("os_platform", "Android");
        map.put("total_disk_space", Long.toString(getRootDiskSizeMb()));
        map.put("mac_address", macAddress);
        map.put("unknown_sources_enabled", Boolean.toString(unknownSourcesEnabled));

        Sdk.getInstance();
        KeyguardManager myKM = (KeyguardManager) Sdk.getApplication().getSystemService(Context.KEYGUARD_SERVICE);
        // Whether a secure screen lock is configured (before API 16, only whether the keyguard
        // is showing right now can be read).
        if(Build.VERSION.SDK_INT >= 16 ? myKM.isKeyguardSecure() : myKM.inKeyguardRestrictedInputMode()) {
            map.put("lock_screen_enabled", "TRUE");
        }else{
            map.put("lock_screen_enabled", "FALSE");
        }

        if(serialNumber != null) {
            map.put("serial_number", serialNumber);
        }else if(serial != null){
            map.put("serial_number", serial);
        }
        deviceInfo.add(map);
        return deviceInfo;
    }
}
