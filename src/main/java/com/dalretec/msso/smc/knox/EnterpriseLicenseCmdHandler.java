/*
 * Activates an enterprise SDK license on request and reports the outcome to a response URL through
 * Commands.postResponse. start checks the main activity, the container state and admin mode, then
 * asks EnterpriseLicenseManager to activate the key and returns without answering, because the
 * result only arrives later as a broadcast. parseIntent reads that broadcast, updates the shared
 * activation fields and posts the result, while endTimeout posts a timeout failure carrying the
 * same fields. getStatusDescription probes the current license state and overwrites elmActivated
 * as a side effect, and isElmActivated relies on that. The response URL saved by start is reused
 * by the later callbacks, so start has to run first.
 */
package com.dalretec.msso.smc.knox;

import android.app.Activity;
import android.app.enterprise.license.EnterpriseLicenseManager;
import android.content.Intent;
import android.util.Log;

import com.dalretec.msso.smc.CommandConfig;
import com.dalretec.msso.smc.Commands;
import com.dalretec.msso.smc.ICmdHandler;
import com.dalretec.msso.smc.Manager;

import java.util.HashMap;

import org.json.JSONObject;

public class EnterpriseLicenseCmdHandler implements ICmdHandler {

   protected static String TAG = "SMC EntLic";

   /**
    * Created eagerly, and the protected constructor steers callers to getInstance, so the response
    * URL and activation fields are shared by all users of the handler.
    */
   protected static EnterpriseLicenseCmdHandler instance = new EnterpriseLicenseCmdHandler();

   protected String[] commands = CommandConfig.MSSO_SMC_CMDS_ENT_LICENSE;
   protected String[] commandValues = CommandConfig.MSSO_SMC_CMDS_ENT_LICENSE_VALUES;
   protected String[] parameters = CommandConfig.MSSO_SMC_CMDS_ENT_LICENSE_PARAMS;
   /**
    * Command names returned by getCommandDependencies, each taken as the first or second entry of
    * another command group in CommandConfig.
    */
   protected String[] commandDependencies = new String[]{
      CommandConfig.MSSO_SMC_CMDS_ADMIN[0],
      CommandConfig.MSSO_SMC_CMDS_KNOX_LICENSE[0],
      CommandConfig.MSSO_SMC_CMDS_KNOX_APP[0],
      CommandConfig.MSSO_SMC_CMDS_KNOX_APP[1] };

   protected String[] classes = new String[] {
      "android.app.enterprise.license.EnterpriseLicenseManager"
   };

   /**
    * Broadcast actions returned by getIntents; parseIntent acts only on this action string.
    */
   protected String[] intents = new String[] {
      "edm.intent.action.license.status",
      "edm.intent.action.license.status",
   };
   
   /**
    * Set by start from the request parameters and reused by parseIntent and endTimeout, so their
    * responses go to the URL given by the latest start call. It stays null until start runs.
    */
   protected String responseUrl = null;
   protected boolean elmActivated = false;
   /**
    * Stays "<never>" until a success broadcast stamps the time, and a failure broadcast resets it.
    */
   protected String elmActivatedAt = "<never>";
   /**
    * Permission groups from the success broadcast. If the broadcast had none, it is replaced with
    * an empty string before posting.
    */
   protected String groups = "";

   protected EnterpriseLicenseCmdHandler() {
   }

   static public EnterpriseLicenseCmdHandler getInstance() {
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
   public long getDefaulTimeout(){
      // 60000 ms is one minute.
      return(60000);
   }

   @Override
   public boolean start(String cmd, HashMap<String, String> parameters) {
      String fail = null;
      try{
         // HashMap.get returns null for a missing key, so responseUrl can be null here.
         this.responseUrl = parameters.get(this.parameters[0]);
         Activity activity = Manager.getInstance().getMainActivity();
         // The checks run in order and only the first one that fails sets the message; activation
         // is attempted only when all three pass.
         if(activity == null){
            fail = "No valid application context has been provided via Manager.setMainActivity()";
         }else if(Manager.getInstance().isInKnoxContainer()){
            fail = "Enterprise SDK license cannot be activated from inside a Knox Container";
         }else if(!Manager.getInstance().isActiveAdmin()){
            fail = "Application must have activated Admin mode in order to activate licenses";
         }else {
            // The license key is looked up under the command name commands[0], not under a name
            // from the parameters array.
            final String entLicenseKey = parameters.get(commands[0]);
            // The call only starts activation; the outcome comes back later as the status
            // broadcast that parseIntent handles.
            EnterpriseLicenseManager.getInstance(activity).activateLicense(entLicenseKey);
            Log.i(TAG, "Enterprise License activation started");
         }
      }catch(Exception ex){
         Log.w(TAG, "Exception starting EnterpriseLicenseManager: ", ex);
         fail = "Enterprise License Activation EXCEPTION: " + ex;
      }

      if(fail == null){
         return(true);// theres no callback for success and the ELM service is going to wait until the license has completed, respond to the NAC later
      }
      Commands.getInstance().postResponse(this.responseUrl, commands[0],
         "Enterprise License",
         "fail", fail, null, null); // theres something wrong, so respond to the NAC now
      return(false);
   }

   @Override
   public String parseIntent(Intent intent) {
       String tag = null;
       String fail = null, status = null;
       String intentStatus = null;
       try{
           // Any other action leaves status null, so nothing is posted and null is returned.
           if("edm.intent.action.license.status".equals(intent.getAction()) ||
               "edm.intent.action.license.status".equals(intent.getAction())){ 
               intentStatus = intent.getStringExtra(
                  "edm.intent.extra.license.status");
               if(intentStatus == null){
                   intentStatus = intent.getStringExtra(
                          "edm.intent.extra.license.status");
               }
               // A broadcast without a status extra is ignored in the same way: no response and a
               // null return.
               if(intentStatus != null){
                  // Every status other than exactly "success" is treated as a failure, including
                  // values the code does not expect.
                  if(intentStatus.equals("success")){
                     status = "success";
                     elmActivated = true;
                     elmActivatedAt = Manager.getDate(System.currentTimeMillis());
                     groups = intent.getStringExtra("edm.intent.extra.license.perm_group");
                     Log.i(TAG, "ELM Activated, result " + intentStatus + " activated " + elmActivated + " groups " + groups);
                  }else{
                     status = "fail";
                     elmActivated = false;
                     elmActivatedAt = "<never>";
                     // getIntExtra returns the default 999 when the extra is absent, so a missing
                     // code falls through to the last branch, giving "Unknown Error Code: 999".
                     int errorCode = intent.getIntExtra(
                        "edm.intent.extra.license.errorcode", 999);
                     if(errorCode == 999) {
                         errorCode =  intent.getIntExtra(
                                 "edm.intent.extra.license.errorcode", 999);
                     }
         
                     // Each known code maps to its own message; for example 501 becomes "Network
                     // disconnected." and 201 becomes "Invalid license.".
                     if(errorCode == 301){
                        fail = "Enterprise License Activation Failure: Internal error.";
                     }else if(errorCode == 401){
                        fail = "Enterprise License Activation Failure: Internal server error.";
                     }else if(errorCode == 201){
                        fail = "Enterprise License Activation Failure: Invalid license.";
                     }else if(errorCode == 203){
                        fail = "Enterprise License Activation Failure: License terminated.";
                     }else if(errorCode == 501){
                        fail = "Enterprise License Activation Failure: Network disconnected.";
                     }else if(errorCode == 502){
                        fail = "Enterprise License Activation Failure: General network error.";
                     }else if(errorCode == 202){
                        fail = "Enterprise License Activation Failure: No more registration with this license.";
                     }else if(errorCode == 101){
                        fail = "Enterprise License Activation Failure: Null parameter.";
                     }else if(errorCode == 102){
                        fail = "Enterprise License Activation Failure: Unknown error.";
                     }else if(errorCode == 0){
                        // Covers a non-success status that arrives with code 0.
                        fail = "Enterprise License Activation Failure: Received status of " + intentStatus + " but error was ERROR_NONE";
                     }else if(errorCode == 204){
                        fail = "Enterprise License Activation Failure: Invalid package name.";
                     }else if(errorCode == 205){
                        fail = "Enterprise License Activation Failure: Not current date.";
                     }else if(errorCode == 202){
                        fail = "Enterprise License Activation Failure: No more registration with this license.";
                     }else if(errorCode == 601){
                         fail = "Enterprise License Activation Failure: User disagrees License agreement.";
                     }else{
                        fail = "Enterprise License Activation Failure: Unknown Error Code: " + errorCode;
                     }
                  }
               }
            }
       }catch(Exception ex){
           // An exception sets fail but does not set status, so if it is thrown before status is
           // assigned, nothing is posted.
           fail = "Enterprise License intent EXCEPTION " + ex;
           Log.w(TAG, "Enterprise license exception parsing result (intent): ", ex);
       }

       // A response is posted only once a status has been decided. Returning commands[0] tells the
       // caller which command this broadcast completed, and null means the intent was not handled.
       if(status != null){
         if(groups == null){
            groups = "";
         }
         Commands.getInstance().postResponse(this.responseUrl, commands[0],
            "license",
            status, fail, null, null,
            "groups", groups);
         tag = commands[0];
       }
       return(tag);
   }

   @Override
   public void endTimeout() {
       String elmActivatedStr = elmActivated == true ? "true" : "false";
       // Even as a timeout failure, the response carries the current activation flag, the time and
       // the groups, so a success recorded earlier is still visible to the receiver.
       Commands.getInstance().postResponse(this.responseUrl, commands[0],
           "license",
           "fail", "timeout", null, null,
           "elmActivated", elmActivatedStr,
           "elmActivatedAt", elmActivatedAt,
           "groups", groups);
   }
   
   @Override
   public JSONObject getStatusDescription() {
      JSONObject jsonObject = null;
      try {
         // These early branches are checked in order, and each one overwrites elmActivated before
         // returning. The probe below runs only when admin is active and neither audit-log test
         // has decided the state.
         if (!Manager.getInstance().isActiveAdmin()) {
            jsonObject = new JSONObject();
            elmActivated = false;
            jsonObject.put("elmActivated", "false");
            jsonObject.put("status", "Cannot activate ELM SDK License until Admin activated");
            return(jsonObject);
         } else if (AuditLogCmdHandler.getInstance().auditLogCouldBeEnabled()) {
            jsonObject = new JSONObject();
            elmActivated = true;
            jsonObject.put("elmActivated", "true");
            return (jsonObject);
         } else if (AuditLogCmdHandler.getInstance().auditLogCantBeEnabledEntLicNotActivated()) {
            jsonObject = new JSONObject();
            elmActivated = false;
            jsonObject.put("elmActivated", "false");
            return (jsonObject);
         }
         Activity activity = Manager.getInstance().getMainActivity();
         // If getMainActivity returns null, this throws; the outer catch logs it and null is
         // returned.
         String adminpkg = activity.getPackageName();
         try {
            EnterpriseLicenseManager elmInstance = EnterpriseLicenseManager.getInstance(Manager
               .getInstance().getMainActivity());
            elmInstance.getApiCallDataByAdmin(adminpkg); //ignore returned result, this call throws when the license is not activated
            //so if it worked, the ELM license must be activated
            jsonObject = new JSONObject();
            elmActivated = true;
            jsonObject.put("elmActivated", "true");
         } catch (SecurityException exception) {
            // The result is read as "not activated" only when the exception names the
            // MDM_LICENSE_LOG permission and that permission is requested. Every other case leaves
            // jsonObject null and elmActivated unchanged.
            if (exception.toString().indexOf("android.permission.sec.MDM_LICENSE_LOG") >= 0) {
               if (DeviceManager.getInstance().isPermissionRequested("android.permission.sec.MDM_LICENSE_LOG")) {
                  //this is an exception we were expecting, in this case the ELM license is not activated so return.
                  jsonObject = new JSONObject();
                  elmActivated = false;
                  jsonObject.put("elmActivated", "false");
               }
            } else {
               Log.i(TAG, "getStatusDescription, ", exception);
            }
         } catch (Exception exception2) {
            Log.i(TAG, "getStatusDescription, ", exception2);
         }
      } catch (Exception exception3) {
         Log.i(TAG, "getStatusDescription, ", exception3);
      }
      // This is null when the probe was inconclusive, so callers must check for null.
      return(jsonObject);
   } 
   
   public boolean isElmActivated(){
      // Called only for its side effect on elmActivated and the JSON is discarded, so an
      // inconclusive probe returns the previously stored value.
      getStatusDescription();
      return(elmActivated);
   }
}
