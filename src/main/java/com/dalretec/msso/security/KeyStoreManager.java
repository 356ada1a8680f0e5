/*
 * Encrypts and decrypts strings with AES keys kept in the KeyStore that KeyStoreUtils selects.
 * encrypt makes a fresh key on every call and stores it under the given name before using it,
 * while decrypt looks the key up by that name; both return null on any failure. A failed store
 * call becomes an exception through checkRc, with the error code translated by rcToStr.
 */
package com.dalretec.msso.security;

import android.util.Log;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class KeyStoreManager {

	private static final String TAG = KeyStoreManager.class.getSimpleName();

	protected KeyStore ks;
	
	public KeyStoreManager() {
        initKeyStore();
	}

    protected void initKeyStore() {
        ks = KeyStoreUtils.getKeyStore();
    }

	public String encrypt(String text, String keyName) {
		String encrypted = null;
		
		try {
			// create our key for keystore
			SecretKey key = Crypto.generateAesKey();
			String keySpec = keyName;
			
			// store key in keystore
			boolean putSuccess = ks.put(keySpec, key.getEncoded());
			
			Log.d(TAG, "put key success: " + putSuccess);
			// Throws on a failed put, so no ciphertext is returned whose key was not stored.
			checkRc(putSuccess);

			encrypted = Crypto.encryptAesCbc(text, key);

		} catch (Exception e) {
			Log.d(TAG, "Encryption failed: " + e.getMessage());
		}

		return encrypted;
	}
	
	public String decrypt(String text, String keyName) {
		String decrypted = null;
		
		try {
			// load key from keystore
			byte[] keyBytes = ks.get(keyName);
			
			if (keyBytes == null) {
				Log.w(TAG, "Encryption key not found in keystore: " + keyName);
				return decrypted;
			}
		
			SecretKey key = new SecretKeySpec(keyBytes, "AES");
			
			decrypted = Crypto.decryptAesCbc(text, key);

		} catch (Exception e) {
			Log.d(TAG, "Decryption failed: " + e.getMessage());
		}
		
		return decrypted;
	}
	
	public void deleteAllKeys() {
		
		// saw returns an array, so deleting entries inside the loop doesn't change what is
		// iterated.
		for (String keyName : ks.saw("")) {
			boolean delSuccess = ks.delete(keyName);
			Log.d(TAG, String.format("delete key '%s' success: %s", keyName, delSuccess));
		}
	}
	
	private void checkRc(boolean success) {
		if (success)
			return;
		
		// assuming failure
		String err = rcToStr(ks.getLastError());
		Log.d(TAG, "last error = " + err);
		throw new RuntimeException("Keystore error: " + err);
	}
	
	private static final String rcToStr(int rc) {
		String rrcc;
		
		switch (rc) {
		case 1: rrcc = "NO_ERROR"; break;
		case 2: rrcc = "LOCKED"; break;
		case 3: rrcc = "UNINITIALIZED"; break;
		case 4: rrcc = "SYSTEM_ERROR"; break;
		case 5: rrcc = "PROTOCOL_ERROR"; break;
		case 6: rrcc = "PERMISSION_DENIED"; break;
		case 7: rrcc = "KEY_NOT_FOUND"; break;
		case 8: rrcc = "VALUE_CORRUPTED"; break;
		case 9: rrcc = "UNDEFINED_ACTION"; break;
		case 10: rrcc = "WRONG_PASSWORD"; break;
		default: rrcc = "Unknown RC";
		}
		
		return rrcc;
	}
	
}
