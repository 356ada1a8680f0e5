package com.ixtanix.services.permid;

import java.io.UnsupportedEncodingException;

/**
 * Class for encrypting and decrypting "needed" strings.
 * The java functions take strings as parameters and pass them to the native code as byte[]s.
 */
public class CipherUtil {

    private static CipherUtil instance;

    public static CipherUtil getInstance() {
        if (instance == null) {
            instance = new CipherUtil();
        }
        return instance;
    }

    /**
     * Decoding string.
     */
    public String decryptString(String str, int length, String key, int keyLength, String str1, int length1) {
        if (str1 == null) str1 = "12345678";
        if (str == null) str = "927402948381627";

        byte[] ddm = str != null ? str.getBytes() : null;
        byte[] keyD = null;
        if (key != null) {
            // drop the ':' separators of the mac address
            String[] m = key.split(":");
            key = "";
            for (String s : m) {
                key += s;
            }
            keyD = key.getBytes();
        }
        byte[] macD = str1 != null ? str1.getBytes() : null;

        byte[] deviceId = PNDK.getInstance().encodeWithKey(ddm, length, keyD, keyD != null ? keyD.length : 0, macD, length1);
        String result = null;
        try {
            result = new String(deviceId, "UTF-8");
        }catch (UnsupportedEncodingException uee) {
        }

        return result;
    }

    /**
     * Decoding into bytes.
     */
    public byte[] encryptBytes (String str, String str1) {
        if (str == null) str = "123456";

        byte[] strD = null;
        byte[] str1D = null;
        try {
            strD = str != null ? str.getBytes("UTF-8") : null;
            if (str1 != null) {
                // drop the ':' separators of the mac address
                String[] m = str1.split(":");
                str1 = "";
                for (String s : m) {
                    str1 += s;
                }
                str1D = str1.getBytes("UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            return null;
        }
        return PNDK.getInstance().encodeWithSalt(strD, str1D);
    }

    /**
     * Decoding string.
     */
    public String decryptDdmString(String s, int l, String s1, int l1, String s2, int l2) {
        byte[] wlan0 = s != null ? s.getBytes() : null;
        byte[] mac = s1 != null ? s1.getBytes() : null;
        byte[] serial = s2 != null ? s2.getBytes() : null;

        byte[] deviceId = PNDK.getInstance().encodeDdm(wlan0, l, mac, l1, serial, l2);
        String result = null;
        try {
            result = new String(deviceId, "UTF-8");
        }catch (UnsupportedEncodingException uee) {
        }

        return result;
    }


}
