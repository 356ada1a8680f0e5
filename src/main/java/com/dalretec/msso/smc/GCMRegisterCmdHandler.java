/*
 * Handles the GCM registration command by running the registration in the background while
 * Commands treats the command as still running. start() stores the response URL, launches an
 * AsyncTask and returns true, so Commands arms its timeout. The task posts either the registration
 * ID and package name or a failure, and then calls setComplete(). On timeout, endTimeout() posts a
 * failure with "timeout" as the error. The handler ignores intents and reports no status.
 */
package com.dalretec.msso.smc;

import android.content.Intent;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

public class GCMRegisterCmdHandler implements ICmdHandler {
    protected static String TAG = "SMC GCM Register";
    protected static GCMRegisterCmdHandler instance = new GCMRegisterCmdHandler();

    /**
     * commands[0] is the name used in responses and in setComplete(); every entry in commands is
     * registered to this handler.
     */
    protected String[] commands = CommandConfig.MSSO_SMC_CMDS_GCM_REGISTER;
    protected String[] commandValues = CommandConfig.MSSO_SMC_CMDS_GCM_REGISTER_VALUES;
    protected String[] parameters = CommandConfig.MSSO_SMC_CMDS_GCM_REGISTER_PARAMS;
    protected String[] commandDependencies = new String[0];
    protected String[] classes = new String[0];
    protected String[] intents = new String[0];
    protected String responseUrl = null;

    public static GCMRegisterCmdHandler getInstance() {
        return instance;
    }

    public GCMRegisterCmdHandler() {
    }

    public String[] getCommands() {
        return commands;
    }

    public String[] getCommandDependencies() {
        return commandDependencies;
    }

    public String[] getClassDependencies() {
        return classes;
    }

    public String[] getIntents() {
        return intents;
    }

    public long getDefaulTimeout() {
        // Sixty seconds unless the instructions carry a positive "msso-smc-timeout".
        return 60000;
    }

    public boolean start(final String command, final HashMap<String, String> instructions) {
        // registration runs in the background, so the command is still running
        boolean started = true;

        // Kept in a field so that endTimeout() can post to the same URL.
        responseUrl = instructions.get("msso-smc-ssg-resp");

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(Manager.getInstance().getMainActivity());
                    // The sender value passed to register() is the instruction value stored under
                    // this command's name.
                    String regid = gcm.register(instructions.get(command));

                    Commands.getInstance().postResponse(responseUrl, commands[0], instructions.get(command), "success", null, null, null, "RegistrationId", regid, "PackageName", Manager.getInstance().getMainActivity().getPackageName());

                    // Posted before setComplete() because postResponse() reads the queue head for
                    // the creation header.
                    Commands.getInstance().setComplete(commands[0]);
                } catch (IOException ex) {
                    String msg = "Error :" + ex.getMessage();
                    // The failure path reports under the command parameter, while the success path
                    // uses commands[0].
                    Commands.getInstance().postResponse(instructions.get("msso-smc-ssg-resp"), command, instructions.get(command), "fail", msg, null, null, "info", "Unable to register GCM");
                    Commands.getInstance().setComplete(commands[0]);
                }
                return null;
            }
        }.execute((Void) null);

        return started;
    }

    public String parseIntent(Intent intent) {
        return null;
    }

    public void endTimeout() {
        // send response
        Commands.getInstance().postResponse(responseUrl, commands[0], "register", "fail", "timeout", null, null);
    }

    public JSONObject getStatusDescription() {
        return null;
    }
}
