/*
 * Runs Knox Integrity Service Layer scans on request and reports the outcome. start reads the
 * command value and response URL from the command map, registers a result subscriber once, binds
 * the first listed ISA, waits briefly for it to be ready, then asks for either a baseline or a
 * scan of launcher activities. Results arrive later in the nested subscriber, which gathers
 * violation text in a shared static buffer and then posts a success or fail response before
 * marking the command complete. The response URL, command value, dates and violation buffer are
 * static, so the callbacks and endTimeout report against whatever the latest start stored. Every
 * posted response carries the JSON built by statusResponse.
 */
package com.dalretec.msso.smc.knox;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.Base64;
import android.util.Log;

import com.dalretec.msso.smc.CommandConfig;
import com.dalretec.msso.smc.Commands;
import com.dalretec.msso.smc.ICmdHandler;
import com.dalretec.msso.smc.Manager;
import com.sec.enterprise.knox.EnterpriseISLPolicy;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.IntegrityResultSubscriber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class will perform host integrity services (HIS) using SAMSUNG KNOX
 * This class is dependent on the Manager and DeviceManager
 */
public class IntegrityScanCmdHandler implements ICmdHandler 
{
    protected static String TAG = "SMC IntegrityScan";

    /**
     * commands[0] is the key used to read the command value from the map and also names the
     * command in every posted response and in setComplete; parameters[0] is the map key for the
     * response URL.
     */
    protected static String[] commands = CommandConfig.MSSO_SMC_CMDS_ISL;
    protected static String[] commandValues = CommandConfig.MSSO_SMC_CMDS_ISL_VALUES;
    protected static String[] parameters = CommandConfig.MSSO_SMC_CMDS_ISL_PARAMS;

    /**
     * Eagerly created single instance handed out by getInstance.
     */
    protected static IntegrityScanCmdHandler instance = new IntegrityScanCmdHandler();

    /**
     * Overwritten by each start and read later by the subscriber callbacks and endTimeout.
     */
    protected static String responseUrl = null;
    protected static String commandValue = null; // baseline scan or scan
    
    /**
     * Keeps "<never>" until a scan request is accepted; endTimeout logs it next to dateEnded.
     */
    protected static String dateStarted = "<never>";

    protected static String dateEnded = "<never>";

    /**
     * Each entry is the first key of another command group and is returned by
     * getCommandDependencies.
     */
    protected String[] commandDependencies = { 
        CommandConfig.MSSO_SMC_CMDS_ADMIN[0],           // must be an active admin
        CommandConfig.MSSO_SMC_CMDS_ENT_LICENSE[0],     // must be an enterprise license
        CommandConfig.MSSO_SMC_CMDS_KNOX_LICENSE[0]     // must be a knox license
    };

    /**
     * Violation text collected by the subscriber callbacks; after each success or error report it
     * is replaced with a new buffer, and anything left over is logged and dropped at the next
     * start.
     */
    protected static StringBuffer violations = new StringBuffer();

    /**
     * Fully qualified Knox class names returned by getClassDependencies.
     */
    protected String[] classes = {
        "com.sec.enterprise.knox.EnterpriseISLPolicy",
        "com.sec.enterprise.knox.EnterpriseKnoxManager",
        "com.sec.enterprise.knox.IntegrityResultSubscriber"
    };

    /**
     * Left null, so getIntents returns null.
     */
    protected String[] intents = null;

    /**
     * Created the first time start reaches an ISL policy on this instance and registered then;
     * later starts reuse it.
     */
    protected IntegritySubscriber integritySubscriber = null;
    
    protected IntegrityScanCmdHandler() { }

    public static IntegrityScanCmdHandler getInstance()
    {
        return instance;
    }

    public String[] getCommands() 
    {
        return commands;
    }

    public String[] getCommandDependencies()
    {
        return commandDependencies;
    }

    public String[] getClassDependencies()
    {
        return classes;
    }

    public String[] getIntents() 
    {
        return intents;
    }

    public long getDefaulTimeout()
    {
        return 30000L;
    }

    /**
     * Returns true only when the ISL accepted the baseline or scan request. On false it has
     * already posted a fail response, so the caller need not report again. A bind failure or an
     * ISA that is not ready is only recorded in reason and does not stop the request. Each later
     * problem overwrites reason, so only the last one is reported, and only when initiation fails.
     */
    public boolean start(String command, HashMap<String,String> map)
    {
        boolean initiated = false;
        String reason = null;

        // Either value may be null; a missing command value ends in the "Unknown request: null"
        // branch.
        commandValue = map.get(commands[0]);
        responseUrl = map.get(parameters[0]);
        
        // Violations reported while no scan was running are logged and discarded so they do not
        // show up in this scan's result.
        if(violations.length() > 0) 
        {
            Log.i(TAG,"Violations between integrity scans: " + violations.toString());
            violations = new StringBuffer();
        }

        if(Manager.getInstance().isInKnoxContainer())
        {
            reason = "Integrity Service Layer Scans will fail for application inside a Knox Container";
        } 
        else
        {
            try
            {
                EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
                if(ekm != null)
                {
                    EnterpriseISLPolicy eip = ekm.getEnterpriseISLPolicy();
                    if(eip != null)
                    {
                        // only need to do this once
                        if(integritySubscriber == null)
                        {
                            Log.d(TAG,Manager.getDate(System.currentTimeMillis()) + " creating integrity subscriber");
                            integritySubscriber = new IntegritySubscriber();
                            eip.setIntegrityResultSubscriber(integritySubscriber);
                        }

                        List<String> list = eip.getISAList();

                        // Only the first ISA is used; with a null or empty list isaProvider stays
                        // null and is still passed to requestBindISA.
                        String isaProvider = null;
                        if(list != null && list.size() > 0)
                        {
                            isaProvider = (String)list.get(0);
                        }

                        boolean bound = ekm.getEnterpriseISLPolicy().requestBindISA(isaProvider);
                        if(!bound)
                        {
                            Log.i(TAG,Manager.getDate(System.currentTimeMillis()) + " Bind request to " + isaProvider + " failed");
                            reason = "Failed to bind to ISA " + isaProvider + " ISA ready: " + eip.isISAReady();
                        }

                        // wait briefly for the ISA to become ready
                        for(int i = 0; !eip.isISAReady() && i < 5; i++) 
                        {
                            try 
                            {
                                Thread.sleep(100);
                            } 
                            catch(Exception x) 
                            {
                                Log.i(TAG,Manager.getDate(System.currentTimeMillis()) + " Delay problem waiting for isISAReady()" + x);
                            }
                        }

                        // Replaces a bind-failure reason if one was set; the scan is still
                        // requested.
                        if(!eip.isISAReady()) 
                        {
                            Log.i(TAG,Manager.getDate(System.currentTimeMillis()) + " Issue Initiating scan, ISA is not ready");
                            reason = "Initiating scan could fail, ISA is not ready";
                        } 

                        // Exact, case-sensitive matches; any other value, including null, is
                        // rejected below.
                        if("baseline".equals(commandValue))
                        {
                            initiated = eip.establishBaselineScan(false);
                        } 
                        else if("scan".equals(commandValue)) 
                        {
                            // The scan receives the launcher activity names from
                            // getInstalledPackages, which may be an empty list if that query
                            // failed.
                            initiated = eip.performScanNow(13,getInstalledPackages());
                        } 
                        else 
                        {
                            reason = "Unknown request: " + commandValue;
                            Log.w(TAG,Manager.getDate(System.currentTimeMillis()) + " Error, unknown request " + commandValue + "; ");
                            initiated = false;
                        }
                        Log.d(TAG,Manager.getDate(System.currentTimeMillis()) + " Scan initiated: " + initiated + ", for command " + commandValue + ", bound to ISA " + isaProvider + ", and ISA Ready " + eip.isISAReady());
                    } 
                    else {
                        reason = "Unable to get EnterpriseISLPolicy";
                        initiated = false;
                    }
                } 
                else 
                {
                    reason = "Unable to get EnterpriseKnoxManager";
                    initiated = false;
                }
            }
            catch(SecurityException x)
            {
                reason = "Unable to initiate ISL scan, sdk license may not have been activated: " + x;
                Log.w(TAG,Manager.getDate(System.currentTimeMillis()) + " " + reason);
            } 
            catch(Exception x)
            {
                reason = "Unable to initiate scan, EXCEPTION: " + x;
                Log.w(TAG,Manager.getDate(System.currentTimeMillis()) + " " + reason);
            }
        }

        boolean initiatedFlag = false;
        if(initiated)
        {
            dateStarted = Manager.getDate(System.currentTimeMillis());
            Log.i(TAG,dateStarted + " Scan initiated for " + commandValue);
            initiatedFlag = true;
        }
        else
        {
            // Covers a request that returned false with no problem recorded on the way.
            if(reason == null) reason = "Failed to initiate scan";
            Log.i(TAG,"Scan not initiated for " + commandValue + ": " + reason);
            // The extra key/value pairs add a description and a "Scan Initiated" flag of "false".
            Commands.getInstance().postResponse(responseUrl,commands[0],commandValue,"fail",reason,"background",statusResponse(),
                                                "description","Verify that ISL is available on this platform and you have privileges to bind to existing ISA providers","Scan Initiated","false");
            initiatedFlag = false;
        }

        return initiatedFlag;
    }

    /**
     * Always returns null, so no intent is turned into a command here.
     */
    public String parseIntent(Intent i)
    {
        String command = null;

        return command;
    }
    
    /**
     * Reports a "timeout" failure for the command and URL stored by the latest start, and records
     * the end time.
     */
    public void endTimeout()
    {
        dateEnded = Manager.getDate(System.currentTimeMillis());
        Log.w(TAG,Manager.getDate(System.currentTimeMillis()) + " timeout, started at " + dateStarted + " and ended " + dateEnded);
        Commands.getInstance().postResponse(responseUrl,commands[0],commandValue,"fail","timeout","background",statusResponse());
    }
    
    public JSONObject getStatusDescription()
    {
        return statusResponse();
    }

    /**
     * Checks run in order: ISL permission requested, then admin active, each returning
     * {"isaReady":"false","status":...} on failure. Otherwise it builds isaReady, isaCount and the
     * isa name array; for example, two listed ISAs give isaCount "2" and a two-element array.
     * Returns null when a check throws, when the Knox manager or policy is null, or when an
     * exception does not match the permission case. If an exception comes after the object was
     * created, the partly filled object is returned.
     */
    protected static JSONObject statusResponse()
    {
        JSONObject statusResponse = null;

        try
        {
            if(!DeviceManager.getInstance().isPermissionRequested("android.permission.sec.MDM_ENTERPRISE_ISL"))
            {
                statusResponse = new JSONObject();
                statusResponse.put("isaReady","false"); 
                statusResponse.put("status","App has not requested android.permission.sec.MDM_ENTERPRISE_ISL");
                return statusResponse;
            }
            
            if(!Manager.getInstance().isActiveAdmin())
            {
                statusResponse = new JSONObject();
                statusResponse.put("isaReady","false");
                statusResponse.put("status","Admin not activated");
                return statusResponse;
            }
        }
        catch(Exception x)
        {
            // statusResponse is normally still null at this point.
            Log.w(TAG,"Exception checking if ISA ready: ",x);
            return statusResponse;
        }

        try
        {
            EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
            if(ekm != null)
            {
                EnterpriseISLPolicy eip = ekm.getEnterpriseISLPolicy();
                if(eip != null)
                {
                    statusResponse = new JSONObject();
                    
                    if(eip.isISAReady()) {
                        statusResponse.put("isaReady","true");
                    } else {
                        statusResponse.put("isaReady","false");
                    }
                    
                    int count = 0;
                    JSONArray isaList = new JSONArray();
                    List<String> isaNames = eip.getISAList();
                    if(isaNames != null && isaNames.size() > 0)
                    {
                        count = isaNames.size();
                        for(String name : isaNames)
                        {
                            isaList.put(name);
                        }
                        
                    }
                    statusResponse.put("isaCount",Integer.toString(count));
                    statusResponse.put("isa",isaList);
                }
            }
        }
        catch(SecurityException x)
        {
            // statusResponse may be null !!!
            
            try
            {
                // The permission name is searched for anywhere in the exception text; a match is
                // reported as an unactivated license.
                if(x.toString().indexOf("android.permission.sec.MDM_ENTERPRISE_ISL") >= 0)
                {
                    statusResponse = new JSONObject();
                    statusResponse.put("isaReady","false"); 
                    statusResponse.put("status","Enterprise license has not been activated");
                    return statusResponse;
                }
            }
            catch(Exception xx)
            {
                Log.w(TAG,"Exception checking if ISA ready: ",xx);
            }
        }
        catch(Exception x)
        {   
            try { Log.i(TAG,"Unable to check if ISA ready: ",x); }
            catch(Exception xx)
            {
                Log.w(TAG,"Exception checking if ISA ready: ",xx);
            }
        }

        return statusResponse;
    }

    /**
     * Returns "null", "empty" or unwrapped Base64; for example bytes {1, 2, 3} give "AQID".
     */
    public static String getByteString(byte[] bytes) 
    {
        String hexdump = null;
        
        if(bytes == null)
            hexdump = "null";
        else if(bytes.length == 0)
            hexdump = "empty";
        else
            hexdump = Base64.encodeToString(bytes,Base64.NO_WRAP);

        return hexdump;
    } 

    /**
     * Collects the class name of each launcher activity. If the query fails, it returns whatever
     * was gathered before the failure, possibly an empty list.
     */
    public List<String> getInstalledPackages()
    {
        List<String> list = new ArrayList<String>();
        
        try
        {
            Intent mainIntent = new Intent(Intent.ACTION_MAIN,null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            // gets all launcher Activities
            List<ResolveInfo> runningTasks = Manager.getInstance().getMainActivity().getPackageManager().queryIntentActivities(mainIntent,0);

            for(ResolveInfo ti : runningTasks)
            {
                if (ti.activityInfo != null) 
                {
                    list.add(ti.activityInfo.name);
                }
            }
        }
        catch(Exception x)
        {
            Log.w(TAG,"getInstalledPackages failed: ",x);
        }

        return list;
    }

    /**
     * Static nested class, so it reads and replaces the outer static fields directly; the ISL
     * invokes these callbacks asynchronously after a scan is requested.
     */
    protected static class IntegritySubscriber extends IntegrityResultSubscriber
    {
        /**
         * Posts success together with the collected violations, starts a fresh buffer, then marks
         * the command complete so it is no longer pending; scanType is not used.
         */
        public void onSuccess(int scanType)
        {
            dateEnded = Manager.getDate(System.currentTimeMillis());
            
            Log.i(TAG,Manager.getDate(System.currentTimeMillis()) + " onSuccess for " + commandValue);

            Commands.getInstance().postResponse(responseUrl,commands[0],commandValue,"success",null,"background",statusResponse(),
                                                 "violations",violations.toString());
            // clear the buffer
            violations = new StringBuffer();

            Commands.getInstance().setComplete(commands[0]);
        }

        public void onError(int scanType, int errorType, String errorString, int errorCode)
        {
            dateEnded = Manager.getDate(System.currentTimeMillis());
            
            // An error is reported with status "fail" and the ISL error as the reason. The
            // "onError" marker is also added to the violations text.
            violations.append("onError");

            Log.i(TAG,Manager.getDate(System.currentTimeMillis()) + " onError for " + commandValue);

            // The reason combines the ISL code and text; for example, code 5 with "x" gives "Scan
            // error 5: x".
            Commands.getInstance().postResponse(responseUrl,commands[0],commandValue,"fail","Scan error " + errorCode + ": " + errorString,"background",statusResponse(),
                                                 "violations",violations.toString());
            // clear the buffer
            violations = new StringBuffer();

            // Marks the command complete after an error just as after a success.
            Commands.getInstance().setComplete(commands[0]);
        }

        /**
         * Progress and readiness callbacks are accepted and ignored.
         */
        public void onProgress(int scanType, int progressPercentage)
        {
        }

        public void onReady()
        {
        }

        public void onRuntimeViolation(String eventType, String filePath)
        {
            // Once the buffer passes 1000 characters the oldest 400 are removed before appending,
            // so it stays near 1000 characters plus one entry; the cut can fall in the middle of
            // an entry.
            if(violations.length() > 1000) violations = violations.delete(0,400); // cap it if necessary
            violations.append("Runtime violation: ");
            if(eventType != null) violations.append(eventType);
            if(filePath != null) violations.append(filePath);
            violations.append("; ");
            
            Log.i(TAG,Manager.getDate(System.currentTimeMillis()) + " onRuntimeViolation event " + eventType + ", path " + filePath);

        }

        public void onTimaViolation(String reason)
        {
            if(violations.length() > 1000) violations = violations.delete(0,400); // cap it if necessary
            // A reason containing "success" or "tima_status=0" in any letter case counts as a
            // success, e.g. "TIMA_STATUS=0"; both kinds are still appended to the report.
            String working = reason.toLowerCase();
            if(working.indexOf("success") < 0 && working.indexOf("tima_status=0") < 0)
            {
                violations.append("TIMA violation: ");
                violations.append(reason);
                violations.append("; ");            
                Log.i(TAG,Manager.getDate(System.currentTimeMillis()) + " onTimaViolation " + reason);
            }
            else
            {
                violations.append("TIMA successful: ");
                violations.append(reason);
                violations.append("; ");
                Log.i(TAG,Manager.getDate(System.currentTimeMillis()) + " onTimaViolation success " + reason);
            }
        }

        public void onViolation(int tima, int scanType, String fileName, byte[] baseline, byte[] actual, int errorType)
        {                
            if(violations.length() > 1000) violations = violations.delete(0,400); // cap it if necessary

            // Digests are shown as Base64, or as "null"/"empty" when absent.
            String baselineString = IntegrityScanCmdHandler.getByteString(baseline);

            String scanString = IntegrityScanCmdHandler.getByteString(actual);

            // A null file name is reported as "platform".
            if(fileName == null) fileName = "platform"; // no file name given, report as platform

            violations.append("Violation for "); 
            violations.append(fileName);
            violations.append(", baseline ");
            violations.append(baselineString);
            violations.append(", current ");
            violations.append(scanString);
            violations.append("; ");
            Log.i(TAG,Manager.getDate(System.currentTimeMillis()) + " onViolation for " + fileName + ", baseline " + baselineString + ", current " + scanString);
        }
    }
}
