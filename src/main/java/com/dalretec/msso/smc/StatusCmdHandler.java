/*
 * Answers a status request by gathering the status JSON of every registered command from Commands
 * and posting it to the response URL taken from the request arguments. start reads the request
 * value and URL from argMap and stores the URL in a field, which endTimeout reuses for its timeout
 * reply. getStatusDescription separately builds this handler's own status object from device
 * identifiers and the device inventory.
 */
package com.dalretec.msso.smc;

import android.content.Intent;
import android.util.Log;

import com.dalretec.msso.smc.knox.DeviceManager;

import java.util.HashMap;

import org.json.JSONObject;

public class StatusCmdHandler implements ICmdHandler {
    protected static StatusCmdHandler instance = new StatusCmdHandler();
    protected static String TAG = "SMC Status";
    // -----------------------------------------------
    // must have fields
    protected String[] commands = CommandConfig.MSSO_SMC_CMDS_STATUS;
    protected String[] commandValues = CommandConfig.MSSO_SMC_CMDS_STATUS_VALUES;
    protected String[] parameters = CommandConfig.MSSO_SMC_CMDS_STATUS_PARAMS;

    /**
     * Names of other commands this handler declares as dependencies, returned unchanged by
     * getCommandDependencies.
     */
    protected String[] commandDependencies = {"msso-smc-admin",
            "msso-smc-knox-lic", "msso-smc-ent-lic",
            "msso-smc-knox"};
    protected String[] classes = new String[] {};
    protected String[] intents = new String[] {};
    /**
     * Set by each start call and read by endTimeout, so a timeout reply goes to the URL of the
     * most recent request.
     */
    protected String responseUrl = null;


    // ---------------------------------------------
    // must have methods
    protected StatusCmdHandler() { }

    public static StatusCmdHandler getInstance() {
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

    @Override
    public boolean start(String command, HashMap<String, String> argMap) {

        // The request value is stored under the first command name as key, and the reply URL under
        // the first parameter name.
        String value = argMap.get(commands[0]);
        responseUrl = argMap.get(parameters[0]);
        // A missing value is null, which never equals commandValues[0], so it falls to the else
        // branch and posts "Unknown request: null".
        if (commandValues[0].equals(value)) {   // status
            JSONObject commandsStatus = new JSONObject();

            try {
                // add responses from all the commands
                HashMap<String, JSONObject> statusMap = Commands.getInstance().getCommandStatus();
                // Entries whose status is null are skipped; with {"a": obj, "b": null} only "a" is
                // added to the reply.
                for (String key : statusMap.keySet()) {
                    JSONObject currentStatus = statusMap.get(key);
                    if (currentStatus != null)
                        commandsStatus.put(key, currentStatus);
                }
            } catch (Exception e) {
                // An exception here is only logged; the reply below still posts "success" with
                // whatever entries were added before it.
                Log.w(TAG, "getStatusDescription EXCEPTION: " + e);
            }

            Commands.getInstance().postResponse(responseUrl, commands[0], value, "success", null, "status", commandsStatus);

        }  else {
            // error
            Commands.getInstance().postResponse(responseUrl, commands[0], value, "fail", "Unknown request: " + value, null, null);
        }
        // Returns false on every path, since the reply is posted synchronously before returning.
        return false;

    }

    @Override
    public String parseIntent(Intent intent) {
        return null;
    }

    @Override
    public void endTimeout() {
        // respond with fail
        Commands.getInstance().postResponse(responseUrl, commands[0], commandValues[0], "fail", "timeout", null, null);

    }

    @Override
    public JSONObject getStatusDescription() {

        JSONObject descrip = new JSONObject();

        // All puts share one try block, so if one throws, the keys after it are left out and a
        // partial object is returned.
        try {
            descrip.put("msso-deviceid",Manager.getInstance().getMssoDeviceId(false));
            descrip.put("msso-imei", Manager.getInstance().getIMEI(false));
            descrip.put("msso-androidid",  Manager.getInstance().getAndroidId(false));
            descrip.put("msso-smc-deviceid", DeviceManager.getInstance().getSmcDeviceId(false));
            descrip.put("msso-smc-api-version", Manager.getApiVersionString());
            descrip.put("device", DeviceManager.getInstance().getDeviceInventory());

        } catch (Exception e) {
            Log.w(TAG, "getStatusDescription unable to add status: ", e);
        }

        return descrip;
    }

}
