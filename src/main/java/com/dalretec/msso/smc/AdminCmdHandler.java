package com.dalretec.msso.smc;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Main class that makes decisions and handles requests
 * about device admin.
 */
public class AdminCmdHandler implements ICmdHandler {
    /**
     * Log tag for all messages from this handler.
     */
    protected static String TAG = "SMC Admin";

    /* provides singleton access */
    protected static AdminCmdHandler instance = new AdminCmdHandler();
    /* CommandConfig messages */
    protected String[] commands = CommandConfig.MSSO_SMC_CMDS_ADMIN;
    /**
     * Index 0 is "enable" and index 1 is "disable". parseIntent relies on these positions.
     */
    protected String[] commandValues = CommandConfig.MSSO_SMC_CMDS_ADMIN_VALUES;
    /**
     * parameters[0] is the key of the response URL in a message.
     */
    protected String[] parameters = CommandConfig.MSSO_SMC_CMDS_ADMIN_PARAMS;
    /* other dependencies */
    protected String[] commandDependencies = {};
    /**
     * Class names reported by getClassDependencies.
     */
    protected String[] classes = {
            "android.app.admin.DeviceAdminReceiver",
            "android.app.admin.DevicePolicyManager"
    };
    /**
     * Actions parseIntent recognises. The last two are a meta-data name and an extra key, not
     * broadcast actions, so they match only if an intent carries those strings as its action.
     */
    protected String[] intents = {
            DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED,
            DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLE_REQUESTED,
            DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED,
            DeviceAdminReceiver.ACTION_PASSWORD_CHANGED,
            DeviceAdminReceiver.ACTION_PASSWORD_EXPIRING,
            DeviceAdminReceiver.ACTION_PASSWORD_FAILED,
            DeviceAdminReceiver.ACTION_PASSWORD_SUCCEEDED,
            DeviceAdminReceiver.DEVICE_ADMIN_META_DATA,
            DeviceAdminReceiver.EXTRA_DISABLE_WARNING
    };

    /* request arguments to be used in endTimeout */
    protected String commandValue = null;
    /**
     * Stays null until start runs. A reply posted before that uses a null URL.
     */
    protected String responseUrl = null;
    /**
     * Request activate (enable) or deactivate (disable) device admin.
     */
    protected static final int REQUEST_DISABLE = 0;
    /**
     * This is the request code passed to startActivityForResult. It equals 1, and REQUEST_DISABLE
     * is 0.
     */
    protected static final int REQUEST_ENABLE = REQUEST_DISABLE + 1;
    /**
     * Singleton access.
     * @return AdminCmdHandler
     */
    public static AdminCmdHandler getInstance() {
        // Created eagerly when the class loads, so every caller shares the same command fields.
        return instance;
    }

    /**
     * Get array of commands relating to this class
     *
     * @return array of commands that maybe contain required
     *         parameters and their values
     */
    @Override
    public String[] getCommands() {
        // This returns the shared array itself, so changing an element changes the command keys
        // for every user.
        return commands;
    }

    /**
     * Returns dependencies that this command has. Some
     * commands have dependencies on other commands as to how
     * they work, commands that need to be running for this
     * dependency to work should be populated here.
     *
     * @return array of dependencies representing the commands
     */
    @Override
    public String[] getCommandDependencies() {
        // Empty, so no other command has to be running.
        return commandDependencies;
    }

    /**
     * Returns the name of android classes that this class
     * depends on. For example classes used by this class or
     * that need to run for the command to return a proper result.
     *
     * @return array of classes the represent dependencies for this class.
     */
    @Override
    public String[] getClassDependencies() {
        // These are names only and are not loaded here.
        return classes;
    }

    /**
     * Get a list of action intents this class handles in
     * {@link #parseIntent parseIntent(Intent)}.
     *
     * @return array of action intents
     */
    @Override
    public String[] getIntents() {
        // This returns the same array that parseIntent is written against.
        return intents;
    }

    /**
     * Returns the required amount of time to wait for
     * the command to return. SMC will wait this amount of time before a
     * timeout is declared.
     *
     * @return number of milliseconds.
     */
    @Override
    public long getDefaulTimeout() {
        // one minute
        return 1 * 60 * 1000;
    }

    /**
     * Start the request.
     *
     * @param cmd      Cmd to start.
     * @param msgParms map of all the message parameters.
     * @return true if the request is still waiting for a result,
     *         in which case {@link #endTimeout} may be called.
     */
    @Override
    public boolean start(String cmd, HashMap<String, String> msgParms) {
        // The response URL is read again further down, and both reads give the same value. It must
        // be set before any postResponse call, because endTimeout and parseIntent reuse it later.
        responseUrl = msgParms.get(parameters[0]);
        String result = "fail";
        String message = "Unknown action";
        boolean waiting = false;
        // Both commandValue and responseUrl are kept in fields so the asynchronous replies from
        // parseIntent and endTimeout can report the request that started them. A second start
        // overwrites them.
        commandValue = msgParms.get(commands[0]);
        responseUrl = msgParms.get(parameters[0]);
        // Throws NullPointerException when the message carries no value for the command key. An
        // unrecognised value falls through to the "Unknown action" branch instead.
        if(commandValue.equals(CommandConfig.ENABLE)) {
            // request Enabling admin
            if (isAdminEnabled()) {
                Log.i(TAG, "Request to enable admin but already activated admin");
                message = "Admin already activated";
                result = "success";
            } else {
                try {
                    Log.w(TAG, "At " + System.currentTimeMillis() + " Enabling admin");
                    ComponentName deviceAdmin = new ComponentName(
                            Manager.getInstance().getMainActivity(),
                            SmcDeviceAdminReceiver.class);
                    Intent setPolicy = new Intent(
                            DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                    setPolicy.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdmin);
                    setPolicy.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                            "Additional text explaining why this needs to be added.");
                    // The user's answer arrives later as an ACTION_DEVICE_ADMIN_ENABLED broadcast,
                    // handled in parseIntent. So this returns waiting=true and sends no response
                    // now.
                    Manager.getInstance().getMainActivity().startActivityForResult(setPolicy, REQUEST_ENABLE);
                    // Only set after the activity launch succeeds, so a thrown exception leads to
                    // an immediate "fail" response instead of a wait for the timeout.
                    waiting = true;
                } catch (Exception e) {
                    Log.w(TAG, "activateDeviceAdmin: Error, Unable to enable admin, EX: ", e);
                    result = "fail";
                    message = "Unable to enable admin: " + e;
                }
            }
        } else if (commandValue.equals(CommandConfig.DISABLE)) {
            // request disabling admin
            if (!isAdminEnabled()) {
                Log.i(TAG, "Request to disable admin, but admin not activated");
                message = "Admin not activated";
                result = "success";
            } else {
                try {
                    Log.w(TAG, "At " + System.currentTimeMillis() + " Disabling admin");
                    Manager.getInstance().getDevicePolicyManager()
                            .removeActiveAdmin(new ComponentName(
                                    Manager.getInstance().getMainActivity(),
                                    SmcDeviceAdminReceiver.class));
                    // Removal completes asynchronously. ACTION_DEVICE_ADMIN_DISABLED in
                    // parseIntent sends the reply, or endTimeout sends "fail" after
                    // getDefaulTimeout.
                    waiting = true;
                } catch (Exception e) {
                    Log.w(TAG, "activateDeviceAdmin: Error, Unable to disable admin, EX: ", e);
                    result = "fail";
                    message = "Unable to disable admin: " + e;
                }
            }
        } else {
            String errMsg = "Unknown action: " + commandValue;
            result = "fail";
            message = errMsg;
        }
        /*
            if not waiting for a result then send the response now.
            Note start returning true means timeout should happen
         */
        if (!waiting) {
            // The status here comes from Manager.isActiveAdmin under the key "isActiveAdmin". The
            // parseIntent reply uses this class's isAdminEnabled under "ActiveAdmin".
            String status = Manager.getInstance().isActiveAdmin() ? "true" : "false";
            Commands.getInstance().postResponse(responseUrl, commands[0],
                commandValue, result, message, null, null,
                "isActiveAdmin", status);
        }

        // A true result tells the caller to arm the timeout, which ends in endTimeout unless a
        // broadcast answers first.
        return waiting;
    }

    /**
     * @param intent received from broadcast
     * @return a command handled by this dispatcher
     *         null means no command (not their broadcast)
     */
    @Override
    public String parseIntent(Intent intent) {
        /*
           Note: if processing intent causes a new response to be
           created then must return a command
        */
        String command = null;
        String result = "fail";
        String message = "Unknown";
        if (null != intent) {
            String intentType = intent.getAction();
            if (DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED.equals(intentType)) {
                command = commands[0];
                Log.i(TAG, "intent Device Admin Disabled");
                // commandValues[1] is "disable". A disable broadcast only counts as success when
                // the last request asked for it. Otherwise the user turned admin off and the reply
                // reports a fail.
                if (commandValues[1].equals(commandValue)) {
                    result = "success";
                    message = null;
                } else {
                    message = "Admin disabled by user";
                }
            } else if (DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLE_REQUESTED.equals(intentType)) {
                Log.v(TAG, "intent Device Admin Disable Requested");
            } else if (DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED.equals(intentType)) {
                command = commands[0];
                Log.i(TAG, "intent Device Admin Enabled, this app is admin: " + isAdminEnabled());
                // commandValues[0] is "enable". The same matching applies: an enable broadcast
                // that no enable request asked for is reported as a fail.
                if (commandValues[0].equals(commandValue)) {
                    result = "success";
                    message = null;
                } else {
                    message = "Admin enabled when it should have been disabled";
                }
            } else if (DeviceAdminReceiver.ACTION_PASSWORD_CHANGED.equals(intentType)) {
                Log.v(TAG, "intent Device Admin Password Changed");
            } else if (DeviceAdminReceiver.ACTION_PASSWORD_EXPIRING.equals(intentType)) {
                Log.v(TAG, "intent Device Admin Password Expiring");
            } else if (DeviceAdminReceiver.ACTION_PASSWORD_FAILED.equals(intentType)) {
                Log.v(TAG, "intent Device Admin Password Failed");
            } else if (DeviceAdminReceiver.ACTION_PASSWORD_SUCCEEDED.equals(intentType)) {
                Log.v(TAG, "intent Device Admin Password Succeeded");
            } else if (DeviceAdminReceiver.DEVICE_ADMIN_META_DATA.equals(intentType)) {
                Log.v(TAG, "intent Device Admin Meta Data");
            } else if (DeviceAdminReceiver.EXTRA_DISABLE_WARNING.equals(intentType)) {
                Log.v(TAG, "intent Device Admin Disable Warning");
            }
        }
        // Only the enabled and disabled actions set command. The other actions are only logged,
        // post nothing, and return null so the caller treats the intent as not handled here.
        if(null != command) {
            String status = this.isAdminEnabled() ? "true" : "false";
            Commands.getInstance().postResponse(responseUrl, commands[0],
                    commandValue, result, message, null, null,
                    "ActiveAdmin", status);
        }

        return command;
    }

    /**
     * Called by timer with the command that timed out.
     * Reply fail.
     */
    @Override
    public void endTimeout() {
        // Always replies "fail"/"timeout" for the stored request, whatever the admin state is now.
        String status = this.isAdminEnabled() ? "true" : "false";
        Commands.getInstance().postResponse(responseUrl, commands[0],
                commandValue, "fail", "timeout", null, null,
                "isActiveAdmin", status);
    }

    /**
     * Get a JSON block for this class. Any interesting information
     * about the current status and configuration should be supplied
     * here.
     * <p/>
     * Data block may contain arrays, objects or name value pairs.
     * Types should be restricted to boolean, integer and string.
     * The name of each block should be unique.
     * Block should be small to reduce traffic and time to parse.
     *
     * @return information about the status of this command.
     */
    @Override
    public JSONObject getStatusDescription() {
        JSONObject response = new JSONObject();
        try {
            // The flag is written as the string "true" or "false", not a JSON boolean.
            response.put("isActiveAdmin", this.isAdminEnabled() ? "true" : "false");
            JSONArray devices = new JSONArray();
            List<ComponentName> admins = Manager.getInstance().getDevicePolicyManager()
                    .getActiveAdmins();
            // A null or empty admin list still produces an empty "Active Admins" array.
            if (null != admins && admins.size() > 0) {
                for (ComponentName admin : admins) {
                    JSONObject elem = new JSONObject();
                    elem.put("admin class", admin.getClassName());
                    elem.put("main package", admin.getPackageName());
                    devices.put(elem);
                }
            }
            response.put("Active Admins", devices);
        } catch (Exception exc) {
            Log.w(TAG, "getStatusDescription error " + exc);
        }

        return response;
    }

    /**
     * Returns true if this app is set as an
     * active admin.
     *
     * @return true if this app is enabled.
     */
    public boolean isAdminEnabled() {
        boolean active = false;
        List<ComponentName> activeAdmins = Manager.getInstance().getDevicePolicyManager()
                .getActiveAdmins();
        // getActiveAdmins may return null when no admin is active. That case counts as not
        // enabled.
        if (null != activeAdmins && activeAdmins.size() > 0) {
            ComponentName smcDeviceAdmin = new ComponentName(
                    Manager.getInstance().getMainActivity(),
                    SmcDeviceAdminReceiver.class);
            for (ComponentName match : activeAdmins) {
                // Matches package and class against this app's receiver. Other apps' admins are
                // ignored.
                if (0 == match.compareTo(smcDeviceAdmin)) {
                    active = true;
                    break;
                }
            }
        }
        return active;
    }
}
