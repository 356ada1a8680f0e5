package com.ixtanix.services.sse;

import android.app.Application;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The SDK's secure area: named values kept AES-encrypted in files under the app's files directory, with a key
 * bound to the device's MAC-based id and the account key. Provisioning stores the server keys message in it;
 * the area is ready once that message can be read back with the device's key. Calls return 0 on success.
 */
public class SecureStore {
	private static final String AREA = "ia_sse";
	private static final String SERVER_KEYS = "server_keys";
	/** Count of unchanged accelerometer readings, kept by AccelerometerCollector. */
	public static final String ACCEL_SAMPLES = "a_accelS";

	private static SecureStore instance;
	private Application application;
	private File area;
	private SecretKeySpec key;

	public static SecureStore getInstance() {
		if (instance == null)
			instance = new SecureStore();
		return instance;
	}

	public void init(Application application) {
		this.application = application;
	}

	/** True when dir holds an area provisioned for this device id and account key; that area is then used. */
	public synchronized boolean isSecureAreaReady(String dir, String macId, String accountKey) {
		File candidate = new File(dir, AREA);
		SecretKeySpec candidateKey = deriveKey(macId, accountKey);
		try {
			byte[] serverKeys = read(new File(candidate, SERVER_KEYS), candidateKey);
			if (serverKeys == null)
				return false;
			new JSONObject(new String(serverKeys, "UTF-8"));
		} catch (Exception e) {
			return false;
		}
		area = candidate;
		key = candidateKey;
		return true;
	}

	/** Creates the area in dir and stores the server keys message there: 0 ok, 1 not JSON, 2 write error. */
	public synchronized int provision(String macId, String accountKey, String serverKeysMsg, String accountGUID,
			String dir, String environment) {
		try {
			new JSONObject(serverKeysMsg);
		} catch (Exception e) {
			return 1;
		}
		File candidate = new File(dir, AREA);
		SecretKeySpec candidateKey = deriveKey(macId, accountKey);
		try {
			candidate.mkdirs();
			write(new File(candidate, SERVER_KEYS), serverKeysMsg.getBytes("UTF-8"), candidateKey);
			write(new File(candidate, "account_guid"), String.valueOf(accountGUID).getBytes("UTF-8"), candidateKey);
			write(new File(candidate, "environment"), String.valueOf(environment).getBytes("UTF-8"), candidateKey);
		} catch (Exception e) {
			return 2;
		}
		area = candidate;
		key = candidateKey;
		return 0;
	}

	/** Stores data under name: 0 ok, 1 no area ready, 2 write error. */
	public synchronized int store(String name, byte[] data) {
		if (area == null)
			return 1;
		try {
			write(new File(area, name), data, key);
		} catch (Exception e) {
			return 2;
		}
		return 0;
	}

	public synchronized boolean isEnabled() {
		return area != null;
	}

	/** The number of unchanged accelerometer readings stored so far (0 when none). */
	public synchronized double getValue() {
		if (area == null)
			return 0;
		try {
			byte[] value = read(new File(area, ACCEL_SAMPLES), key);
			return value == null ? 0 : Double.parseDouble(new String(value, "UTF-8"));
		} catch (Exception e) {
			return 0;
		}
	}

	private static SecretKeySpec deriveKey(String macId, String accountKey) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest((macId + ":" + accountKey).getBytes("UTF-8"));
			return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void write(File file, byte[] data, SecretKeySpec key) throws Exception {
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
		byte[] sealed = cipher.doFinal(data);
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(iv);
			out.write(sealed);
		} finally {
			out.close();
		}
	}

	/** The plain value, or null when the file is missing; throws when it was sealed with another key. */
	private static byte[] read(File file, SecretKeySpec key) throws Exception {
		if (!file.isFile())
			return null;
		byte[] all = new byte[(int) file.length()];
		FileInputStream in = new FileInputStream(file);
		try {
			int off = 0;
			while (off < all.length) {
				int n = in.read(all, off, all.length - off);
				if (n < 0)
					throw new IOException("short read");
				off += n;
			}
		} finally {
			in.close();
		}
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(all, 0, 16));
		return cipher.doFinal(all, 16, all.length - 16);
	}
}
