/*
 * Derives, stores and checks the password-based key, then uses it to decrypt vaulted data inside
 * documents. PBKDF2 stretches the password into key1, which is kept as Base64 in the default
 * shared preferences. Beside it is a challenge derived the same way from the password plus a fixed
 * suffix, so a later password can be checked without storing it. Decryption reads a per-blob salt,
 * derives key2 from key1 and that salt, and runs AES-CBC. A key1 must be saved, by makeKey1Async
 * or a successful verifyPasswordAsync, before decypherVaultedDataForDocument will run.
 */
package com.lornetra.talriLia.my;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * has all the methods for generating and applying encryption keys.
 * uses a two key scheme:
 * Key1 is a 256bit AES key that can be generated or derived from a password
 * Key2 is a 256bit AES key thats derived from Key1 with an 8byte salt
 * 	Key2 always derives from Key1 + salt
 * 
 * All the decryption with the server takes place with Key2.  The salt is read 
 * from the encrypted data. to make encryption keys, call makeKey1Async()
 *
 */
public class TalriliaCrypto {
	
	public static class CryptorException extends Exception {
		private static final long serialVersionUID = 1L;
		public CryptorException() {
		}

		public CryptorException(String detailMessage) {
			super(detailMessage);
		}

		public CryptorException(Throwable throwable) {
			super(throwable);
		}

		public CryptorException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}
	}
	

	private static final int AES_256_KEY_SIZE = 32;//32bytes = 256 bits
	private static final String AES_NAME = "AES";
	private static final String AES_CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";
	/**
	 * Changing the iteration count or key size changes every derived value. A saved challenge
	 * would then no longer match, and a saved key1 would no longer decrypt server data.
	 */
	private static final int PBKDF_ITERATIONS = 5000;
	private static String KEY_DERIVATION_ALGORITHM = "PBKDF2WithHmacSHA1";
	
	/**
	 * commit() writes synchronously, which suits the callers because they run inside background
	 * tasks.
	 */
	static void saveKey1(Context context, String key1){
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("DECRYPTION_KEY1", key1).commit();
	}
	
	static void savePasswordChallenge(Context context, String challengeStr){
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("PASSWORD_CHALLENGE", challengeStr).commit();
	}
	
	public static boolean key1Exists(Context ctx){//checks to see if we have generated/derived a key1 yet
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return prefs.getString("DECRYPTION_KEY1", null) != null;
	}
	
	/**
	 * The salt array is created fresh and never filled, so the same password always yields the
	 * same key1; verifyPasswordAsync relies on this to reproduce the challenge. The 32 key bytes
	 * become 44 Base64 characters, and Base64.DEFAULT adds a trailing newline, which is why
	 * challenge strings are trimmed.
	 */
	static String makeKey1(Context context, String password) throws CryptorException{
		byte[] salt = new byte[8];
		char[] passwordCharArray = password.toCharArray();
		SecretKey key1 = keyForPassword(passwordCharArray, salt);
		String key1String = Base64.encodeToString(key1.getEncoded(), Base64.DEFAULT);
		return key1String;
	}
	
	/**
	 * Does nothing for a null or empty password. The challenge is saved before key1: if the second
	 * derivation fails, the challenge is stored without a key1, and a failure in the first stores
	 * neither. There is no completion callback, so callers cannot tell when key1 exists.
	 */
	public static void makeKey1Async(final Context context, final String passwordTemp){
		if (!TextUtils.isEmpty(passwordTemp)){//prevent creating key1 from an empty string
			new AsyncTask<Void, Void, Void>(){
	
				@Override
				protected Void doInBackground(Void... arg0) {
					try {
						
						String challenge = passwordTemp+"talriliaFTW";
						String challengeStr = makeKey1(context, challenge).trim();
						savePasswordChallenge(context, challengeStr);
						
						String key1String = makeKey1(context, passwordTemp);
						saveKey1(context, key1String);
						Log.d("CRYPTO_DEBUG", "key 1 generated from password");
						
					} catch (CryptorException e) {
						e.printStackTrace();
					}
					return null;
				}
			}.execute();
		}
	}
	
	public interface VerifyPasswordAsyncListener{
		public void onPasswordVerified(boolean password);
	}
	
	/**
	 * Reports false for an empty password, a missing saved challenge or a derivation error. On a
	 * match it also re-derives and saves key1, so it can restore a key1 removed by clearKey1. The
	 * listener runs on the main thread through onPostExecute.
	 */
	public static void verifyPasswordAsync(final Context context, final String passwordTemp, final VerifyPasswordAsyncListener listener){
			new AsyncTask<Void, Void, Boolean>(){

				@Override
				protected Boolean doInBackground(Void... params) {
					boolean verified = false;
					try {
						if (TextUtils.isEmpty(passwordTemp)){//prevent creating key1 from an empty string
							
						} else {
							
							String challenge = passwordTemp+"talriliaFTW";
							String challengeStr = makeKey1(context, challenge);
							
							String challengeSaved = TalriliaCrypto.getPasswordChallengeStr(context);
							
							// The saved challenge was trimmed when stored, so the fresh one is
							// trimmed before the exact string comparison.
							if (challengeStr != null && challengeSaved != null){
								challengeStr = challengeStr.trim();						
								verified = challengeStr.equals(challengeSaved);
								if (verified){
									String key1String = makeKey1(context, passwordTemp);
									saveKey1(context, key1String);
									Log.d("CRYPTO_DEBUG", "key 1 generated from password");									
								}
							}
						}
					} catch (CryptorException e) {
						e.printStackTrace();
						verified = false;
					}
					return verified;
				}
				@Override
				protected void onPostExecute(Boolean result) {
					listener.onPasswordVerified(result);
					super.onPostExecute(result);
				}
			}.execute();
	}
	
	/**
	 * Removes only key1. The password challenge stays, so verifyPasswordAsync can still check a
	 * password and bring key1 back.
	 */
	public static void clearKey1(Context context){
		PreferenceManager.getDefaultSharedPreferences(context).edit().remove("DECRYPTION_KEY1").commit();
		Log.d("CRYPTO_DEBUG", "key1 cleared" );
	}
	
	private static String getKey1Str(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getString("DECRYPTION_KEY1", null);
	}
	
	static String getPasswordChallengeStr(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getString("PASSWORD_CHALLENGE", null);
	}
	
	/**
	 * Returns null when no key1 has been saved; otherwise the Base64 text decodes back to the 32
	 * derived bytes.
	 */
	public static byte[] getKey1(Context context){
		String key1String = getKey1Str(context);
		if (key1String == null){
			return null;
		}
		byte [] key1 = Base64.decode(key1String.getBytes(), Base64.DEFAULT);
		return key1;
	}
	
	/**
	 * Feeds key1 to PBKDF2 as if it were a password, one char per byte. The cast sign-extends, so
	 * a byte of -1 becomes char 0xFFFF. The same key1 and salt always give the same key2.
	 */
	private static SecretKey makeKey2(byte[] key1Bytes, byte[] salt) throws CryptorException{
		char[] passwordChars = new char[key1Bytes.length];
		for (int c = 0; c < passwordChars.length; c++){
			passwordChars[c] = (char) key1Bytes[c];
		}
		return keyForPassword(passwordChars, salt); 
	}
	
	/**
	 * Picks the derivation algorithm on every call by writing the shared static field. It then
	 * derives AES_256_KEY_SIZE*8 = 256 bits and rewraps them as an AES key for Cipher. Failures in
	 * the lookup and in the derivation are both rethrown as CryptorException naming the algorithm.
	 */
	private static SecretKey keyForPassword(char[] password, byte[] salt) throws CryptorException {
		
		//SDK 19 and up derive the key from 8bit password chars
		if (Build.VERSION.SDK_INT >= 19){
			KEY_DERIVATION_ALGORITHM = "PBKDF2WithHmacSHA1And8bit";
		} else {
			KEY_DERIVATION_ALGORITHM = "PBKDF2WithHmacSHA1";
		}
		
		SecretKeyFactory factory;
		try {
			factory = SecretKeyFactory.getInstance(KEY_DERIVATION_ALGORITHM);
		} catch (GeneralSecurityException e) {
			throw new CryptorException(String.format("Failed to generate key from password using %s.", KEY_DERIVATION_ALGORITHM), e);//wrap security exception
		}
		KeySpec keySpec = new PBEKeySpec(password, salt, PBKDF_ITERATIONS, AES_256_KEY_SIZE*8);
		SecretKey derivedKey;
		try {
			derivedKey = factory.generateSecret(keySpec);
		} catch (GeneralSecurityException e) {
			throw new CryptorException(String.format("Failed to generate key from password using %s.", KEY_DERIVATION_ALGORITHM), e);//wrap security exception
		}
		return new SecretKeySpec(derivedKey.getEncoded(), AES_NAME);
	}


	/**
	 * Reads bytes 16 through 23 of a blob laid out as 16 IV bytes, 8 salt bytes, then ciphertext.
	 * An array shorter than 24 bytes throws ArrayIndexOutOfBoundsException rather than
	 * IOException.
	 */
	public static byte[] extractSaltFromEncryptionData(byte[] salt_plus_data_and_iv) throws IOException{
		byte[] salt = new byte[8];//16 bytes is where it starts +8 bytes of saltness
		for (int i = 0; i < salt.length; i++){
			salt[i] = salt_plus_data_and_iv[i+16];
		}
		return salt;
	}
	
	/**
	 * Needs a saved key1: without one, getKey1 returns null and makeKey2 throws
	 * NullPointerException on the null array.
	 */
	public static byte[] decryptData(Context context, byte[] saltIVAndData) throws CryptorException, IOException{
		return decryptData(saltIVAndData, makeKey2(getKey1(context), extractSaltFromEncryptionData(saltIVAndData)));
	}
	
	private static byte[] decryptData(byte[] saltIVandData, SecretKey key2) throws CryptorException, IOException{		
		// Everything after the 24-byte header is ciphertext. A 56-byte blob gives 32 bytes, two
		// AES blocks, which decrypt under PKCS5 padding to at most 31 plaintext bytes.
		byte[] toDecrypt = new byte[saltIVandData.length-24];
		for (int i = 24; i < saltIVandData.length; i++ ){
			toDecrypt[i-24] =  ((byte[]) saltIVandData)[i];
		}
		byte[] iv2 = TalriliaCrypto.extractIVFromEncryptionData(saltIVandData);//iv2 = first 16, salt = next 8, then data		
		try {
			Cipher decryptCipher = Cipher.getInstance(AES_CIPHER_ALGORITHM);
			decryptCipher.init(Cipher.DECRYPT_MODE, key2, new IvParameterSpec(iv2));
			byte[] data = decryptCipher.doFinal(toDecrypt);
			return data;
		} catch (GeneralSecurityException e) {
			throw new CryptorException("Failed to decrypt message.", e);//wrap security exception
		}catch(Error e){
			throw new CryptorException("Failed to decrypt message.", e);
		}
	}
	
	private static byte[] extractIVFromEncryptionData(byte[] saltIVandData) throws IOException {
		byte[] iv = new byte[16];//starts at 0 + 16 bytes
		for (int i = 0; i < iv.length; i++){
			iv[i] = saltIVandData[i];
		}
		return iv;
	}

	/**
	 * Throws when no key1 is saved. Otherwise it parses the document content, decrypts each
	 * entry's vaulted_data and attaches the parsed result to that entry as decrypted_data. Null or
	 * unparsable content returns without touching the document. An entry that fails is logged and
	 * left without decrypted_data, and the loop continues.
	 */
	public static void decypherVaultedDataForDocument(Context context, MyTalriliaDocument doc) throws CryptorException{
		String keyString = PreferenceManager.getDefaultSharedPreferences(context).getString("DECRYPTION_KEY1", null);
		if (keyString == null){
			throw new CryptorException("No key has been created");
		}
		byte[] key1 = getKey1(context);
		JSONObject content;
		try {
			content = new JSONObject(doc.getContent());
		} catch(NullPointerException e){
			e.printStackTrace();
			return;
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		// Every top-level value must be an object with a vaulted_data string; anything else throws
		// JSONException and that entry is skipped.
		Iterator<String> it = content.keys();//content is the inner part of the scheduled doc's json
		SecretKey key2 = null;
		byte[] salt = null;
		while(it.hasNext()){
			try {
				JSONObject path = content.getJSONObject(it.next());
				String vaultedDataString = path.getString("vaulted_data");
				byte[] saltIVandData = Base64.decode(vaultedDataString.getBytes(), Base64.DEFAULT);
				byte[] entrySalt = extractSaltFromEncryptionData(saltIVandData);
				// For example, three entries sharing one salt cost a single derivation.
				if (salt == null || !Arrays.equals(salt, entrySalt)){
					salt = entrySalt;
					key2 = makeKey2(key1, salt);//expensive - so do once per salt
				}
				byte[] resultData = TalriliaCrypto.decryptData(saltIVandData, key2);
				
				String jsonString = new String(resultData, "UTF-8");
				//the decrypted data is either an array or an object
				if (jsonString.charAt(0) == '{'){
					JSONObject jsonData = new JSONObject(jsonString);
					path.put("decrypted_data", jsonData);
				} else {
					JSONArray jsonArray = new JSONArray(jsonString);
					path.put("decrypted_data", jsonArray);
				}
				Log.d("CRYPTO_DEBUG", "data decrypted");
			} catch (CryptorException e) {
				Log.d("CRYPTO_DEBUG", "decrypt failed. resetting salt");
				// Clearing the salt forces the next entry to derive key2 afresh.
				salt = null;
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The content is written back even when some or all entries failed.
		doc.setContent(content.toString());
	}

}
