/*
 * Runs a Knox attestation for a nonce sent in a request and posts the resulting attestation blob,
 * or a failure reason, to the request's response URL. start stores the nonce, URL and creation
 * time, then binds to the Knox attestation service; when the binding connects, the
 * ServiceConnection callback asks the service to start attestation with the stored nonce. The
 * service answers with a result intent that parseIntent handles: with a blob it sends the raw
 * bytes through postBlob, without one it posts a fail reply explaining the result code and which
 * prerequisite is missing. endTimeout posts a timeout reply instead when no result intent arrives
 * in time, and the handler's fields carry the nonce, URL and timings between these calls.
 */
package com.dalretec.msso.smc.knox;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.sec.enterprise.knox.attestation.IAttestation;
import com.dalretec.msso.smc.CommandConfig;
import com.dalretec.msso.smc.Commands;
import com.dalretec.msso.smc.ICmdHandler;
import com.dalretec.msso.smc.KnoxApp;
import com.dalretec.msso.smc.Manager;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class AttestationCmdHandler implements ICmdHandler {
    protected static AttestationCmdHandler instance = new AttestationCmdHandler();
    public static String TAG = "SMC Attestation";

    // -----------------------------------------------
    // must have fields
    // knox specific
    protected static final String[] intents = new String[] { "com.sec.enterprise.knox.intent.action.KNOX_ATTESTATION_RESULT",
            "com.sec.enterprise.knox.intent.action.KNOX_ATTESTATION_RESULT" ,
            };

    protected String[] commands = CommandConfig.MSSO_SMC_CMDS_ATTEST;
    protected String[] commandValues = CommandConfig.MSSO_SMC_CMDS_ATTEST_VALUES;
    protected String[] parameters = CommandConfig.MSSO_SMC_CMDS_ATTEST_PARAMS;
    /**
     * Uses the first command name of the admin, enterprise license and Knox license handlers, the
     * same three prerequisites parseIntent and endTimeout check when explaining a failure.
     */
    protected String[] commandDependencies = {
            CommandConfig.MSSO_SMC_CMDS_ADMIN[0],
            CommandConfig.MSSO_SMC_CMDS_ENT_LICENSE[0],
            CommandConfig.MSSO_SMC_CMDS_KNOX_LICENSE[0]
    };
    protected String[] classes = new String[] {  };


    /**
     * Holds the blob from the latest result intent and is reset to null when a new attestation
     * starts or a new result intent arrives.
     */
    protected byte[]        attestationBlob = null;
    protected ServiceConnection     serviceConnection = null;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected.
     */
    protected IAttestation  attStub = null;   // Knox attestation service stub

    // the cmdCurrent and nonce and time created should not change
    protected String timeCreated = null;
    protected String cmdCurrent = null;
    protected String nonce = null;
    protected String responseUrl = null;

    /**
     * Compared by endTimeout to tell whether a result arrived after the current attestation began.
     */
    protected long attestationStart = 0L;
    protected long attestationEnd = 0L;
    protected String attestationStatus = "<never>";
    protected String attestationDescription = "<never>";

    // ---------------------------------------------
    // must have methods
    protected AttestationCmdHandler() { }

    public static AttestationCmdHandler getInstance() {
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
        // Also clears the stored connection, so the next start builds a new ServiceConnection.
        serviceConnection = null;
        return intents;
    }

    @Override
    public long getDefaulTimeout() {
        // Returns 3000, shorter than the 10000 used by the status and wipe handlers.
        return 3000;
    }

    @Override
    public boolean start(String command, HashMap<String, String> argMap) {
        boolean retval = true;
        String descrip = null;
        // The nonce is the request value stored under the first command name; without it no
        // attestation is started.
        nonce = argMap.get(commands[0]);
        responseUrl = argMap.get(parameters[0]);
        timeCreated = argMap.get("msso-smc-cmd-created");

        attestationBlob = null;
        try {
            if (nonce != null) {
                Log.w(TAG, "start got cmd " + command + " and nonce: " + nonce);
                // init service connection callbacks so we can begin attestation, then start the service via intent

                createServiceConnection();


                Log.i(TAG, "start creating intent, conn: " + serviceConnection);
                Intent knoxServiceIntent = new Intent();
                knoxServiceIntent.setAction("com.sec.enterprise.knox.intent.action.BIND_KNOX_ATTESTATION_SERVICE");

                // bind to service
                Manager.getInstance().getMainActivity().bindService(knoxServiceIntent,  serviceConnection, Context.BIND_AUTO_CREATE);
                Log.i(TAG, "start intent: created, conn " + serviceConnection);
                cmdCurrent = command;
                attestationStart = System.currentTimeMillis();
                // true tells the caller the command is still pending, waiting for a result intent
                // or a timeout.
                retval = true;

            } else {
                descrip = "unknown";
                retval = false;
            }
        }catch (Exception e) {
            Log.w(TAG, "start exception: ", e);
            descrip = "start Attestation not started, EXCEPTION " + e;
            retval = false;
        }

        // On failure the reply is posted here and responseUrl is cleared, so no further reply for
        // this request reuses it.
        if (!retval) {
            Commands.getInstance().postResponse(responseUrl, commands[0], nonce, "fail", descrip, null, null);
            responseUrl = null;
        }


        return retval;
    }

    /*
        return the last received attestation blob
     */
    public byte[] getBlob() {
        return attestationBlob;
    }

    public String getNonce() {
        return nonce;
    }


    /**
     * Builds the connection only when none exists, so repeated starts reuse the same callbacks
     * until the field is cleared by a disconnect, by parseIntent or by getIntents.
     */
    protected void createServiceConnection() {

        if (serviceConnection == null) {
            Log.i(TAG, "createServiceConnection, creating");
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceDisconnected(ComponentName name) {
                    Log.i(TAG, "createServiceConnection, onServiceDisconnected callback");
                    // Clearing both fields makes the next start create a fresh connection and
                    // stub.
                    serviceConnection = null;
                    attStub = null;
                }

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    Log.i(TAG, "onServiceConnected start, name " + name + " and service " + service.getClass().getName() + " at TIME " + Manager.getDate(System.currentTimeMillis()));


                    try {
                        attStub = IAttestation.Stub.asInterface(service);
                        Log.w(TAG, "onServiceConnected got attestation stub, " + attStub + " class " + attStub.getClass().getName());
                        // The nonce is read from the singleton when the service connects, so it is
                        // the value stored by the latest start call.
                        attStub.startAttestation(AttestationCmdHandler.getInstance().getNonce());
                        Log.w(TAG, "onServiceConnected started attestation");
                    } catch (Throwable t) {
                        // Failures here are only logged; no reply is posted, so the request ends
                        // through endTimeout unless a result intent still arrives.
                        Log.w(TAG, "createServiceConnection, onServiceConnected started attestation EX: ", t);
                    }


                }
            };
        }
    }


    @Override
    public String parseIntent(Intent intent) {
        // Returns the command that was pending when the result intent arrived, or null for any
        // other intent, letting the caller tell which command finished.
        String cmdLast = null;
        // check if end callback should be called
        if (intent != null && "com.sec.enterprise.knox.intent.action.KNOX_ATTESTATION_RESULT".equals(intent.getAction())) {
            attestationBlob = null;     //reset the attestation blob byte array
            attestationEnd = System.currentTimeMillis();
            // cmdCurrent is cleared so a second result intent returns null instead of the same
            // command again.
            cmdLast = cmdCurrent;
            cmdCurrent = null;
            try {
                attestationBlob = intent.getByteArrayExtra("com.sec.enterprise.knox.intent.extra.ATTESTATION_DATA");
                if (attestationBlob != null) {
                    Log.i(TAG, "parseIntent for EXTRA_ATTESTATION_DATA, got " + attestationBlob.length + " bytes");
                }
                if (attestationBlob == null) {
                    attestationBlob = intent.getByteArrayExtra("com.sec.enterprise.knox.intent.extra.ATTESTATION_DATA");
                    if (attestationBlob != null) {
                        Log.i(TAG, "parseAttestation for extra.ATTESTATION_DATA got " + attestationBlob.length + " blob bytes");
                    }
                }

                if (attestationBlob != null) {
                    attestationStatus = "success";
                    attestationDescription =  "Attestation successful, completed at " + new Date(attestationEnd);
                    // post the blob to the response url
                    postBlob();
                } else {
                    attestationStatus = "fail";
                    // When the result extra is missing the default 99 applies, giving "UNKNOWN
                    // ERROR CODE: 99".
                    int result = intent.getIntExtra("com.sec.enterprise.knox.intent.extra.RESULT", 99);
                    switch (result) {
                        case 0: attestationDescription = "Communicated with Attestation Service, but did not get blob";
                            break;
                        case -1: attestationDescription = "Only MDM partner client with appropriate permission can invoke this API.";
                            break;
                        case -2: attestationDescription = "Error communicating with the trust zone.";
                            break;
                        case -3: attestationDescription = "Device is not compatible for attestation.";
                            break;
                        case -4: attestationDescription = "Error UNKNOWN";
                            break;
                        default: attestationDescription = "UNKNOWN ERROR CODE: " + result;
                            break;
                    }
                    String desrip2 = null;
                    // Reports only the first missing prerequisite, checked in order: admin mode,
                    // Knox license, then enterprise license.
                    if (! Manager.getInstance().isActiveAdmin())
                        desrip2 = "SMC Application has not entered admin mode, executing Attestation would result in error";
                    else if (!KnoxLicenseCmdHandler.getInstance().isActivated())
                        desrip2 = "SMC Application has not activated Knox License, executing Attestation would result in error";
                    else if (!EnterpriseLicenseCmdHandler.getInstance().isElmActivated())
                        desrip2 = "SMC Application has not activated Enterprise License, executing Attestation would result in error";
                    else desrip2 = "SMC Application is active admin, entered both Knox and ELM licenses";

                    Commands.getInstance().postResponse(responseUrl, cmdLast, nonce, attestationStatus, attestationDescription,
                            null, null, "info", desrip2);
                    responseUrl = null;
                }

            } catch (Throwable t) {
                Log.w(TAG, "parseIntent EXCEPTION: ", t);
            }
            // drop the connection after the first result intent is received
            serviceConnection = null;
        }

        return cmdLast;
    }

    @Override
    public void endTimeout() {
        cmdCurrent = null;

        // respond with timeout and time information from the start
        attestationStatus = "timeout";
        // Example: attestation started at 5000 with no result since (attestationEnd 0) and timeout
        // reached at 8000 gives "no response after 3000"; if start was never called (start 0), or
        // a result already arrived (end greater than start), the else branch is used.
        if (attestationStart > 0 && attestationStart > attestationEnd) {
            attestationEnd = System.currentTimeMillis();
            cmdCurrent = null;
            attestationDescription =  "Attestation timed out, no response after " + (attestationEnd - attestationStart) + "; started at " + Manager.getDate(attestationStart);
        } else {
            attestationEnd = System.currentTimeMillis();
            attestationDescription =  "Attestation timed out, may not have started at " + Manager.getDate(attestationStart) ;
        }

        String desrip2 = null;
        // Same prerequisite diagnosis as in parseIntent, added to the timeout reply under "info".
        if (! Manager.getInstance().isActiveAdmin())
            desrip2 = "SMC Application has not entered admin mode, executing Attestation would result in error";
        else if (!KnoxLicenseCmdHandler.getInstance().isActivated())
            desrip2 = "SMC Application has not activated Knox License, executing Attestation would result in error";
        else if (!EnterpriseLicenseCmdHandler.getInstance().isElmActivated())
            desrip2 = "SMC Application has not activated Enterprise License, executing Attestation would result in error";
        else desrip2 = "SMC Application is active admin, entered both Knox and ELM licenses";

        Commands.getInstance().postResponse(responseUrl, commands[0], nonce, "fail", "timeout", null, null, "status",
                attestationStatus, "descrip", attestationDescription, null, null, "info", desrip2);
        responseUrl = null;

    }


    @Override
    public JSONObject getStatusDescription() {
        return null;
    }


    /**
     * Sends the raw blob through KnoxApp.processKnoxApp, copying it into a ByteArrayOutputStream
     * for that call and describing the request in headers; exceptions are only logged, so a failed
     * send posts no fail reply.
     */
    protected void postBlob() {
        try {

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bos.write(attestationBlob);
            HashMap<String, String> headerExtras = new HashMap<String, String>();
            headerExtras.put("Content-Type", "application/octet-stream");
            headerExtras.put("msso-smc-cmd", commands[0]);
            headerExtras.put("msso-smc-status", attestationStatus);
            headerExtras.put("msso-smc-desc", attestationDescription);
            if (timeCreated  != null)
                headerExtras.put("msso-smc-cmd-created", timeCreated);
            // The nonce is sent under the command name as header key, the same key start read it
            // from in the request arguments.
            headerExtras.put(commands[0], getInstance().getNonce());

            Log.i(TAG, "ATTESTATION RESPONSE URL: " + responseUrl);
            KnoxApp.getInstance().processKnoxApp(responseUrl, bos, headerExtras);

        } catch (Exception e) {
            Log.w(TAG, "postBlob EXCEPTION: " , e);
        }
    }

}
