/*
 * Static helpers for the SDK: timestamps, a SHA-256 hex digest of a file, reading files and
 * streams into byte arrays, the device-metadata map put into requests, and a READ_PHONE_STATE
 * check. File reads go through openReadableFile for validation, then readStream, copyStreamCapped
 * and copyStream, and closeQuietly closes the stream. buildDeviceInfo and hasPhoneStatePermission
 * read the Application from the Sdk singleton, so they depend on Sdk.init having run.
 */
package com.ixtanix.sdk;

import android.Manifest;
import android.content.pm.PackageManager;

import com.ixtanix.services.device.LogCollector;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Utils {
	/**
	 * Returns -1 when more than Integer.MAX_VALUE bytes were copied, though all bytes are still
	 * written.
	 */
	private static int copyStreamCapped(InputStream input, OutputStream output)
		throws IOException
	{
		long count = copyStream(input, output); 
		return count > Integer.MAX_VALUE ? -1 : (int) count; 
	} 

	public static String getCurrentTimestamp()
	{
		// Puts a space between the seconds and the numeric zone offset, for example "HH:mm:ss
		// +0100" at the end.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss Z", Locale.ENGLISH);
		String dateText = sdf.format(new Date());
		
		return dateText;
	}
	
	/**
	 * Reads the file in 1 KB chunks and returns the digest as 64 lowercase hex characters. A
	 * missing file, a read error or a failed close returns null.
	 */
	public static String computeFileSha256(String filePath)
	{
		String result = null;
		MessageDigest md = null;
		InputStream is = null;
		
		try {
		    is = new FileInputStream(filePath);
		    byte[] buffer = new byte[1024];
		    md = MessageDigest.getInstance("SHA-256");
		    int numRead = 0;
		    
		    // The loop ends when read returns -1, and zero-length reads add nothing to the digest.
		    while (numRead != -1) {
		        numRead = is.read(buffer);
		        if (numRead > 0)
		            md.update(buffer, 0, numRead);
		    }    
			byte[] sha256sum = md.digest();
			StringBuffer hexString = new StringBuffer();

			for (int i = 0; i < sha256sum.length; i++) {
				// %02x prints each signed byte as two hex digits, so -1 becomes "ff".
				hexString.append(String.format("%02x", sha256sum[i]));
			}
			result = hexString.toString();
		} catch (Exception e) {
		    result = null;
		} finally {
		    try { 
		    	if (is != null)
		    		is.close();
		    } catch (Exception closeError) {
		    	// A failed close discards the digest
		    	return null;
		    }
		}
		
		return result;
	}
	
	/**
	 * Any IOException still propagates after the stream is closed in finally.
	 */
	public static byte[] readFileBytes(File file) throws IOException {
		InputStream input = null;
		try {
			input = openReadableFile(file);
			return readStream(input);
		} catch (IOException ioex) {
			throw ioex; 
		} finally {
			closeQuietly(input);
		}
	}

	/**
	 * Reads until end of stream without closing it, so the caller owns the stream. An empty stream
	 * gives an empty array.
	 */
	public static byte[] readAllBytes(InputStream in) throws IOException {
		byte[] buffer = new byte[4096];
		ByteArrayOutputStream bais = new ByteArrayOutputStream();

		try {
			int read = 0;
			read = in.read(buffer);
			while (read != -1) {
				bais.write(buffer, 0, read);
				read = in.read(buffer);
			}
		} catch (IOException ioex) {
			throw ioex;
		}

		return bais.toByteArray();
	}
	
	private static long copyStream(InputStream input, OutputStream output) throws IOException
	{ 
		byte[] buffer = new byte[1024 * 4]; 
		// A long counter keeps counts above Integer.MAX_VALUE from overflowing.
		long count = 0; 
		int n = 0; 
		while (-1 != (n = input.read(buffer))) { 
			output.write(buffer, 0, n); 
			count += n; 
		} 
		return count; 
	} 
	
	/**
	 * Checks run in order: does the file exist, is it a directory, can it be read. Each failure
	 * throws with the path in its message.
	 */
	private static FileInputStream openReadableFile(File file) throws IOException {
		if (!file.exists()) {
			throw new FileNotFoundException("File '" + file + "' does not exist");
		}
		if (file.isDirectory()) {
			throw new IOException("File '" + file + "' exists but is a directory");
		}
		if (!file.canRead()) {
			throw new IOException("File '" + file + "' cannot be read");
		}
		return new FileInputStream(file);
	}
	
	/**
	 * Every value is a string built by concatenation. A transaction id is added only when
	 * non-null; for example, "t1" adds transaction_id "t1", and null leaves the key out.
	 */
	public static Map buildDeviceInfo(String transactionID) {
		Map deviceInfo = new HashMap();
		// A null device id becomes the string "null" through concatenation.
		String build_protection = LogCollector.getInstance().getDeviceId()
				+ "";
		String emulatorScore = ""
				+ LogCollector.getInstance().getCachedNumber(
						Sdk.getInstance().getApplication());

		deviceInfo.put("build_protection", build_protection + "");
		deviceInfo.put("emulator_score", emulatorScore + "");
		deviceInfo.put("sdk_version", "Android-MME-7.4.0");

		if (transactionID != null) {
			deviceInfo.put("transaction_id", transactionID + "");
		}
		
		return deviceInfo;
	}

	/**
	 * Returns false while the Sdk has no application, without asking the PackageManager.
	 */
	public static boolean hasPhoneStatePermission() {
		PackageManager pm = null;
		boolean result = false;

		if (Sdk.getInstance().getApplication() != null) {
			pm = Sdk.getInstance().getApplication().getPackageManager();
			int res = pm.checkPermission(Manifest.permission.READ_PHONE_STATE,
					Sdk.getInstance().getApplication().getPackageName());

			if (res == PackageManager.PERMISSION_GRANTED)
				result = true;
		}

		return result;
	}
	
	/**
	 * The capped count is ignored, so the whole stream is returned whatever its size.
	 */
	private static byte[] readStream(InputStream input) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		copyStreamCapped(input, output);
		return output.toByteArray();
	}

	/**
	 * Close failures are swallowed so that an exception already thrown by readFileBytes is not
	 * replaced.
	 */
	private static void closeQuietly(InputStream input) {
		try {
			if (input != null) {
				input.close();
			}
		} catch (IOException ioe) {
			// ignore
		}
	}
}
