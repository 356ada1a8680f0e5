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
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements Knox Container status.
 */
public class KnoxStatusCmdHandler extends EnterpriseContainerCallback implements ICmdHandler {

    private static final String TAG = "SMC KnoxStatus";

    protected static KnoxStatusCmdHandler instance = null;

    protected String[] commands = CommandConfig.MSSO_SMC_CMDS_KNOX_STATUS;
    protected String[] commandValues = CommandConfig.MSSO_SMC_CMDS_KNOX_STATUS_VALUES;
    protected String[] parameters = CommandConfig.MSSO_SMC_CMDS_KNOX_STATUS_PARAMS;
    /**
     * These commands are the prerequisites: admin, both licenses, and the Knox container and app
     * commands.
     */
    protected String[] commandDependencies = new String[] {
        CommandConfig.MSSO_SMC_CMDS_ADMIN[0],
        CommandConfig.MSSO_SMC_CMDS_ENT_LICENSE[0],
        CommandConfig.MSSO_SMC_CMDS_KNOX_LICENSE[0],
        CommandConfig.MSSO_SMC_CMDS_KNOX[0],
        CommandConfig.MSSO_SMC_CMDS_KNOX_APP[0],
        CommandConfig.MSSO_SMC_CMDS_KNOX_APP[1]
    };

    protected String[] classes = new String[]{
        // knox 1.x
        "com.sec.enterprise.knox.ContainerApplicationPolicy",
        "com.sec.enterprise.knox.EnterpriseContainerCallback",
        "com.sec.enterprise.knox.EnterpriseContainerManager",
        "com.sec.enterprise.knox.EnterpriseContainerObject",
        "com.sec.enterprise.knox.EnterpriseKnoxManager"
    };

    protected String[] intents = new String[]{};

    protected String responseUrl = null;
    protected String action = null;
    protected String dateStarted = null;
    /**
     * This field is written only by updateStatus and holds the id from the last callback received.
     */
    protected int containerId = -1;


    /**
     * Singleton, use getInstance().
     */
    protected KnoxStatusCmdHandler()
    {
    }

    /**
     * single instance of this class.
     * @return The handler for this knox status command handler.
     */
    public static KnoxStatusCmdHandler getInstance() {
        // The lazy creation is not synchronized, so getInstance is only safe from a single thread.
        if (instance == null)
            instance = new KnoxStatusCmdHandler();
        return instance;
    }

    /**
     * @return A list of all SMC commands that this command handler supports.
     */
    public String[] getCommands()
    {
        return commands;
    }

    /**
     * @return A list of commands that this command depends upon before completing any start() commands.
     */
    public String[] getCommandDependencies()
    {
        return commandDependencies;
    }

    /**
     * @return A list of all class dependencies, ie classes to check for with classAvailable()
     *  before issuing commands for the given command.
     */
    public String[] getClassDependencies()
    {
        return classes;
    }

    public String[] getIntents()
    {
        return intents;
    }

    /**
     * Timeout of 100000; endTimeout runs when it expires.
     */
    public long getDefaulTimeout() {
        return 100000;
    }

    /**
     * start the given command.
     * @param cmd The command action to start running.  All command handlers support the fields cmd.  ie. Command is
     *              msso-smc-knox-status = InProgress, then cmd is msso-smc-knox-status.
     * @param params  The parameters specified for the command.  ie for msso-smc-knox-status the params
     *              might by msso-smc-knox-status: InProgress msso-smc-response: the response url
     * @return true if the command is in progress, otherwise false if it does not
     *  need to be put into a progress state.
     */
    public boolean start(String cmd, HashMap<String, String>params) {
        String errInfo = null;
        action = params.get(cmd);
        responseUrl = params.get(parameters[0]);
        dateStarted = Manager.getDate(System.currentTimeMillis());

        try {

            // knox container can not get Knox status
            if ( Manager.getInstance().isInKnoxContainer() ) {
                errInfo = "Knox commands will fail for application inside a Knox Container";
            }
            else {
                JSONObject containerInfo = new JSONObject();

                Map<Integer, String> containers = containersOwnedByAdmin();
                // An empty map still yields a response, with count "0" and no containers key, so
                // the success response always carries a count.
                if ( containers != null && containers.size() > 0  ) {
                    // The count is sent as a string, while getStatusDescription reports its count
                    // as a number.
                    containerInfo.put("count", Integer.toString(containers.size()));
                    containerInfo.put("containers", getInstalledPackageInfo(containers));
                }
                else {
                    containerInfo.put("count", "0");
                }

                Commands.getInstance().postResponse(responseUrl, cmd, action, "success", null, "containerInfo", containerInfo,
                            null, null, "apiVersion", Manager.getApiVersionString(), "dateStarted", dateStarted);
            }

        }
        catch (Exception e) {
            errInfo = "Command " + cmd + " Exception: " + e;
            Log.w(TAG, "Unable to start command " + commands[0] + " action "+action +", EXCEPTION: ", e);
        }

        // errInfo is set only for the in-container case or an exception. The info text then checks
        // prerequisites in order: container, admin, Knox license, enterprise license. The first
        // one not met is reported.
        if ( errInfo != null ) {
            String info = null;
            if ( Manager.getInstance().isInKnoxContainer() ) {
                info = "SMC Application is running inside container, Knox commands would result in error";
            }
            else if ( !Manager.getInstance().isActiveAdmin() ) {
                info = "SMC Application has not entered admin mode, Knox commands would result in error";
            }
            else if ( !KnoxLicenseCmdHandler.getInstance().isActivated() )  {
                info = "SMC Application has not activated Knox License, Knox commands would result in error";
            }
            else if ( !EnterpriseLicenseCmdHandler.getInstance().isElmActivated() )  {
                info = "SMC Application has not activated Enterprise License, Knox commands would result in error";
            }
            else {
                info = "SMC Application is active admin, entered both Knox and ELM licenses";
            }

            Commands.getInstance().postResponse(responseUrl, commands[0], action,
                    "fail", errInfo, null, null,
                    "apiVersion", Manager.getApiVersionString(), "dateStarted", dateStarted, "info", info,
                    "apiVersion", Manager.getApiVersionString());

        }
        // Always false: the response is posted synchronously, so the command never stays in
        // progress.
        return false;
    }

    /**
     * helper routine for processing intents.
     * @param intent The received intent.
     * @return Always null, this handler does not process intents.
     */
    public String parseIntent(Intent intent)
    {
        return null;
    }

    /**
     * if the countdown timer exceed its timeout time, then the response for the command should be complete
     * in order to proceed with next queued command.
     */
    public void endTimeout()
    {
        String info = null;
        if ( Manager.getInstance().isInKnoxContainer() ) {
            info = "SMC Application is running inside container, Knox commands would result in error";
        }
        else if ( !Manager.getInstance().isActiveAdmin() ) {
            info = "SMC Application has not entered admin mode, Knox commands would result in error";
        }
        else if ( !KnoxLicenseCmdHandler.getInstance().isActivated() )  {
            info = "SMC Application has not activated Knox License, Knox commands would result in error";
        }
        else if ( !EnterpriseLicenseCmdHandler.getInstance().isElmActivated() )  {
            info = "SMC Application has not activated Enterprise License, Knox commands would result in error";
        }
        else {
            info = "SMC Application is active admin, entered both Knox and ELM licenses";
        }
        // A timeout is always reported as fail, using the same prerequisite checks as start to
        // explain the likely cause.
        Commands.getInstance().postResponse( responseUrl, commands[0], action, "fail", "timeout", null, null,
                "dateStarted", dateStarted, "info", info);
    }

    /**
     * @return A JSONObject meta data describing how this command is set with other set commands in the overall state
     * of SMC.
     */
    public JSONObject getStatusDescription()
    {
        JSONObject containerInfo = null;
        try {
            // Inside a container this returns null, and it also returns null if creating the
            // object fails; callers must handle null. A failure partway through returns a partly
            // filled object.
            if ( !Manager.getInstance().isInKnoxContainer() ) {
                containerInfo = new JSONObject();
                Map<Integer, String> containers = containersOwnedByAdmin();
                containerInfo.put("containersOwnedByAdmin", containers.size());
                JSONArray array = new JSONArray();
                if ( containers.size() > 0 ) {
                    for (Integer containerId : containers.keySet() ) {
                        String containerName = containers.get(containerId);
                        JSONObject con = new JSONObject();
                        // Each array entry is a one-key object that maps the id string to the
                        // container name, rather than separate id and name fields.
                        con.put(containerId.toString(), containerName);
                        array.put(con);
                    }
                }
                containerInfo.put("containers", array);
            }
        }
        catch (Exception e) {
            Log.w(TAG, "getStatus unable to get results: " + e);
        }
        return containerInfo;
    }


    /**
     * @return Map of the container ids and names owned by the administrator.
     */
    public Map<Integer, String> containersOwnedByAdmin()
    {
        Map<Integer, String> ownContainerInfo = new HashMap<Integer, String>();

        // The major API version picks the Knox 2.x or 1.x path. Each path checks its class first
        // so a missing Knox library yields an empty map rather than a load failure.
        if ( Manager.getApiVersionMajor() >= 2 ) {
            // get containers owned by admin using API 2.0
            try {
                if (Manager.classAvailable("com.sec.enterprise.knox.container.KnoxContainerManager")) {
                    List<Integer> containers = KnoxContainerManager.getContainers();
                    if ( containers != null && containers.size() > 0 ) {
                        for (Integer id : containers )    {
                            ownContainerInfo.put(id, KnoxContainerManager.getConfigurationType(id).getName());
                        }
                    }
                }
            }
            catch (Throwable t ) {
                Log.d(TAG, "containerOwnedByAdmin knox2.0 EXCEPTION: " + t);
            }
        }
        else {
            try {
                // get containers owned by admin, using KNOX 1.x api
                if (Manager.classAvailable("com.sec.enterprise.knox.EnterpriseContainerObject")) {
                    EnterpriseContainerObject[] myContainers = EnterpriseContainerManager.getOwnContainers();
                    if (myContainers != null && myContainers.length > 0 ) {
                        for (EnterpriseContainerObject ownerContainer : myContainers)   {
                            ownContainerInfo.put(ownerContainer.getContainerId(), ownerContainer.getContainerName());
                        }
                    }
                }
            }
            catch (Exception e) {
                Log.d(TAG, "containerOwnedByAdmin EXCEPTION: " + e);
            }
        }
        // Never null: on any failure, or with no containers, the map is empty. Callers such as
        // getStatusDescription rely on calling size() directly.
        return ownContainerInfo;
    }

    /**
     * Retrieve the lowest container id from list of containers.
     * @return The lowest container id, or -1 if there are no containers.
     */
    public int getFirstContainerId() {
        int fcid = -1;

        try {
            Map<Integer, String> containers = containersOwnedByAdmin();

            if ( containers != null && containers.size() > 0  ) {
                for (Integer id : containers.keySet())     {
                    // fcid starts at -1, so the first id always replaces it; after that only
                    // smaller ids do. For keys {5, 2, 9} the result is 2.
                    if ( fcid < 0 || id < fcid )  {
                        fcid = id;
                    }
                }
            }
        }catch (Exception e) {
            Log.w(TAG, "getFirstContainerId EXCEPTION: " + e);
        }
        return fcid;
    }

    /**
     * check if the container exists.
     * @param targetId The container to check.
     * @return true if the container exists, else false.
     */
    public boolean containerExists(int targetId ) {
        try {
            Map<Integer, String> containers = containersOwnedByAdmin();
            // loop thru the list of containers
            for (Integer id : containers.keySet())     {

                // found the targeted container
                if ( targetId == id )
                    return true;
            }
        }
        catch (Exception e) {
            Log.w(TAG, "containerExists EXCEPTION: " + e);
        }
        return false;
    }

    /**
     * determine the container from the parameters.
     * @param params The command parameters, may hold msso-smc-knox-id.
     * @return The requested container id, or the first container id if none was given.
     */
    public int getContainerId( HashMap<String, String>params) {
        int containerId = -1;
        String id = null;
        try {
            // get targeted container
            id = params.get("msso-smc-knox-id");
            // A missing id gives -1, and a non-numeric id throws into the catch, leaving -1; both
            // fall through to the lowest owned container below, which is itself -1 when none
            // exist.
            containerId = (id != null ? Integer.parseInt(id) : -1 );

        }
        catch (Exception e) {
            Log.w(TAG, "start container remove, unable to determine container from "+id);
        }

        // if a specific container id was not passed in, use the first valid container id
        if ( containerId < 0 ) {
            containerId = getFirstContainerId();
        }

        return containerId;
    }

    /**
     * Update status from calback methods.
     * @param responseCode The response status code.
     * @param bundle The bundled extra results.
     */
    public void updateStatus(int responseCode, Bundle bundle) {
        String cmdParam = null;
        String status = "fail";
        String errorMessage = "unknown";

        // get the container id from the bundle, if present
        containerId = bundle.getInt("containerid");

        int pmErrorCode = bundle.getInt("pmerrorcode");
        String packageName = bundle.getString("packageName");
        String packageInstallStatus = bundle.getString("packageInstallStatus");
        String primaryMountStatus = bundle.getString("primaryMountStatus");
        String secondaryMountStatus = bundle.getString("secondaryMountStatus");
        bundle.getInt("apksCount");

        switch (responseCode) {

            // commandValues[0] is reported for creation outcomes and commandValues[1] for removal
            // outcomes, so the order of MSSO_SMC_CMDS_KNOX_STATUS_VALUES must stay aligned with
            // these cases.
            case 1001: // container created
                cmdParam = commandValues[0];
                status = "success";
                errorMessage = null;
                Log.w(TAG, "Container "+ containerId+" success, package " + packageName);
                break;

            case 1002: // container creation failed
                cmdParam = commandValues[0];
                status = "fail";
                errorMessage = "Container setup failure";
                break;

            case 1003: // container removed
                cmdParam = commandValues[1];
                status = "success";
                errorMessage = null;
                Log.i(TAG, "Container "+ containerId+" Successfully removed.");
                break;

            case 1005: // container removal failed
                cmdParam = commandValues[1];
                status = "fail";
                errorMessage = "Container remove unmount failed, Samsung recommends Rebooting device";
                break;

            case 1010: // mount status
                Log.i(TAG, "Container "+ containerId+" Mounting is completed, status primary " +
                        primaryMountStatus + " and secondary " + secondaryMountStatus);
                break;

            case 1012: // change password succeeded
                Log.i(TAG, "Container "+containerId+" Change password succeeded.");
                break;

            case 1013: // change password failed
                Log.i(TAG, "Container "+containerId+" Change password failed.");
                break;

            case 1014: // verify password succeeded
                Log.w(TAG, "Container "+ containerId+" Verify password is successful.");
                break;

            case 1015: // verify password failed
                Log.w(TAG, "Container "+containerId+" Verify password failed.");
                break;

            case 1006: // package installed
                Log.i(TAG, "updateStatus "+ containerId+" package successfully installed: " + packageName);
                break;

            case 1007: // package install failed
                Log.w(TAG, "Container "+ containerId+" package install failure for " + packageName + " error: " + pmErrorCode);
                break;

            case 1008: // package uninstalled
                Log.i(TAG, "updateStatus "+ containerId+" package successfully uninstalled: " + packageName);
                break;

            case 1009: // package uninstall failed
                Log.w(TAG, "Container "+ containerId+" package uninstall failure for " + packageName + " error: " + pmErrorCode);
                break;

            case 1011: // app install status
                Log.i(TAG, "Container "+ containerId+" app install of "+packageName+", result: " + packageInstallStatus);
                break;

            case 1016: // container creation cancelled
                cmdParam = commandValues[0];
                status = "fail";
                errorMessage = "Container " + containerId + " creation has been cancelled";
                break;

            default:
                Log.w(TAG, "Container "+ containerId+" Unknown result, errocode "+responseCode);
                break;

        }

        // Only the creation (1001, 1002, 1016) and removal (1003, 1005) outcomes set cmdParam;
        // every other code is logged only and neither posts a response nor marks the command
        // complete, so the queue keeps waiting until endTimeout.
        if ( cmdParam != null ) {
            Commands.getInstance().postResponse(responseUrl, commands[0], cmdParam, status, errorMessage, null, null, "msso-smc-knox-id", Integer.toString(containerId),
                    "apiVersion", Manager.getApiVersionString());
            // Marking the command complete lets the next queued command run; this happens for both
            // success and fail results.
            Commands.getInstance().setComplete(commands[0]);
        }
    }

    /**
     * Retrieve the list of installed packages on each container
     * @param containers The container ids and names to retrieve the lists for.
     * @return A JSON array with one entry per container.
     */
    protected JSONArray getInstalledPackageInfo(Map<Integer, String> containers) {

        JSONArray conList = new JSONArray();

        for (Integer id : containers.keySet()) {
            JSONObject con = new JSONObject();
            // Failures are caught per container, so one bad container adds an "error" field to its
            // own entry without dropping the others from the array.
            try {
                String containerName = containers.get(id);

                con.put("id", id.toString());
                con.put("name", containerName);

                JSONArray pkgList = new JSONArray();

                String[] packages = getInstalledPackageList(id);
                if (packages != null && packages.length == 2 && "error".equals(packages[0])) {
                    con.put("error", packages[1]);
                } else if (packages != null) {
                    for (String pkg : packages) {
                        // Each package is described with a SHA-1 digest through
                        // PkgIntegrityCmdHandler.
                        JSONObject json = PkgIntegrityCmdHandler.getPackageJson(pkg, null, null, "SHA-1", null);
                        pkgList.put(json);
                    }
                }
                con.put("packages", pkgList);
            }
            catch (Exception e) {
                Log.w(TAG, "getInstalledPackages failed: " + e);
                try {
                    con.put("error", e.toString());
                }
                catch (Exception e2) {
                    Log.w(TAG, "getInstalledPackages unable to add error to json: " + e2);
                }
            }
            conList.put(con);
        }

        return conList;
    }


    /**
     * Retrieves the list of installed packages from an Enterprise Container Application Policy
     * @return  String list of installed application packages.
     */
    protected String[] getInstalledPackageList(int containerId )
    {
        String[] packages = null;
        String msg = "Unknown";

        if ( Manager.getApiVersionMajor() >= 2 ) {
            // get the list of installed packages using API 2+
            if (Manager.classAvailable("com.sec.enterprise.knox.container.KnoxContainerManager")) {
                try {
                    EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();

                    if ( ekm != null ) {
                        // The main activity serves as the context for the 2.x container manager
                        // lookup.
                        KnoxContainerManager kcm = ekm.getKnoxContainerManager(Manager.getInstance().getMainActivity(), containerId);
                        if ( kcm != null ) {

                            ApplicationPolicy policy = kcm.getApplicationPolicy();
                            if (policy != null) {
                                packages = policy.getInstalledApplicationsIDList();
                            }
                            else {
                                packages = null;
                                msg = "Unable to retrieve ApplicationPolicy for Knox 2.0";
                            }
                        }
                        else {
                            packages = null;
                            msg = "Unable to retrieve KnoxContainerManager for Knox 2.0";
                        }
                    }
                    else {
                        packages = null;
                        msg = "Unable to retrieve EnterpriseKnoxManager for Knox 2.0";
                    }
                }
                catch (Exception e) {
                    packages = null;
                    msg = "Exception getting package list: " + e;
                }
            }
            else {
                packages = null;
                msg = "Unable to retrieve package list for Knox 2.0, classes not present";
            }
        }
        else {
            try {
                EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
                if ( ekm != null ) {
                    EnterpriseContainerManager ecm = ekm.getEnterpriseContainerManager(containerId);

                    if ( ecm != null ) {
                        ContainerApplicationPolicy policy = ecm.getContainerApplicationPolicy();
                        if ( policy != null ) {
                            packages = policy.getPackages();
                        }
                        else {
                            msg = "Unable to retrieve ContainerApplicationPolicy for Knox 1.x";
                            packages = null;
                        }
                    }
                    else {
                        msg = "Unable to retrieve EnterpriseContainerManager for Knox 1.x";
                        packages = null;
                    }
                }
                else {
                    msg = "Unable to retrieve EnterpriseKnoxManager for Knox 1.x";
                    packages = null;
                }
            }
            catch (Exception e) {
                msg = "Unable to retrieve package list for Knox 1.x: "+e;
                packages = null;
            }
        }
        if ( packages == null || packages.length == 0 ) {
            // An empty or null result is replaced by a two-element array whose first entry is the
            // literal "error" and second the reason, so callers never see null;
            // getInstalledPackageInfo reports it as the container's error.
            packages = new String[]{"error", msg};
        }
        return packages;
    }
}
