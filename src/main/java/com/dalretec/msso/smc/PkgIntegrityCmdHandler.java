/*
 * Reports on installed application packages in response to commands. start reads the action and
 * its parameters from a map into static fields, then launches one of two background tasks. The
 * list, scan and scanPkgs actions build a JSON report of installed applications, optionally with
 * file digests computed through getPackageJson and getSum, and post it through Commands. The
 * scanBaselineDbase action writes an SQL script of package rows, plus icon images, into a scan
 * directory on external storage. Both tasks read action, responseUrl and dateStarted when they
 * finish rather than capturing them, so a later start replaces what an earlier running task
 * reports.
 */
package com.dalretec.msso.smc;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Command handler for all commands that can be passed to magsmc regarding Package Integrity. 
 * 
 */

public class PkgIntegrityCmdHandler implements ICmdHandler {

	// - PUBLIC
	// singleton accessor
	
	public static PkgIntegrityCmdHandler getInstance() { return instance; }
	
	/**
	 * Get list of supported commands
	 * @return list of supported commands
	 */
	
	public String[] getCommands() { return commands; }
	
	/**
	 * Always an empty array, because commandDependencies is initialized empty and this class never
	 * reassigns it.
	 */
	public String[] getCommandDependencies() { return commandDependencies; }
	
	/**
	 * Get list of class dependencies for this command set
	 * @return list of class dependencies
	 */
	
	public String[] getClassDependencies() { return classes; }
	
	/**
	 * Get list of intents supported
	 * @return list of supported intents
	 */
	
	public String[] getIntents() { return intents; }
	
	/**
	 * Get suggested default timeout in milliseconds to use
	 * @return suggested default timeout to use
	 */
	
	public long getDefaulTimeout() { return 40000L; }
		
	/**
	 * Start the specified command
	 * @param command base command to start
	 * @param params associated parameters with the command, optional
	 */
	
	public boolean start(final String command, final HashMap<String,String> params) {
		
		// Stays null on every path that launches a task; any non-null value at the end causes a
		// fail response and a false return.
		String error = null; 
		
		try {
			
	    	// The action is looked up under the command name itself, so a map holding "scan" under
	    	// the key commands[0] selects a full scan.
	    	responseUrl = params.get(parameters[0]);	    
	    	action = params.get(commands[0]); 
		    // Recorded before the action is checked, so a fail response for an unknown action
		    // still carries a start date.
		    dateStarted = Manager.getDate(System.currentTimeMillis());
		    
		    // These three actions share one path and differ only in the scanFull and scanPackages
		    // settings chosen below.
		    if ("list".equals(action) || "scan".equals(action) || "scanPkgs".equals(action)) {
		    	
		    	if ("list".equals(action)) {
		    		
		    		// List mode reports package names only; no digests are computed.
		    		scanFull = false; 
		    		scanPackages = null; 
		    		Log.d(TAG, "start LIST: Listing all packages"); 
		    	}
				
		    	else if ("scan".equals(action)) {
					
		    		scanFull = true; 
		    		scanPackages = null;
					Log.d(TAG, "start SCAN: Scanning all packages");
				}
				else if ("scanPkgs".equals(action)) {
					
					scanFull = true; 
					// Kept as one raw string; the scan loop later tests each package name against
					// it by substring search.
					scanPackages = params.get(parameters[1]);
					Log.d(TAG, "start SCAN_PACKAGES: Scanning specified packages: " + scanPackages);
				}	    	
		
				// An undecodable salt only logs a warning, and the scan then runs without a salt.
				salt = null;
				// Because salt was just reset, a request without this parameter scans unsalted
				// instead of reusing the previous request's salt.
				String saltStr = params.get(parameters[2]);
				if (saltStr != null) {
					try {
						salt = Base64.decode(saltStr, Base64.DEFAULT); 
					}
					catch(Exception ex) {
						Log.w(TAG, "start, unable to Base64 decode salt from " + saltStr + ": " + ex); 
					}
				}
				
				algorithm = params.get(parameters[3]); 
				// The check is exact and case-sensitive, so null, "sha-256" or any other value
				// falls back to SHA-1.
				if (!"MD5".equals(algorithm) && !"SHA-1".equals(algorithm) && !"SHA-256".equals(algorithm)) {
					Log.w(TAG, "start, setting algorithm to default SHA-1 (value specified: " + algorithm);
					algorithm = "SHA-1"; 
				}
				
				// Returns at once; the result is posted later from the background task, so start
				// returns true before any scan output exists.
				executePackageScan();		    	
	    		
		    }
		    else if ("scanBaselineDbase".equals(action)) {
		    	
		    	// The baseline path ignores the salt and algorithm parameters and always uses
		    	// SHA-1 without a salt.
		    	executeBaselineScanCreateDatabaseFile();
		    }
			else error = "Unknown request: " + action; 
		}
		catch(Exception ex) {  		
			// If params is null, the first get throws before any assignment, so the response goes
			// to whatever responseUrl and action an earlier request left.
			Log.i(TAG, "start Exception: ", ex); 
			error = "Exception parsing request: " + ex; 				
		}
						
		if (error != null) {
			Commands.getInstance().postResponse(responseUrl, commands[0], action, "fail", error, 
					null, null, "apiVersion", Manager.getApiVersionString(), "dateStarted", dateStarted);
			return false;				
		}
		else return true; 
	}
	
	/**
	 * Gets background parameter data associated with an intent 
	 * @param intent intent to parse
	 */
	
	public String parseIntent(final Intent intent) {
		
		// No intent data is parsed; the result is always null.
		return null; 
	}
	
	/**
	 * Ends a timeout for this command. Typically result in error being reported. 
	 */
	
	@Override
	public void endTimeout() {
		
		// dateEnded still holds the last finished run's time, or "<never>", because the run that
		// timed out has not set it.
		Commands.getInstance().postResponse(responseUrl, commands[0], action, "fail", "timeout", 
				null, null, "dateStarted", dateStarted, "dateEnded", dateEnded);

		// A task still running reads responseUrl only when it finishes, so its later post uses
		// this null value.
		responseUrl = null; 		
	}
	
	/**
	 * Get status as json object 
	 */
	
	@Override
	public JSONObject getStatusDescription() {
		
		// No status object is provided; always null.
		return null; 
	}

	// - PROTECTED

	// singleton
	protected static PkgIntegrityCmdHandler instance = new PkgIntegrityCmdHandler(); 
	
	// protected constructor
	protected PkgIntegrityCmdHandler() {}		 
	
	// trace tag name
	protected static String TAG = "SMC PkgInt";
	
	// commands, and dependencies
	
	protected String[] commands = CommandConfig.MSSO_SMC_CMDS_PKGINT;
	protected String[] commandValues = CommandConfig.MSSO_SMC_CMDS_PKGINT_VALUES;
	/**
	 * Used by index in start: 0 is the response URL, 1 the package list, 2 the Base64 salt and 3
	 * the digest algorithm name.
	 */
	protected String[] parameters = CommandConfig.MSSO_SMC_CMDS_PKGINT_PARAMS;
	protected String[] commandDependencies = new String[] {};
			
	
	/**
	 * Static, so they are shared by every instance and read by the background tasks when they run.
	 */
	protected static String action = null;
	protected static String responseUrl = null;
	protected static String dateStarted = "<never>";
	protected static String dateEnded = "<never>";
	
	protected static boolean scanFull = false;
	protected static String scanPackages = null; 

	/**
	 * start always assigns this before calling executePackageScan, so scans launched from start
	 * never use this initial value.
	 */
	protected static String algorithm = "MD5";
	protected static byte[] salt = null;

	protected String[] classes = new String[] {
	    "android.content.pm.ActivityInfo",
	    "android.content.pm.PackageInfo",
	    "android.content.pm.PackageManager",
	    "android.content.pm.ServiceInfo",
	    "android.content.pm.Signature",
	};
	
	protected String[] intents = new String[] {
	};

	/**
	 * Execute package scan
	 */
	
	protected void executePackageScan()
	{		 
	    // Runs the scan off the caller's thread; the response is posted from the worker thread
	    // when the scan finishes.
	    AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>()
	    {
	        @Override
	        protected Void doInBackground(Void... params)
	        {
	        	// Looper.prepare throws if the thread already has a Looper, so it is called only
	        	// when none exists.
	        	if (Looper.myLooper() == null) Looper.prepare();

	            Log.i(TAG, "package scan started at " + dateStarted); 

	        	JSONObject data = new JSONObject();
	            
	        	try
	        	{    	    	
	            	// The request mode is echoed back; salt and algorithm are included only when
	            	// digests are computed.
	            	if (!scanFull) data.put("request", "list");
	            	else {
	            		
	            		if (scanPackages != null) {
	            			data.put("request", "scanPkgs");
	            			data.put("packages", scanPackages);
	            		} 
	            		else data.put("request", "scan");
	            		
	            		// The salt goes back in the Base64 form it came in.
	            		if (salt != null) data.put("salt", Base64.encodeToString(salt, Base64.NO_WRAP));
	            		data.put("alg", algorithm);	            		
	            	}
	            	
	            	// Describes the running app itself; a failure here is recorded in its error
	            	// field and does not stop the scan of other packages.
	            	JSONObject mine = new JSONObject(); 
	            	try {
	            	
	            		// store info on this package
	
	            		PackageManager packageManager = Manager.getInstance().getMainActivity().getPackageManager();
	            		String packageName = Manager.getInstance().getMainActivity().getPackageName(); 
	            		
	            	    mine.put("packageName", packageName);
	            	    
            	    	// signature hash codes

                		Signature[] signatures = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;     
                		JSONArray sigs = new JSONArray();
                		for (Signature sig : signatures) {
                			// Only the int hashCode of each signature is reported, not the
                			// signature bytes.
                			sigs.put(sig.hashCode());
                		}
                		mine.put("signatures", sigs);   
	
	            	    Context ctx = Manager.getInstance().getMainActivity(); 
	            	    
	            	    final String folder = "hi"; 
	            		// getDir creates the directory if needed; the File objects are stored
	            		// directly and appear as path strings once the JSON is serialized.
	            		File tmpPrivate = ctx.getDir(folder, Context.MODE_PRIVATE);	            	  
	            	    mine.put("dirPrivate", tmpPrivate);
	            	    
	            	    File tmpFiles = ctx.getFilesDir(); 
	            	    mine.put("dirFiles", tmpFiles);	 
	            	}
	            	catch(Exception ex) {
	            		
	            		mine.put("error", ex.toString());
	            		Log.w(TAG, "package scan EXCEPTION getting this package info: ", ex);  
	            	}
	            	
	        	    data.put("this", mine); 
	            			
	    			JSONArray applications = new JSONArray();
	    			
					PackageManager pm = Manager.getInstance().getMainActivity().getPackageManager();			
					// GET_SHARED_LIBRARY_FILES fills sharedLibraryFiles, which getPackageJson
					// digests for each package.
					List<ApplicationInfo> packs = pm.getInstalledApplications(PackageManager.GET_META_DATA | PackageManager.GET_SHARED_LIBRARY_FILES);
					
					for(ApplicationInfo app : packs) { 
					
						// Concatenating with "" turns a null packageName into the text "null".
						String pkgName = app.packageName + "";
						
						if (scanPackages != null) {
							
							// A substring test: if scanPackages is "com.example.app", a package
							// named "com.example" also passes because it occurs inside that
							// string.
							if (scanPackages.indexOf(pkgName) < 0) continue; 
						}
						
						JSONObject jpkg;
						// No PackageInfo is passed, so getPackageJson looks it up itself for the
						// extra fields and signatures.
						if (scanFull) jpkg = getPackageJson(pkgName, app, null, algorithm, salt); 												
						else {
							
							jpkg = new JSONObject();
							jpkg.put("packageName", ""+pkgName); 
						}
	            	    
	            	    applications.put(jpkg);
				    }
	            	    
	            	// An exception earlier in the loop skips this put, so the response carries no
	            	// packages key, yet it is still posted below as success.
	            	data.put("packages",  applications);
				} 
	        	catch (Exception ex) {	        		
	        		Log.w(TAG, "package scan EXCEPTION gathering results: ", ex);  
	        	}
	        	
	            dateEnded = Manager.getDate(System.currentTimeMillis()); 
				// Status is "success" even when an exception was logged above; data then holds
				// whatever was gathered before it.
				Commands.getInstance().postResponse(responseUrl, commands[0], action, "success", null, "results", data, 
						"dateStarted", dateStarted, "dateEnded", dateEnded);
				// Marks the command complete only after its response has been posted.
				Commands.getInstance().setComplete(commands[0]);
				Log.i(TAG, "package scan ended at " + dateEnded); 
	            
	            return null;
	        }            
	    };
	    asyncTask.execute((Void)null);
	}
	
	public static String[] getSum(final String fileName, final String alg, final byte[] salt) {

		// Returned unchanged on any failure, so callers write these placeholder texts into their
		// reports instead of a digest and size.
		String[] sum = {"sum unknown", "size unknown"};

		FileInputStream is = null;
		
		try 
		{	
			MessageDigest digester = MessageDigest.getInstance(alg);
			
			// The salt is fed in before the file bytes, so the result is the digest of salt
			// followed by file contents.
			if (salt != null) digester.update(salt);
			
	    	is = new FileInputStream(fileName);
	        byte[] bytes = new byte[10000];
	        long length = 0; 
	        int bytesRead = is.read(bytes);
	        
	        // read returns -1 at end of file; the loop also stops if a read returns 0.
	        while (bytesRead > 0) {

	            digester.update(bytes, 0, bytesRead);
	            length += bytesRead;   
	            
	            bytesRead = is.read(bytes);
	        }	
	        
	        // For SHA-1, raw has 20 bytes, so the format below becomes %1$040X and yields 40 hex
	        // digits; a digest whose first byte is 0x00 still keeps its leading zeros.
	        byte[] raw = digester.digest();

			// Formats the digest as an unsigned uppercase hex number padded with zeros to the
			// full digest width, two digits per digest byte.
			sum[0] = String.format("%1$0" + (raw.length * 2) + "X", new BigInteger(1, raw)); 
			// Counts only file bytes; the salt is not included in the reported size.
			sum[1] = Long.toString(length); 
		} 
		catch (Exception e) { Log.w(TAG, "getSum(" + alg + ") for file " + fileName + " Unable to open, returning null"); }
		finally  { try {is.close();} catch (Exception e2) {}}
		
		return sum; 
	}
	 
	public static JSONObject getPackageJson(String pkgName, ApplicationInfo app, PackageInfo pkg, String alg, byte[] saltPrepend) {
		
		JSONObject jpkg = new JSONObject();
		int tries = 0; 
		
		try {
			
			// Each round can fill one gap in the chain app to name, name to PackageInfo,
			// PackageInfo to app. Given only app, one round sets pkgName, then pkg, then leaves
			// app in place, and the loop ends. With all three null nothing changes, and the loop
			// runs its 10 rounds and stops.
			while ((pkgName == null || app == null || pkg == null) && tries++ < 10) {
				
				// if missing data, try to get it
				
				if (app != null && pkgName == null) {
					pkgName = app.packageName; 
				}
				if (pkgName != null && pkg == null) {
					
			        PackageManager packageManager = Manager.getInstance().getMainActivity().getPackageManager();
		            
		            // If the package is unknown, getPackageInfo throws into the outer catch and
		            // the method returns jpkg, still empty at this point.
		            pkg = packageManager.getPackageInfo(pkgName, 29023);
				}
				if (pkg != null && app == null) {
					
					app = pkg.applicationInfo;
		        }	
			}			
								
			// Written before the app details, so it is present even if a later step throws.
			jpkg.put("packageName", ""+pkgName);
			
			if (app != null) {
			
				jpkg.put("uid", app.uid);
				jpkg.put("file", app.sourceDir);	
				
				// calculate sum
				
				String[] sums = getSum(app.sourceDir, alg, saltPrepend); 
				
				jpkg.put("sum", sums[0]);
				jpkg.put("size", sums[1]);
				
				// Each shared library file is digested with the same algorithm and salt as the
				// package file.
				String[] sharedLibraries = app.sharedLibraryFiles; 
				
				if (sharedLibraries != null) {
					
					// report on each file, name, and sum 
					
					JSONArray shared = new JSONArray();
					for (String sharedLibraryFile : sharedLibraries) {
						
						JSONObject jshared = new JSONObject();
						jshared.put("file", sharedLibraryFile);

						sums = getSum(sharedLibraryFile, alg, saltPrepend); 

						jshared.put("sum", sums[0]);
						jshared.put("size", sums[1]);
						
						shared.put(jshared); 
					}

					jpkg.put("sharedLibraries", shared); 
				}	
			}
			
			if (pkg != null) {
				
				if (pkg.sharedUserId != null) jpkg.put("sharedUserId", pkg.sharedUserId);
				// Activity and receiver counts are stored as numbers, while service and provider
				// counts below are stored as strings.
				if (pkg.activities != null) jpkg.put("activity count", pkg.activities.length); 
				if (pkg.receivers != null) jpkg.put("receiver count", pkg.receivers.length); 
				if (pkg.services != null) jpkg.put("service count", ""+pkg.services.length);
				if (pkg.providers != null) jpkg.put("provider count", ""+pkg.providers.length);
		        
				// signature hash codes
	
	        	if (pkg.signatures != null) {
	        		
	        		JSONArray sigs = new JSONArray();
	        		for (Signature sig : pkg.signatures) {
	        			
	        			sigs.put(sig.hashCode());
	        		}
	        		jpkg.put("signatures", sigs);
	        	}
			}
			
		} catch (Exception ex)  		{			
			// The partially filled object is returned; fields added before the exception remain.
			Log.w(TAG, "getPackageJson EXCEPTION: ", ex);  
		}		

		return jpkg;
	}
	
	protected void executeBaselineScanCreateDatabaseFile()
	{		 
	    AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>()
	    {
	        @Override
	        protected Void doInBackground(Void... params)
	        {
        		Log.i(TAG, "SCAN_BASELINE_DBASE baseline package scan started at " + dateStarted); 

	        	if (Looper.myLooper() == null) Looper.prepare();
	            
	            // Fixed to SHA-1 with no salt, matching the sum_sha1 column of the script.
	            String alg = "SHA-1"; 
				int pkgsNum = 0, 
						pkgsFound = 0; 
				
				// Used as a set keyed by path, so a library shared by several packages gets only
				// one row.
				HashMap<String,String> sharedFiles = new HashMap<String,String>(); 

				String error = null; 
				BufferedWriter out = null; 				
				
	        	try
	        	{    	    	
        			// FileWriter truncates an existing file, so each run replaces the previous
        			// script.
        			File file = new File(getScanDirectory(), "baseline_mag_smc_packages.sql");
        			out = new BufferedWriter(new FileWriter(file));
				    // The script begins by dropping and recreating the table, so loading it
				    // replaces any earlier baseline.
				    out.write(databaseScriptStart);
				    out.newLine(); 
				    
					PackageManager pm = Manager.getInstance().getMainActivity().getPackageManager();			
					List<ApplicationInfo> packs = pm.getInstalledApplications(PackageManager.GET_META_DATA | PackageManager.GET_SHARED_LIBRARY_FILES);
					
					for(ApplicationInfo app : packs) { 
					
						// pkgsNum counts every installed application; pkgsFound counts only those
						// whose PackageInfo was returned.
						pkgsNum++; 
						
						String pkgName = app.packageName;

						String pkgLabel = ""; 
						
						try{
							// A failed label lookup leaves the label empty rather than stopping
							// the scan.
							CharSequence tmp = pm.getApplicationLabel(app);
							if (tmp != null) pkgLabel = tmp.toString(); 
						}
						catch(Exception noName) { 
							pkgLabel = ""; 
							Log.i(TAG, "No label for " + pkgName); 
						}
	      									
						String pkgSum = null, pkgSize = null; 
						// If the file cannot be read, the placeholder texts from getSum become
						// this row's sum and size.
						String[] sums = getSum(app.sourceDir, alg, null); 
						pkgSum = sums[0]; 
						pkgSize = sums[1]; 
						
						// shared libraries for this package
						String sharedLibs = ""; 

						
						if (app.sharedLibraryFiles != null) {
							
							StringBuffer sl = new StringBuffer(); 
							
							for (String sharedFile : app.sharedLibraryFiles) {
								
								sharedFiles.put(sharedFile, sharedFile); 
								sl.append(sharedFile).append(" ");
							}
							sharedLibs = sl.toString(); 
						}
						
						// default values
						String version = ""; 
						String sharedUserId = ""; 
						String updated = ""; 
						String permissions = ""; 
						String signaturesStr = ""; 
												
						// A lookup that throws lands in the outer catch, ending the loop; rows
						// already written stay in the file.
						PackageInfo pkg = pm.getPackageInfo(app.packageName, 20831);
						if (pkg != null) {
							
							pkgsFound++; 
		
							{
								// versionName and sharedUserId may be null; sqlEscape then writes
								// the text null into the row.
								version = pkg.versionName; 
								sharedUserId = pkg.sharedUserId; 
								updated = Long.toString(pkg.lastUpdateTime); 
	
								StringBuffer perms = new StringBuffer();
								String[] permissionList = pkg.requestedPermissions;
								
								if (permissionList != null) {
									
									// convert to string buffer
									for (String perm : permissionList) {										
										// Each permission is followed by ", ", so the stored list
										// ends with a trailing separator.
										perms.append(perm).append(", ");
									}
									
									permissions = perms.toString(); 
								}
	
				        	    if (pkg.signatures != null) {
				        	    	
				        		 	StringBuffer sigs = new StringBuffer();
				                	for (Signature sig : pkg.signatures) {
				                		sigs.append(Integer.toString(sig.hashCode())).append("; ");
				                	}         	
				                	signaturesStr= sigs.toString(); 
				        	    }
							}
						}
						
						// - save icon
						String icon_path = ""; 
						
						Drawable icon = pm.getApplicationIcon(app);
						if (icon != null) {
						
							// write to file with name. 
							
							String filename = "icon"; 
							if (app.packageName != null) filename += "_" + app.packageName;
							else filename += "_" + app.toString(); 					
								
							// The digest is part of the name, so for example a package file with a
							// different sum gets a separate icon file instead of overwriting the
							// old one.
							filename += "_" + pkgSum + ".jpg"; 
							
							File iconFile = new File(getScanDirectory(), filename);	
							
							// Only the bare file name is stored; the path stays empty if the icon
							// could not be written.
							if (writeDrawable(icon, Bitmap.CompressFormat.JPEG, iconFile)) icon_path = filename; 						
						}
						
						// Thirteen values in the column order of databaseScriptStart; the last
						// two, category and download_url, are left empty.
						String query = 
								"INSERT INTO " + "mag_smc_packages" + " " + 
								"values (" + 
								"\"" + sqlEscape(pkgName) + "\", " + 
								"\"" + sqlEscape(pkgSum) + "\", " + 
								"\"" + sqlEscape(pkgLabel) + "\", " + 
								"\"" + sqlEscape(version) + "\", " + 
								"\"" + sqlEscape(icon_path) + "\", " + 
								"\"" + sqlEscape(sharedUserId) + "\", " +  
								"\"" + sqlEscape(permissions) + "\", " + 
								"\"" + sqlEscape(pkgSize) + "\", " +   
								"\"" + sqlEscape(updated) + "\", " + 
								"\"" + sqlEscape(sharedLibs) + "\", " + 
								"\"" + sqlEscape(signaturesStr) + "\", " + 
								"\"" + "" + "\", " + 
								"\"" + "" + "\");"; 
							
						out.write(query);
						out.newLine(); 				
				    }
					
					// separately, go through and create database commands for shared files

					Set<String> shared = sharedFiles.keySet(); 
					for (String sharedFileName : shared) {
						
						// A path with its only slash at index 0, such as "/lib.jar", is not
						// shortened because index must be greater than 0.
						int index = sharedFileName.lastIndexOf("/"); 
						String shortSharedFileName = null; 
						if (index > 0) shortSharedFileName = sharedFileName.substring(index+1); 
						else shortSharedFileName = sharedFileName; 
						
						String[] sums = getSum(sharedFileName, alg, null); 
						String sum = sums[0]; 
						String size = sums[1]; 

						// Library rows use the full path as package_name and name only four
						// columns; the others take their table defaults.
						String query = 
								"INSERT INTO " + "mag_smc_packages " +
								"(package_name, sum_sha1, label, file_size)" + " " + 
								"values (" + 
								"\"" + sqlEscape(sharedFileName) + "\", " +  
								"\"" + sqlEscape(sum) + "\", " +
								"\"" + sqlEscape(shortSharedFileName) + "\", " +
								"\"" + sqlEscape(size) + "\");"; 
							
						out.write(query);
						out.newLine(); 				
					}						
					
				} 
	        	catch (Exception ex) {	     
	        		
	        		Log.w(TAG, "SCAN_BASELINE_DBASE EXCEPTION: ", ex); 
					error = "Problem scanning files: " + ex.toString(); 
	        	}
	        	finally {
	        		
	        		try {
		    			// close it
						out.close(); 
		    			out = null; 
	        		}
	        		catch(Exception ex) { Log.w(TAG, "SCAN_BASELINE_DBASE problem closing file: " + ex); }
	        	}
	        	
	            dateEnded = Manager.getDate(System.currentTimeMillis()); 
				// Always posted with status "success"; any failure is carried only in the error
				// text, together with both package counts.
				Commands.getInstance().postResponse(responseUrl, commands[0], action, "success", error, null, null, 
						"dateStarted", dateStarted, "dateEnded", dateEnded, "applications", Integer.toString(pkgsNum), 
						"packages", Integer.toString(pkgsFound));
				Commands.getInstance().setComplete(commands[0]);
				Log.i(TAG, "SCAN_BASELINE_DBASE baseline package scan ended at " + dateEnded); 
	            
	            return null;
	        }            
	    };
	    asyncTask.execute((Void)null);
	}	
	
	// escape backslashes and double quotes for use inside a double-quoted SQL string
	protected static String sqlEscape(String value) {
		
		// A null value becomes the bare text null, which the surrounding quotes turn into the
		// string "null" in the script.
		if (value == null) return "null"; 
		// Backslashes are doubled before quotes are escaped, so for example a"b\ becomes a\"b\\
		// and the added backslash is not doubled again.
		return value.replace("\\", "\\\\").replace("\"", "\\\""); 
	}
		
	protected File scanDirectory = null;
	
	/**
	 * Backtick quoting and the ENGINE clause are MySQL syntax; the key on package_name and
	 * sum_sha1 allows several rows per package if their sums differ.
	 */
	protected static String databaseScriptStart = 
	"DROP TABLE IF EXISTS `mag_smc_packages`; " + "\n" +  
	"CREATE TABLE `mag_smc_packages` ( " + "\n" + 
	"  `package_name` varchar(128) NOT NULL, " + "\n" + 
	"  `sum_sha1` varchar(128) NOT NULL, " + "\n" + 
	"  `label` varchar(128) DEFAULT \"\", " + "\n" + 
	"  `version` varchar(128) DEFAULT \"\", " + "\n" + 
	"  `icon_filename` varchar(128) DEFAULT \"\", " + "\n" + 
	"  `shared_userid` varchar(128) DEFAULT \"\", " + "\n" + 
	"  `permissions` longtext DEFAULT \"\", " + "\n" + 
	"  `file_size` varchar(128) DEFAULT \"\", " + "\n" + 
	"  `last_updated` varchar(128) DEFAULT \"\", " + "\n" + 
	"  `shared_libs` varchar(128) DEFAULT \"\", " + "\n" + 
	"  `signatures` varchar(128) DEFAULT \"\", " + "\n" + 
	"  `category` varchar(128) DEFAULT \"\", " + "\n" + 
	"  `download_url` varchar(256) DEFAULT \"\", " + "\n" + 
	"  PRIMARY KEY (`package_name`,`sum_sha1`) " + "\n" + 
	") ENGINE=InnoDB DEFAULT CHARSET=utf8; " + "\n" + "\n";
	      	  
	/**
	 * Rebuilds the path on each call as external storage/Android/data/<package name>/scan; the
	 * mkdirs result is not checked, so the directory is returned even if it could not be created.
	 */
	public File getScanDirectory() {
		
		try {
			scanDirectory = new File(Environment.getExternalStorageDirectory(), "Android/data");
			scanDirectory = new File(scanDirectory, Manager.getInstance().getMainActivity().getPackageName());
			scanDirectory = new File(scanDirectory, "scan");
			scanDirectory.mkdirs(); 
		}
		catch(Exception ex) {
				Log.w(TAG, "Unable to create scan directory " + scanDirectory + ": " + ex); 
		}
		
		return scanDirectory;
	}
	
	/**
	 * success is set once compress has been called, whatever compress itself returns; the JPEG
	 * quality is 90.
	 */
	protected boolean writeDrawable(Drawable drawable, Bitmap.CompressFormat compressFormat, File file) {
		
		// write bitmap of drawable to file
		
		boolean success = false; 
		FileOutputStream out = null;
		
	    try
	    {	    
	    	Bitmap bitmap = drawableToBitmap(drawable);
	    	if (bitmap != null) {

	    		out = new FileOutputStream(file);
	    		bitmap.compress(compressFormat, 90, out);
	    		success = true;
	    	}	    	
	    }
	    catch (Exception ex) { Log.w(TAG, "writeDrawable Exception writing bitmap to file: ", ex); }
	    
	    finally
	    {
	       if (out != null) {
	           try { out.close(); } 
	           catch (Exception e) { Log.w(TAG, "writeDrawable Exception: ", e); }
	       }
	    }

	    return success;
	}
	
	/**
	 * A BitmapDrawable yields its own bitmap; any other drawable is drawn into a new ARGB bitmap
	 * at its intrinsic size, with a minimum of 1 pixel for drawables that report -1 or 0.
	 */
	public static Bitmap drawableToBitmap (Drawable drawable) {
        
		Bitmap bitmap = null; 

        try {
        	if (drawable instanceof BitmapDrawable) 
        		bitmap = ((BitmapDrawable)drawable).getBitmap();
            else {
            	
                int width = drawable.getIntrinsicWidth();
                width = width > 0 ? width : 1;
                int height = drawable.getIntrinsicHeight();
                height = height > 0 ? height : 1;
            
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);                	
            }
        }
        catch(Exception ex) {
        	
            // Returns null on failure, which makes writeDrawable report false and leave the icon
            // path empty.
            Log.w(TAG, "drawableToBitmap Unable to create Bitmap out of Drawable: ", ex);
        }

        return bitmap;
    }
}
