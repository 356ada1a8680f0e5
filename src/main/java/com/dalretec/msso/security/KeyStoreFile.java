/*
 * Keeps alias-to-byte-array entries in an in-memory map and mirrors every change into one
 * encrypted file on external storage. The file is read once, when getInstance first builds the
 * singleton, and put and delete rewrite the whole file afterwards. Writing serializes the map with
 * writeMap, derives a 16-byte seed from device identifiers through getSeed and getPass, encrypts
 * with encryptData and writes with writeBytes. Reading runs the reverse path through readBytes,
 * decryptData and readMap. If an existing file can't be read, storeReadFailed blocks every later
 * write so that file is left as it was.
 */
package com.dalretec.msso.security;

import android.os.Environment;
import android.util.Log;

import com.dalretec.msso.smc.Manager;
import com.dalretec.msso.smc.knox.DeviceManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class KeyStoreFile implements KeyStore {

    protected static String TAG = "SMC "+KeyStoreFile.class.getSimpleName();
    protected static String STORE_FNAME = "mobileSso.store";    // filename of keystore file on external storage

    protected static String subDir = "Android/data";    // directory under external storage holding the keystore file

    /**
     * Created lazily by getInstance, so the constructor's file read runs only on that first call.
     */
    protected static KeyStoreFile instance = null;

    protected HashMap<String,byte[]> aliasKeys; // the store of keys

    /**
     * Set by readStoreFromFile and cleared only by a later successful read; writeStoreToFile
     * checks it before doing anything else.
     */
    protected boolean storeReadFailed = false; // existing store file could not be read; do not overwrite it

    protected KeyStoreFile() {
        aliasKeys = new HashMap<String,byte[]>();
        readStoreFromFile();
    }

    public static KeyStoreFile getInstance() {
        if (instance==null)
            instance = new KeyStoreFile();
        return instance;
    }

    @Override
    public boolean isUnlocked() {
        // The file store has no lock state, so callers always see it as unlocked.
        return true;
    }

    @Override
    public boolean contains(String alias) {
        boolean ret = aliasKeys.get(alias)!=null ? true : false;
        return ret;
    }

    @Override
    public boolean delete(String alias) {
        byte[] v = aliasKeys.remove(alias);
        boolean ret = false;
        // Only a removal that actually took an entry rewrites the file, and the result reports the
        // removal, not whether the write worked.
        if (v!=null) {
            writeStoreToFile();
            ret = true;
        }
        return ret;
    }

    @Override
    public boolean put(String alias, byte[] value) {
        aliasKeys.put(alias,value);
        // The map is updated before writing, so a failed write returns false while the new value
        // stays in memory.
        return writeStoreToFile();
    }

    @Override
    public byte[] get(String alias) {
        return aliasKeys.get(alias);
    }

    @Override
    public int getLastError() {
        return 1; // NO_ERROR
    }

    @Override
    public String[] saw(String prefix) {
        // Copies every key of aliasKeys into an array sized by a first counting pass; an exception
        // leaves the result null.
        String[] ret = null;
        try {
            int count = 0;
            for (@SuppressWarnings("unused") String key : aliasKeys.keySet())
                count++;
            ret = new String[count];
            int i = 0;
            for (String key : aliasKeys.keySet()) {
                ret[i] = key;
                i++;
            }
        } catch (Exception e) {
            Log.w(TAG, "Exception reading aliases: "+e);
        }
        return ret;
    }

    public boolean writeStoreToFile() {
        boolean ret = false;
        try {
            // Checked first so that a store which failed to decrypt, for instance because the seed
            // differs now, is not replaced by a file holding only the entries added since.
            if (storeReadFailed)
                throw new Exception("existing store file could not be read, not overwriting it");
            byte[] storeBytes = writeMap(aliasKeys);
            byte[] seed = getSeed();
            byte[] newStoreBytes = encryptData(seed,storeBytes);
            // Plain copies are zeroed as soon as encryption is done; an exception from writeBytes
            // is caught below and turns into false.
            Arrays.fill(seed,(byte)0);
            Arrays.fill(storeBytes,(byte)0);
            writeBytes(getFileStore(),newStoreBytes);

            ret = true;
        } catch (Exception e) {
            Log.w(TAG, "Exception reading store from file: " + e);
        }
        return ret;
    }

    public boolean readStoreFromFile() {
        boolean ret = false;
        try {
            // Cleared first so that a missing or empty file yields an empty map and still counts
            // as a successful read.
            aliasKeys.clear();

            byte[] storeBytesEntrypted = readBytes(getFileStore());
            if (storeBytesEntrypted!=null && storeBytesEntrypted.length>0) {
                byte[] seed = getSeed();
                byte[] storeBytes = decryptData(seed, storeBytesEntrypted);
                // decryptData returns null rather than throwing, so null is turned into an
                // exception here to set storeReadFailed.
                if (storeBytes==null)
                    throw new Exception("unable to decrypt store");
                // readMap assigns a fresh map and keeps any entries parsed before a format error.
                readMap(storeBytes);
                Arrays.fill(seed,(byte)0);
                Arrays.fill(storeBytes,(byte)0);
            }

            storeReadFailed = false;
            ret = true;
        } catch (Exception e) {
            storeReadFailed = true;
            Log.w(TAG, "Exception reading store from file: " + e);
        }
        return ret;
    }

    /**
     * Return the seed for the keystore, as generated from device identifiers
     * provided by the Manager and the DeviceManager.
     */
    protected byte[] getSeed() {
        // getPass skips identifiers that come back null, so the seed changes whenever one of them
        // becomes available or unavailable.
        return getPass(new String[]{
                Manager.getInstance().getIMEI(true),
                Manager.getInstance().getAndroidId(true),
                Manager.getInstance().getTelephoneNumber(true),
                DeviceManager.getInstance().getSmcDeviceId(true)
        });
    }

    /**
     * Each entry is a writeUTF alias, a 4-byte big-endian length and the raw bytes, and the list
     * ends with the alias DONE that readMap stops on. Example: alias k with a two-byte value takes
     * 3 + 4 + 2 = 9 bytes.
     */
    protected byte[] writeMap(HashMap<String,byte[]> map) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            DataOutputStream dos = new DataOutputStream(bos);
            for (String key : map.keySet()) {
                dos.writeUTF(key);
                byte[] v = map.get(key);
                dos.writeInt(v.length);
                dos.write(v);
            }
            dos.writeUTF("DONE");
            dos.flush();
        } catch (Exception e) {
            Log.w(TAG,"Exception writing map: "+e);
        }
        return bos.toByteArray();
    }

    protected void readMap(byte[] bytes) {
        aliasKeys = new HashMap<String,byte[]>();
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
            while(true) {
                String alias = dis.readUTF();
                if ("DONE".equals(alias))
                    break;
                int len = dis.readInt();
                // The length comes from the data itself; a truncated stream makes readFully throw,
                // which ends the loop with the entries read so far kept.
                byte[] v = new byte[len];
                dis.readFully(v,0,len);
                aliasKeys.put(alias,v);
            }
            dis.close();
        } catch (Exception e) {
            Log.w(TAG,"Exception reading map: "+e);
        }
    }

    /**
     * Concatenates the non-null values into a 1000-char buffer, pads with a fixed phrase when
     * fewer than 32 chars were collected, then XORs chars 0 to 15 with chars 16 to 31, keeping the
     * low byte of each. Example: values giving 20 chars get the 35-char phrase appended, reaching
     * 55, and only the first 32 feed the result.
     */
    protected byte[] getPass(String[] values) {
        byte[] ret = null;
        try {
            char[] tmp = new char[1000];
            int idx = 0;
            for (String s : values) {
                if (s!=null)
                    idx = addChars(s,tmp,idx);
            }
            // Without padding the fold would read buffer slots that were never filled and are
            // still zero.
            if (idx<32)
                idx = addChars("password password password password",tmp,idx);

            ret = new byte[16];
            for (int i=0;i<16;i++) {
                // fold the first 32 collected chars into 16 bytes
                ret[i] = (byte)(tmp[i]^tmp[i+16]);
            }

        } catch (Exception e) {
            Log.w(TAG,"Exception getting pass: "+e);
        }
        return ret;
    }

    protected int addChars(String s, char[] tmp, int idx) {
        // There is no bounds check here; getChars throws when tmp lacks room, and getPass catches
        // that and returns null.
        s.getChars(0,s.length(),tmp,idx);
        idx += s.length();
        return idx;
    }

    /**
     * Derives a 256-bit AES key by PBE from a fixed passphrase, the 16-byte seed as salt and 1024
     * iterations, then encrypts in CBC with PKCS5 padding using the same seed as IV, which fits
     * the 16-byte AES block. Returns null on any failure.
     */
    protected byte[] encryptData(final byte[] pwdBytes, byte[] data) {
        byte[] result = null;
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWITHSHAAND256BITAES-CBC-BC");
            PBEKeySpec spec = new PBEKeySpec("testing".toCharArray(), pwdBytes, 1024, 256);
            SecretKey tmp = factory.generateSecret(spec);
            SecretKey secret = new SecretKeySpec(tmp.getEncoded(), "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(pwdBytes));

            result = cipher.doFinal(data);
        } catch (Exception e) {
            Log.w(TAG,"Exception encrypting data: "+e);
        }
        return result;
    }

    /**
     * Mirrors encryptData step for step, so the same seed is needed; a different seed usually
     * fails the padding check, which is logged and gives null.
     */
    protected byte[] decryptData(final byte[] pwdBytes, byte[] data) {
        byte[] result = null;
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWITHSHAAND256BITAES-CBC-BC");
            PBEKeySpec spec = new PBEKeySpec("testing".toCharArray(), pwdBytes, 1024, 256);
            SecretKey tmp = factory.generateSecret(spec);
            SecretKey secret = new SecretKeySpec(tmp.getEncoded(), "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(pwdBytes));

            result = cipher.doFinal(data);
        } catch (Exception e) {
            Log.w(TAG,"Exception decrypting data: "+e);
        }
        return result;
    }

    /**
     * Return the File object for the file in which the keystore lives,
     * on external storage.
     */
    protected File getFileStore() {
        // Resolves to the external storage root, then Android/data, then mobileSso.store; the
        // parent directory is not created here, and FileOutputStream fails when it is missing.
        File f = new File(Environment.getExternalStorageDirectory(),subDir);
        File store = new File(f,STORE_FNAME);
        return store;
    }

    protected void writeBytes(File f, byte[] bytes) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(f);
            fos.write(bytes);
            fos.flush();
        } catch (Exception ee) {
            Log.w(TAG,"Unable to write bytes to file "+f+": ",ee);
            // Rethrown so that writeStoreToFile reports false instead of true.
            throw new RuntimeException(ee);
        } finally {
            try { fos.close(); } catch (Exception ee) { }
        }
    }

    protected byte[] readBytes(File f) {
        byte[] ret = null;
        if (f.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(f);
                // Sized from the file length and filled by one read call; a missing file gives
                // null, which readStoreFromFile treats like an empty store.
                ret = new byte[(int) f.length()];
                fis.read(ret, 0, ret.length);
            } catch (Exception ee) {
                Log.w(TAG,"Unable to read bytes from file "+f+": ",ee);
            } finally {
                try { fis.close(); } catch (Exception ee) {}
            }
        }
        return ret;
    }

    /**
     * Logs the seed size and each alias with its value length, taking the alias list from saw.
     */
    public void dump() {
        Log.d(TAG,"==== KeyStoreFile dump start ====");
        byte[] seed = getSeed();
        // key material is not written to the log, only its size
        Log.d(TAG,"    seed = <"+seed.length+" bytes>");
        for (String alias : saw(null)) {
            int keyLen = aliasKeys.get(alias).length;
            Log.d(TAG,"    alias "+alias+" = <"+keyLen+" bytes>");
        }
        Log.d(TAG,"==== KeyStoreFile dump end ====");
    }
}
