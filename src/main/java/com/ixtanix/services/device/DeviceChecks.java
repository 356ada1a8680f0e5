package com.ixtanix.services.device;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.ixtanix.sdk.Sdk;
import com.ixtanix.services.sse.SecureStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.ACCESS_NETWORK_STATE;
import static android.Manifest.permission.ACCESS_WIFI_STATE;
import static android.Manifest.permission.BLUETOOTH;
import static android.Manifest.permission.CHANGE_WIFI_STATE;
import static android.Manifest.permission.GET_ACCOUNTS;
import static android.Manifest.permission.GET_PACKAGE_SIZE;
import static android.Manifest.permission.INTERNET;
import static android.Manifest.permission.READ_PHONE_STATE;

class DeviceChecks {

    /**
     * Adds up independent emulator indicators; a higher total means more signs matched. A plain
     * device normally scores 0. If any check throws, the partial sum is dropped and -1 is
     * returned, so callers can tell a failed check from a zero score.
     */
    public static int getEmulatorScore(Application app) {
        int emulatorScore = -1;
        try {
            int score = 0;
            score += getSseThresholdScore();
            score += getQemuScore();
            score += getEthernetInterfaceScore();
            score += getFingerprintScore();
            score += getModelScore();
            score += getProductScore();
            score += getBrandScore();
            score += getManufacturerScore();
            score += getPropertyScore();
            score += getTelephonyEmulatorScore(app);
            // Assigned only after every check has finished, so an exception part-way through
            // leaves the result at -1.
            emulatorScore = score;
        } catch (Exception e) {
        }
        return emulatorScore;
    }

    /**
     * Builds a label from three flags: the SecureStore enabled state and whether each of two
     * classes can be found. The app-class result wins over the library-class result. Examples:
     * "METAFORIC_AND_PROGUARD_APP" or "PROGUARD_LIB". "NONE" appears only when the store is
     * disabled and neither flag is set.
     */
    public static String getObfuscationState() {
        String obfuscationStatus = new String();
        boolean sse = SecureStore.getInstance().isEnabled();
        // This is the same flag as sse under a second name; the label logic below reads only this
        // one.
        boolean metaforic = sse;
        boolean isProguardApp = isMmeManagerPresent();
        boolean isProguardLib = isDataUsageLibPresent();

        if (metaforic) {
            obfuscationStatus += "METAFORIC";
            if (isProguardApp) {
                obfuscationStatus += "_AND_PROGUARD_APP";
            } else if (isProguardLib) {
                obfuscationStatus += "_AND_PROGUARD_LIB";
            }

        } else {
            if (isProguardApp) {
                obfuscationStatus += "PROGUARD_APP";
            } else if (isProguardLib) {
                obfuscationStatus += "PROGUARD_LIB";
            } else {
                obfuscationStatus += "NONE";
            }
        }
        return obfuscationStatus;
    }

    /**
     * Maps a TelephonyManager network type constant to a display name. Any value not listed,
     * including newer types, gives "Unknown".
     */
    public static String getNetworkTypeName(int ntw) {
        String networkName = "Unknown";
        switch(ntw){
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                networkName = "1xRTT";
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                networkName = "CDMA";
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                networkName = "EDGE";
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                networkName = "eHRDP";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                networkName = "EVDO rev. 0";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                networkName = "EVDO rev. A";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                networkName = "EVDO rev. B";
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                networkName = "GPRS";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                networkName = "HSDPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                networkName = "HSPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                networkName = "HSPA+";
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                networkName = "HSUPA";
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                networkName = "iDen";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                networkName = "LTE";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                networkName = "UMTS";
                break;
            default:
                networkName = "Unknown";
        }
        return networkName;
    }

    /**
     * Returns a list with at most one map: {"name": packageName, "digests": [sha256 hex, ...]}. If
     * no installed application has that package name, the list is empty. A digest entry can be
     * null when the APK could not be read.
     */
    public static List getAppDigests(String packageName) {
        // Called only for its side effect; the return value is ignored.
        Sdk.getInstance();
        final PackageManager pm =Sdk.getApplication().getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        List outList = new ArrayList();
        List<String> hashList = new ArrayList<String>();
        Map map = new HashMap();
        for (ApplicationInfo packageInfo : packages) {
            // The package name must match exactly, including case.
            if (packageInfo.packageName.equals(packageName)) {
                hashList.add( getFileSha256(packageInfo.sourceDir));
            }
        }
        if(!hashList.isEmpty()) {
            map.put("name",packageName);
            map.put("digests", hashList);
            outList.add(map);
        }
        return outList;
    }

    /**
     * PHONE_TYPE_NONE and any unlisted value both map to "Unknown", so callers cannot tell them
     * apart.
     */
    public static String getPhoneTypeName(int ntw){
        String networkName = "Unknown";
        switch (ntw){

            case TelephonyManager.PHONE_TYPE_CDMA:
                networkName = "CDMA";
                break;
            case TelephonyManager.PHONE_TYPE_GSM:
                networkName = "GSM";
                break;
            case TelephonyManager.PHONE_TYPE_SIP:
                networkName = "SIP";
                break;
            case TelephonyManager.PHONE_TYPE_NONE:
                networkName = "Unknown";
                break;
            default:
                networkName = "Unknown";
        }
        return networkName;
    }

    /**
     * Returns one of the NETWORK_STATE_* strings, or "PERMISSIONS_MISSING" when
     * ACCESS_NETWORK_STATE is not granted. Only a CONNECTED active network is reported; any other
     * state gives "NETWORK_STATE_NONE".
     */
    public static String getNetworkState(Application app){
        int permStatus = app.getPackageManager().checkPermission(ACCESS_NETWORK_STATE, app.getPackageName());
        if (permStatus != PackageManager.PERMISSION_GRANTED) {
            return "PERMISSIONS_MISSING";
        }
        String networkState = null;
        boolean exception = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) app.getApplicationContext().
                getSystemService(Context.CONNECTIVITY_SERVICE);

        // This can be null when no network is active. The calls below then throw inside their own
        // try blocks, and the method falls through to "NETWORK_STATE_NONE".
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        try {
            if(networkInfo.getType() ==  ConnectivityManager.TYPE_WIFI &&
                    networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                networkState = "NETWORK_STATE_WIFI";
                // Despite its name, this flag means a match was found. It stops the later type
                // checks from running.
                exception = true;
            }
        }catch(Exception ex){
        }

        try {
            if(!exception && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE &&
                    networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                networkState = "NETWORK_STATE_MOBILE";
                exception = true;
            }
        }catch(Exception ex){
        }

        try {
            if(!exception && networkInfo.getType() == ConnectivityManager.TYPE_BLUETOOTH &&
                    networkInfo.getState() == NetworkInfo.State.CONNECTED){
                networkState = "NETWORK_STATE_BLUETOOTH";
                exception = true;
            }
        }catch(Exception ex) {
        }

        try {
            if(!exception && networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET &&
                    networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                networkState = "NETWORK_STATE_ETHERNET";
                exception = true;
            }
        }catch(Exception ex){
        }

        if(networkState == null){
            networkState = "NETWORK_STATE_NONE";
        }
        return networkState;
    }

    private static boolean isMmeManagerPresent() {
        String className = "com.ixtanix.orchestration.MMEManager";
        return classExists(className);
    }

    /**
     * Returns true only when the four base permissions are granted and the permissions for the
     * given entry are granted too. Entry ids that are not listed need only the base permissions.
     * If there is no Application, the result is always false.
     */
    public static boolean canCollect(String entryId){
        boolean canCollectEntry = true;

        boolean hasRequiredPermissions = false;
        boolean hasEntryPermissions = true;

        if(Sdk.getApplication()!=null) {
            PackageManager pm = Sdk.getApplication().getPackageManager();

            // check if required permissions are granted
            hasRequiredPermissions = (pm.checkPermission(READ_PHONE_STATE, Sdk.getApplication().getPackageName()) == PackageManager.PERMISSION_GRANTED
                    && pm.checkPermission(ACCESS_WIFI_STATE, Sdk.getApplication().getPackageName()) == PackageManager.PERMISSION_GRANTED
                    && pm.checkPermission(INTERNET, Sdk.getApplication().getPackageName()) == PackageManager.PERMISSION_GRANTED
                    && pm.checkPermission(ACCESS_NETWORK_STATE, Sdk.getApplication().getPackageName()) == PackageManager.PERMISSION_GRANTED);

            // check the permissions specific to the entry
            if ("android_accounts_logs".equals(entryId)) {
                hasEntryPermissions = pm.checkPermission(GET_ACCOUNTS, Sdk.getApplication().getPackageName()) == PackageManager.PERMISSION_GRANTED;
            } else if ("app_data_usage_logs".equals(entryId) || "app_activity_history_logs".equals(entryId)) {
                hasEntryPermissions = pm.checkPermission(GET_PACKAGE_SIZE, Sdk.getApplication().getPackageName()) == PackageManager.PERMISSION_GRANTED;
            } else if ("gps_location_logs".equals(entryId)) {
                // GPS entries need both the fine and the coarse location permission.
                hasEntryPermissions = pm.checkPermission(ACCESS_FINE_LOCATION, Sdk.getApplication().getPackageName()) == PackageManager.PERMISSION_GRANTED
                        && pm.checkPermission(ACCESS_COARSE_LOCATION, Sdk.getApplication().getPackageName()) == PackageManager.PERMISSION_GRANTED;
            } else if ("telephony_info_logs".equals(entryId)) {
                hasEntryPermissions = pm.checkPermission(ACCESS_COARSE_LOCATION, Sdk.getApplication().getPackageName()) == PackageManager.PERMISSION_GRANTED
                        && pm.checkPermission(READ_PHONE_STATE, Sdk.getApplication().getPackageName()) == PackageManager.PERMISSION_GRANTED;
            } else if ("wifi_neighbor_logs".equals(entryId)) {
                hasEntryPermissions = pm.checkPermission(CHANGE_WIFI_STATE, Sdk.getApplication().getPackageName()) == PackageManager.PERMISSION_GRANTED;
            } else if ("bluetooth_info_logs".equals(entryId)) {
                hasEntryPermissions = pm.checkPermission(BLUETOOTH, Sdk.getApplication().getPackageName()) == PackageManager.PERMISSION_GRANTED;
            }
        }

        if (!hasRequiredPermissions || !hasEntryPermissions) {
            canCollectEntry = false;
        }
        return canCollectEntry;
    }

    /**
     * Adds 1 for each telephony value that matches a fixed value, so the result ranges from 0 to
     * 4. If a permission is missing or the service is missing, the call throws and the sum so far
     * is lost, returning 0 unless the first line already ran.
     */
    private static int getTelephonyEmulatorScore(Application app) {
        int score = 0;
        try {
            TelephonyManager tm = (TelephonyManager) app.getApplicationContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);

            String IMEI = tm.getDeviceId();
            String Number = tm.getLine1Number();
            String ID = tm.getSubscriberId();
            String VoiceMailNumber = tm.getVoiceMailNumber();

            score = IMEI != null && IMEI.equals("000000000000000") ? 1 : 0;
            score += Number != null && Number.startsWith("155552155") ? 1 : 0;
            score += ID != null && ID.equals("310260000000000") ? 1 : 0;
            score += VoiceMailNumber != null && VoiceMailNumber.contains("15552175049") ? 1 : 0;

        } catch (Exception IGNORE) {
        }

        return score;
    }

    /**
     * SIM_STATE_UNKNOWN and any unlisted state both map to "Unknown".
     */
    public static String getSimStateName(int simInt) {
        String simStateName = "Unknown";
        switch(simInt){
            case TelephonyManager.SIM_STATE_ABSENT:
                simStateName = "Absent";
                break;
            case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
                simStateName = "Network Locked";
                break;
            case TelephonyManager.SIM_STATE_PIN_REQUIRED:
                simStateName =  "Pin Required";
                break;
            case TelephonyManager.SIM_STATE_PUK_REQUIRED:
                simStateName =  "Puk Required";
                break;
            case TelephonyManager.SIM_STATE_READY:
                simStateName =  "Ready";
                break;
            case TelephonyManager.SIM_STATE_UNKNOWN:
                simStateName =  "Unknown";
                break;

            default:
                simStateName =  "Unknown";
        }
        return simStateName;
    }

    /**
     * Returns the lowercase hex SHA-256 of the file, 64 characters long. It returns null when the
     * file cannot be opened or read, or when closing the file fails.
     */
    public static String getFileSha256(String dir){
        InputStream input = null;
        String result = null;
        try {
            input = new FileInputStream(dir);
            byte[] buffer = new byte[1024];
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            int numRead = 0;
            // read returns -1 at end of file. A count of 0 is skipped rather than passed to
            // update.
            while (numRead != -1) {
                numRead = input.read(buffer);
                if (numRead > 0)
                    digest.update(buffer, 0, numRead);
            }
            byte[] md5Bytes = digest.digest();
            StringBuffer hexString = new StringBuffer();
            // %02x keeps leading zeros. For example, byte 0x0a becomes "0a" and not "a", so every
            // byte adds exactly two characters.
            for (byte b : md5Bytes)
                hexString.append(String.format("%02x", b));
            result = hexString.toString();
        } catch (Exception ex) {
        } finally {
            try {
                if (input != null)
                    input.close();
            } catch (Exception e) {
                result = null;
            }
        }
        return result;
    }

    private static boolean isDataUsageLibPresent() {
        String className = "com.ixtanix.services.collection.core.ApplicationDataUsage";
        return classExists(className);
    }

    /**
     * Scores 1 when the stored value is 500.0 or higher, and 0 below that or on any error.
     */
    private static int getSseThresholdScore() {
        int score = 0;
        try {
            double samples = SecureStore.getInstance().getValue();
            score = (samples >= 500.0) ? 1 : 0;
        } catch (Exception e) { }
        return score;
    }

    private static boolean classExists(String className) {
        try {
            Class<?> c = Class.forName(className);
            return false;
        } catch (ClassNotFoundException cnfe) {
            return true;
        } catch (Exception e) { }
        return true;
    }

    /**
     * Each path that exists adds 1, giving a result from 0 to 2.
     */
    private static int getQemuScore() {
        int score = new File("/sys/qemu_trace").exists() ? 1 : 0;
        score += new File("/proc/sys/net/ipv4/tcp_syncookies").exists() ? 1 : 0;
        return score;
    }

    /**
     * These are prefix checks on the fingerprint, so at most one of them can match.
     */
    private static int getFingerprintScore() {
        int score = 0;
        String phrase = Build.FINGERPRINT;
        score += phrase.startsWith("generic") ? 1 : 0;
        score += phrase.startsWith("unknown") ? 1 : 0;
        score += phrase.startsWith("chromium") ? 1 : 0;
        return score;
    }

    private static int getModelScore() {
        int score = 0;
        String phrase = Build.MODEL;
        score += phrase.contains("google_sdk") ? 1 : 0;
        score += phrase.contains("Emulator") ? 1 : 0;
        score += phrase.contains("Android SDK built for x86") ? 1 : 0;
        score += phrase.contains("Chrome") ? 1 : 0;
        return score;
    }

    private static int getManufacturerScore() {
        int score = 0;
        String phrase = Build.MANUFACTURER;
        score += phrase.contains("Genymotion") ? 1 : 0;
        score += phrase.contains("chromium") ? 1 : 0;
        return score;
    }

    private static int getProductScore() {
        int score = 0;
        String phrase = Build.PRODUCT;
        score += phrase.contains("arc") ? 1 : 0;
        return score;
    }

    private static int getBrandScore() {
        int score = 0;
        String phrase = Build.BRAND;
        score += phrase.contains("chromium") ? 1 : 0;
        return score;
    }

    /**
     * Reads the output of "getprop" line by line. Each line adds at most 1, because the branches
     * form an else-if chain and the first substring that matches decides the line. For that reason
     * the order of the tests matters. A line containing "ro.build.type" is never checked for the
     * Genymotion strings.
     */
    private static int getPropertyScore() {
        int score = 0;
        try {
            Process process = Runtime.getRuntime().exec("getprop");
            BufferedReader buffReader = new BufferedReader(new InputStreamReader(process
                    .getInputStream()));
            String line;
            while ((line = buffReader.readLine()) != null) {
                // qemu specific
                if (line.contains("qemu.hw.mainkeys")) {
                    score++;
                } else if (line.contains("net.eth0.dns1")) {
                    score++;
                } else if (line.contains("rild.libpath")) {
                    if (line.contains("/system/lib/libreference-ril.so")) {
                        score++;
                    }
                } else if (line.contains("init.svc.console")) {
                    score++;
                } else if (line.contains("ro.radio.use-ppp")) {
                    score++;
                } else if (line.contains("ro.build.type")) {
                    if (line.contains("userdebug") || line.contains("eng")) {
                        score++;
                    }

                    // Genymotion
                } else if (line.toUpperCase().contains("GENYMOTION")
                        || line.toUpperCase().contains("GENYD")) {
                    score++;
                } else if (line.contains("ro.hardware")) {
                    if (line.toUpperCase().contains("GOLDFISH")) {
                        score++;
                    }
                }
            }
            // Called only when reading finishes normally. If an IOException occurs, the process is
            // not destroyed.
            process.destroy();
        } catch (IOException e) { }
        return score;
    }

    /**
     * Adds 1 for each interface whose name contains "eth0". Names such as "veth0" also count.
     */
    private static int getEthernetInterfaceScore() {
        int score = 0;
        try {
            Enumeration<NetworkInterface> enumeration = NetworkInterface
                    .getNetworkInterfaces();
            while (enumeration.hasMoreElements()) {
                String name = enumeration.nextElement().getName();
                if (name.contains("eth0")) {
                    score += 1;
                }
            }
        } catch (SocketException e) { }
        return score;
    }

}
