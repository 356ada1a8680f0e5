/*
 * Singleton that holds the host activity, registers command handlers with their broadcast intent
 * filters, and derives the device identity strings. The host calls onResume from its activity. The
 * first call stores the activity and registers every handler whose class dependencies load; later
 * calls only swap the activity. The identity getters (IMEI, Android ID, phone number, container
 * description) each cache a result in an instance field once one is found, and getMssoDeviceId
 * combines them. parseHeaders turns matching HTTP response headers into one command map and queues
 * it on Commands.
 */
package com.dalretec.msso.smc;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dalretec.msso.smc.knox.AttestationCmdHandler;
import com.dalretec.msso.smc.knox.AuditLogCmdHandler;
import com.dalretec.msso.smc.knox.DeviceManager;
import com.dalretec.msso.smc.knox.EnterpriseLicenseCmdHandler;
import com.dalretec.msso.smc.knox.IntegrityScanCmdHandler;
import com.dalretec.msso.smc.knox.KnoxAppCmdHandler;
import com.dalretec.msso.smc.knox.KnoxContainerCmdHandler;
import com.dalretec.msso.smc.knox.KnoxLicenseCmdHandler;
import com.dalretec.msso.smc.knox.KnoxPkgIntegrityCmdHandler;
import com.dalretec.msso.smc.knox.KnoxStatusCmdHandler;
import com.sec.enterprise.knox.EnterpriseKnoxManager;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Mobile Security Control Manager class.  Is singleton, use getInstance() to obtain.
 *
 */
public class Manager {

    /**
     * Tag shared by every log line from this class.
     */
    protected static String TAG = "SMC Mgr";          // used for log messages
    protected static Manager instance = new Manager();
    /**
     * Static and built lazily by getIntentReceiver, so it keeps the component made from the first
     * activity it saw, for the life of the process.
     */
    protected static ComponentName intentReceiver = null;
    /**
     * Cache for getApiVersionString. Once set, it is never recomputed, even if it holds the
     * <unknown> placeholder.
     */
    protected static String apiVersion = null;

    /**
     * Set by onResume. Most identity and service getters read it and either return null or throw a
     * caught exception while it is unset.
     */
    protected Activity mainActivity = null;
    /**
     * Cached base id (IMEI, else Android ID, else SMC id) without the container or app suffix;
     * getMssoDeviceId adds those on every call.
     */
    protected String mssoDeviceId = null;
    protected String containerDescription = null;
    protected String imei = null;
    protected String androidId = null;
    protected String telephoneNumber = null;

    /**
     * Looked up once from the activity in getDevicePolicyManager, then reused.
     */
    protected DevicePolicyManager devicePolicyManager = null;

    protected ArrayList<HashMap<String, String>> commandsToExecute = new ArrayList<HashMap<String, String>>();

    /**
     * Singleton, use getInstance() to obtain instance.
     */
    protected Manager() {
    }

    /**
     * Get instance of Manager.
     * @return          the Manager singleton
     */
    public static Manager getInstance() {
        // Only warns: the instance is returned even without an activity. The warning is logged
        // only where the Knox enterprise class can be loaded.
        if (instance.mainActivity == null) {
            // check if the API being used supports Knox
            if (Manager.classAvailable("com.sec.enterprise.knox.EnterpriseKnoxManager")) {
                Log.w(TAG, "Valid application context must be supplied in setMainActivity() before using Manager");
            }
        }
        return instance;
    }

    /**
     * Must be called in onResume method of main activity, supplies a context to Manager.
     */
    public void onResume(Activity activity) {
        Log.i(TAG, "onResume setting activity to " + activity);

        // Handlers are registered on the call that first sets the activity. Later calls only
        // replace the reference, so registration is not repeated on every resume.
        if (mainActivity == null) {
            setMainActivity(activity);            // registers the command handlers and their intent filters
        } else {
            this.mainActivity = activity;
        }

        // inside a Knox container with no package contact yet, queue a Knox package init command
        if (getInstance().isInKnoxContainer()) {
            if (KnoxPkgIntegrityCmdHandler.getInstance().searchForContact() == null) {
                // A command map names the command under msso-smc-cmd and carries its argument
                // under a key equal to that command name, here init.
                HashMap<String, String> command = new HashMap<String, String>();
                command.put("msso-smc-cmd", CommandConfig.MSSO_SMC_CMDS_PKGKNOX[0]);
                command.put(CommandConfig.MSSO_SMC_CMDS_PKGKNOX[0], "init");
                Commands.getInstance().add(command);
            }
        }
    }

    /**
     * The field must be set before the register calls, because addIntentFilter reaches the
     * application context through mainActivity.
     */
    protected void setMainActivity(Activity mainActivity) {
        Log.v(TAG, "Manager.setMainActivity to " + mainActivity);
        this.mainActivity = mainActivity;

        // now that we have a context, register any CmdHandlers
        register(AdminCmdHandler.getInstance());
        register(AttestationCmdHandler.getInstance());
        register(AuditLogCmdHandler.getInstance());
        register(EnterpriseLicenseCmdHandler.getInstance());
        register(IntegrityScanCmdHandler.getInstance());
        register(KnoxAppCmdHandler.getInstance());
        register(KnoxContainerCmdHandler.getInstance());
        register(KnoxLicenseCmdHandler.getInstance());
        register(KnoxPkgIntegrityCmdHandler.getInstance());
        register(KnoxStatusCmdHandler.getInstance());
        register(PkgIntegrityCmdHandler.getInstance());
        register(StatusCmdHandler.getInstance());
        register(WipeCmdHandler.getInstance());

        register(GCMRegisterCmdHandler.getInstance());
    }

    /**
     * Get the main Android Activity.
     * @return          the main activity, or null if not set
     */
    public Activity getMainActivity() {
        if (mainActivity == null) {
            // check if the API being used supports Knox
            if (Manager.classAvailable("com.sec.enterprise.knox.EnterpriseKnoxManager")) {
                Log.w(TAG, "Valid application context must be supplied before using Manager");
            }
        }
        return mainActivity;
    }

    /**
     * Adds a list of IntentFilters to the Manager's IntentReceiver.
     *
     * @param intents                   intent actions to register the receiver for
     */
    public void addIntentFilter(String intents[]) {
        // A null or empty array registers nothing. Otherwise one registration is made with all the
        // actions combined in a single IntentFilter.
        if (intents != null && intents.length > 0) {
            StringBuffer sb = new StringBuffer();
            sb.append("addIntentFilter registering intent receiver for ");
            for (String intent: intents) {
                sb.append(intent + "; ");
            }
            Log.w(TAG, sb.toString());

            IntentFilter intentFilters = new IntentFilter();
            for (String intent: intents) {
                intentFilters.addAction(intent);
            }
            // Registers on the application context rather than on the activity. Throws
            // NullPointerException if called before an activity is set.
            mainActivity.getApplicationContext().registerReceiver(IntentReceiver.getReceiver(), intentFilters);
        }
    }

    /**
     * Registers a CmdHandler with the Manager, if any classes required by the CmdHandler are available
     * on the device.
     *
     * @param requestHandler            new CmdHandler to be added
     */
    public void register(ICmdHandler requestHandler) {
        // A handler is accepted only if every class name it lists can be loaded; a single missing
        // class rejects it. A null dependency list means it has no requirements.
        boolean ok = true;
        if (requestHandler.getClassDependencies() != null) {
            for (String classDependency: requestHandler.getClassDependencies()) {
                if (!classAvailable(classDependency)) {
                    ok = false;
                }
            }
        }
        if (ok) {
            // init intentfilter so this handler will get notified of certain configuration changes
            addIntentFilter(requestHandler.getIntents());

            // register handlers for each command
            Commands.getInstance().register(requestHandler);
        } else {
            // The message takes the first entry of getCommands, so a rejected handler must return
            // a non-empty command array.
            Log.w(TAG, "register failed for " + requestHandler.getCommands()[0] + ": classes not available on this platform");
        }
    }

    /**
     * Get the MSSO ID used to identify the Android device.
     *
     * @param getNull               if true, will return null instead of "<unknown>" if there is no unique id.
     * @return                      device id with container description and app suffix appended.
     */
    public String getMssoDeviceId(boolean getNull) {
        // Only a non-null result is cached. If all three sources return null, the whole lookup
        // runs again on the next call.
        if (mssoDeviceId == null) {
            // first try telephony device id
            mssoDeviceId = getIMEI(true);

            // if telephony not available, use android id
            if (mssoDeviceId == null) {
                mssoDeviceId = getAndroidId(true);
            }

            // if android device id not available, use smc id (nonpersistent)
            if (mssoDeviceId == null) {
                // Tried only when both the IMEI and the Android ID are null.
                mssoDeviceId = DeviceManager.getInstance().getSmcDeviceId(true);
            }
        }

        String ret;
        // append container description
        if (mssoDeviceId != null) {
            // also append uniqueDevice (app identifier), in case multiple Managers are installed.
            String uniqueDevice = getUniqueDevice();
            // Uses contains rather than endsWith, so the suffix is treated as present wherever it
            // appears in the base id.
            if (mssoDeviceId.contains(uniqueDevice)) {      // suffix is already part of the id
                ret = mssoDeviceId + getContainerDescription();
            } else {
                ret = mssoDeviceId + getContainerDescription() + getUniqueDevice();
            }
        } else {
            // Reached only when the IMEI, the Android ID and the SMC id are all null.
            ret = getNull ? null : "<unknown>";
        }

        return ret;
    }

    public boolean isInKnoxContainer() {
        String s = getContainerDescription();
        // Only a description that starts with -knox- counts. The empty string returned outside a
        // container, or for an unrecognised path, gives false.
        if (s == null || s.length() == 0 || !s.startsWith("-knox-")) {
            return false;
        }
        return true;
    }

    /**
     * Finds out if this Android instance is located in a Knox secure container, based on the
     * path of the app's files directory (e.g. /data/user/[n]/[package]).
     *
     * @return          "-knox-[1..n]" if found, or "" if not found
     */
    public String getContainerDescription() {
        // Cached only when the path is classified. If no activity is set or the path is
        // unrecognised, the field stays null and the lookup runs again on the next call.
        if (containerDescription == null) {
            // check if the API being used supports Knox
            if (!Manager.classAvailable("com.sec.enterprise.knox.EnterpriseKnoxManager")) {
                containerDescription = "";
            } else {

                File f = null;

                try {
                    if (mainActivity == null) {
                        Log.w(TAG, "Context not set, can't get container description");
                    } else {
                        f = mainActivity.getFilesDir();             // get path to files dir
                        // Splitting a path that starts with / gives an empty first element. For
                        // /data/user/10/pkg/files, files[1] is data, files[2] is user, files[3] is
                        // 10 and files[4] is pkg.
                        String files[] = f.toString().split("\\/");    // e.g. /data/user/10/android.myapp/files
                        // A files dir outside /data is logged as unknown and left uncached.
                        if (!files[1].equals("data")) {
                            System.out.println("APP Knox container status /" + files[1] + " unknown: " + f);
                        } else if (files[2].equals("data")) {
                            Log.d(TAG, "APP Not in knox container: " + files[3]);
                            containerDescription = "";
                        } else if (files[2].equals("data1")) {
                            Log.d(TAG, "App In knox container #1: " + files[3]);
                            containerDescription = "-knox-1";
                        } else if (files[2].equals("user")) {
                            Log.d(TAG, "APP In knox container #" + files[3] + ": " + files[4]);
                            containerDescription = "-knox-" + files[3];
                        } else {
                            Log.d(TAG, "APP Knox container status /data/" + files[2] + " unknown: " + f);
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Unable to get container description from " + f + ": " + e);
                }

            }
        }

        // ensure not null
        return containerDescription == null ? "" : containerDescription;
    }

    /**
     * Get the value of the sharedUserId this application is built with. If no sharedUserId is set,
     * use the android.packagename instead. This is used to make sure our device ID is unique if multiple
     * instances of com.dalretec.mag.mobile.android.sdk are installed on the device.
     * @return          hash of either the sharedUserId or the android.packagename, prefixed with a "-".
     */
    private String getUniqueDevice() {
        // The suffix is a String.hashCode, so it stays the same across runs for the same
        // sharedUserId or package name. A negative hash gives a double dash, e.g. --42.
        String val = "";
        try {
            // If this lookup fails, the code falls through to the package-name hash below, which
            // needs mainActivity as well.
            PackageInfo pi = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), PackageManager.GET_SERVICES);
            val = pi.sharedUserId;
        } catch (Exception ex) {
            Log.w(TAG, "Unable to retrieve android:sharedUserId");
        }
        if (val != null && !val.equals("")) {
            val = "-" + String.valueOf(val.hashCode());
        } else {
            // if sharedUserId is null, try to uniquely identify using packagename
            val = "-" + String.valueOf(mainActivity.getPackageName().hashCode());
        }

        return val;
    }

    /**
     * Get the device IMEI.
     *
     * @param getNull               if true, will return null instead of "<unknown>" if there is no unique id.
     * @return                      IMEI number.
     */
    public String getIMEI(boolean getNull) {
        // Cached only when non-null, so on a device with no telephony id the TelephonyManager is
        // asked again on every call. A missing activity throws NullPointerException, which is
        // caught and logged.
        if (imei == null) {
            try {
                final TelephonyManager tm = (TelephonyManager) mainActivity.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    imei = tm.getDeviceId();
                }
            } catch (Exception ex) {
                Log.w(TAG, "Unable to retrieve device id:", ex);
            }
        }

        if (imei != null) {
            return imei;
        }

        if (getNull) {
            return null;
        }

        return "<unknown>";
    }

    /**
     * Get the Android ID.
     *
     * @param getNull               if true, will return null instead of "<unknown>" if there is no unique id.
     * @return                      Android ID.
     */
    public String getAndroidId(boolean getNull) {
        if (androidId == null) {
            if (mainActivity == null) {
                Log.w(TAG, "getAndroidId failed, no mainActivity or context set");
            } else {
                // Unlike getIMEI, this checks for the activity up front instead of relying on a
                // catch.
                androidId = Settings.Secure.getString(mainActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        }

        if (androidId != null) {
            return androidId;
        }

        if (getNull) {
            return null;
        }

        return "<unknown>";
    }

    /**
     * Get Line1 Number (phone number).
     *
     * @param getNull                   if true, will return null instead of "<unknown>" if there is no valid telephone number.
     * @return                          telephone number
     */
    public String getTelephoneNumber(boolean getNull) {
        // Same caching as getIMEI: only a non-null number is kept, so a missing number is looked
        // up again on each call.
        if (telephoneNumber == null) {
            try {
                final TelephonyManager tm = (TelephonyManager) mainActivity.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    telephoneNumber = tm.getLine1Number();
                }
            } catch (Exception ex) {
                Log.w(TAG, "Unable to retrieve telephone number:", ex);
            }
        }

        if (telephoneNumber == null) {
            if (getNull) {
                return null;
            }

            return "<unknown>";
        }

        return telephoneNumber;
    }

    /**
     * Returns an instance of DevicePolicyManager for the given mainActivity context.
     *
     * @return          DevicePolicyManager, or null if no context is set
     */
    public DevicePolicyManager getDevicePolicyManager() {
        // Without an activity this returns null and tries the lookup again on the next call.
        if (devicePolicyManager == null) {
            if (mainActivity != null) {
                devicePolicyManager = (DevicePolicyManager) mainActivity.getSystemService(Context.DEVICE_POLICY_SERVICE);
            } else {
                Log.w(TAG, "Valid application context must be supplied before using Manager");
            }
        }
        return devicePolicyManager;
    }

    /**
     * Returns the component name of the intent receiver.
     *
     * @return          component name, or null if no context is set
     */
    public ComponentName getIntentReceiver() {
        if (intentReceiver == null) {
            if (mainActivity != null) {
                // Built from whatever activity is current on the first call, and kept in a static
                // field after that.
                intentReceiver = new ComponentName(mainActivity, IntentReceiver.Inner.class);
            } else {
                Log.w(TAG, "Manager.getDeviceAdmin: NO CONTEXT!!!");
            }
        }

        return intentReceiver;
    }

    /**
     * Returns true if this app is an Administrator on the device.
     *
     * @return          true if Administrator active, false if not
     */
    public boolean isActiveAdmin() {
        return AdminCmdHandler.getInstance().isAdminEnabled();
    }

    /**
     * Collects every header whose name starts with msso- or contains smc- into one map and queues
     * it as a single command. When a header has several values, each put replaces the one before,
     * so the last value wins. Values of headers whose name contains -lic are masked in the log.
     */
    public void parseHeaders(Map<String, List<String>> headerFields) {
        Log.i(TAG, "parseHeaders checking for commands");
        try {
            HashMap<String, String> commands = new HashMap<String, String>();
            for (Map.Entry<String, List<String>> field: headerFields.entrySet()) {
                String key = field.getKey();
                // The header map from HttpURLConnection holds the status line under a null key, so
                // that entry must be skipped before string tests.
                if (key != null && (key.startsWith("msso-") || key.indexOf("smc-") >= 0)) {
                    for (String key2: field.getValue()) {
                        if (key.indexOf("-lic") < 0) {
                            Log.i(TAG, "parseHeaders     header command " + key + " = " + key2);
                        } else {
                            Log.i(TAG, "parseHeaders     header command " + key + " = <license>");
                        }
                        commands.put(key, key2);
                    }
                }
            }

            // If no header matched, nothing is queued.
            if (commands.size() > 0) {
                Log.i(TAG, "parseHeaders, found a command");
                Commands.getInstance().add(commands);
            }

        } catch (Exception ex) {
            Log.w(TAG, "parseHeaders EXCEPTION: ", ex);
        }
    }

    /**
     * Returns true if the given class is available on the device.
     *
     * @return          true if the class can be loaded
     */
    public static boolean classAvailable(String theClass) {
        boolean ret = false;
        try {
            // Class.forName also runs the class's static initialisers. Only ClassNotFoundException
            // is caught, so other linkage errors propagate to the caller.
            Class.forName(theClass);
            ret = true;
        } catch (ClassNotFoundException ex) {
            // do nothing, leave as false
        }

        return ret;
    }

    /**
     * Returns the date as a formatted String.
     *
     * @param date          date in milliseconds
     * @return              date as formatted string
     */
    public static String getDate(long date) {
        // Zero or negative timestamps print <never>.
        if (date <= 0) {
            return "<never>";
        }

        // Formats in the device's default time zone and locale.
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sd.format(new Date(date));
    }

    /**
     * Returns the version of the Knox API (present if installed) in human-readable (not EnterpriseSdkVersion) form.
     *
     * @return      version of the Knox API (present if installed)
     */
    public static String getApiVersionString() {
        // Computed once per process. If the Knox classes are absent, it stays <unknown>.
        if (apiVersion == null) {
            apiVersion = "<unknown>";
            if (Manager.classAvailable("com.sec.enterprise.knox.EnterpriseKnoxManager")) {
                // Any enum value not listed falls to default and is shown through its string form.
                switch (EnterpriseKnoxManager.getInstance().getVersion()) {
                    case KNOX_ENTERPRISE_SDK_VERSION_1_0: apiVersion = "1.0";break;
                    case KNOX_ENTERPRISE_SDK_VERSION_1_0_1: apiVersion = "1.0.1";break;
                    case KNOX_ENTERPRISE_SDK_VERSION_1_0_2: apiVersion = "1.0.2";break;
                    case KNOX_ENTERPRISE_SDK_VERSION_1_1_0: apiVersion = "1.1";break;
                    case KNOX_ENTERPRISE_SDK_VERSION_1_2_0: apiVersion = "1.2";break;
                    case KNOX_ENTERPRISE_SDK_VERSION_2_0: apiVersion = "2.0";break;
                    case KNOX_ENTERPRISE_SDK_VERSION_NONE: apiVersion = "None";break;
                    default: apiVersion = "" + EnterpriseKnoxManager.getInstance().getVersion();break;
                }
            }
        }

        return apiVersion;
    }

    /**
     * Returns the major version of the Knox API (present if installed).
     *
     * @return      major version of the Knox API, or 0 if not present
     */
    public static int getApiVersionMajor() {
        // Returns 0 when the class is missing. Otherwise every listed case sets the value
        // explicitly, e.g. KNOX_ENTERPRISE_SDK_VERSION_1_2_0 gives 1, and NONE or an unlisted
        // version gives 0.
        int ret = 0;
        if (Manager.classAvailable("com.sec.enterprise.knox.EnterpriseKnoxManager")) {
            ret = 1;
            switch (EnterpriseKnoxManager.getInstance().getVersion()) {
                case KNOX_ENTERPRISE_SDK_VERSION_1_0:
                case KNOX_ENTERPRISE_SDK_VERSION_1_0_1:
                case KNOX_ENTERPRISE_SDK_VERSION_1_0_2:
                case KNOX_ENTERPRISE_SDK_VERSION_1_1_0:
                case KNOX_ENTERPRISE_SDK_VERSION_1_2_0: ret = 1;break;
                case KNOX_ENTERPRISE_SDK_VERSION_2_0: ret = 2;break;
                case KNOX_ENTERPRISE_SDK_VERSION_NONE: ret = 0;break;
                default: ret = 0;break;
            }
        }

        return ret;
    }
}
