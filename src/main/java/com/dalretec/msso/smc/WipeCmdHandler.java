/*
 * Wipes the device's data through DevicePolicyManager when a wipe request arrives, then posts the
 * outcome and the start time to the response URL taken from the request. start chooses between two
 * wipe modes by matching the request value against commandValues and refuses to wipe when Manager
 * reports the app is inside a Knox container. The response URL, the command value and dateStarted
 * are fields shared with endTimeout, so a timeout reply reports the same request and start time.
 */
package com.dalretec.msso.smc;

import android.app.admin.DevicePolicyManager;
import android.content.Intent;

import java.util.HashMap;

import org.json.JSONObject;

public class WipeCmdHandler implements ICmdHandler {
    protected static WipeCmdHandler instance = new WipeCmdHandler();
    protected static String TAG = "SMC Wipe";
    // -----------------------------------------------
    // must have fields
    protected String[] commands = CommandConfig.MSSO_SMC_CMDS_WIPE;
    protected String[] commandValues = CommandConfig.MSSO_SMC_CMDS_WIPE_VALUES;
    protected String[] parameters = CommandConfig.MSSO_SMC_CMDS_WIPE_PARAMS;
    protected String[] commandDependencies = {"msso-smc-admin"};
    /**
     * Platform classes this handler lists as class dependencies, returned by getClassDependencies.
     */
    protected String[] classes = {"android.app.admin.DevicePolicyManager", "android.os.RecoverySystem"};
    protected String[] intents = new String[] {};

    // --------------------------
    // specific Wipe fields and data
    String commandValue = "<unknown>";
    /**
     * Both fields keep their placeholder text until the first start call overwrites them.
     */
    String dateStarted = "<never>";

    // ---------------------------------------------
    // must have methods
    protected WipeCmdHandler() { }

    public static WipeCmdHandler getInstance() {
        return instance;
    }

    @Override
    public String[] getCommands() {
        return commands;
    }

    @Override
    public String[] getCommandDependencies() {
        return commandDependencies;
    }

    @Override
    public String[] getClassDependencies() {
        return classes;
    }

    @Override
    public String[] getIntents() {
        return intents;
    }

    @Override
    public long getDefaulTimeout() {
        return 10000;
    }

    /**
     * Written by start and reused by endTimeout for its timeout reply.
     */
    String responseUrl = null;

    @Override
    public boolean start(String command, HashMap<String, String> argMap) {
        responseUrl = argMap.get(parameters[0]);
        commandValue = argMap.get(commands[0]);
        // status has no initializer, so every branch, including the catch, must assign it before
        // the response is posted.
        String status, description = null;

        // Recorded before the wipe is attempted, so the reply, and a later timeout reply, carry
        // the time the request was handled.
        dateStarted = Manager.getDate(System.currentTimeMillis());
        try {


            // check no container to see if we can execute command
            if (Manager.getInstance().isInKnoxContainer()) {
                // Checked first so that no wipe call is made at all while running inside a
                // container.
                status = "fail";
                description = "Device Wipe commands will fail for application inside a Knox Container, try removing container";

            } else if (commandValues[0].equals(commandValue)) {
                DevicePolicyManager dpm = Manager.getInstance().getDevicePolicyManager();
                if (dpm != null) {
                    // A flags value of 0 asks DevicePolicyManager for a plain data wipe with no
                    // extra options.
                    dpm.wipeData(0);
                    status = "success";
                } else {
                    status = "fail";
                    description = "unable to get DevicePolicyManager, may not have valid context";
                }

            } else if (commandValues[1].equals(commandValue)){
                DevicePolicyManager dpm =  Manager.getInstance().getDevicePolicyManager();
                if (dpm != null) {
                    // Flag value 1 is DevicePolicyManager.WIPE_EXTERNAL_STORAGE, so this mode also
                    // wipes external storage.
                    dpm.wipeData(1);
                    status = "success";
                } else {
                    status = "fail";
                    description = "unable to get DevicePolicyManager, may not have valid context";
                }

            } else {
                // Also reached when the request has no value, giving "Unknown command value:
                // null".
                status = "fail";
                description =  "Unknown command value: " + commandValue;
            }
        } catch (Exception e) {
            // Any exception, for example from wipeData, is turned into a fail reply that includes
            // the exception text.
            status = "fail";
            description =  "Exception executing " + commandValue + ": " + e.toString();
        }

        // respond
        Commands.getInstance().postResponse(responseUrl, commands[0], commandValue,
                status, description, null, null, "dateStarted", dateStarted);

        // Returns false on every path, as the reply is posted before returning.
        return false;
    }

    @Override
    public String parseIntent(Intent intent) {
        return null;
    }

    @Override
    public void endTimeout() {
        // respond timeout
        Commands.getInstance().postResponse(responseUrl, commands[0], commandValue,
                "fail", "timeout", null, null, "dateStarted", dateStarted);

    }

    @Override
    public JSONObject getStatusDescription() {
        return null;
    }

}
