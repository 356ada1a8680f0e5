/*
 * Runs a package-integrity challenge in two halves that pass request data to each other through a
 * contact whose display name is "Smc Controller". Outside a Knox container, start takes the
 * package name, secret, salt and algorithm from the command bundle, writes them into the contact's
 * phonetic name fields, then launches that package inside the chosen container. Inside the
 * container, start reads the contact back, parses its underscore-separated string, deletes it, and
 * scans every installed package on a background task, hashing each APK and shared library with the
 * salted digest and posting the collected results. The request values live in static fields shared
 * by both halves and the background task, so start must fill them before executePackageScan or
 * endTimeout read them.
 */
package com.dalretec.msso.smc.knox;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.Base64;
import android.util.Log;

import com.dalretec.msso.smc.CommandConfig;
import com.dalretec.msso.smc.Commands;
import com.dalretec.msso.smc.ICmdHandler;
import com.dalretec.msso.smc.Manager;
import com.sec.enterprise.knox.ContainerApplicationPolicy;
import com.sec.enterprise.knox.EnterpriseContainerManager;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.container.KnoxContainerManager;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Command handler for client package integrity as required by the Knox Challenge/Response as used
 * by Knox Integrity.
 */
public class KnoxPkgIntegrityCmdHandler implements ICmdHandler {

    /**
     * Single shared instance handed out by getInstance; the constructor is protected, so callers
     * outside the package and its subclasses go through it.
     */
    protected static KnoxPkgIntegrityCmdHandler instance = new KnoxPkgIntegrityCmdHandler();

    protected static String TAG = "SMC KnoxPkgInt";

    /**
     * Values of the current request, shared by start, the contact helpers and the scan task; being
     * static, they keep the previous request's values until something overwrites them.
     */
    protected static String responseUrl = null;
    protected static String pkgName = null;

    /**
     * Falls back to MD5 when the contact carries no usable name; outside the container start
     * overwrites it with the bundle value, which may be null.
     */
    protected static String algorithm = "MD5";
    protected static String saltStr = null;
    /**
     * Decoded bytes of saltStr, set only by searchForContact; null makes getSum digest the file
     * with no prefix.
     */
    protected static byte[] salt = null;
    protected static String secret = null;

    /**
     * Timestamps of the most recent scan, written by the background task; "<never>" until one has
     * run.
     */
    protected static String dateStarted = "<never>";
    protected static String dateEnded = "<never>";

    /**
     * commands[0] is the name used when posting scan results, reporting a timeout and marking the
     * command complete.
     */
    protected String[] commands = CommandConfig.MSSO_SMC_CMDS_PKGKNOX;
    protected String[] commandValues = CommandConfig.MSSO_SMC_CMDS_PKGKNOX_VALUES;
    protected String[] parameters = CommandConfig.MSSO_SMC_CMDS_PKGKNOX_PARAMS;
    protected String[] commandDependencies = {"msso-smc-admin",
                                              "msso-smc-ent-lic",
                                              "msso-smc-knox-lic",
                                              "msso-smc-knox"};
    protected String[] classes = new String[]{"com.sec.enterprise.knox.EnterpriseKnoxManager"};
    protected String[] intents = new String[]{};

    /**
     * Container picked for the last request made outside a container; -1 until start resolves one.
     */
    protected int containerId = -1;

    protected KnoxPkgIntegrityCmdHandler() { }

    public static KnoxPkgIntegrityCmdHandler getInstance() {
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
        // Sixty seconds, expressed in milliseconds.
        return 60 * 1000;
    }

    @Override
    public boolean start(String requestId, HashMap<String, String> cmdBundle) {

        // Becomes true only inside the container after the contact was found, meaning a scan is
        // now running and will post its own result later; requests made outside a container post
        // immediately and return false.
        boolean anstscState = false;

        //
        // Inside the Knox container the request details are passed in through the contact.
        //

        if(Manager.getInstance().isInKnoxContainer()) {
            // Null means a matching contact was read, even if its string lacked some fields; those
            // fields then stay null and algorithm becomes MD5.
            String errorString = searchForContact();
            if (errorString == null) {
                anstscState = true;
                // The scan runs asynchronously and reads the static fields that searchForContact
                // has just filled.
                executePackageScan();

                // The parsed values are already held in the static fields, so removing the contact
                // here loses nothing; the scan task deletes again before it posts.
                deletePreviousContacts();
            } else {
                // responseUrl here is whatever the static field holds, because searchForContact
                // clears it only after reading a matching row's phonetic_name column; when no
                // contact is found it still has the last request's value.
                Commands.getInstance().postResponse(responseUrl, requestId, cmdBundle.get(requestId), "fail",
                        errorString, null, null,
                        "info", "App is running in Knox container, expected shared info from Smc Controller");
            }
        } else {   // operating in normal android env
            responseUrl = cmdBundle.get("msso-smc-ssg-resp");
            // delete any previous contacts first
            String info = deletePreviousContacts(); 

            containerId = KnoxContainerCmdHandler.getInstance().getContainerId(cmdBundle);

            boolean containerExists = KnoxContainerCmdHandler.getInstance().containerExists(containerId);
            String errString = null;
            String errString2 = null;

            if(containerExists) {
                // These bundle values overwrite the static fields only when the container exists;
                // otherwise the previous request's values stay in place and are echoed in the
                // response.
                pkgName = cmdBundle.get(CommandConfig.MSSO_SMC_CMDS_PKGKNOX[0]);
                secret = cmdBundle.get(CommandConfig.MSSO_SMC_CMDS_PKGKNOX_PARAMS[2]);
                saltStr = cmdBundle.get(CommandConfig.MSSO_SMC_CMDS_PKGKNOX_PARAMS[3]);
                // May be null if the bundle lacks it; createContact then leaves out the alg pair
                // and the container side defaults to MD5.
                algorithm = cmdBundle.get(CommandConfig.MSSO_SMC_CMDS_PKGKNOX_PARAMS[4]);


                // The contact is written before the app is launched so the data is in place when
                // the container side looks for it.
                errString = createContact();
                if(errString == null) {
                    errString = startApp(containerId, pkgName);

                    //
                    // If the app was started okay, on MDM 1.x also open the Knox Container
                    // for the benefit of the user.
                    //

                    if (errString == null) {
                        // Only API major version 1 also opens the container app; on other versions
                        // errString2 records a note, which never changes status because only
                        // errString decides it.
                        if(Manager.getApiVersionMajor() == 1) {
                            errString = startApp("com.sec.knox.app.container");
                        } else {
                            errString2 = "Unable to automatically open Knox Container on " + Manager.getApiVersionString();
                        }
                    }
                }
            } else {
                errString = "No container to send challenge, container " + containerId + " does not exist";
            }

            if(errString != null) {
                // Any failure removes the contact just created; info then holds this second
                // delete's result instead of the first one.
                info = deletePreviousContacts();  // delete any previously created
            }

            String status = "success";

            if(errString != null) {
                status = "fail";
            }

            // The placeholders are written into the static fields themselves, so they persist
            // until the next request overwrites them.
            if(secret == null) secret = "<none>";
            if(saltStr == null) saltStr = "<none>";

            String deleteReply = info;
            
            // Echoes the request parameters, the contact delete result, and under "startKnox" the
            // note about opening the container.
            Commands.getInstance().postResponse(responseUrl, requestId, cmdBundle.get(requestId), status,
                    errString, null, null,
                    "request", pkgName,
                    CommandConfig.MSSO_SMC_CMDS_PKGKNOX_PARAMS[1], Integer.toString(containerId),
                    CommandConfig.MSSO_SMC_CMDS_PKGKNOX_PARAMS[2], secret,
                    CommandConfig.MSSO_SMC_CMDS_PKGKNOX_PARAMS[3], saltStr,
                    CommandConfig.MSSO_SMC_CMDS_PKGKNOX_PARAMS[4], algorithm,
                    "deleteContact", deleteReply,
                    "startKnox", errString2);

        }

        
        return anstscState;
    }

    @Override
    public String parseIntent(Intent intent) {
        return null;
    }

    @Override
    public void endTimeout() {
        // Uses the same identifying arguments as the scan task's result post, commands[0] and
        // pkgName, so a timeout and a late result refer to the request in the same way.
        Commands.getInstance().postResponse(responseUrl, CommandConfig.MSSO_SMC_CMDS_PKGKNOX[0],
                pkgName, "fail", "timeout", null, null);
    }

    @Override
    public JSONObject getStatusDescription() {
        return null;
    }

    /**
     * Queries Data rows with display name 'Smc Controller' and parses the phonetic_name column of
     * the first row only into the static fields; further rows are merely counted for the log.
     * Returns null on success, or an error message when no row matches or any exception occurs.
     */
    public String searchForContact() {
        String response = null;
        int matches = 0;

        try {
            ContentResolver cr = Manager.getInstance().getMainActivity().getContentResolver();
            Cursor cursor = cr.query(ContactsContract.Data.CONTENT_URI,
                                     null,
                                     "DISPLAY_NAME='Smc Controller'",
                                     null,
                                     null);

            if(cursor.moveToFirst()) {
                matches = 1;
                Log.i(TAG,"searchForContact got an item");

                String[] columns = cursor.getColumnNames();
                if(columns != null) {
                    Log.i(TAG,"searchForContact got " + columns.length + " columns");
                    for (int i = 0; i < columns.length; i++) {
                        if ("phonetic_name".equals(columns[i])) {
                            String data = cursor.getString(i);
                            Log.i(TAG,"Contact phonetic string length: " + (data == null ? 0 : data.length()));

                            // Clearing all fields first stops an earlier request's values from
                            // surviving when this string omits a key.
                            responseUrl = null;
                            pkgName = null;
                            algorithm = null;
                            saltStr = null;
                            secret = null;

                            if (data != null) {
                                // a data structure is encoded in this string,
                                // parse it to get the values
                                // Items separated by underscores
                                // pkgName_<package>_resp_<url>_alg_<algorithm>_salt_<salt>_secret_<secret>

                                String[] items = data.split("_");
                                System.out.println("  num items: " + items.length);

                                // A string of just one pair, such as "pkgName_x", splits into two
                                // items and so is not parsed at all, leaving every value null.
                                if (items.length > 2) { // must have at least 3 items
                                    // j + 1 < items.length guarantees a value exists for each key
                                    // read.
                                    for (int j = 0; j + 1 < items.length; j++) {
                                        String key = items[j];
                                        String value = items[j + 1];
                                        // a value may itself contain underscores, so join
                                        // following items up to the next item name
                                        while (j + 2 < items.length && !isItemName(items[j + 2])) {
                                            value += "_" + items[j + 2];
                                            j++;
                                        }
                                        if ("resp".equals(key)) {
                                            responseUrl = value;
                                        } else if ("pkgName".equals(key)) {
                                            pkgName = value;
                                        } else if ("alg".equals(key)) {
                                            algorithm = value;
                                        } else if ("salt".equals(key)) {
                                            saltStr = value;
                                        } else if ("secret".equals(key)) {
                                            secret = value;
                                        }
                                        // all data elements are 2 elements, an item and the value,
                                        // so skip index to item name
                                        j++;
                                    }
                                }

                            }

                            if (algorithm == null) {
                                algorithm = "MD5";
                            }

                            // Any other name also becomes MD5, so getSum only ever receives one of
                            // these three digest names on this path.
                            if (!algorithm.equals("MD5") && !algorithm.equals("SHA-1") && !algorithm.equals("SHA-256")) {
                                algorithm = "MD5";
                            }

                            Log.i(TAG, "Results: " + responseUrl + ", " + pkgName + ", " + algorithm +
                                    ", " + saltStr);

                            if (saltStr != null && saltStr.length() > 0) {
                                // Base64.decode throws IllegalArgumentException on malformed
                                // input, which the outer catch turns into an error response after
                                // the other fields have been set.
                                salt = Base64.decode(saltStr, Base64.DEFAULT);
                            } else {
                                salt = null;
                            }
                        }
                    }
                }

                // Remaining rows are only counted so the log shows whether duplicates exist.
                while(cursor.moveToNext()) {
                    matches++;
                    Log.i(TAG,"searchForContact got ANOTHER ITEM");
                }
            } else {
                response = "Contact 'Smc Controller' Not Found";
            }

            Log.i(TAG,"searchForContact got " + matches + " num items");
            cursor.close();
        } catch (Exception e) {
            response = "Exception searching for 'Smc Controller': " + e;
            Log.w(TAG, "searchForContact Exception: ", e);
        }

        return response;
    }

    /**
     * Item names recognised in the encoded string; they must match the keys createContact writes.
     */
    private static boolean isItemName(String s) {
        return "resp".equals(s) || "pkgName".equals(s) || "alg".equals(s)
                || "salt".equals(s) || "secret".equals(s);
    }

    /**
     * Deletes every Data row named 'Smc Controller'; the number removed is only logged, and the
     * return is null on success or a message on exception.
     */
    protected String deletePreviousContacts() {
        String response = null;

        try {
            int count = Manager.getInstance().getMainActivity().getContentResolver().delete(ContactsContract.Data.CONTENT_URI,
                    "DISPLAY_NAME='Smc Controller'", null);
            Log.i(TAG, "Deleted " + count + " 'Smc Controller' contacts");
        } catch (Exception e) {
            Log.i(TAG, "Exception deleting 'Smc Controller' contacts," + e);
            response = "Exception deleting 'Smc Controller' contacts: " + e;
        }

        return response;
    }

    /**
     * Writes the request as two contacts, each a raw contact plus a structured name row. Only a
     * failure of the first insert is returned; the second one's failure is only logged.
     */
    protected String createContact() {
        String response = null;

        // Create a contact

        try {
            if(pkgName == null) {
                // Returning here leaves the method, so the second contact is not written either.
                return "Missing package name, not creating data element to pass to container";
            }

            // Pass the values through the phonetic name of the contact

            StringBuffer notBld = new StringBuffer();
            notBld.append("pkgName_");
            notBld.append(pkgName);

            // Null fields are left out entirely, so the reader keeps them null, apart from
            // algorithm, which it defaults to MD5.
            if(responseUrl != null) {
                notBld.append("_resp_");
                notBld.append(responseUrl);
            }

            if(algorithm != null) {
                notBld.append("_alg_");
                notBld.append(algorithm);
            }

            if(saltStr != null) {
                notBld.append("_salt_");
                notBld.append(saltStr);
            }

            if(secret != null) {
                notBld.append("_secret_");
                notBld.append(secret);
            }

            ArrayList<ContentProviderOperation> addToList = new ArrayList<ContentProviderOperation>();

            addToList.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                    .build());

            // withValueBackReference fills RAW_CONTACT_ID from the result of operation 0, the raw
            // contact insert above, which is why both operations must go in the same batch and in
            // this order.
            addToList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, "Smc Controller")
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME, notBld.toString())
                    .build());

            Manager.getInstance().getMainActivity().getContentResolver().applyBatch(ContactsContract.AUTHORITY, addToList);

            Log.i(TAG, "Inserted contact 'Smc Controller' for " + pkgName);
        } catch (Exception e) {
            response = "Exception inderting contact 'Smc Controller': " + e;
            Log.w(TAG, "Exception inserting contact 'Smc Controller' for " + pkgName + " salt " + salt + " alg " + algorithm, e);
        }
        
        // Also create a second contact holding the values in separate fields

        try {
            // This second contact holds responseUrl, pkgName and secret in separate phonetic
            // fields; salt and algorithm are not stored in it.
            ArrayList<ContentProviderOperation> addToList = new ArrayList<ContentProviderOperation>();

            addToList.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                    .build());

            addToList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, "Smc Controller")
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, responseUrl)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME, pkgName)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME, secret)
                    .build());

            Manager.getInstance().getMainActivity().getContentResolver().applyBatch(ContactsContract.AUTHORITY, addToList);

            Log.i(TAG, "Inserted 2 contact 'Smc Controller' for " + pkgName +
                    " salt " + salt + " alg " + algorithm);
        } catch (Exception e) {
            Log.w(TAG, "Exception 2 inserting contact 'Smc Controller' for " + pkgName +
                    " salt " + salt + " alg " + algorithm, e);
        }


        return response;
    }

    /**
     * Gathers per-package data on an AsyncTask worker thread, then from that same thread deletes
     * the contact, posts the results and marks commands[0] complete.
     */
    public void executePackageScan() {

        // Scan the installed packages in the background
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... arg0) {
                dateStarted = Manager.getDate(System.currentTimeMillis());
                Log.i(TAG, "package scan started at " + dateStarted);

                // Gives the worker thread a Looper if it has none, so code run on it that requires
                // one finds it.
                if(Looper.myLooper() == null) Looper.prepare();

                // If an exception stops gathering partway, this partly filled object is still
                // posted with status success.
                final JSONObject data = new JSONObject();

                try {

                    data.put("request", pkgName);

                    if(saltStr != null)
                        data.put("salt", saltStr);

                    data.put("alg", algorithm);

                    if(secret != null)
                        data.put("secret", secret);
                    else
                        data.put("secret", "<none>");

                    PackageManager pm = Manager.getInstance().getMainActivity().getPackageManager();
                    // The flags ask for the component arrays and signatures read below; without
                    // GET_SIGNATURES pi.signatures would be null.
                    List<PackageInfo> pckgs = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES |
                            PackageManager.GET_RECEIVERS |
                            PackageManager.GET_SERVICES |
                            PackageManager.GET_PROVIDERS |
                            PackageManager.GET_GIDS |
                            PackageManager.GET_SIGNATURES);

                    JSONArray pkgData = new JSONArray();
                    // Each package has its own try, so one failure does not stop the scan; a
                    // package whose JSONObject already exists is kept with an "error" entry.
                    for(PackageInfo pi : pckgs) {
                        JSONObject pkg = null;

                        try {
                            // the extracted fields are split between PackageInfo
                            // and its ApplicationInfo (pi.applicationInfo)

                            if(pi.applicationInfo != null) {

                                pkg = new JSONObject();

                                pkg.put("packageName", pi.packageName+"");
                                if(pi.applicationInfo.packageName != null)
                                    pkg.put("app.packageName", pi.applicationInfo.packageName+"");
                                if(pi.applicationInfo.name != null)
                                    pkg.put("app.name", pi.applicationInfo.name+"");
                                pkg.put("uid", Integer.toString(pi.applicationInfo.uid));
                                pkg.put("file", pi.applicationInfo.sourceDir);
                                // getSum returns placeholder strings on failure, so "sum" and
                                // "size" are always present.
                                String[] fileResult = getSum(pi.applicationInfo.sourceDir, algorithm, salt);
                                pkg.put("sum", fileResult[0]);
                                pkg.put("size", fileResult[1]);

                                // Each shared library file is hashed with the same algorithm and
                                // salt as the APK.
                                String[] sharedLibraries = pi.applicationInfo.sharedLibraryFiles;
                                if(sharedLibraries != null) {
                                    JSONArray slibs = new JSONArray();
                                    for(String s : sharedLibraries) {
                                        JSONObject sharedLib = new JSONObject();
                                        sharedLib.put("file", s);
                                        fileResult = getSum(s, algorithm, salt);
                                        sharedLib.put("sum", fileResult[0]);
                                        sharedLib.put("size", fileResult[1]);
                                        slibs.put(sharedLib);
                                    }
                                    pkg.put("sharedLibraries", slibs);
                                }
                            }

                            if(pi.sharedUserId != null) {
                                pkg.put("sharedUserId", pi.sharedUserId);
                            }

                            if(pi.activities != null) {
                                pkg.put("activity count", "" + pi.activities.length);
                            }

                            if(pi.receivers != null) {
                                pkg.put("receiver count", "" + pi.receivers.length);
                            }

                            if(pi.services != null) {
                                pkg.put("service count", "" + pi.services.length);
                            }

                            if(pi.providers != null) {
                                pkg.put("provider count", "" + pi.providers.length);
                            }

                            if(pi.signatures != null) {
                                JSONArray sigArray = new JSONArray();
                                for(Signature s : pi.signatures) {
                                    // Only each signature's hashCode is recorded, not its bytes.
                                    sigArray.put(s.hashCode());
                                }

                                pkg.put("signatures", sigArray);
                            }
                        } catch (Exception e) {
                            if(pkg != null)
                                pkg.put("error", e.toString());

                            Log.w(TAG, "package scan EXCEPTION: ", e);
                        }

                        if(pkg != null)
                            pkgData.put(pkg);
                    }
                    data.put("packages", pkgData);

                } catch (Exception e) {
                    Log.w(TAG, "package scan EXCEPTION gathering results: ", e);
                }

                // The contact is deleted again before posting; a failure here only goes into the
                // "info" field.
                String infoStr = deletePreviousContacts();
                
                if(infoStr != null) {
                    Log.w(TAG, "Unable to delete 'Smc Controller' contact: " + infoStr);
                } else {
                    infoStr = "";
                }

                dateEnded = Manager.getDate(System.currentTimeMillis());

                Commands.getInstance().postResponse(responseUrl, commands[0], pkgName,
                        "success", null, "results", data,
                        "dateStarted", dateStarted,
                        "dateEnded", dateEnded,
                        "info", infoStr);

                // Marked complete only after the results post, on the worker thread.
                Commands.getInstance().setComplete(commands[0]);

                Log.i(TAG, "package scan ended at " + dateEnded);

                return null;
            }

        }.execute((Void) null);
    }

    /**
     * Calculate the digest and size of a file, using the given algorithm and optional salt.
     *
     * @return the digest as hex and the size
     */
    public static String[] getSum(String path, String type, byte[] salt) {
        // These placeholders are returned unchanged when the digest name is unknown or the file
        // cannot be read.
        String[] response = new String[]{"sum unknown", "size unknown"};
        FileInputStream inStream = null;

        try {
            MessageDigest checksum = MessageDigest.getInstance(type);

            // Feeding the salt first makes the result the digest of the salt bytes followed by the
            // file bytes.
            if(salt != null) checksum.update(salt);

            // Read the file and feed it to the digest
            inStream = new FileInputStream(path);
            byte[] buf = new byte[10000];
            int len;
            long size = 0L;
            // read returns -1 at end of file, so the loop stops there; size counts exactly the
            // bytes fed to the digest.
            while( ( len = inStream.read( buf ) ) > 0 ) {
                checksum.update(buf, 0, len);
                size += len;
            }

            byte[] digest = checksum.digest();
            // BigInteger(1, digest) treats the bytes as positive and the width pads with zeros to
            // two hex digits per byte, so an MD5 result whose first byte is 0x0A still prints as
            // 32 uppercase characters starting "0A".
            response[0] = String.format("%1$0" + (digest.length * 2) + "X", new BigInteger(1, digest));
            response[1] = Long.toString(size);
        } catch (Exception e) {
            Log.w(TAG, "getSum(" + type + ") for file " + path + " Unable to open, returning null");
        } finally {
            try { inStream.close(); } catch (Exception ee) { }
        }

        return response;
    }

    /**
     * Returns null once the package is confirmed installed in the container and started through
     * the manager for the running API version, or otherwise a message saying which step failed.
     */
    protected String startApp(int containerId, String pkgName) {
        int match = 0;
        String resp = null;

        //
        // Check that the package is installed in the container first, starting a package
        // that is not installed does not fail in a reliable way.
        //

        String[] pkgList = KnoxContainerCmdHandler.getInstance().getInstalledPackageList(containerId);
        for(String s : pkgList) {
            // The break stops at the first match, so match is only ever 0 or 1.
            if(s.equals(pkgName)) {
                match++;
                break;
            }
        }

        if(match == 0) {
            resp = "Failed to start container app " + pkgName + ", app not installed in container " + containerId;
        } else {
            try {
                EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();

                if (ekm != null) {
                    // API major version 2 and above use KnoxContainerManager; anything lower goes
                    // through EnterpriseContainerManager and its ContainerApplicationPolicy.
                    if (Manager.getApiVersionMajor() >= 2) {
                        // MDM 2.x

                        KnoxContainerManager cm = ekm.getKnoxContainerManager(Manager.getInstance().getMainActivity(), containerId);

                        if (cm != null) {
                            boolean status = cm.getApplicationPolicy().startApp(pkgName, null);

                            if (!status) {
                                resp = "Failed to start container app " + pkgName + " in container " + containerId;
                            }
                        } else {
                            resp = "Failed to start container app " + pkgName + ", no manager for container " + containerId;
                        }
                    } else {
                        // MDM 1.x
                        
                        EnterpriseContainerManager ecm = ekm.getEnterpriseContainerManager(containerId);
                        if (ecm != null) {
                            ContainerApplicationPolicy cap = ecm.getContainerApplicationPolicy();
                            if (cap != null) {
                                boolean status = cap.startApp(pkgName, null);
                                if (!status) {
                                    resp = "Failed to start container app " + pkgName;
                                }
                            } else {
                                resp = "Failed to start container app " + pkgName + ", no container app policy for " + containerId;
                            }
                        } else {
                            resp = "Failed to start container app " + pkgName + ", no container manager for " +  containerId;
                        }
                    }
                } else {
                    resp = "Failed to start container app " + pkgName + ", no enterprise knox mgr for " + containerId;
                }
            } catch (Exception e) {
                resp = "Failed to start container app " + pkgName + " for container " + containerId + ": " + e;
            }

            // The result is only logged; the caller decides what to do with the message.
            if(resp == null) {
                Log.i(TAG, "Started app " + pkgName + " in container " + containerId);
            } else {
                Log.i(TAG, resp);
            }
        }

        return resp;
    }

    /**
     * Launches a package outside the container through its launcher intent, returning null on
     * success or a message.
     */
    public String startApp(String pkgName) {
        String response = null;
        try {
            PackageManager appMgr = Manager.getInstance().getMainActivity().getPackageManager();

            Intent intent = appMgr.getLaunchIntentForPackage(pkgName);

            // getLaunchIntentForPackage returns null when the package has no launcher activity or
            // is not installed.
            if(intent != null) {
                // FLAG_ACTIVITY_NEW_TASK makes the launched activity start in a task of its own.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Manager.getInstance().getMainActivity().startActivity(intent);
            } else {
                response = "startApp unable to create intent";
            }

        } catch (Exception e) {
            response = "startApp " + pkgName + " EXCEPTION: " + e;
        }

        if(response == null) {
            Log.i(TAG, "Started application " + pkgName);
        } else {
            Log.i(TAG, response);
        }

        return response;
    }
}
