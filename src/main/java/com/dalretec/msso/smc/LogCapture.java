/*
 * Dumps the current logcat buffer into a text file on external storage. writeLogToFile is the
 * entry point: it builds the directory with getLogDirectory, reads the log with getLogAsString,
 * and passes both to writeStringToFile. Each step catches its own failures and logs a warning
 * instead of throwing. One shared instance is created eagerly and returned by getInstance. The
 * directory path needs Manager to already hold a main activity.
 */
package com.dalretec.msso.smc;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * Handles retrieval and output of log information.
 *
 */
public class LogCapture {

    protected static String TAG = "SMC Log";

    protected static String logDirectory = "Android/data";        // location of log files in device memory
    protected static String logSubdirectory = "logs";           // subdirectory for log files
    protected static String logfilePrefix = "logfile_";         // prefix for log file names
    /**
     * Created when the class loads, so getInstance never returns null and needs no locking.
     */
    protected static LogCapture instance = new LogCapture();

    /**
     * Singleton, use getInstance() to obtain instance.
     */
    protected LogCapture() {
    }

    public static LogCapture getInstance() {
        return instance;
    }

    /**
     * Writes log to phone memory as .txt files.
     *
     */
    public void writeLogToFile() {
        try {
            File dir = getLogDirectory();
            // The name carries the current epoch milliseconds, e.g. logfile_1234.txt for a clock
            // value of 1234, so calls made within the same millisecond target the same name.
            File file = new File(dir, logfilePrefix + System.currentTimeMillis() + ".txt");
            // A null result from a failed logcat read is passed on; writeStringToFile then writes
            // nothing and returns false, and that result is not checked here.
            String str = getLogAsString();
            writeStringToFile(str, file);
        } catch (Exception ex) {
            Log.w(TAG, "Error writing log to phone memory: " + ex);
        }
    }

    /**
     * Return contents of log as String.
     *
     * @return          log contents, or null on failure
     */
    public String getLogAsString() {
        String str = null;
        try {
            // The -d flag makes logcat print the buffered log and exit, so the read loop below
            // ends at end of stream instead of waiting for new entries.
            Process logProcess = Runtime.getRuntime().exec("logcat -d");
            BufferedReader bufferedReader = new BufferedReader(
                new InputStreamReader(logProcess.getInputStream()));

            StringBuilder log = new StringBuilder();
            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                // readLine strips line terminators, so each line gets a newline added back.
                log.append(line).append("\n");
            }
            Log.w(TAG, "Read log to string");
            str = new String(log.toString());
        } catch (Throwable th) {
            Log.w(TAG, "Exception getting log cat, ", th);
            str = null;
        }
        return str;
    }

    /**
     * Writes a string to a file.
     *
     * @param str       text to write
     * @param file      destination file
     * @return          true if written
     */
    public boolean writeStringToFile(String str, File file) {
        boolean res = false;

        try {
            // If either argument is null, the method logs a warning and returns false without
            // touching the filesystem.
            if (str == null  || file == null) {
                Log.w(TAG, "Cannot write log, string " + str + " and file " + file);
            }
            else {
                // FileOutputStream truncates any existing file with this name, and the writer uses
                // the platform default charset.
                FileOutputStream os = new FileOutputStream(file);
                OutputStreamWriter osw = new OutputStreamWriter(os);
                osw.write(str);
                osw.flush();
                osw.close();
                res = true;
                Log.i(TAG, "Wrote log to " + file);
            }
        } catch (Throwable th) {
            Log.w(TAG, "Exception writing string to " + file + ", ", th);
        }

        return res;
    }

    /**
     * Returns directory to which log files will be written.
     *
     * @return          log directory
     */
    public File getLogDirectory() {
        // If an exception is caught, the path built up to that point is returned. The caller may
        // therefore get a parent directory instead of the logs directory.
        File ret = null;

        try {
            // mkdirs runs after each level and its result is ignored; it returns false when the
            // directory already exists, which is the usual case after the first call.
            ret = new File(Environment.getExternalStorageDirectory(), logDirectory);   // ../Android/data
            ret.mkdirs();
            // Needs Manager to have a main activity. If there is none, this line throws and the
            // catch below returns the .../Android/data directory.
            ret = new File(ret, Manager.getInstance().getMainActivity().getPackageName());    // e.g. ../com.example.magdir
            ret.mkdirs();
            ret = new File(ret, logSubdirectory);                           // e.g. logs
            ret.mkdirs();
        } catch (Exception ex) {
            Log.w(TAG, "Unable to create logpath " + ret + ": " + ex);
        }

        return ret;
    }
}
