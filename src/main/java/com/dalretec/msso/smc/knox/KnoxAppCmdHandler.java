/*
 * Carries out two remote commands: installing an application package into a Knox container, and
 * removing one. Each command's outcome is posted to the URL that came with the command. start
 * stores the state for one command in the singleton's fields (response URL, command, package,
 * container, start date), checks the container, and hands off to fetchAndInstallApplication or
 * uninstallApplication. An install source is either a local file path or an http URL; a URL is
 * first downloaded on an AsyncTask and the file is then passed to installApplication. Both install
 * and removal use the Knox 2 API when the major API version is 2 or more, and the older container
 * policy otherwise; with the older policy the result arrives later in updateStatus. Every path
 * clears responseUrl after it posts, so any later post for that command carries a null URL.
 */
package com.dalretec.msso.smc.knox;

import android.app.enterprise.ApplicationPolicy;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import com.dalretec.msso.smc.CommandConfig;
import com.dalretec.msso.smc.Commands;
import com.dalretec.msso.smc.ICmdHandler;
import com.dalretec.msso.smc.Manager;
import com.sec.enterprise.knox.ContainerApplicationPolicy;
import com.sec.enterprise.knox.EnterpriseContainerCallback;
import com.sec.enterprise.knox.EnterpriseContainerManager;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.container.KnoxContainerManager;
import com.sec.enterprise.knox.container.RCPPolicy;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Handling commands for downloading and installing applications.
 *
 */
public class KnoxAppCmdHandler extends EnterpriseContainerCallback implements ICmdHandler {
    /**
     * Tag for every log message from this handler, including those written on the download thread.
     */
    protected static String TAG = "SMC KnoxApp";
    /**
     * Created eagerly in the static initializer. All per-command state lives in this one object's
     * fields, so a second call to start overwrites the state of any command still in progress.
     */
    protected static KnoxAppCmdHandler instance = new KnoxAppCmdHandler();

    /**
     * Together with downloadSubdirectory this forms the first choice of download path: <external
     * storage>/Android/data/<app package>/download.
     */
    protected static String downloadDirectoryRoot = "Android/data";
    protected static String downloadSubdirectory = "download";

    /**
     * Set by the first call to getDownloadDirectory and then reused; it is static, so every caller
     * shares the same directory.
     */
    protected static File downloadDirectory = null;

    /**
     * commands[0] is the install command and commands[1] the remove command; start compares the
     * incoming command name against these two entries.
     */
    protected String[] commands = CommandConfig.MSSO_SMC_CMDS_KNOX_APP;
    protected String[] commandValues = CommandConfig.MSSO_SMC_CMDS_KNOX_APP_VALUES;
    /**
     * parameters[0] is the key for the response URL in the incoming parameters. parameters[1] is
     * the label under which the container id is reported in every response.
     */
    protected String[] parameters = CommandConfig.MSSO_SMC_CMDS_KNOX_APP_PARAMS;
    protected String[] commandDependencies = {
            // none
    };
    /**
     * Only the license manager class is listed here. The Knox 1 and Knox 2 container classes are
     * instead checked at call time with Manager.classAvailable.
     */
    protected String[] classes = {
            "android.app.enterprise.license.EnterpriseLicenseManager"
    };
    protected String[] intents = new String[] {
        //none
    };

    /**
     * Set by start and set back to null right after any response is posted for the current
     * command.
     */
    protected String responseUrl = null;
    protected String command = null;
    /**
     * start does not reset this field, so an error raised before the package is read reports the
     * value left by the previous command, or "<unknown>" on the first command.
     */
    protected String packageName = "<unknown>";
    /**
     * -1 means no container has been resolved. Callers test for a value >= 0 before using it.
     */
    protected int containerId = -1;
    /**
     * Both dates are strings formatted by Manager.getDate. dateEnded stays "<never>" until a
     * response is about to be posted.
     */
    protected String dateStarted = null;
    protected String dateEnded = null;

    public int tries = -1;
    public boolean onSD = false;

    /**
     * Protected to force singleton
     */
    protected KnoxAppCmdHandler() {
    }

    /**
     * Get the singleton instance
     *
     * @return singleton instance
     */
    public static KnoxAppCmdHandler getInstance() {
        // Returns the single instance built by the static initializer; the constructor is
        // protected, so no other instance is made here.
        return instance;
    }

    /**
     * The commands handled by this handler
     *
     * @return commands
     */
    public String[] getCommands() {
        return commands;
    }

    /**
     * The commands that despend on the commands handled by this handler.  These get disabled if
     * this command is disabled.
     *
     * @return commands
     */
    public String[] getCommandDependencies() {
        return commandDependencies;
    }

    /**
     * The classes required by this handler to run.  If the class does not exist the
     * command is disabled with a message saying why
     *
     * @return classes
     */
    public String[] getClassDependencies() {
        return classes;
    }

    /**
     * The intents required by this handler to run.
     *
     * @return intents
     */
    public String[] getIntents() {
        return intents;
    }

    /**
     * Timeout suggested by command handler
     *
     * @return timeout
     */
    public long getDefaulTimeout() {
        // Fixed value of 10000. When the command logic decides this time has run out, it calls
        // endTimeout.
        return 10000L;
    }

    /**
     * Start the command operation
     *
     * @param command
     * @param parameters
     * @return
     */
    public boolean start(String command, HashMap<String, String> parameters) {
        // error collects the first failure found by the checks below. Each check runs only while
        // error is still null, so only the first failure is reported.
        String error = null;
        boolean ok = false;

        // Reset for every command, so an error raised before the container is resolved is reported
        // with container -1.
        this.containerId = -1;
        this.command = command;
        // The response URL comes from the parameter keyed by parameters[0]; if that parameter is
        // absent it is null.
        this.responseUrl = parameters.get(this.parameters[0]);
        this.dateStarted = Manager.getDate(System.currentTimeMillis());
        this.dateEnded = "<never>";

        // Cannot be running in a Knox container
        if (Manager.getInstance().isInKnoxContainer()) error = "Command cannot execute within a Knox container";

        // Find the container id to user
        if (error == null) {
            // KnoxContainerCmdHandler resolves the container from the same parameters. The command
            // is rejected unless that container exists.
            this.containerId = KnoxContainerCmdHandler.getInstance().getContainerId(parameters);

            if (! KnoxContainerCmdHandler.getInstance().containerExists(this.containerId)) {
                error = "No container to add/remove app, container " + this.containerId + " does not exist";
            }
        }

        // Get the package name
        if (error == null) {
            // The package or URL is read from the parameter whose key is the command name itself.
            // For example, an install command stores its source under the key commands[0].
            if (this.commands[0].equals(command)) {
                this.packageName = parameters.get(this.commands[0]);
                // ok here means only that the operation began. fetchAndInstallApplication and
                // uninstallApplication post their own failure responses, so this method only
                // reports errors found by its own checks.
                ok = fetchAndInstallApplication(this.packageName);
            }
            else if (this.commands[1].equals(command)) {
                this.packageName = parameters.get(this.commands[1]);
                ok = uninstallApplication(this.packageName);
            }
            else {
                error = "Unknown command: " + command;
            }
        }

        // Check for an error and respond
        if (error != null) {
            // The response always ends with name/value pairs: the API version, the start and end
            // dates, and the container id under the label parameters[1].
            this.dateEnded = Manager.getDate(System.currentTimeMillis());

            // Argument order: URL, command, package, status, error text, two unused slots passed
            // as null, then the trailing name/value pairs.
            Commands.getInstance().postResponse(
                    this.responseUrl,
                    command,
                    this.packageName,
                    "fail",
                    error,
                    null,
                    null,
                    "apiVersion",
                    Manager.getApiVersionString(),
                    "dateStarted", this.dateStarted,
                    "dateEnded", this.dateEnded,
                    this.parameters[1], Integer.toString(this.containerId)
            );

            this.responseUrl = null;
            // Forced to false so the caller sees a failure whenever a failure response has been
            // posted.
            ok = false;
        }

        // True means the work is under way. The final response comes later, from updateStatus,
        // from the download thread, or directly from the Knox 2 install or removal methods.
        return ok;
    }

    /**
     * Parse a received command intent to look for errors or data related to the
     * the executing command.
     *
     * @param intent   the received intent
     * @return error string: error-message if there is error, null if no error
     */
    public String parseIntent(Intent intent)
    {
        // Always returns null: this handler takes no data from received intents, because its
        // results arrive through updateStatus or through direct API return values.
        return null;
    }

    /**
     * Called by commands logic when operation times out
     *
     */
    public void endTimeout() {
        // Reports a timeout using whatever command state start last recorded.
        this.dateEnded = Manager.getDate(System.currentTimeMillis());

        Commands.getInstance().postResponse(
                this.responseUrl,
                this.command,
                this.packageName,
                "fail",
                "timeout",
                null,
                null,
                "apiVersion",
                Manager.getApiVersionString(),
                "dateStarted", this.dateStarted,
                "dateEnded", this.dateEnded,
                this.parameters[1], Integer.toString(this.containerId)
        );

        this.responseUrl = null;
    }

    /**
     * Get the operational status of this handler
     *
     * @return JSON body
     */
    public JSONObject getStatusDescription()
    {
        // Always returns null; this handler gives no status description.
        return null;
    }

    /**
     * Get the directory to use for download.
     *
     * @return downloadDirectory
     */
    public File getDownloadDirectory() {

        // Try external storage first, then the data directory.
        if (downloadDirectory == null) {
            // First attempt: build the path under external storage one level at a time, creating
            // each directory. The mkdirs return values are ignored, so only a thrown exception
            // moves on to the fallback.
            try {
                downloadDirectory = new File(Environment.getExternalStorageDirectory(), downloadDirectoryRoot);
                downloadDirectory.mkdirs();
                downloadDirectory = new File(downloadDirectory, Manager.getInstance().getMainActivity().getPackageName());
                downloadDirectory.mkdirs();
                downloadDirectory = new File(downloadDirectory, downloadSubdirectory);
                downloadDirectory.mkdirs();
                Log.i(TAG, "getDownloadDirectory for applications, " + downloadDirectory);
            } catch (Exception e) {
                Log.w(TAG, "Unable to create download directory from Environment.getExternalStorageDirectory, got " + downloadDirectory + ": " + e);
                downloadDirectory = null;
            }
        }

        // Second attempt, used only if the first one threw: <data directory>/download.
        if (downloadDirectory == null) {
            try {
                downloadDirectory = new File(Environment.getDataDirectory(), downloadSubdirectory);
                downloadDirectory.mkdirs();
                Log.i(TAG, "getDownloadDirectory for applications, " + downloadDirectory);
            } catch (Exception e) {
                Log.w(TAG, "Unable to create download directory from Environment.getDataDirectory, got " + downloadDirectory + ": " + e);
                downloadDirectory = null;
            }
        }

        // Last resort: the data directory itself, with no subdirectory and nothing created.
        if (downloadDirectory == null) {
            downloadDirectory = Environment.getDataDirectory();
            Log.i(TAG, "getDownloadDirectory for applications, " + downloadDirectory);
        }

        // The cached result is returned unchanged on every later call; none of the attempts run
        // again.
        return downloadDirectory;
    }

    /**
     * Install an application, use Knox installer.  Downloads
     * application from URL if indicated.  Moved into containerId
     *
     * @param pkg           package to download and install.
     * @return              true if installation started.
     */
    public boolean fetchAndInstallApplication(String pkg) {
        // pkg is the raw parameter value. Its scheme prefix decides between downloading the
        // package and installing a local file.
        Log.i(TAG, "installApplication start for " + pkg + " response to " + this.responseUrl);
        String error = null;
        boolean ok = false;

        try {
            // The prefix test ignores case. "http" matches both http and https URLs, "file:"
            // selects a local path, and anything else is rejected with an error.
            if (pkg.toLowerCase().startsWith("http")) {
                // downloadApplication returns as soon as the background task is queued. ok then
                // means only that the download started, and the install result is posted later
                // from that task.
                downloadApplication(new URL(pkg));
                ok = true;
            }
            else if (pkg.toLowerCase().startsWith("file:")) {
                pkg = pkg.substring("file:".length());
                while (pkg.startsWith("//")) pkg = pkg.substring(1);
                File fpkg = new File(pkg);
                // Installs into the container that start resolved. installApplication posts its
                // own failure response, and its result becomes this method's return value.
                ok = installApplication(containerId, fpkg);
            }
            else {
                // Reached for any value without a recognised prefix, including a bare package
                // name.
                error = "Unable to install, missing http:// or file://: " + pkg;
            }
        } catch (Exception e) {
            // Catches exceptions such as a malformed URL or a call on a null pkg. The failure is
            // turned into a posted error response instead of being thrown.
            Log.w(TAG, "installApplication EXCEPTION for " + pkg + ": ", e);
            error = "Unable to install " + pkg + ": " + e;
        }  // end of catch EXCEPTION

        // Check is there was an installation error
        if (error != null) {
            // Reported under the install command name, because only the install path reaches this
            // method.
            this.dateEnded = Manager.getDate(System.currentTimeMillis());
            Commands.getInstance().postResponse(
                    this.responseUrl,
                    this.commands[0],
                    this.packageName,
                    "fail",
                    error,
                    null,
                    null,
                    "apiVersion",
                    Manager.getApiVersionString(),
                    "dateStarted", this.dateStarted,
                    "dateEnded", this.dateEnded,
                    this.parameters[1], Integer.toString(this.containerId)
            );
            // Cleared so that a later post for the same command carries a null URL.
            this.responseUrl = null;
        }
        // False when an error was posted here or when installApplication returned false.
        return ok;
    }

    /**
     * Install an a file argument (downloaded or map share).  Tries to do the installation
     * through the Knox Enterprise Container Application Policy.
     *
     * @param container  the container to install into
     * @param fpkg      to install
     * @return success or failure
     */
    public boolean installApplication(int container, File fpkg) {
        // Called both from fetchAndInstallApplication for local files and from the download task
        // after a file has been fetched.
        String error = null;
        boolean ok = false;

        try {
            // A negative container id means none was resolved, so nothing is attempted.
            if (container >= 0) {
                Log.i(TAG, "installApplication installing in " + container + " app file " + fpkg);

                // A major API version of 2 or higher uses the Knox 2 container manager; any lower
                // version uses the Knox 1 container application policy.
                if (Manager.getApiVersionMajor() >= 2) {
                    error = installPackageWithV19(container, fpkg);
                }
                else {
                    error = installPackageWithV16(container, fpkg);
                }
            }
            else {
                error = "No container available for app installation " + fpkg;
            }

        } catch (Exception e) {
            // Exceptions from either path become a posted failure, not a thrown one.
            error = "Unable to initiate installation for " + fpkg + ": " + e;
            Log.w(TAG, "installApplication for " + fpkg + " EXCEPTION: ", e);
        }  // end of catch EXCEPTION

        // Check is there was an installation error
        if (error == null) {
            ok = true;
        }
        else {
            this.dateEnded = Manager.getDate(System.currentTimeMillis());
            // Unlike the other responses, this one reports the file path rather than packageName
            // as the package field.
            Commands.getInstance().postResponse(
                    this.responseUrl,
                    this.commands[0],
                    fpkg.toString(),
                    "fail",
                    error,
                    null,
                    null,
                    "apiVersion",
                    Manager.getApiVersionString(),
                    "dateStarted", this.dateStarted,
                    "dateEnded", this.dateEnded,
                    this.parameters[1], Integer.toString(container));
            // Cleared after posting, as on every other response path.
            this.responseUrl = null;
        }
        // True only when the install was completed or queued.
        return ok;
    }

    /**
     * Installs application with V1.6 API
     *
     * @param container  container ID to install into
     * @param fpkg      to install
     * @return error string or null
     */
    public String installPackageWithV16(int container, File fpkg) {
        // Returns an error string or null. It never posts a response itself; the caller does that.
        String error = null;

        // The Knox 1 class is checked before any Knox 1 type is used, so devices without it get a
        // readable error message.
        if (! Manager.classAvailable("com.sec.enterprise.knox.ContainerApplicationPolicy")) {
            error = "Error, Knox 1.1 APIs not available";
        }
        else {
            try {
                EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();

                Log.i(TAG, "installPackageWithV16 pkg from " + fpkg.toString());
                EnterpriseContainerManager ecm = ekm.getEnterpriseContainerManager(container);
                ContainerApplicationPolicy cap = ecm.getContainerApplicationPolicy();
                // Passes this object as the callback, so the outcome is later delivered to
                // updateStatus. A true return means only that the request was accepted.
                boolean ok = cap.installPackage(fpkg.toString(), 503, (EnterpriseContainerCallback) this);

                if (! ok) {
                    error = "Unable to initiate package install of " + fpkg;
                    Log.i(TAG, "installPackageWithV16 error initiating package install");
                }
            }
            catch (Throwable e) {
                error = "Unable to install package: " + e.toString();
                Log.w(TAG, "installPackageWithV16 Unable to install package " + fpkg.toString() + ": ", e);
            }
        }

        // Null means the install is pending and will finish through the callback.
        return error;
    }

    /**
     * Install package with V1.9 API
     *
     * @param container  container ID to install into
     * @param fpkg      to install
     * @return error string or null
     */
    public String installPackageWithV19(int container, File fpkg) {
        // Unlike the Knox 1 path, this path finishes synchronously and posts the success response
        // itself.
        String error = null;

        if (! Manager.classAvailable("com.sec.enterprise.knox.container.KnoxContainerManager")) {
            error = "Error, Knox 2.0 APIs not available";
        }
        else {
            try {
                EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();

                if (ekm != null ){
                    // The container manager is fetched with the main activity as its context. A
                    // null result at any step gives an error and does not throw.
                    KnoxContainerManager kcm = ekm.getKnoxContainerManager(Manager.getInstance().getMainActivity(), container);
                    if (kcm != null) {
                        RCPPolicy rcpp = kcm.getRCPPolicy();

                        // The three container movement permissions are turned on before
                        // installing. Their return values are only logged and never change the
                        // outcome.
                        boolean ok = rcpp.allowMoveAppsToContainer(true);
                        boolean ok2 = rcpp.allowMoveFilesToContainer(true);
                        boolean ok3 = rcpp.allowMoveFilesToOwner(true);

                        Log.w(TAG, "ALLOW: apps " + ok + " files " + ok2 + " move " + ok3);

                        ApplicationPolicy ap = kcm.getApplicationPolicy();

                        if (ap != null) {
                            // install to the phone memory
                            error = null;
                            try {
                                // The first attempt passes false, which the comment above
                                // describes as phone memory. A false return or an exception sets
                                // error.
                                if (! ap.installApplication(fpkg.toString(), false)) error = "Error installing Knox app to Phone memory";
                            }
                            catch (Exception e) {
                                error = "Error installing Knox app to Phone memory: " + e;
                            }
                            // and to the SD card if the phone memory failed
                            String error2 = null;
                            try {
                                // Because of the error != null test, the second attempt runs only
                                // if the first one failed. If phone memory fails but the SD card
                                // succeeds, error is set and error2 stays null, and the code goes
                                // on to the success branch.
                                if (error != null && ! ap.installApplication(fpkg.toString(), true)) error2 = "Error installing Knox app to SD card";
                            }
                            catch (Exception e) {
                                error2 = "Error installing Knox app to SD card: " + e;
                            }
                            // Did we get both locations?
                            if (error != null && error2 != null) {
                                error = "Install of " + fpkg + " failed: " + error2 + " and " + error;
                            }
                            else {
                                // phone memory result reported in the response
                                String Error1 = error == null ? "None" : error;
                                // Cleared so that installApplication treats the install as
                                // successful and does not post a second response.
                                error = null;

                                this.dateEnded = Manager.getDate(System.currentTimeMillis());

                                // Success is posted here, synchronously. The extra "install" pair
                                // carries Error1. dateEnded is set just above, but this response
                                // leaves it out.
                                Commands.getInstance().postResponse(
                                        this.responseUrl,
                                        this.command,
                                        this.packageName,
                                        "success",
                                        null,
                                        null,
                                        null,
                                        "apiVersion",
                                        Manager.getApiVersionString(),
                                        "dateStarted", this.dateStarted,
                                        this.parameters[1], Integer.toString(container),
                                        "install", Error1
                                );
                                this.responseUrl = null;
                                // Marks the command complete at once, since no callback will
                                // follow on this path.
                                Commands.getInstance().setComplete(this.command);
                            }
                        }
                        else {
                            // else no application policy
                            error = "Install of " + fpkg + " failed, unable to get application policy";
                        }
                    }
                    else {
                        // else no kcm
                        error = "Install of " + fpkg + " failed, unable to get container manager for " + container;
                    }
                }
                else {
                    // Reached when EnterpriseKnoxManager.getInstance returns null.
                    error = "Install of " + fpkg + " failed, unable to get knox manager";
                }
            }
            catch (Throwable e) {
                // Any Throwable, including missing-class errors, becomes the returned error, and
                // installApplication posts it.
                error = "Unable to install package " + fpkg + " to container " + container + ": " + e.toString();
            }

            // Logs the final outcome; error is null after a posted success.
            Log.i(TAG, "v19 installation of " + fpkg.toString() + " to container " + container + " error: " + error);
        }
        // Returns null after a success that has already been posted, and an error message
        // otherwise.
        return error;
    }

    /**
     * Remove application, use Knox API.
     *
     * @param pkg           package to remove
     * @return              true if removal started.
     */
    public boolean uninstallApplication(String pkg) {
        // The value is first trimmed to its last path segment, so a URL or path can name the
        // package to remove.
        String error = null;
        boolean ok = false;

        try {
            int i = pkg.lastIndexOf("/");
            if (i > 0) pkg = pkg.substring(i+1);
        }
        catch (Exception e) {
            Log.w(TAG, "unistallApplication exception getting package name, got " + pkg + ": ", e);
        }

        try {
            // Check if we have a container to use
            if (this.containerId < 0) this.containerId = KnoxContainerCmdHandler.getInstance().getFirstContainerId();

            // If start left the container unresolved, the first existing container is used
            // instead; the comment just above marks that fallback. The V16 and V19 methods read
            // this field directly.
            if (this.containerId >= 0) {
                Log.i(TAG, "installApplication uninstalling from " + this.containerId + " package " + pkg);

                // The same version split as for installs: major version 2 or higher uses Knox 2,
                // anything lower uses Knox 1.
                if (Manager.getApiVersionMajor() >= 2) {
                    error = uninstallPackageWithV19(pkg);
                }
                else {
                    error = uninstallPackageWithV16(pkg);
                }
            }
            else {
                // Reached only when no container could be found, not even the first one.
                error = "Unable to initiate removal for " + pkg + ", no Knox container available";
            }
        }
        catch (Exception e) {
            error = "Unable to initiate removal for " + pkg + ": " + e;
            Log.w(TAG, "installApplication for " + pkg + " EXCEPTION: ", e);
        }  // end of catch EXCEPTION

        // Check is there was a removal error
        if (error != null) {
            // Both removal methods return an error string without posting, so every removal
            // failure is posted here and the command is completed here.
            this.dateEnded = Manager.getDate(System.currentTimeMillis());
            Commands.getInstance().postResponse(
                    this.responseUrl,
                    this.command,
                    this.packageName,
                    "fail",
                    error,
                    null,
                    null,
                    "apiVersion",
                    Manager.getApiVersionString(),
                    "dateStarted", this.dateStarted,
                    this.parameters[1], Integer.toString(this.containerId)
            );
            this.responseUrl = null;
            Commands.getInstance().setComplete(this.command);
        }
        else {
            // On Knox 2, success has already been posted. On Knox 1, the result will arrive in
            // updateStatus.
            ok = true;
        }
        return ok;
    }

    /**
     * Removes application with V1.6 API
     *
     * @param fpkg       to remove
     * @return error string or null
     */
    public String uninstallPackageWithV16(String fpkg) {
        // Returns an error string or null and never posts a response itself.
        String error = null;
        if (! Manager.classAvailable("com.sec.enterprise.knox.ContainerApplicationPolicy")) {
            error = "Error, Knox 1.1 APIs not available";
        }
        else {
            try {
                EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();

                Log.i(TAG, "uninstallPackageV16 removing pkg " + fpkg);
                // Uses the containerId field, which uninstallApplication may have filled with the
                // first container.
                EnterpriseContainerManager ecm = ekm.getEnterpriseContainerManager(this.containerId);
                ContainerApplicationPolicy cap = ecm.getContainerApplicationPolicy();
                // This object is registered as the callback, so the result arrives in
                // updateStatus. True means only that the removal was accepted.
                boolean ok = cap.uninstallPackage(fpkg, (EnterpriseContainerCallback) this);
                if (! ok) {
                    error = "Could not initiate removal of " + fpkg + " from container " + this.containerId + ", unknown error";
                    Log.w(TAG, "uninstallPackageV16 " + error);
                }
            }
            catch (Exception e) {
                // The exception text is included so that the posted failure shows its cause.
                error = "Could not initiate removal of " + fpkg + " from container " + this.containerId + ": " + e.toString();
                Log.w(TAG, "uninstallPackageV16 Unable to initiate removal of " + fpkg + " from container " + this.containerId + ": ", e);
            }
        }
        // Null means the removal is pending on the callback.
        return error;
    }

    /**
     * Removes application with V1.9 API.  Must respond to command here.
     *
     * @param fpkg       to remove
     * @return error string or null
     */
    public String uninstallPackageWithV19(String fpkg) {
        // This path finishes synchronously: on success it posts the response and completes the
        // command itself.
        String error = null;
        if (! Manager.classAvailable("com.sec.enterprise.knox.container.KnoxContainerManager")) {
            error = "Error, Knox 2.0 APIs not available";
        }
        else {
            try {
                EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
                // No null checks are made. A null manager or policy raises an exception, which the
                // catch below turns into an error string.
                KnoxContainerManager kcm = ekm.getKnoxContainerManager(Manager.getInstance().getMainActivity(), this.containerId);
                ApplicationPolicy ap = kcm.getApplicationPolicy();

                // A true return is treated as a completed removal and reported as success at once.
                if (ap.uninstallApplication(fpkg, false)) {
                    Log.w(TAG, "uninstallPackageWithV19 removal of an application " + fpkg + "from container " + this.containerId + " has been successful!");

                    this.dateEnded = Manager.getDate(System.currentTimeMillis());

                    // This success response includes dateEnded, which is set just above.
                    Commands.getInstance().postResponse(
                            this.responseUrl,
                            this.command,
                            this.packageName,
                            "success",
                            null,
                            null,
                            null,
                            "apiVersion",
                            Manager.getApiVersionString(),
                            "dateStarted", this.dateStarted,
                            "dateEnded", this.dateEnded,
                            this.parameters[1], Integer.toString(this.containerId)
                    );

                    this.responseUrl = null;
                    // Marks the command complete here; uninstallApplication posts only when this
                    // method returns an error.
                    Commands.getInstance().setComplete(this.command);
                }
                else {
                    Log.w(TAG, "uninstallPackageWithV19 removal of " + fpkg + "from container " + this.containerId + " failed!!!");
                    // A false return is passed back as an error, and uninstallApplication posts it
                    // and completes the command.
                    error = "Unable to uninstall " + fpkg;
                }
            }
            catch (Exception e) {
                Log.w(TAG, "uninstallPackageWithV19 removal of " + fpkg + " from container " + this.containerId + " failed: " + e);
                // Exceptions are converted to an error string and are not rethrown.
                error = "Unable to remove " + fpkg + " from container " + this.containerId + ": " + e;
            }
        }
        // Null means success has already been posted.
        return error;
    }

    /**
     * Callback for install and remove.  Receives the status code from the Knox call to
     * install or remove an application, posts the response and completes the command.
     *
     * @param errorCode
     * @param extras
     */
    public void updateStatus(int errorCode, Bundle extras) {
        // Called for results of Knox 1 installPackage and uninstallPackage requests. It relies on
        // the command state that start recorded.
        Log.i(TAG, "updateStatus(" + errorCode + "," + extras.toString() + ")");
        String error = null;
        StringBuffer sb = new StringBuffer();
        
        try {
            // Every extra is collected as " Extra key = value" text, so failure messages can show
            // exactly what the callback sent.
            Object[] ks = extras.keySet().toArray();
            if (ks != null && ks.length > 0) {
                for (Object k : ks) {
                    Log.w(TAG, "updateStatus BUNDLE extra: " + k + " = " + extras.get(k.toString()));
                    sb.append(" Extra " + k + " = " + extras.get(k.toString()));
                }
            }
            else {
                Log.i(TAG, "updateStatus BUNDLE got NO EXTRAS!");
            }
        }
        catch (Exception e) {
            Log.w(TAG, "updateStatus BUNDLE EXCEPTION:", e);
        }

        // Each branch posts one response, clears responseUrl and completes the command. The code
        // value alone chooses success or failure.
        switch (errorCode) {
            // Installation success
            case 1006:
                Log.i(TAG, "updateStatus Container package install success for " + this.packageName);
                this.dateEnded = Manager.getDate(System.currentTimeMillis());
                Commands.getInstance().postResponse(
                        this.responseUrl,
                        this.command,
                        this.packageName,
                        "success",
                        null,
                        null,
                        null,
                        "apiVersion",
                        Manager.getApiVersionString(),
                        "dateStarted", this.dateStarted,
                        "dateEnded", this.dateEnded,
                        this.parameters[1], Integer.toString(this.containerId)
                );
                this.responseUrl = null;
                Commands.getInstance().setComplete(this.command);
                break;

            // Installation failure
            case 1007:
                // The message built from the extras is kept unless "pmerrorcode" holds an Integer.
                // For example, a value of -4 gives "Package installation error, pmErrorCode -4
                // INSTALL_FAILED_INSUFFICIENT_STORAGE (...)".
                error = "v1.1 got install failure intent with " + sb.toString();
                // if there is an eerror code, determine the error
                Object eo = extras.get("pmerrorcode");
                // A missing value or a value of another type leaves the extras-based message in
                // place.
                if (eo instanceof Integer) {
                    error = getErrorString(((Integer) eo).intValue());
                }
                Log.i(TAG, error);
                this.dateEnded = Manager.getDate(System.currentTimeMillis());
                Commands.getInstance().postResponse(
                        this.responseUrl,
                        this.command,
                        this.packageName,
                        "fail",
                        error,
                        null,
                        null,
                        "apiVersion",
                        Manager.getApiVersionString(),
                        "dateStarted", this.dateStarted,
                        "dateEnded", this.dateEnded,
                        this.parameters[1], Integer.toString(this.containerId)
                );
                // Cleared after the failure is posted, as on the other branches.
                this.responseUrl = null;
                Commands.getInstance().setComplete(this.command);
                break;

            // Removal success
            case 1008:
                Log.i(TAG, "updateStatus Container package uninstall success for " + this.packageName);
                this.dateEnded = Manager.getDate(System.currentTimeMillis());
                Commands.getInstance().postResponse(
                        this.responseUrl,
                        this.command,
                        this.packageName,
                        "success",
                        null,
                        null,
                        null,
                        "apiVersion",
                        Manager.getApiVersionString(),
                        "dateStarted", this.dateStarted,
                        "dateEnded", this.dateEnded,
                        this.parameters[1], Integer.toString(this.containerId)
                );
                this.responseUrl = null;
                Commands.getInstance().setComplete(this.command);
                break;

            // Removal failure
            case 1009:
                Log.i(TAG, "updateStatus Container package uninstall failure for " + this.packageName);
                // The extras text is included, together with a note that the package may not be
                // installed.
                error = "v1.1 got uninstall failure intent with " + sb.toString() + " package may not be installed";
                this.dateEnded = Manager.getDate(System.currentTimeMillis());
                Commands.getInstance().postResponse(
                        this.responseUrl,
                        this.command,
                        this.packageName,
                        "fail",
                        error,
                        null,
                        null,
                        "apiVersion",
                        Manager.getApiVersionString(),
                        "dateStarted", this.dateStarted,
                        this.parameters[1], Integer.toString(this.containerId)
                );
                this.responseUrl = null;
                Commands.getInstance().setComplete(this.command);
                break;

            // Defaults
            default:
                // Any other code is reported as a failure, so the command still receives a
                // response and is completed.
                Log.i(TAG, "updateStatus Container callback errocode " + errorCode + " unknown for command " + this.command +
                        " package " + this.packageName + " and extras " + sb.toString());
                error = "unknown error code: " + errorCode;
                this.dateEnded = Manager.getDate(System.currentTimeMillis());
                Commands.getInstance().postResponse(
                        this.responseUrl,
                        this.command,
                        this.packageName,
                        "fail",
                        error,
                        null,
                        null,
                        "apiVersion",
                        Manager.getApiVersionString(),
                        "dateStarted", this.dateStarted,
                        "dateEnded", this.dateEnded,
                        this.parameters[1], Integer.toString(this.containerId)
                );
                this.responseUrl = null;
                Commands.getInstance().setComplete(this.command);
        }
    }

    /**
     * Downloads and installs an application from a URL over http.  Runs
     * download in a separate thread to avoid blocking calling thread.
     *
     * @param packageUrl
     */
    public void downloadApplication(URL packageUrl) {
        // Work runs in doInBackground. The result is 1L when the download finished without an
        // exception and 0L after a posted failure.
        AsyncTask<URL, Integer, Long> downloader = new AsyncTask<URL, Integer, Long>() {
            @Override
            protected Long doInBackground(URL... params) {
                // Make sure we have a looper to run with (handlers).
                if (Looper.myLooper() == null) {
                    // Prepares a Looper on the worker thread so that code run later on this thread
                    // can create handlers. The null check matters because a thread can hold only
                    // one Looper, and pooled threads may already have one.
                    Looper.prepare();
                }

                String error = null;
                URL packageUrl = null;

                try {
                    // Use the last path segment as the file name
                    packageUrl = params[0];
                    Log.i(TAG, "Downloading " + packageUrl);
                    String f = packageUrl.toString();
                    int i = f.lastIndexOf("/");
                    if (i > 0) f = f.substring(i+1);

                    // Check the download URL for size
                    URLConnection urlc = packageUrl.openConnection();
                    urlc.connect();
                    // Content length is -1 when the server does not send one.
                    int l = urlc.getContentLength();
                    Log.i(TAG, "Downloading " + f + ", Length " + l);

                    // Parse the downloaded file headers
                    Manager.getInstance().parseHeaders(urlc.getHeaderFields());

                    // Download the URL
                    InputStream input = new BufferedInputStream(packageUrl.openStream());
                    // The file is written into the shared download directory. FileOutputStream
                    // truncates any existing file of the same name.
                    File fxout = new File(KnoxAppCmdHandler.this.getDownloadDirectory(), f);
                    OutputStream output = new FileOutputStream(fxout);

                    long total = 0;
                    // Each read copies at most 80000 bytes.
                    byte[] data = new byte[80000];
                    int count;
                    // A fixed divisor replaces an unknown or zero length, so the percentage never
                    // divides by zero. With it, 552198 bytes read logs 50%, and the percentage can
                    // pass 100.
                    if (l <= 0) l = 1104396;
                    // Copying stops only when read returns -1 at end of stream. Reads of zero
                    // bytes just loop again.
                    while ((count = input.read(data)) >= 0) {
                        total += count;
                        // logging the progress....
                        Log.d(TAG, "Got " + total + " or " + (int)((total*100)/l) + "%");
                        output.write(data, 0, count);
                    }

                    // Close files and streams
                    try {
                        // Flush and close are wrapped in their own try blocks, so a close failure
                        // is logged and does not skip the install that follows.
                        output.flush();
                        output.close();
                    }
                    catch (Exception e) {
                        Log.w(TAG, "doInBackground: exception closing file: " + e);
                    }
                    try {
                        input.close();
                    }
                    catch (Exception e) {
                        Log.w(TAG, "doInBackground: EXCEPTION closing URL connection: " + e);
                    }

                    // Try to install
                    installApplication(KnoxAppCmdHandler.this.containerId, fxout);
                }
                catch (Exception e) {
                    // Only exceptions from the download itself land here. installApplication posts
                    // its own failures, and its return value is not checked.
                    error = "Unable to download and install package " + KnoxAppCmdHandler.this.packageName + ": " + e;
                    Log.w(TAG, "Exception downloading file " + packageUrl + ": ", e);
                }

                // rc stays 1 whenever no exception was thrown, even if installApplication then
                // reported a failure.
                Long rc = 0L;
                if (error != null) {
                    KnoxAppCmdHandler.this.dateEnded = Manager.getDate(System.currentTimeMillis());

                    Commands.getInstance().postResponse(
                            KnoxAppCmdHandler.this.responseUrl,
                            KnoxAppCmdHandler.this.command,
                            KnoxAppCmdHandler.this.packageName,
                            "fail",
                            error,
                            null,
                            null,
                            "apiVersion",
                            Manager.getApiVersionString(),
                            "dateStarted", KnoxAppCmdHandler.this.dateStarted,
                            "dateEnded", KnoxAppCmdHandler.this.dateEnded,
                            KnoxAppCmdHandler.this.parameters[1], Integer.toString(KnoxAppCmdHandler.this.containerId)
                    );
                    // The command is completed under the install command name and responseUrl is
                    // then cleared.
                    Commands.getInstance().setComplete(KnoxAppCmdHandler.this.commands[0]);
                    KnoxAppCmdHandler.this.responseUrl = null;
                }
                else {
                    rc = 1L;
                }
                return rc;
            }
        };

        // execute queues the task and returns at once, so the caller does not wait for the
        // download.
        downloader.execute(packageUrl);
    }

    /**
     * Get a string description of the package manager error code.
     *
      * @param errorCode
     * @return
     */
    protected String getErrorString(int errorCode) {
        // Stays null for codes not listed below, and the string concatenation then prints it as
        // "null". For example, -42 gives "Package installation error, pmErrorCode -42 null".
        String em = null;

        if (errorCode == -1) {
            em = "INSTALL_FAILED_ALREADY_EXISTS";
        }
        else if (errorCode == -2) {
            em = "INSTALL_FAILED_INVALID_APK";
        }
        else if (errorCode == -3) {
            em = "INSTALL_FAILED_INVALID_URI";
        }
        else if (errorCode == -4) {
            // For -4 the message also adds a hint about wrapped apps in Knox 2 containers.
            em = "INSTALL_FAILED_INSUFFICIENT_STORAGE (May be attempting to install wrapped app in Knox 2 container: can't install sec_container_1_<pkgname>.apk)";
        }
        else if (errorCode == -5) {
            em = "INSTALL_FAILED_DUPLICATE_PACKAGE";
        }
        else if (errorCode == -6) {
            em = "INSTALL_FAILED_NO_SHARED_USER";
        }
        else if (errorCode == -7) {
            em = "INSTALL_FAILED_UPDATE_INCOMPATIBLE";
        }
        else if (errorCode == -8) {
            em = "INSTALL_FAILED_SHARED_USER_INCOMPATIBLE";
        }
        else if (errorCode == -9) {
            em = "INSTALL_FAILED_MISSING_SHARED_LIBRARY";
        }
        else if (errorCode == -10) {
            em = "INSTALL_FAILED_REPLACE_COULDNT_DELETE";
        }
        else if (errorCode == -11) {
            em = "INSTALL_FAILED_DEXOPT";
        }
        else if (errorCode == -12) {
            em = "INSTALL_FAILED_OLDER_SDK";
        }
        else if (errorCode == -13) {
            em = "INSTALL_FAILED_CONFLICTING_PROVIDER";
        }
        else if (errorCode == -14) {
            em = "INSTALL_FAILED_NEWER_SDK";
        }
        else if (errorCode == -15) {
            em = "INSTALL_FAILED_TEST_ONLY";
        }
        else if (errorCode == -16) {
            em = "INSTALL_FAILED_CPU_ABI_INCOMPATIBLE";
        }
        else if (errorCode == -17) {
            em = "INSTALL_FAILED_MISSING_FEATURE";
        }
        else if (errorCode == -18) {
            em = "INSTALL_FAILED_CONTAINER_ERROR";
        }
        else if (errorCode == -19) {
            em = "INSTALL_FAILED_INVALID_INSTALL_LOCATION";
        }
        else if (errorCode == -20) {
            em = "INSTALL_FAILED_MEDIA_UNAVAILABLE";
        }
        else if (errorCode == -100) {
            em = "INSTALL_PARSE_FAILED_NOT_APK";
        }
        else if (errorCode == -101) {
            em = "INSTALL_PARSE_FAILED_BAD_MANIFEST";
        }
        else if (errorCode == -102) {
            em = "INSTALL_PARSE_FAILED_UNEXPECTED_EXCEPTION";
        }
        else if (errorCode == -103) {
            em = "INSTALL_PARSE_FAILED_NO_CERTIFICATES";
        }
        else if (errorCode == -104) {
            em = "INSTALL_PARSE_FAILED_INCONSISTENT_CERTIFICATES";
        }
        else if (errorCode == -105) {
            em = "INSTALL_PARSE_FAILED_CERTIFICATE_ENCODING";
        }
        else if (errorCode == -106) {
            em = "INSTALL_PARSE_FAILED_BAD_PACKAGE_NAME";
        }
        else if (errorCode == -107) {
            em = "INSTALL_PARSE_FAILED_BAD_SHARED_USER_ID";
        }
        else if (errorCode == -108) {
            em = "INSTALL_PARSE_FAILED_MANIFEST_MALFORMED";
        }
        else if (errorCode == -109) {
            em = "INSTALL_PARSE_FAILED_MANIFEST_EMPTY";
        }
        else if (errorCode == -110) {
            em = "INSTALL_FAILED_INTERNAL_ERROR";
        }

        // The numeric code is always included, so even an unmapped code shows its raw value.
        return "Package installation error, pmErrorCode " + errorCode + " " + em;
    }
}
