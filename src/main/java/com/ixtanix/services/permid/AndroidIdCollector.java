package com.ixtanix.services.permid;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.ixtanix.sdk.Sdk;
import com.ixtanix.sdk.Utils;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * Class for preparing and encrypting Android ID.
 */
public class AndroidIdCollector {

    private static AndroidIdCollector instance;
    private String macAddress;

    private AndroidIdCollector() {

    }

    public static AndroidIdCollector getInstance() {
        if (instance == null) {
            instance = new AndroidIdCollector();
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
     * Preparing strings for providing Android ID.
     * @param application current application.
     * @return transformed Android ID.
     */
    public String computeAndroidId(Application application) {
        Context context = application.getApplicationContext();
        final TelephonyManager tm;
        String phoneId;
        if (Utils.hasPhoneStatePermission()) {
            tm = (TelephonyManager) context.getSystemService(context.TELEPHONY_SERVICE);
            phoneId = Utils.hasPhoneStatePermission() ? tm.getDeviceId() != null ? tm.getDeviceId() : Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID) : Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        } else {
            phoneId = Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        }

        loadMacAddress(context);
        String mac = macAddress == null ? "9a41f875e3b4" : macAddress.toLowerCase(Locale.ENGLISH);
        byte[] deviceId = CipherUtil.getInstance().encryptBytes(phoneId, mac);
        String result = null;
        try {
            result = new String(deviceId, "UTF-8");
        }catch (UnsupportedEncodingException uee) {
            result = null;
        }
        return result;
    }
}
