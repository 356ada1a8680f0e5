/*
 * Symmetric encryption helpers keyed per installation, plus hex conversion so cipher bytes can
 * travel as text. getEncryptionKey builds a 16-byte AES key from the installation id padded with a
 * stored first-run timestamp. getDecryptionKey returns that same key, so encrypt and decrypt only
 * round-trip on one install with the same preferences. The usual path is encrypt then hexEncode,
 * and hexDecode then decrypt to reverse it. Cipher failures reach callers as RuntimeException
 * instead of checked exceptions.
 */
package com.lornetra.talriLia.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionHelper {
	private final static String TAG = EncryptionHelper.class.getSimpleName();
	
	private static final String CIPHER_TRANSFORMATION = "PBEWithMD5And128BitAES-CBC-OpenSSL";
	private static final String SECRET_KEY_ALGORITHM = "AES";
	
	private static final String PRIVATE_PUBLIC_ALGORITHM = "RSA/NONE/PKCS1Padding";
	
	private static final String MAC_ALGORITHM = "HmacSHA1";
	private static final int MAC_OUTPUT_SIZE_BYTES = 20;
	
	private static final int SECRET_KEY_SIZE_BYTES = 16;
	
	private static final String HEX_CHARS = "0123456789ABCDEF";
	
    /**
     * Sizes the buffer with getOutputSize, which is an upper bound, then adds up the bytes that
     * update and doFinal actually write. doFinal writes at offset plain_text_length, so the two
     * parts stay contiguous.
     */
    public synchronized static byte[] decrypt(SecretKeySpec secret_key, byte[] cipher_text) {
    	try {
    		final Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
    		cipher.init(Cipher.DECRYPT_MODE, secret_key);
    		
			final byte[] plain_text = new byte[cipher.getOutputSize(cipher_text.length)];
			int plain_text_length = cipher.update(cipher_text, 0, cipher_text.length, plain_text);
			
			Log.d(TAG, String.format("sdd 108; after update, expected %s bytes, got %s", plain_text.length, plain_text_length));
			
			plain_text_length += cipher.doFinal(plain_text, plain_text_length);
			// Copies only the written bytes, so the slack that getOutputSize left for the removed
			// padding is not returned.
			final byte[] unpadded_plain_text = new byte[plain_text_length];
			for (int i = 0; i < plain_text_length; i++) {
				unpadded_plain_text[i] = plain_text[i];
			}
			
			Log.d(TAG, String.format("sdd 107; decrypting %s of %s de-hexed bytes: expected %s bytes, got %s, block size is %s", cipher_text, cipher_text.length, plain_text.length, plain_text_length, cipher.getBlockSize()));
			
			return unpadded_plain_text;
			
		} catch (NoSuchAlgorithmException e) {
			// Each checked cipher exception is printed and rethrown wrapped in a RuntimeException.
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (BadPaddingException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (ShortBufferException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
    }
    /**
     * getBytes uses the platform default charset, so bytes from decrypt must be decoded with that
     * same charset to get the string back.
     */
    public synchronized static byte[] encrypt(SecretKeySpec secret_key, String plain_text_string) {
    	try {
    		final Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        	final byte[] plain_bytes = plain_text_string.getBytes();
    		cipher.init(Cipher.ENCRYPT_MODE, secret_key);
        	
        	final byte[] cipher_text = new byte[cipher.getOutputSize(plain_bytes.length)];
        	int cipher_length = cipher.update(plain_bytes, 0, plain_bytes.length, cipher_text);
    		cipher_length += cipher.doFinal(cipher_text, cipher_length); /// this adds additional padding
    		
    		Log.d(TAG, String.format("sdd 159; encryption size: from cipher: (%s), actual: (%s)", cipher_text.length, cipher_length));
        	return cipher_text;
        	
    		} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			} catch (BadPaddingException e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			} catch (InvalidKeyException e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			} catch (ShortBufferException e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
    }
    
    
    /**
     * Returns the same key as getEncryptionKey, since the cipher is symmetric.
     */
    public static SecretKeySpec getDecryptionKey(Context context) {
    	return getEncryptionKey(context);
    }
    
    public static SecretKeySpec getEncryptionKey(Context context) {
    	final String key = TalriliaHelper.getInstallationId(context);
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	// The first call stores the current time in milliseconds, and commit writes it
    	// synchronously. Later calls reuse it, so the key stays the same until this preference is
    	// cleared; after that, earlier cipher text will not decrypt with the new key.
    	long salt = prefs.getLong("installation_time", 0);
    	if (salt == 0) {
    		salt = new Date().getTime();
    		prefs.edit().putLong("installation_time", salt).commit();
    	}
    	final StringBuffer key_buffer = new StringBuffer();
    	key_buffer.append(key);
    	// Appends the salt's decimal digits until there are at least 16 characters. With id "abc"
    	// and salt 12345 the buffer becomes "abc123451234512345", and the substring below keeps
    	// "abc1234512345123". An id of 16 or more characters never uses the salt.
    	while (key_buffer.length() < SECRET_KEY_SIZE_BYTES) {
    		key_buffer.append(String.valueOf(salt));
    	}
    	// Truncation counts characters before getBytes, so the key is 16 bytes only when each of
    	// those characters encodes as one byte.
    	final byte[] key_bytes = key_buffer.toString().substring(0, SECRET_KEY_SIZE_BYTES).getBytes();
		final SecretKeySpec secret_key = new SecretKeySpec(key_bytes, SECRET_KEY_ALGORITHM);
		
		return secret_key;
	}
    
    
	/**
	 * Convert a string of characters into a byte array. Converts "0A" into byte
	 * 10, etc.
	 */
	public synchronized static byte[] hexDecode(String data) {
    	// An odd trailing character is ignored. Each pair is parsed as base 16 and byteValue wraps
    	// it, so "FF" gives 255 and then byte -1. A non-hex pair throws NumberFormatException.
    	final int len = data.length() / 2;
  		byte[] result = new byte[len];
  		for (int i = 0; i < len; i++)
		    result[i] = Integer.valueOf(data.substring(2 * i, 2 * i + 2),
		        16).byteValue();
  		   	
  		return result;
	 }
    
    
	 /**
	  * Null or empty input yields an empty string.
	  */
	 public static String hexEncode(byte[] buffer) {
		 String s = "";
         if (buffer != null && buffer.length != 0) {
             StringBuffer result = new StringBuffer(2*buffer.length);
             for (int i = 0; i < buffer.length; i++) {
                 // b is the sign-extended byte, but masking each nibble with 0x0f undoes that.
                 // Byte -1 becomes int -1, giving nibbles 15 and 15, so "FF": two uppercase
                 // characters per byte.
                 int b = buffer[i];
                 result.append(HEX_CHARS.charAt((b>>4) & 0x0f)).append(HEX_CHARS.charAt(b & 0x0f));
             }
             s = result.toString();
         }
         return s; 
     }
}
