package com.lornetra.talriLia.my;

import android.content.Context;
import android.util.Log;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionHelper {

	private static final String TAG = EncryptionHelper.class.getSimpleName();

	/**
	 * One cipher transformation is used for both encrypt and decrypt, so changing it makes earlier
	 * ciphertext unreadable.
	 */
	private static final String CIPHER_TRANSFORMATION = "PBEWithMD5And128BitAES-CBC-OpenSSL";

	private static final String SECRET_KEY_ALGORITHM = "AES";
	private static final int SECRET_KEY_SIZE_BYTES = 16;

	private static final String MAC_ALGORITHM = "HmacSHA1";
	private static final int MAC_OUTPUT_SIZE_BYTES = 20;

	private static final String PRIVATE_PUBLIC_ALGORITHM = "RSA/NONE/PKCS1Padding";

	/**
	 * Encrypts a string using the specified secret key with the PBEWithMD5And128BitAES-CBC-OpenSSL transformation
	 * 
	 * If there is any trouble encrypting, throws a RuntimeException wrapping the cause
	 * 
	 * @param secret
	 * @param clearText
	 * @return
	 */
	public static synchronized byte[] encrypt(SecretKeySpec secret, String clearText) {
		try {
			// initialize the cipher
			Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
			// getBytes uses the platform default charset, so decrypted bytes must be decoded with
			// the same one.
			byte[] inBytes = clearText.getBytes();
			cipher.init(Cipher.ENCRYPT_MODE, secret);
			// encrypt the bytes
			byte[] results = new byte[cipher.getOutputSize(inBytes.length)];
			int nAdded = cipher.update(inBytes, 0, inBytes.length, results);
			// doFinal writes after the bytes update produced, so the offset must be nAdded.
			nAdded += cipher.doFinal(results, nAdded);
			Log.d(TAG, String.format("sdd 159; encryption size: from cipher: (%s), actual: (%s)", results.length,
					nAdded));
			return results;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			// Every checked crypto failure is rethrown unchecked, so callers see only
			// RuntimeException.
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
	 * Decrypts bytes using the specified secret key
	 * 
	 * @param secret
	 * @param cipherbytes
	 * @return
	 */
	public static synchronized byte[] decrypt(SecretKeySpec secret, byte[] cipherbytes) {
		try {
			Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, secret);
			// The buffer is sized for the largest possible output, which includes room for
			// padding.
			byte[] result = new byte[cipher.getOutputSize(cipherbytes.length)];
			int nAdded = cipher.update(cipherbytes, 0, cipherbytes.length, result);
			Log.d(TAG, String.format("sdd 108; after update, expected %s bytes, got %s", result.length, nAdded));
			nAdded += cipher.doFinal(result, nAdded);

			// trim the output buffer to the bytes actually produced
			byte[] result2 = new byte[nAdded];
			for (int ii = 0; ii < nAdded; ii++) {
				result2[ii] = result[ii];
			}
			Log.d(TAG, String.format("sdd 107; decrypting %s of %s de-hexed bytes: expected %s bytes, got %s, block size is %s",
					 cipherbytes, cipherbytes.length, result.length, nAdded, cipher.getBlockSize()));

			return result2;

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


	private static final String HEX_CHARS = "0123456789ABCDEF";

	/**
	 * Converts a hex string to bytes, two hex digits per byte
	 * 
	 * @param hex
	 * @return
	 */
	public static synchronized byte[] hexDecode(String hex) {
		// An odd-length string ignores its last digit, e.g. "ABC" gives one byte, 0xAB.
		byte[] bytes = new byte[hex.length() / 2];
		for (int ii = 0; ii < bytes.length; ii++)
			bytes[ii] = Integer.valueOf(hex.substring(ii * 2, ii * 2 + 2), 16).byteValue();

		return bytes;
	}

	public static String hexEncode(byte[] buf) {
		String res = "";
		// Null or empty input gives an empty string.
		if ((null == buf) || (0 == buf.length)) {
			res = "";
		} else {
			StringBuffer result = new StringBuffer(2 * buf.length);
			for (int i = 0; i < buf.length; i++) {
				byte b = buf[i];
				// The & 0x0f masks undo sign extension, so byte -1 encodes as "FF".
				result.append(HEX_CHARS.charAt((b >> 4) & 0x0f)).append(HEX_CHARS.charAt(b & 0x0f));
			}
			res = result.toString();
		}
		return res;
	}

	/**
	 * Gets the decryption key; the same as the encryption key
	 * 
	 * @param context
	 * @return
	 */
	public static SecretKeySpec getDecryptionKey(Context context) {
		// The cipher is symmetric, so decryption uses the same key.
		return getEncryptionKey(context);
	}

	/**
	 * Builds the encryption key from the key and salt held by MyTalriliaCore.
	 * 
	 * @param context
	 * @return
	 */
	public static SecretKeySpec getEncryptionKey(Context context) {
		MyTalriliaCore.getInstance().setContext(context);
		String encryptionKey = MyTalriliaCore.getInstance().getEncryptionKey();
		long encryptionSalt = MyTalriliaCore.getInstance().getEncryptionSalt();

		// the key followed by the salt repeated until at least 16 chars long, then truncated to 16
		StringBuffer sb = new StringBuffer();
		sb.append(encryptionKey);
		// With an empty key and salt the loop still ends, since the salt's decimal text is never
		// empty.
		while (sb.length() < SECRET_KEY_SIZE_BYTES) {
			sb.append(String.valueOf(encryptionSalt));
		}
		String localString = sb.toString();
		localString = localString.substring(0, SECRET_KEY_SIZE_BYTES);

		// The 16 characters must encode to 16 bytes, so non-ASCII characters in the key would
		// change the key length.
		byte[] bytes = localString.getBytes();
		SecretKeySpec secretKey = new SecretKeySpec(bytes, SECRET_KEY_ALGORITHM);

		return secretKey;
	}
}
