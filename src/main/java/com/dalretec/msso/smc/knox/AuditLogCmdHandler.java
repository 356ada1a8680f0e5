/*
 * Handles the audit-log command on a Knox device. start reads the action and the response URL from
 * the parameters, then enables the log, disables it, or begins an asynchronous dump of the log to
 * a gzip file. Enable and disable finish at once and post their response from start. A dump
 * instead returns true and stays pending until parseIntent receives the dump-result intent and
 * posts the file to the saved URL, or until endTimeout posts a failure. The single shared instance
 * keeps action, responseUrl, the dates, recentStatus and the queue of dump files in fields between
 * start and these later callbacks, and getStatusDescription reports readiness as JSON.
 */
package com.dalretec.msso.smc.knox;

import android.content.Intent;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
import android.util.Log;

import com.dalretec.msso.smc.CommandConfig;
import com.dalretec.msso.smc.Commands;
import com.dalretec.msso.smc.ICmdHandler;
import com.dalretec.msso.smc.KnoxApp;
import com.dalretec.msso.smc.LogCapture;
import com.dalretec.msso.smc.Manager;
import com.sec.enterprise.knox.auditlog.AuditLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Handles execution of mdm commands related to audit log and its status.
 */

public class AuditLogCmdHandler
	implements ICmdHandler

{

	/**
	 * The constructor is protected, so getInstance returns this shared object whose fields carry
	 * the state of the command in progress.
	 */
	protected static AuditLogCmdHandler instance = new AuditLogCmdHandler();
	protected String commands[] = CommandConfig.MSSO_SMC_CMDS_AUDIT;
	protected String commandValues[] = CommandConfig.MSSO_SMC_CMDS_AUDIT_VALUES;
	protected String parameters[] = CommandConfig.MSSO_SMC_CMDS_AUDIT_PARAMS;
	/**
	 * Empty: no other command has to run before this one.
	 */
	protected String commandDependencies[] = new String[0];
	protected String classes[] = {"com.sec.enterprise.knox.auditlog.AuditLog"};
	/**
	 * action and responseUrl are set by start and read later by parseIntent, postAuditLog and
	 * endTimeout. responseUrl is set back to null once a response has been posted from start or
	 * endTimeout.
	 */
	protected String action = null;
	protected String responseUrl = null;
	protected static String TAG = "SMC KnoxAudit";
	protected boolean enabled = false;
	/**
	 * Holds either text from Manager.getDate or a placeholder such as "<never>" or "<unknown>".
	 */
	protected String dateEnabled = "<never>";
	protected String dateStarted = "<never>";
	protected String dateEnded = "<never>";
	/**
	 * Intent callbacks append to this text, while enable, disable, dumping, posting and timeout
	 * replace it.
	 */
	protected String recentStatus = "Audit log not enabled";



	// audit log related variables and constants
	protected static final String[] intents = {"mdm.intent.action.audit.log.critical.size", "mdm.intent.action.audit.log.full.size", "mdm.intent.action.audit.log.maximum.size", "mdm.intent.action.dump.audit.log.result", "mdm.intent.action.audit.log.exception"};
	/**
	 * Only writeLogToFile adds to it, and only after a dump was initiated; postAuditLog empties
	 * it.
	 */
	protected ArrayList<File> filesBeingWritten = new ArrayList<File>(); // files over which dump is initiated but not completed every Intent callback should reduce the number of files in this list
	/**
	 * Static, so setLogfilePrefix changes the name of every later dump file, which is built as
	 * prefix + end time in millis + ".gz".
	 */
	protected static String logfilePrefix = "auditlogfile_";


	/**
	 *Constructor for this handler.
	 */
	protected AuditLogCmdHandler()
	{

	}

     /**
	 *Returns the Singleton instance of this handler.
	 */

	public static AuditLogCmdHandler getInstance(){
		return instance;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String[] getCommands()
	{
		return commands;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String[] getCommandDependencies()
	{
		return commandDependencies;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String[] getClassDependencies()
	{
		return classes;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String[] getIntents() {
		return intents;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getDefaulTimeout()
	{
		// Two minutes in milliseconds: 1000 * 60 * 2 = 120000.
		return 1000 * 60 * 2;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean start(String iCommand, HashMap<String, String> iParamters)
	{

		boolean started = false;
		String error = null;
		String log = null;

		// The action is stored under the command name itself. Because action.equals is called on
		// it below, the action parameter must be present.
		action = iParamters.get(commands[0]);
		responseUrl = iParamters.get(parameters[0]);
        
		// Both dates are reset on every start so responses describe this run only.
		dateStarted = Manager.getDate(System.currentTimeMillis());
		dateEnded = "<unknown>";


		// The container check comes first, so no AuditLog call is made inside a container.
		if(Manager.getInstance().isInKnoxContainer())
		{
			error = "Unable to execute audit log commands inside knox container";
			started = false;
		}
		else if(action.equals(commandValues[0]))  // enable
		{
			error = enable();
			started = false; // so it doesn't remain in pending cmd list
		}
		else if(action.equals(commandValues[1]))  // disable
		{
			error = disable();
			started = false; // so it doesn't remain in pending cmd list
		}
		else if(action.equals(commandValues[2]))  // write logs to file -- returns immediately, the dump completes via intent
		{
			// A missing or unparsable timespan stays 0. writeLogToFile then replaces it with one
			// day, because 0 is below 60.
			String timeSpan = iParamters.get(parameters[1]);
			long timeSpanSecs = 0;
			if (timeSpan != null) {
				try{
					timeSpanSecs = Long.parseLong(timeSpan);
				} catch (Exception e) {
					Log.w(TAG, "start unable to parse timespan: " + timeSpan);
				}
			}
			error = writeLogToFile(iParamters.get(parameters[2]), timeSpanSecs);
			// When started is true, no response is posted here and responseUrl is kept for
			// postAuditLog.
			started = error == null; // so it remains pending
		}
		else
		{
			error = "Action " + action + " unknown";
			started = false;
		}

		// Every action that is not a dump in progress is answered now, with status "fail" exactly
		// when an error message is set.
		if(started == false)
		{
			String status = error != null ? "fail" : "success";
			dateEnded = Manager.getDate(System.currentTimeMillis());
			String adminEnabled = Manager.getInstance().isActiveAdmin() ? "true" : "false";
			Commands.getInstance().postResponse(responseUrl, commands[0], action, status, error, null, null, "dateStarted", dateStarted, "dateEnded", dateEnded, "activeAdmin", adminEnabled);
			responseUrl = null;
		}


		return started;

	}


	 /**
	 * {@inheritDoc}
	 */
	@Override
	public String parseIntent(Intent iIntent) {
		 String iIntentCmdName = null;

		 if(iIntent != null)
		{

			// The three size intents only append to recentStatus and return null, so no pending
			// command is completed by them.
			if("mdm.intent.action.audit.log.critical.size".equals(iIntent.getAction()))
			{
				recentStatus += " ((AT " + Manager.getDate(System.currentTimeMillis()) + " The log file has reached its critical size.))";
				Log.i(TAG, "The log file has reached its critical size.");

			}
			else if ("mdm.intent.action.audit.log.full.size".equals(iIntent.getAction()))
			{
				recentStatus += " ((AT " + Manager.getDate(System.currentTimeMillis()) + " The log file is full and data will start to be overwritten.))";
				Log.i(TAG, "The log file is full and data will start to be overwritten.");

			}
			else if ("mdm.intent.action.audit.log.maximum.size".equals(iIntent.getAction()))
			{
				recentStatus += " ((AT " + Manager.getDate(System.currentTimeMillis()) + " The log file has reached its maximum size.))";
				Log.i(TAG, "The log file has reached its maximum size.");


			}
			else if ("mdm.intent.action.dump.audit.log.result".equals(iIntent.getAction()))
			{
				// Only this branch returns a command name; every other intent yields null.
				dateEnded = Manager.getDate(System.currentTimeMillis());
				recentStatus += " ((AT " + Manager.getDate(System.currentTimeMillis()) + " Audit log dumped to file and posting to response url";

				Log.i(TAG, recentStatus);
				postAuditLog();
				iIntentCmdName = commands[0]; // the cmd pending is commands[0]
			}
			else if ("mdm.intent.action.audit.log.exception".equals(iIntent.getAction()))
			{
				// Leaves recentStatus and the queued dump files untouched.
				Log.w(TAG, "Exception log process.");
			}
		}

		 return iIntentCmdName;
	 }

	 /**
	 * {@inheritDoc}
	 */
	@Override
	public void endTimeout()
	{
		// recentStatus is replaced rather than appended to, and the failure goes to the saved
		// responseUrl with error "timeout".
		dateEnded = Manager.getDate(System.currentTimeMillis());
		recentStatus = "timeout for action " + action;
		String activeAdmin = Manager.getInstance().isActiveAdmin() ? "true" : "false";
		Commands.getInstance().postResponse(responseUrl, commands[0], action, "fail", "timeout", null, null, "dateStarted", dateStarted, "dateEnded", dateEnded, "activeAdmin", activeAdmin);
		responseUrl = null;
	}


	 /**
	 * {@inheritDoc}
	 */
	@Override
	public JSONObject getStatusDescription()
	{
		// The checks run in order: container, active admin, then permission in the manifest. Each
		// failing check returns "enabled" "false" with a reason, and AuditLog is queried only when
		// all pass. Values are strings, not JSON booleans.
		JSONObject status = null;

		try
		{ 
			if (Manager.getInstance().isInKnoxContainer()) {
				status = new JSONObject();
                status.put("enabled", "false");
				status.put("error", "Cannot enable audit log in Knox Container");
				return status;
			}

			if (!Manager.getInstance().isActiveAdmin()) {
				status = new JSONObject();
	            status.put("enabled", "false");
				status.put("status", "Audit log not enabled since Admin not activated");
				return status;
			}

			boolean auditLogPermitted = DeviceManager.getInstance().isPermissionRequested("android.permission.sec.MDM_AUDIT_LOG");
			if (!auditLogPermitted)
			{
				status = new JSONObject();
	            status.put("enabled", "false");
				status.put("error", "Cannot enable audit log, missing android.permission.sec.MDM_AUDIT_LOG");
				return status;
			}

		}
		catch (Exception e)
		{
			// If a check throws before status was built, the caller receives null.
			Log.i(TAG, "getStatusDescription error, ", e);
			return status;
		}

	    try
       {
			AuditLog auditLog = AuditLog.getInstance(Manager.getInstance().getMainActivity());
			if (auditLog.isAuditLogEnabled())
			{
				status = new JSONObject();
	            status.put("enabled", "true");
			    // Sizes are reported as decimal strings via Integer.toString.
			    status.put("auditLogCurrentSize", Integer.toString(auditLog.getCurrentLogFileSize()));
			    status.put("auditLogMaximumSize", Integer.toString(auditLog.getMaximumLogSize()));
			}
			else
			{
				status = new JSONObject();
	            status.put("enabled", "false");
			}
	    }
	    catch (SecurityException secEx)
	    {
			try
			{
				// A SecurityException naming the audit permission is read as an inactive license,
				// the same test auditLogCantBeEnabledEntLicNotActivated uses.
				if (secEx.toString().indexOf("android.permission.sec.MDM_AUDIT_LOG") >= 0) {
					status = new JSONObject();
			        status.put("enabled", "false");
					status.put("status", "Audit log can't be enabled until ELM SDK license is activated");
			        return status;
				} else {
					if (status == null) {
						status = new JSONObject();
					}
					status.put("enabled", "false");
			        Log.w(TAG, "getStatusDescription ", secEx);
				}
			}
			catch (Exception e)
			{
				Log.i(TAG, "getStatusDescription error, ", e);
			}
	    }
	    catch (Exception e)
	    {
			try
			{
				if (status == null) {
					status = new JSONObject();
				}
				status.put("enabled", "false");
			    Log.i(TAG, "getStatusDescription error, ", e);
			}
			catch (Exception e2)
			{
				Log.i(TAG, "getStatusDescription error, ", e2);
			}
	    }

		return status;
	}


	// audit log

	/**
	 * calls api for enabling audit log
	 *
	 *@return error message null if no error
	 */
	public String enable()
	{
		String error = null;

		try
		{
			// If the log is already on, enable only sets enabled to true and returns null.
			if(!AuditLog.getInstance(Manager.getInstance().getMainActivity()).isAuditLogEnabled())
			{
				enabled = false;

				// allow the audit log calls on this thread regardless of strict mode
				if (Build.VERSION.SDK_INT > 8)
				{
				    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
				    StrictMode.setThreadPolicy(policy);
				}
				if(AuditLog.getInstance(Manager.getInstance().getMainActivity()).enableAuditLog())
				{
					recentStatus = "Audit log enabled at " + Manager.getDate(System.currentTimeMillis());
					enabled = true;
					dateEnabled = Manager.getDate(System.currentTimeMillis());
				}
				else
				{
					recentStatus = "Audit log not enabled, error at " + Manager.getDate(System.currentTimeMillis());
					// On failure, the returned error is the same text stored in recentStatus.
					error = recentStatus;
				}
			}
			else
			{
				enabled = true;
			}
		}
		catch (Exception e)
		{
			// Any exception leaves enabled false and returns the exception text with the time.
			enabled = false;
			recentStatus = ("Unable to enable audit log: " + e.toString()) + " at " + Manager.getDate(System.currentTimeMillis());
			error = recentStatus;
		}



		return error;
	}

	/**
	 * calls api for disabling audit log
	 *
	 *@return error message null if no error
	 */
	public String disable()
	{
		String error = null;

		try
		{
			// Mirrors enable: if the log is already off, it returns null. It catches Throwable and
			// keeps the current enabled value on failure.
			if(AuditLog.getInstance(Manager.getInstance().getMainActivity()).isAuditLogEnabled())
			{
				enabled = true;

				// allow the audit log calls on this thread regardless of strict mode
				if (Build.VERSION.SDK_INT > 8)
				{
				    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
				    StrictMode.setThreadPolicy(policy);
				}
				if(AuditLog.getInstance(Manager.getInstance().getMainActivity()).disableAuditLog())
				{
					enabled = false;
					recentStatus = "Audit log disabled at " + Manager.getDate(System.currentTimeMillis());
				}
				else
				{
					recentStatus = "Audit log not disabled, error at " + Manager.getDate(System.currentTimeMillis());
					error = recentStatus;
				}
			}
			else
			{
				enabled = false;
			}
		}
		catch (Throwable e)
		{
			recentStatus = ("Unable to disable audit log: " + e.toString()) + " at " + Manager.getDate(System.currentTimeMillis());
			error = recentStatus;
		}

		return error;
	}
	
	public String getLogfilePrefix() {
		return logfilePrefix;
	}

	/**
	 * Affects only files named after this call.
	 */
	public void setLogfilePrefix(String f) {
		logfilePrefix = f;
	}


	/**
	 * starts dumping the audit log to a file in the log directory
	 *
	 * @param filter  filter applied to the dumped audit log
	 * @param timespan time span in seconds for which audit log is to be dumped
	 * @return String error message if failure
	 */
	public String writeLogToFile(String filter, long timespan)
	{
		String error = null;

		File file = null;
		AuditLog auditLog = AuditLog.getInstance(Manager.getInstance().getMainActivity());
		if (auditLog.isAuditLogEnabled())
		{
			// The accepted range is 60 s to 604800 s (7 days); anything else becomes 86400 s. For
			// example, 30 gives 86400, while 3600 is kept.
			if (timespan < 60 || timespan > 60*60*24*7) {
				timespan = 60*60*24; // 1 day if not requested on correct range
			}
			long endTime = System.currentTimeMillis();
			// Example: timespan 3600 at time T gives startTime = T - 3600000 ms, and endTime
			// becomes T + 1000.
			long startTime = endTime - timespan*1000;
			endTime += 1000; // 1 sec in future


			// The file name uses the already advanced endTime. A file with the same name is
			// deleted first.
			file = new File(LogCapture.getInstance().getLogDirectory(), getLogfilePrefix() + endTime  +  ".gz");
			Log.i(TAG, "Writing Audit Log to file " + file.getAbsolutePath() + " including filter " + filter + " and timespan " + timespan + " secs");

			if (file.exists())
			{
				file.delete();
			}

			try
			{
				// The descriptor is opened read-write, creating or truncating the file.
				// dumpLogFile only starts the dump, and its end is signalled by the dump-result
				// intent.
				ParcelFileDescriptor parcelFd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
				if(auditLog.dumpLogFile(startTime, endTime, filter, parcelFd))
				{
					// Only initiated dumps are queued for posting.
					filesBeingWritten.add(file);
					recentStatus = "Audit log dumping span of " + timespan + " to file " + file;
					Log.i(TAG, "Dump initiated");
				}
				else
				{
					error = "Unable to initiate dump to " + parcelFd;
				}


			}
			catch (FileNotFoundException e)
			{
				error = "Audit log dumping span of " + timespan + " to file " + file + " EXCEPTION: " + e.toString();
				Log.w(TAG, "FileNotFoundException: ", e);

			}

			catch (SecurityException e)
			{
				error = "Audit log dumping span of " + timespan + " to file " + file + " EXCEPTION: " + e.toString();
				Log.w(TAG, "SecurityException: ", e);

			}

			catch(Throwable e)
			{
				error = "Audit log dumping span of " + timespan + " to file " + file + " EXCEPTION: " + e.toString();
				Log.w(TAG, "Throwable: ", e);
			}

		}
		else
		{
			error = "Audit log dumping span of " + timespan + " to file " + file + " Failed, Audit Log NOT enabled";
			Log.w(TAG, "Cannot send audit log, not enabled");
		}

		return error;
	}

	 /**
	 * posts audit log to responseUrl for this cmd and deletes file
	 */
	protected void postAuditLog()
	{
		FileInputStream fInput = null;
		File file = null;
		// Drains the whole queue and posts each readable file. Null or unreadable entries are
		// dropped without being posted.
		recentStatus = "Posting log file";
		dateEnded = Manager.getDate(System.currentTimeMillis());

		try
		{
			while (filesBeingWritten.size() > 0) {
				file = filesBeingWritten.remove(0);
				if (file == null) {
					continue;
				}
				Log.i(TAG, "postAuditLog checking " + file);
				if (!file.canRead()) {
					continue;
				}

				// A null or malformed responseUrl throws here, which ends the loop through the
				// catch below.
				URL url = new URL(responseUrl);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				fInput = new FileInputStream(file);
				// The buffer is sized to the file length, so one read usually fills it, and the
				// loop stops when read returns -1. An empty file gives a zero-length buffer, read
				// returns 0 and nothing is written.
				byte[] buffer = new byte[(int)file.length()];
				int len;

				len = fInput.read(buffer);
				while (len > 0)
				{
				        baos.write(buffer, 0, len);
						len = fInput.read(buffer);
				}

				Log.w(TAG, "Posting audit log, size " + baos.size()  + " file size " + file.length());

				HashMap<String, String> conProperties = new HashMap<String, String>();
				// The bytes are sent unchanged as gzip content, tagged with the command name
				// header.
				conProperties.put("Content-Type", "text/plain");
				conProperties.put("Content-Encoding", "gzip");
				conProperties.put("msso-smc-cmd", commands[0]);
				KnoxApp.getInstance().processKnoxApp(responseUrl, baos, conProperties);

				recentStatus = "Posting audit log " + file + " to " + url;
			}
		}
		catch (Exception e)
		{
			recentStatus = "Unable to post audit log " + file + ": " + e;
			Log.w(TAG, "postAuditLog EXCEPTION ", e);
		}
		finally
		{

			// Closes the stream and deletes the file held in these variables when the loop ends or
			// fails.
			if(fInput != null)
			{
				try{fInput.close();}catch(Exception e2){}
			}

			if (file != null)
			{
				try{file.delete();}catch(Exception e2){}
			}
		}
	}

	/**
	 * Returns true if the audit log is permitted for this app but the audit log api
	 * refuses it with a permission SecurityException, i.e. the license is not activated.
	 */
	protected boolean auditLogCantBeEnabledEntLicNotActivated()
	{
		// Requires the same three preconditions as getStatusDescription. It returns true only when
		// isAuditLogEnabled throws a SecurityException naming the audit permission; any other
		// exception gives false.
		boolean cant = false;

		if (!Manager.getInstance().isInKnoxContainer() && Manager.getInstance().isActiveAdmin() && DeviceManager.getInstance().isPermissionRequested("android.permission.sec.MDM_AUDIT_LOG")) {
			try{
				AuditLog.getInstance(Manager.getInstance().getMainActivity()).isAuditLogEnabled();
			}
			catch (SecurityException secEx) {
				if (secEx.toString().indexOf("android.permission.sec.MDM_AUDIT_LOG") >= 0) {
					cant = true;
				}
			}
			catch (Exception e) {
			}
		}

		return cant;
	}

	/**
	 * True when the preconditions hold and isAuditLogEnabled returns without throwing, whether or
	 * not the log is currently on.
	 */
	protected boolean auditLogCouldBeEnabled()
	{
		boolean could = false;

		if (!Manager.getInstance().isInKnoxContainer() && Manager.getInstance().isActiveAdmin() && DeviceManager.getInstance().isPermissionRequested("android.permission.sec.MDM_AUDIT_LOG")) {
			try{
				AuditLog.getInstance(Manager.getInstance().getMainActivity()).isAuditLogEnabled();
				could = true;
			}
			catch (Exception e) {
				could = false;
			}
		}

		return could;
	}

	
}
