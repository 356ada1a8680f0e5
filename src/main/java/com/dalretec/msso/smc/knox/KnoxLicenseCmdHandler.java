/*
 * Activates a Knox enterprise license through KnoxEnterpriseLicenseManager when the license
 * command arrives, then turns the later status broadcast into a posted response. start records the
 * caller's response URL and either begins activation or posts an immediate failure. parseIntent or
 * endTimeout then posts the final result to that same URL, so start must run first. The shared
 * singleton keeps the response URL and the time of the last successful activation across these
 * calls.
 */
package com.dalretec.msso.smc.knox;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.dalretec.msso.smc.CommandConfig;
import com.dalretec.msso.smc.Commands;
import com.dalretec.msso.smc.ICmdHandler;
import com.dalretec.msso.smc.Manager;
import com.sec.enterprise.knox.license.KnoxEnterpriseLicenseManager;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * This class handles the Knox EnterpriseLicense Command (activate).
 * The commands use the broadcast edm intents (EnterpriseDeviceManager).
 */

public class KnoxLicenseCmdHandler implements ICmdHandler {

    protected static String TAG = "SMC KnoxLic";

    /**
     * Created eagerly and handed out by getInstance, so every caller shares the same response URL
     * and activation state.
     */
    protected static KnoxLicenseCmdHandler instance = new KnoxLicenseCmdHandler();

    /**
     * commands[0] is the name used in every posted response and also the key under which start
     * looks up the license value.
     */
    protected String[] commands = CommandConfig.MSSO_SMC_CMDS_KNOX_LICENSE;
    protected String[] commandValues = CommandConfig.MSSO_SMC_CMDS_KNOX_LICENSE_VALUES;
    /**
     * parameters[0] is the key of the response URL in the command's parameter map.
     */
    protected String[] parameters = CommandConfig.MSSO_SMC_CMDS_KNOX_LICENSE_PARAMS;
    protected String[] commandDependencies = new String[]{
            CommandConfig.MSSO_SMC_CMDS_ADMIN[0],
            CommandConfig.MSSO_SMC_CMDS_KNOX_APP[0],
            CommandConfig.MSSO_SMC_CMDS_KNOX_APP[1]
    };
    protected String[] classes = new String[]{
            "com.sec.enterprise.knox.license.KnoxEnterpriseLicenseManager"
    };
    /**
     * Returned by getIntents; parseIntent accepts only intents whose action equals this string.
     */
    protected String[] intents = new String[]{
            "edm.intent.action.knox_license.status",
            "edm.intent.action.knox_license.status"
    };

    protected boolean kelmActivated = false;
    /**
     * Stays "<never>" until a success broadcast is parsed, and is posted as activatedAt with every
     * final response.
     */
    protected String kelmActivatedAt = "<never>";
    /**
     * Set by start and read by parseIntent and endTimeout, so only one activation's response can
     * be routed at a time.
     */
    protected String responseUrl = null;

    protected KnoxLicenseCmdHandler() {
    }

    public static KnoxLicenseCmdHandler getInstance() {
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
        // 1 * 60 * 1000 = 60000 ms.
        return 1 * 60 * 1000;  // 1 minute
    }

    @Override
    public boolean start(String command, HashMap<String, String> parameters) {
        boolean started = true;
        String reason = null;
        String status = "fail";
        // Overwritten on each start; it becomes null if the parameter is absent.
        responseUrl = parameters.get(this.parameters[0]);

        // The checks run in order: no activity fails, a Knox container skips activation, admin
        // mode activates, and anything else fails.
        Activity ca = Manager.getInstance().getMainActivity();
        if (ca == null) {
            started = false;
            reason = "No valid application context has been provided via Manager.setMainActivity()";
        } else if (Manager.getInstance().isInKnoxContainer()) {
            started = false;
            reason = "License activation not required inside Knox container";
            // activation is not started, so start returns false, but the posted response still
            // reports success.
            status = "success";
        }
        else if (Manager.getInstance().isActiveAdmin()) {
            try {
                // The license is keyed by the command name itself; a missing value passes null to
                // activateLicense.
                String license = parameters.get(commands[0]);
                KnoxEnterpriseLicenseManager km = KnoxEnterpriseLicenseManager.getInstance(ca);
                // The call only starts activation; its outcome arrives later as the status
                // broadcast handled by parseIntent.
                km.activateLicense(license);
                Log.i(TAG, "knox license activation started");

            } catch (Exception ex) {
                reason = "Unable to activate license, EXCEPTION: " + ex;
                started = false;
            }
        } else {
            reason = "Application must have activated Admin mode in order to activate licenses";
            started = false;
        }

        // failure case, post failed response
        if (!started)
            Commands.getInstance().postResponse(responseUrl, commands[0], "Knox license", status, reason, null, null);
        // true means a result is still pending, to come from parseIntent or endTimeout; false
        // means the response was already posted.
        return started;
    }

    /**
     * True only after a success broadcast was parsed by this instance; nothing resets it.
     */
    public boolean isActivated() {
        return kelmActivated;
    }

    @Override
    public String parseIntent(Intent i) {
        String intentUsed = null;
        String status = "fail";
        String reason = "unknown";
        if (i != null) {
            try {
                if ("edm.intent.action.knox_license.status".equals(i.getAction()) || "edm.intent.action.knox_license.status".equals(i.getAction())) {
                    Log.i(TAG, "parseIntent, found knox license result");
                    // The status is read from the extra key first, with the action name tried as a
                    // second key.
                    String result = i.getStringExtra("edm.intent.extra.knox_license.status");
                    if (result == null)
                        result = i.getStringExtra("edm.intent.action.knox_license.status");

                    if (result != null) {
                        if (result.equals("success")) {
                            Log.i(TAG, "parseIntent, Knox license activated");
                            // A non-null return marks the intent as consumed and triggers the
                            // final response below.
                            intentUsed = commands[0];
                            kelmActivated = true;
                            //noinspection deprecation
                            kelmActivatedAt = Manager.getDate(System.currentTimeMillis());
                            status = "success";
                            reason = null;
                        } else {
                            intentUsed = commands[0];
                            // the received result is reported as the status
                            status = result;
                            // 999 marks a missing extra, so the second extra name is tried only
                            // when the first is absent.
                            int elc = i.getIntExtra("edm.intent.extra.license.errorcode", 999);
                            if (elc == 999)
                                elc = i.getIntExtra("edm.intent.extra.knox_license.errorcode", 999);
                            // The code picks the reason text; for example 702 gives "License
                            // quantity exhausted" and 1234 gives "Unknown Error Code: 1234".
                            if (elc == 301)
                                reason = "Knox license NOT ACTIVATED: Internal error.";
                            else if (elc == 401)
                                reason = "Knox license NOT ACTIVATED: Internal server error.";
                            else if (elc == 201)
                                reason = "Knox license NOT ACTIVATED: Invalid license.";
                            else if (elc == 700)
                                reason = "Knox license NOT ACTIVATED: License deactivated.";
                            else if (elc == 701)
                                reason = "Knox license NOT ACTIVATED: License expired.";
                            else if (elc == 702)
                                reason = "Knox license NOT ACTIVATED: License quantity exhausted.";
                            else if (elc == 203)
                                reason = "Knox license NOT ACTIVATED: License terminated.";
                            else if (elc == 501)
                                reason = "Knox license NOT ACTIVATED: Network disconnected.";
                            else if (elc == 502)
                                reason = "Knox license NOT ACTIVATED: General network error.";
                            else if (elc == 0)
                                reason = "Knox license NOT ACTIVATED: Success.";
                            else if (elc == 101)
                                reason = "Knox license NOT ACTIVATED: Null parameter.";
                            else if (elc == 102)
                                reason = "Knox license NOT ACTIVATED: Unknown error.";
                            else if (elc == 601)
                                reason = "Knox license NOT ACTIVATED: User disagrees License agreement.";
                            else if (elc == 0)
                                reason = "Knox license NOT ACTIVATED: Received status of " + status + " but error was ERROR_NONE!!!";
                            else if (elc == 205)
                                reason = "Knox license NOT ACTIVATED: Not Current Date";
                            else
                                reason = "Knox license NOT ACTIVATED: Unknown Error Code: " + elc;

                        }
                    }
                }
            }
            catch (Exception ex) {
                // If the exception comes after intentUsed was set, a response is still posted, but
                // with the reason "unknown".
                Log.w(TAG, "Knox license exception parsing result (intent): ", ex);
                reason = "unknown";
            }

            // success or fail case, post final response
            if (intentUsed != null) {
                // On success reason is null, so the admin-mode note is added only to failures.
                if (reason != null) {
                    if (!Manager.getInstance().isActiveAdmin())
                        reason += ", NOTE: SMC Application has not entered admin mode";
                }
                // On failure activatedAt carries "<never>" or the time of an earlier success.
                Commands.getInstance().postResponse(responseUrl, commands[0], "Knox license", status, reason, null, null, "activatedAt", kelmActivatedAt);
            }
        }
        return intentUsed;
    }

    @Override
    public void endTimeout() {
        // Posted when no status broadcast came within the timeout.
        Commands.getInstance().postResponse(responseUrl, commands[0], "Knox license", "fail", "timeout", null, null, "activatedAt", kelmActivatedAt);
        // Cleared after posting, so later responses are not sent to this activation's URL.
        responseUrl = null;
    }

    @Override
    public JSONObject getStatusDescription() {
        // This handler provides no status description.
        return null;
    }

}
