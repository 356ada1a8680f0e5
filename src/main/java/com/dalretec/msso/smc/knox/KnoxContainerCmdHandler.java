/*
 * Runs remote container commands (create, remove, and list the containers owned by this admin)
 * against the Knox APIs, choosing the 1.x or 2.x calls by Manager.getApiVersionMajor(). One shared
 * instance is used. start records responseUrl, action and dateStarted, then either posts an
 * immediate result or begins an asynchronous operation. The outcome later arrives through
 * parseIntent (broadcast intents) or updateStatus (callbacks from the 1.x calls, which receive
 * this object), and both post their responses with the values start stored, so start has to run
 * first. endTimeout posts a failure when nothing arrived.
 */
package com.dalretec.msso.smc.knox;

import android.app.enterprise.ApplicationPolicy;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dalretec.msso.smc.CommandConfig;
import com.dalretec.msso.smc.Commands;
import com.dalretec.msso.smc.ICmdHandler;
import com.dalretec.msso.smc.Manager;
import com.dalretec.msso.smc.PkgIntegrityCmdHandler;
import com.sec.enterprise.knox.ContainerApplicationPolicy;
import com.sec.enterprise.knox.EnterpriseContainerCallback;
import com.sec.enterprise.knox.EnterpriseContainerManager;
import com.sec.enterprise.knox.EnterpriseContainerObject;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.container.KnoxContainerManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends the 1.x container callback so it can pass itself to
 * EnterpriseContainerManager.createContainer and removeContainer and receive their results in
 * updateStatus; implements ICmdHandler so the command framework can query its commands,
 * dependencies, classes and intents.
 */
public class KnoxContainerCmdHandler extends EnterpriseContainerCallback implements ICmdHandler {

    /**
     * Array of commands this class supports. The command values
     * create a container, remove a container, or query the containers owned by this admin.
     */
    protected String[] commands = CommandConfig.MSSO_SMC_CMDS_KNOX;
    /**
     * Read by position: start treats commandValues[0] as create, [1] as remove and [2] as list,
     * and parseIntent and updateStatus report results under [0] or [1].
     */
    protected String[] commandValues = CommandConfig.MSSO_SMC_CMDS_KNOX_VALUES;
    /**
     * Only parameters[0] is read, as the key of the response URL in the command parameters.
     */
    protected String[] parameters = CommandConfig.MSSO_SMC_CMDS_KNOX_PARAMS;

    /**
     * Command tag for the logger
     */
    private static final String TAG = "SMC KnoxContainer";

    /**
     * Single instance of this class
     */
    protected static KnoxContainerCmdHandler instance = null;

    /**
     * Commands this class depends on
     */
    protected String[] commandDependencies = {
        CommandConfig.MSSO_SMC_CMDS_ADMIN[0],
        CommandConfig.MSSO_SMC_CMDS_ENT_LICENSE[0],
        CommandConfig.MSSO_SMC_CMDS_KNOX_LICENSE[0],
        CommandConfig.MSSO_SMC_CMDS_KNOX_APP[0],
        CommandConfig.MSSO_SMC_CMDS_KNOX_APP[1]
    };

    /**
     * Returned by getClassDependencies; it lists only the 1.x classes, while the 2.x
     * KnoxContainerManager is checked at each use with Manager.classAvailable.
     */
    protected String[] classes = {
        "com.sec.enterprise.knox.ContainerApplicationPolicy",
        "com.sec.enterprise.knox.EnterpriseContainerCallback",
        "com.sec.enterprise.knox.EnterpriseContainerManager",
        "com.sec.enterprise.knox.EnterpriseContainerObject",
        "com.sec.enterprise.knox.EnterpriseKnoxManager"
    };

    /**
     * Intent actions routed to parseIntent.
     */
    protected String[] intents = {
        "com.samsung.knox.container.creation.status",
        "com.samsung.knox.container.removed",
        "enterprise.container.cancelled",
        "enterprise.container.created.nonactive",
        "enterprise.container.locked",
        "enterprise.container.uninstalled",
        "enterprise.container.remove.progress",
        "enterprise.container.unmountfailure",
        "enterprise.container.setup.failure",
        "enterprise.container.setup.success",
        "enterprise.container.unlocked"
    };

    /**
     * State of the command in progress, written by start and read by parseIntent, updateStatus and
     * endTimeout when they post a result; the single instance holds one command at a time, so a
     * second start overwrites what the first stored.
     */
    protected String responseUrl = null;
    protected String action = null;
    protected String dateStarted = null;
    /**
     * -1 until a result names a container; updateStatus overwrites it from each callback bundle.
     */
    protected int containerId = -1;

    /**
     * Constructor, has to be protected for Singleton.
     */
    protected KnoxContainerCmdHandler(){
    }

    /**
     * Method to retrieve instance of this object
     * @return the single instance
     */
    public static KnoxContainerCmdHandler getInstance(){
        // Created on the first call; later calls get the same object, which is what lets the state
        // stored by start survive until the asynchronous result arrives.
        if( instance == null ){
            instance = new KnoxContainerCmdHandler();
        }
        return instance;
    }

    /**
     * Method to retrieve commands.
     * @return String[] all of the commands supported
     */
    @Override
    public String[] getCommands() {
        return commands;
    }

    /**
     *
     * @return array of commands that must be completed first
     */
    @Override
    public String[] getCommandDependencies() {
        return commandDependencies;
    }

    /**
     *
     * @return array of class names that must be available
     */
    @Override
    public String[] getClassDependencies() {
        return classes;
    }

    @Override
    public String[] getIntents() {
        // Actions parseIntent recognises; only some of them lead to a posted response.
        return intents;
    }

    /**
     *
     * @return long value of default timeout time
     */
    @Override
    public long getDefaulTimeout() {
        // 10 * 60 * 1000 ms = 600000 ms, ten minutes for create or remove to report back.
        return 10 * 60 * 1000;
    }
    /**
     * Method to start a command.
     * @param command the command name
     * @param commandParams the command parameters
     * @return true if the command is waiting for a result
     */
    @Override
    public boolean start(String command, HashMap<String, String> commandParams){
        Commands cmd = Commands.getInstance();
        boolean status = false;
        String errorMsg = null;         // error message

        // The action value is stored under the command name itself, e.g. params {command:
        // commandValues[1], parameters[0]: url} give action commandValues[1] and that url as
        // responseUrl.
        action = commandParams.get(command);
        responseUrl = commandParams.get(parameters[0]);
        // Captured once so every later response for this command, including timeout and intent
        // results, reports the same start time.
        dateStarted = Manager.getDate(System.currentTimeMillis());

        try{
            // Checked first: from inside a container no Knox call is attempted and the command
            // fails with this message.
            if( Manager.getInstance().isInKnoxContainer() ){
                errorMsg = "Knox commands will fail for application inside a Knox Container";
            } else if( commandValues[0].equals(action) ){
                // Reset so an id left from an earlier command is not carried into this creation.
                containerId = -1;
                Log.d(TAG, "start CREATING CONTAINER");
                // Major version 2 or higher selects the 2.x KnoxContainerManager calls and
                // anything lower the 1.x EnterpriseContainerManager calls; the same test splits
                // listing and package queries.
                if( Manager.getApiVersionMajor() >= 2 ){
                    errorMsg = createContainerWithV19();
                } else {
                    errorMsg = createContainerWithV16();
                }
                // A null message means the request was accepted; returning true tells the caller a
                // result is still to come through parseIntent or updateStatus.
                status = errorMsg == null;
            } else if( commandValues[1].equals(action) ){
                // A missing or unparseable id falls back to the lowest owned id, so a remove
                // without an id targets that container; with no containers the id is -1 and the
                // existence check fails.
                containerId = getContainerId(commandParams);
                if( containerExists(containerId) ){
                    Log.d(TAG, "start REMOVING CONTAINER " + containerId);
                    if( Manager.getApiVersionMajor() >= 2 ){
                        errorMsg = removeContainerWithV19(containerId);
                    } else {
                        errorMsg = removeContainerWithV16(containerId);
                    }
                    status = errorMsg == null;
                } else {
                    status = false;
                    errorMsg = "Container " + containerId + " cannot be removed, does not exist";
                }
            } else if( commandValues[2].equals(action) ){
                // get list of containers owned by admin
                JSONObject json = new JSONObject();
                // Listing is synchronous: the response is posted right here and status stays false
                // because nothing more is awaited.
                Map<Integer,String> containers = containersOwnedByAdmin();
                if( containers != null && containers.size() > 0  ){
                    // count is sent as a string; with no containers only count "0" is sent and the
                    // containers key is left out.
                    json.put("count", Integer.toString(containers.size()));
                    json.put("containers", getInstalledPackageInfo(containers));
                } else {
                    json.put("count", "0");
                }
                // The result goes under containerInfo together with the API version and start
                // time; each container entry carries its package list from
                // getInstalledPackageInfo.
                cmd.postResponse(responseUrl, command, action, "success", null, "containerInfo", json,
                        null, null,
                        "apiVersion", Manager.getApiVersionString(),
                        "dateStarted", dateStarted);
            } else {
                status = false;
                errorMsg = "Unknown command " + command + " action: " + action;
            }
        } catch( Exception e ){
            // Exceptions from any branch, including those the remove helpers let through, become a
            // failure message here.
            errorMsg = "Command " + command + " Exception: " + e;
            Log.w(TAG, "Unable to start command " + commands[0] + " action " + action + ", EXCEPTION: ", e);
            status = false;
        }
        // Single failure path for all branches: they only set errorMsg and the response is posted
        // here.
        if( errorMsg != null ){
            String info;
            // info names the first unmet precondition in the order container, admin mode, Knox
            // license, enterprise license; when all hold it says so, which points to a cause other
            // than setup.
            if( Manager.getInstance().isInKnoxContainer()){
                info = "SMC Application is running inside container, Knox commands would result in error";
            } else if( !Manager.getInstance().isActiveAdmin() ){
                info = "SMC Application has not entered admin mode, Knox commands would result in error";
            } else if( !KnoxLicenseCmdHandler.getInstance().isActivated() ){
                info = "SMC Application has not activated Knox License, Knox commands would result in error";
            } else if( !EnterpriseLicenseCmdHandler.getInstance().isElmActivated() ){
                info = "SMC Application has not activated Enterprise License, Knox commands would result in error";
            } else {
                info = "SMC Application is active admin, entered both Knox and ELM licenses";
            }
            // Reported under commands[0] with the stored action, so the reply names the request
            // even when the action was unknown.
            cmd.postResponse(responseUrl, commands[0], action, "fail", errorMsg, null, null,
                    "apiVersion", Manager.getApiVersionString(),
                    "dateStarted", dateStarted,
                    "info", info,
                    "apiVersion", Manager.getApiVersionString());
            // Forced false so the caller does not wait for a result after a failure was already
            // posted.
            status = false;
        }
        return status;
    }

    /**
     * Method to parse an intent.
     * @param intent the received intent
     * @return the command the intent belongs to, or null
     */
    @Override
    public String parseIntent(Intent intent){
        String command = null;
        String errorMsg = null;
        // A null intent returns null, meaning it was not handled.
        if( intent == null ){
            return command;
        }
        // -999 is what gets reported when the intent carries no containerid extra.
        int id = -999;
        try{
            id = intent.getIntExtra("containerid", id);
            if ("com.samsung.knox.container.creation.status".equals(intent.getAction())) {
                // Creation status received.
                command = commandValues[0]; // container created
                // For creation status the code extra replaces the id: a negative value is a
                // creation error code and a non-negative one is taken as the new container id.
                // Example: code -1012 gives "Container Creaton ERROR -1012: MAX LIMIT REACHED" and
                // a fail response.
                id = intent.getIntExtra("code", id);
                if( id < 0 ){
                    errorMsg = "Container Creaton ERROR " + id;
                    switch( id ){
                        case -1014:
                            errorMsg += ": INTERNAL ERROR";
                            break;
                        case -1008:
                            errorMsg += ": ADMIN_INSTALLATION_FAILED";
                            break;
                        case -1009:
                            errorMsg += ": ADMIN_ACTIVATION_FAILED";
                            break;
                        case -1004:
                            errorMsg += ": NO ADMIN APK";
                            break;
                        case -1005:
                            errorMsg += ": NO_CONFIGURATION_TYPE";
                            break;
                        case -1011:
                            errorMsg += ": FILESYSTEM ERROR";
                            break;
                        case -1012:
                            errorMsg += ": MAX LIMIT REACHED";
                            break;
                        case -1016:
                            errorMsg += ": CREATION ALREADY IN PROGRESS";
                            break;
                        case -1017:
                            errorMsg += ": CREATION CANCELLED";
                            break;
                        case -1018:
                            errorMsg += ": CREATION FAILED, TIMA DISABLED";
                            break;
                        default:
                            errorMsg += ": UNKNOWN ERROR CODE";
                            break;
                    } // end switch on container creation error code
                    Log.w(TAG, errorMsg);
                } else {
                    Log.i(TAG, "Container " + id + " has been created");
                }
            } else if ("com.samsung.knox.container.removed".equals(intent.getAction())) {
                // On successful removal.
                command = commandValues[1];
                Log.i(TAG, "Container " + id + " has been removed");
            } else  if ("enterprise.container.cancelled".equals(intent.getAction())) {
                // Container creation has been cancelled.
                command = commandValues[0];
                errorMsg = "Container creation is cancelled.";
                Log.i(TAG, "Container creation has been cancelled");
            } else  if ("enterprise.container.created.nonactive".equals(intent.getAction())) {
                // Container has been created but is not active.
                command = commandValues[0];
                Log.i(TAG, "Container has been created");
            } else  if ("enterprise.container.locked".equals(intent.getAction())) {
                // Container has been locked.
                Log.d(TAG, "Container is locked by admin.");
            } else  if ("enterprise.container.uninstalled".equals(intent.getAction())) {
                // Container has been removed.
                command = commandValues[1];
                Log.w(TAG,"Container is successfully removed.");
            } else  if ("enterprise.container.remove.progress".equals(intent.getAction())) {
                // Container removal has been initiated.
                Log.d(TAG, "Container removal has been started.");
            } else  if ("enterprise.container.unmountfailure".equals(intent.getAction())) {
                // Container unmounting failed.
                command = commandValues[1];
                // Reported as a failed remove even though the container is gone, because errorMsg
                // is set.
                errorMsg = "Container is removed, However the unmount failed.";
            } else  if ("enterprise.container.setup.failure".equals(intent.getAction())) {
                // Error in container installing.
                command = commandValues[0];
                errorMsg = "Container setup failure.";
            } else  if ("enterprise.container.setup.success".equals(intent.getAction())) {
                // Required application installation completed.
                command = commandValues[0];
            } else  if ("enterprise.container.unlocked".equals(intent.getAction())) {
                // Container has been unlocked.
                Log.d(TAG, "Container has been unlocked");
            } else  if ("enterprise.container.cancelled".equals(intent.getAction())) {
                // Container has been cancelled.
                command = commandValues[0];
                errorMsg = "Container cancelled";
            } else  if ("enterprise.container.created.nonactive".equals(intent.getAction())) {
                // Container has been created but is not active.
                command = commandValues[0];
                errorMsg = "Container created, but not active";
            } else  if ("enterprise.container.locked".equals(intent.getAction())) {
                // Container has been locked.
                Log.d(TAG, "Container locked");
            } else  if ("enterprise.container.uninstalled".equals(intent.getAction())) {
                // Container has been removed.
                Log.d(TAG, "Container uninstalled");
            } else  if ("enterprise.container.unmountfailure".equals(intent.getAction())) {
                // Container unmount failed.
                Log.d(TAG, "container unmount failure");
            } else  if ("enterprise.container.setup.failure".equals(intent.getAction())) {
                // Error in EnterpriseContainer Install.
                command = commandValues[0];
                errorMsg = "Container setup failure";
            } else  if ("enterprise.container.setup.success".equals(intent.getAction())) {
                // Required application installation completed.
                command = commandValues[0];
            } else  if ("enterprise.container.unlocked".equals(intent.getAction())) {
                Log.d(TAG, "Container unlocked");
            }
        } catch( Exception e ){
            Log.w(TAG, "Exception parsing intent: ", e);
        }
        // Only actions that set command produce a response; locked, unlocked and
        // removal-in-progress intents are just logged and the method returns null.
        if( command != null ){
            // Status depends only on errorMsg: setup success or container removal report success,
            // while cancellation, setup failure or unmount failure report fail.
            String status = errorMsg == null ? "success" : "fail";
            String info;
            if( Manager.getInstance().isInKnoxContainer()){
                info = "SMC Application is running inside container, Knox commands would result in error";
            } else if( !Manager.getInstance().isActiveAdmin() ){
                info = "SMC Application has not entered admin mode, Knox commands would result in error";
            } else if( !KnoxLicenseCmdHandler.getInstance().isActivated() ){
                info = "SMC Application has not activated Knox License, Knox commands would result in error";
            } else if( !EnterpriseLicenseCmdHandler.getInstance().isElmActivated() ){
                info = "SMC Application has not activated Enterprise License, Knox commands would result in error";
            } else {
                info = "SMC Application is active admin, entered both Knox and ELM licenses";
            }
            // The action slot carries the value derived from the intent rather than the stored
            // action, and the container id goes out as msso-smc-knox-id, -999 when the intent had
            // none.
            Commands.getInstance().postResponse(responseUrl, commands[0], command, status, errorMsg, null, null,
                    "dateStarted", dateStarted,
                    "msso-smc-knox-id", Integer.toString(id),
                    "apiVersion", Manager.getApiVersionString(),
                    "info", info);
            // Returns the handler's command name instead of the action, so the caller sees which
            // command this intent answered.
            command = commands[0];
        }
        return command;
    }

    /**
     * Method to handle an end to an execute phase. This is normally called when there was no
     * result sent and the command timed out.
     */
    @Override
    public void endTimeout(){
        // Same precondition summary as in start, so a timeout can be told apart from a setup
        // problem.
        String info;
        if( Manager.getInstance().isInKnoxContainer()){
            info = "SMC Application is running inside container, Knox commands would result in error";
        } else if( !Manager.getInstance().isActiveAdmin() ){
            info = "SMC Application has not entered admin mode, Knox commands would result in error";
        } else if( !KnoxLicenseCmdHandler.getInstance().isActivated() ){
            info = "SMC Application has not activated Knox License, Knox commands would result in error";
        } else if( !EnterpriseLicenseCmdHandler.getInstance().isElmActivated() ){
            info = "SMC Application has not activated Enterprise License, Knox commands would result in error";
        } else {
            info = "SMC Application is active admin, entered both Knox and ELM licenses";
        }
        // Uses the action and start date stored by start; nothing is reset here, so an intent
        // arriving later still posts its own response.
        Commands.getInstance().postResponse(responseUrl, commands[0], action, "fail", "timeout", null, null,
                "dateStarted", dateStarted,
                "info", info);
    }

    /**
     * Method to return a json object with the status description. The object is assumed to be
     * the value to be added to something else. The name of the key must be provided by the
     * caller.
     * @return A json object with the status information.
     */
    @Override
    public JSONObject getStatusDescription(){
        // Stays null inside a container or when building the JSON throws, so callers get null
        // rather than an empty object.
        JSONObject json = null;
        try {
            if( !Manager.getInstance().isInKnoxContainer() ){
                // add the application status
                json = new JSONObject();
                Map<Integer,String> containers =  containersOwnedByAdmin();
                // containersOwnedByAdmin returns an empty map rather than null on API failure, so
                // this reports 0 in that case.
                json.put("containersOwnedByAdmin", containers.size());
                JSONArray ja = new JSONArray();
                if( containers.size() > 0 ){
                    for( Integer id : containers.keySet() ){
                        String name = containers.get(id);
                        JSONObject jo = new JSONObject();
                        // Each container becomes its own one-key object, e.g. a map {5: "work"}
                        // gives containers [{"5":"work"}].
                        jo.put(id.toString(), name);
                        ja.put(jo);
                    }
                }
                json.put("containers", ja);
            } // end container
        } catch( Exception e ){
            Log.w(TAG, "getStatus unable to get results: " + e);
        }
        return json;
    }

    /**
     * Method to return a list of containers owned by admin
     * @return map of container id to container name
     */
    public Map<Integer, String> containersOwnedByAdmin(){
        // Returns an empty map, not null, when the APIs are missing or throw.
        Map<Integer, String> containers = new HashMap<Integer, String>();
        if( Manager.getApiVersionMajor() >= 2){
            // knox 2.0
            try{
                // The class test lets devices without the 2.x API skip the call; the catch of
                // Throwable below also absorbs linkage errors, which are not Exceptions.
                if( Manager.classAvailable("com.sec.enterprise.knox.container.KnoxContainerManager")){
                    List containerIds = KnoxContainerManager.getContainers();
                    if( containerIds != null && containerIds.size() > 0  ){
                        // The raw List is cast to Integer ids; if a name lookup throws, the loop
                        // stops and the map keeps only the containers read before it.
                        for( Integer id : (List<Integer>) containerIds ){
                            String name = KnoxContainerManager.getConfigurationType(id).getName();
                            containers.put(id, name);
                        }
                    }
                }
            } catch( Throwable t ){
                Log.d(TAG, "containerOwnedByAdmin knox2.0 EXCEPTION: " + t);
            }

        } else {
            // knox 1.x
            try{
                // The 1.x path takes id and name straight from each container object; if an id
                // repeated, the later name would replace the earlier one.
                if( Manager.classAvailable("com.sec.enterprise.knox.EnterpriseContainerObject")){
                    EnterpriseContainerObject[] containerObjects = EnterpriseContainerManager.getOwnContainers();
                    if ((containerObjects != null) && (containerObjects.length > 0)) {
                        for( EnterpriseContainerObject containerObject : containerObjects ){
                            containers.put(containerObject.getContainerId(), containerObject.getContainerName());
                        }
                    }
                }
            } catch( Exception e ){
                Log.d(TAG, "containerOwnedByAdmin EXCEPTION: " + e);
            }
        }
        return containers;
    }

    /**
     * Method to return the first container owned by this admin.
     * @return first id, or -1 if there is no container.
     */
    public int getFirstContainerId(){
        // With non-negative ids this keeps the smallest: keys {3, 1, 2} give 1, and an empty map
        // gives -1, which callers treat as no container.
        int id = -1;
        try{
            Map<Integer, String> containers = containersOwnedByAdmin();
            for( int i : containers.keySet() ){
                if( id < 0 ){
                    id = i;
                } else if( i < id ){
                    id = i;
                }
            }
        } catch( Exception e ){
            Log.w(TAG, "getFirstContainerId EXCEPTION: " + e);
        }
        return id;
    }

    /**
     * Method to determine if the container exists.
     * @param id containerId to check
     * @return true if it exists, false otherwise.
     */
    public boolean containerExists(int id){
        boolean exists = false;
        try{
            // Compares against every owned id; a failed listing yields an empty map, so the answer
            // is false rather than an exception.
            Map<Integer, String> containers = containersOwnedByAdmin();
            for( int i : containers.keySet() ){
                if( id == i ){
                    exists = true;
                    break;
                }
            }
        } catch( Exception e ){
            Log.w(TAG, "containerExists EXCEPTION: " + e);
        }
        return exists;
    }

    /**
     * Method to extract an existing container id from the parames, or return the first id.
     * @param commandParams the command parameters
     * @return the container id
     */
    public int getContainerId(HashMap<String, String> commandParams){
        int id = -1;
        String text = null;
        try{
            // Example: "7" gives 7; a missing value, "abc" (NumberFormatException caught below) or
            // a negative number all end with the fallback to the lowest owned id.
            text = commandParams.get("msso-smc-knox-id");
            if( text != null ){
                id = Integer.parseInt(text);
            }
        } catch ( Exception e ){
            Log.w(TAG, "start container remove, unable to determine container from " + text);
        }
        // fall back to the first container owned by admin
        if( id < 0 ){
            id = getFirstContainerId();
        }
        return id;
    }

    /**
     * Method to set the browser http proxy of container 1.
     * @param proxy the proxy to set
     * @return true if the proxy was set
     */
    public boolean setBrowserHttpProxy(String proxy) {
        // Always targets container id 1, whatever containers exist. Returns false when the policy
        // rejects the proxy or a SecurityException is thrown; other exceptions reach the caller.
        boolean returnValue = true;
        try {
            EnterpriseContainerManager enterpriseContainerManager =
                EnterpriseKnoxManager.getInstance().getEnterpriseContainerManager( 1 );
            if (!enterpriseContainerManager.getBrowserPolicy().setHttpProxy(proxy)) {
                Log.d(TAG, " setHttpProxy is failure !!!");
                return false;
            } else {
                Log.d(TAG, " setHttpProxy is success !!!");
            }
        } catch (SecurityException e) {
            returnValue = false;
            Log.w(TAG, "SecurityException: " + e);
        }
        return returnValue;
    }

    /**
     * Reads the proxy of container id 1; returns null when none is set or a SecurityException
     * occurs, and other exceptions reach the caller.
     */
    public static String getBrowserHttpProxy() {
        String settings = null;
        try {
            EnterpriseContainerManager enterpriseContainerManager =
                EnterpriseKnoxManager.getInstance().getEnterpriseContainerManager( 1 );
            settings = enterpriseContainerManager.getBrowserPolicy().getHttpProxy();
            if (settings == null) {
                Log.d(TAG, "No proxy has been set yet.");
                return null;
            } else {
                Log.d(TAG, " Proxy settings = " + settings);
            }
        } catch (SecurityException e) {
            Log.w(TAG, "SecurityException: " + e);
        }
        return settings;
    }

    /**
     * Method to update status from container operations.
     * @param eCode the result code
     * @param info the result details
     */
    public void updateStatus(int eCode, Bundle info){
        // Receives results for the 1.x createContainer and removeContainer calls, which were given
        // this object. Only codes 1001, 1002, 1003, 1005 and 1016 post a response and mark the
        // command complete; the rest are only logged.
        Commands cmd = Commands.getInstance();
        String command = null;
        String status = "fail";
        String error = "unknown";
        // Bundle.getInt gives 0 for a missing key, so a bundle without containerid records
        // container 0; the field is overwritten on every callback, package and password events
        // included.
        containerId = info.getInt("containerid");
        int pmErrorCode = info.getInt("pmerrorcode");
        String packageName = info.getString("packageName");
        String packageInstallStatus = info.getString("packageInstallStatus");
        String primaryMountStatus =  info.getString("primaryMountStatus");
        String secondaryMountStatus = info.getString("secondaryMountStatus");
        info.getInt("apksCount");

        // Example: eCode 1003 posts commandValues[1] as success with no error, while 1005 posts
        // the same action as fail with the unmount message.
        switch( eCode ){
            case 1001:  // CONTAINER_CREATION_COMPLETE
                command = commandValues[0];
                status = "success";
                error = null;
                Log.w(TAG, "Container " + containerId + " success, package " + packageName);
                break;
            case 1002:  // CONTAINER_CREATION_FAILED
                command = commandValues[0];
                status = "fail";
                error = "Container setup failure";
                break;
            case 1003:  // container removed
                command = commandValues[1];
                status = "success";
                error = null;
                Log.i(TAG, "Container " + containerId + " Successfully removed.");
                break;
            case 1005:  // CONTAINER_REMOVAL_FAILED
                command = commandValues[1];
                status = "fail";
                error = "Container remove unmount failed, Samsung recommends Rebooting device";
                break;
            case 1006:  // INSTALLATION_COMPLETE
                Log.i(TAG, "updateStatus " + containerId + " package successfully installed: " + packageName);
                break;
            case 1007:  // INSTALLATION_FAILED
                Log.w(TAG, "Container " + containerId + " package install failure for " + packageName + " error: " + pmErrorCode);
                break;
            case 1008: // UNINSTALLATION_COMPLETE
                Log.i(TAG, "updateStatus " + containerId + " package successfully uninstalled: " + packageName);
                break;
            case 1009: // UNINSTALLATION_FAILED
                Log.w(TAG, "Container " + containerId + " package uninstall failure for " + packageName + " error: " + pmErrorCode);
                break;
            case 1010: // VOLUME_MOUNT_COMPLETE
                Log.i(TAG, "Container " + containerId + " Mounting is completed, status primary " + primaryMountStatus + " and secondary " + secondaryMountStatus);
                break;
            case 1011: // APK_INSTALLATION_COMPLETE
                Log.i(TAG, "Container " + containerId + " app install of " + packageName + ", result: " + packageInstallStatus);
                break;
            case 1012: // CHANGE_PASSWORD_SUCCESS
                Log.i(TAG, "Container " + containerId + " Change password succeeded.");
                break;
            case 1013: // CHANGE_PASSWORD_FAILED
                Log.i(TAG, "Container " + containerId + " Change password failed.");
                break;
            case 1014: // VERIFY_PASSWORD_SUCCESS
                Log.w(TAG, "Container " + containerId + " Verify password is successful.");
                break;
            case 1015: // VERIFY_PASSWORD_FAILED
                Log.w(TAG, "Container " + containerId + " Verify password failed.");
                break;
            case 1016: // CONTAINER_CREATION_CANCEL_COMPLETE
                command = commandValues[0];
                status = "fail";
                error = "Container " + containerId + " creation has been cancelled";
                break;
            default:
                Log.w(TAG, "Container " + containerId + " Unknown result, errocode " + eCode);
        } // end switch result
        // Codes that leave command null post nothing and do not call setComplete; for the rest,
        // the response is posted before the command is marked complete.
        if( command != null ){
            cmd.postResponse(responseUrl, commands[0], command, status, error, null, null,
                    "msso-smc-knox-id", Integer.toString(containerId),
                    "apiVersion", Manager.getApiVersionString());
            cmd.setComplete(commands[0]);
        }
    }

    /**
     * Method to create a container on Knox 1.x devices.
     * @return error message, or null on success
     */
    protected String createContainerWithV16(){
        String errorMsg = null;
        // Without the 1.x classes the method returns a message instead of calling into them.
        if( !Manager.classAvailable("com.sec.enterprise.knox.ContainerApplicationPolicy") ){
            errorMsg = "Knox 1.1 APIs not available";
        } else {
            try{
                // Passing this makes the outcome arrive later in updateStatus; true here only
                // means the request was accepted.
                if( EnterpriseContainerManager.createContainer(this) ){
                    Log.w(TAG, "createContainerWithV16 success");
                } else {
                    Log.w(TAG, "createContainerWithV16 failed, returned FALSE");
                    errorMsg = "Command to create container failed";
                }
            } catch( Exception e ){
                errorMsg = "Unable to create container: " + e.toString();
                // The exception text is extended with the setup steps that start's info field also
                // checks.
                errorMsg += ", verify that application is in admin mode, and both enterprise and knox licenses have been activated and validated.";
                Log.w(TAG, "createContainerWithV16 " + errorMsg);
            }
        }
        return errorMsg;
    }

    /**
     * Method to create a container on Knox 2.x devices.
     * @return error message, or null on success
     */
    protected String createContainerWithV19(){
        String errorMsg = null;
        if( !Manager.classAvailable("com.sec.enterprise.knox.container.KnoxContainerManager") ){
            errorMsg = "Error, Knox 2.0 APIs not available";
        } else {
            try{
                // use KnoxContainerManager to create container
                int containerId = KnoxContainerManager.createContainer("knox-b2b");
                Log.i(TAG, "createContainerWithV19 created container, containerId " + containerId);
                if( containerId < 0 ){
                    // error
                    switch( containerId ){
                        case -1014:
                            errorMsg = "Internal Error, may be Knox 1.1, Knox 2.0 not supported";
                            break;
                        case -1008:
                            errorMsg = "Admin Installation Failed";
                            break;
                        case -1009:
                            errorMsg = "Admin Activation Failed";
                            break;
                        case -1004:
                            errorMsg = "No Admin APK";
                            break;
                        case -1005:
                            errorMsg = "No Configuration Type";
                            break;
                        case -1011:
                            errorMsg = "Filesystem Error";
                            break;
                        case -1012:
                            errorMsg = "Max Limit Reached";
                            break;
                        case -1016:
                            errorMsg = "Creation Already in Progress";
                            break;
                        case -1018:
                            errorMsg = "Creation Failed, TIMA Disabled";
                            break;
                        case -2:
                            errorMsg = "TZ Keystore Init Failed";
                            break;
                        case -1:
                            errorMsg = "TZ Keystore Error";
                            break;
                        case -65543:
                            errorMsg = "TZ Common Undefined Error";
                            break;
                        case -65542:
                            errorMsg = "TZ Common Null Pointer Exception";
                            break;
                        case -65541:
                            errorMsg = "TZ Common Internal Error";
                            break;
                        case -65539:
                            errorMsg = "TZ Common Response Request Mismatch";
                            break;
                        case -65538:
                            errorMsg = "TZ Common Close Communication Error";
                            break;
                        case -65537:
                            errorMsg = "TZ Common Communication Error";
                            break;
                        case -65550:
                            errorMsg = "TZ Common Init MSR Modified";
                            break;
                        case -65549:
                            errorMsg = "TZ Common Init MSR Mismatch";
                            break;
                        case -65548:
                            errorMsg = "TZ Common Init Error Tamper Fuse Fail";
                            break;
                        case -65547:
                            errorMsg = "TZ Common Init Uninitialized Secure Memory";
                            break;
                        case -65546:
                            errorMsg = "TZ Common Init Error";
                            break;
                        default:
                            // Unlisted codes keep the number in the message, e.g. -7 gives
                            // "unknown error code: -7".
                            errorMsg = "unknown error code: " + containerId;
                            break;
                    }
                    Log.w(TAG, "Container creation FAILED: " + errorMsg);
                } else {
                    // creation initiated, the result will be received via intent.
                    Log.i(TAG, "Container creation INITIATED, id " + containerId);
                }
            } catch( Exception e ){
                Log.w(TAG, "Container creation FAILED, EXCEPTION: ", e);
                errorMsg = e.toString();
                errorMsg += ", verify that application is in admin mode, and both enterprise and knox licenses have been activated and validated.";
            }
        }
        return errorMsg;
    }

    /**
     * Method to remove a container on a Knox 1.x device.
     * @param id the container id
     * @return error message, or null on success
     */
    protected String removeContainerWithV16(int id){
        String errorMsg = null;
        // This path has no try block, so an exception from removeContainer propagates to the catch
        // in start.
        if( !Manager.classAvailable("com.sec.enterprise.knox.ContainerApplicationPolicy") ){
            errorMsg = "Error, Knox 1.1 APIs not available";
        } else {
            // As with create, this object receives the final outcome in updateStatus.
            if( EnterpriseContainerManager.removeContainer(id, this) ){
                Log.w(TAG, "start, command " + commands[0] + " action " + action + " returned true");
            } else {
                errorMsg = "Unable to remove container " + id;
                Log.w(TAG, "removeContainerWithV16 " + errorMsg);
            }
        }
        return errorMsg;
    }

    /**
     * Method to remove a container on a Knox 2.x device.
     * @param id the container id
     * @return error message, or null on success
     */
    protected String removeContainerWithV19(int id){
        String errorMsg = null;
        if( !Manager.classAvailable("com.sec.enterprise.knox.container.KnoxContainerManager") ){
            errorMsg = "Error, Knox 2.0 APIs not available";
        } else {
            try{
                // 0 means the request succeeded; any other value is an error, e.g. -1202 says the
                // id does not exist.
                int result = KnoxContainerManager.removeContainer(id);
                if( result != 0 ){
                    switch( result ){
                        case -1202:
                            errorMsg = "Error removing container " + id + ", id does not exist";
                            break;
                        case -1014:
                            errorMsg = "Error removing container " + id + ", internal error";
                            break;
                        default:
                            errorMsg = "Error removing container " + id + ", error code " + result;
                    }
                }
            } catch( SecurityException e ){
                // Only SecurityException is caught here; other exceptions go up to start.
                errorMsg = "Error removing container: " + e.toString();
                Log.w(TAG, "removeContainerWithV19 EXCEPTION:", e);
            }
            if( errorMsg == null ){
                Log.d(TAG, "removeContainerWithV19 success!");
            } else {
                Log.w(TAG, "removeContainerWithV19 failed, " + errorMsg);
            }
        }
        return errorMsg;
    }

    /**
     * Method to retrieve the installed packages and return the json.
     * @return json array with the packages of each container
     */
    protected JSONArray getInstalledPackageInfo(Map<Integer, String> containers){
        // Builds one object per container, {"id","name","packages":[...]}, with an "error" string
        // beside an empty packages array when the list could not be read.
        JSONArray ja = new JSONArray();

        for( Integer id : containers.keySet() ){
            JSONObject jo = new JSONObject();
            // The try is per container, so one failing container gets an error entry and the
            // others are still reported.
            try{
                String name = containers.get(id);
                jo.put("id", id.toString());
                jo.put("name", name);

                // now get the apps
                JSONArray packages = new JSONArray();
                // On failure this gives {"error", message}, which is reported as the error of
                // this container rather than as packages.
                String[] installedApps = getInstalledPackageList(id);
                // A two-element list starting with "error" is the failure marker from
                // getInstalledPackageList and is not read as two package names.
                if( installedApps != null && installedApps.length == 2 && "error".equals(installedApps[0]) ){
                    jo.put("error", installedApps[1]);
                } else if( installedApps != null ){
                    for( String pkg : installedApps ){
                        // Each package is described by PkgIntegrityCmdHandler.getPackageJson with
                        // "SHA-1" as the algorithm argument and the other arguments null.
                        JSONObject po = PkgIntegrityCmdHandler.getPackageJson(pkg, null, null, "SHA-1", null);
                        packages.put(po);
                    }
                }
                jo.put("packages", packages);
            } catch( Exception e ){
                Log.w(TAG, "getInstalledPackages failed: " + e);
                // add error message to json
                try{
                    // A nested try is needed because JSONObject.put declares JSONException; if
                    // even this fails, the object is added without an error.
                    jo.put("error", e.toString());
                } catch( Exception e2 ){
                    Log.w(TAG, "getInstalledPackages unable to add error to json: " + e2);
                }
            }
            // Added after an exception too, so the array has one entry per container.
            ja.put(jo);
        }
        return ja;
    }

    /**
     * Method to retrieve the list of installed packages as a string array
     * @return the package names, or {"error", message} if none could be retrieved
     */
    protected String[] getInstalledPackageList(int id){
        // Returns the package names, or the marker {"error", message} when any step returns null,
        // throws, or yields no packages.
        String[] result = null;
        String error = "Unknown";       // presumed error
        if( Manager.getApiVersionMajor() >= 2 ){
            // KNOX 2.x
            if( Manager.classAvailable("com.sec.enterprise.knox.container.KnoxContainerManager")){
                try{
                    EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
                    if( ekm != null ){
                        // The 2.x manager is fetched per container id, with the main activity as
                        // context.
                        KnoxContainerManager kcm = ekm.getKnoxContainerManager(Manager.getInstance().getMainActivity(), id);
                        if (kcm != null) {
                            ApplicationPolicy appPolicy = kcm.getApplicationPolicy();
                            if (appPolicy != null) {
                                result = appPolicy.getInstalledApplicationsIDList();
                            } else {
                                error = "Unable to retrieve ApplicationPolicy for Knox 2.0";
                                result = null;
                            }
                        } else {
                            error = "Unable to retrieve KnoxContainerManager for Knox 2.0";
                            result = null;
                        }
                    } else {
                        error = "Unable to retrieve EnterpriseKnoxManager for Knox 2.0";
                        result = null;
                    }
                } catch( Exception e ){
                    error = "Exception getting package list: " + e;
                    result = null;
                }
            } else {
                error = "Unable to retrieve package list for Knox 2.0, classes not present";
                result = null;
            }
        } else {
            // for Knox 1.x
            try{
                EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
                if( ekm != null ){
                    // The 1.x path has no class check of its own; exceptions from these calls are
                    // turned into the error message below.
                    EnterpriseContainerManager ecm = ekm.getEnterpriseContainerManager(id);
                    if (ecm != null) {
                        ContainerApplicationPolicy cap = ecm.getContainerApplicationPolicy();
                        if (cap != null) {
                            result = cap.getPackages();
                        } else {
                            error = "Unable to retrieve ContainerApplicationPolicy for Knox 1.x";
                            result = null;
                        }
                    } else {
                        error = "Unable to retrieve EnterpriseContainerManager for Knox 1.x";
                        result = null;
                    }
                } else {
                    error = "Unable to retrieve EnterpriseKnoxManager for Knox 1.x";
                    result = null;
                }
            } catch( Exception e ){
                error = "Unable to retrieve package list for Knox 1.x: " + e;
                result = null;
            }
        }
        // An empty list is reported like a failure; with no earlier error the message stays
        // "Unknown", e.g. a container with no packages gives {"error","Unknown"}.
        if( result == null || result.length == 0 ){
            result = new String[]{"error", error};
        }
        return result;
    }
}
