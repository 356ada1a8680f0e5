package com.ixtanix.services.permid;

/**
 * Bridge to the native library that transforms the collected identifiers.
 * The public methods take byte arrays and lengths and pass them on to the native code.
 */
class PNDK {

    private static PNDK instance;

    static {
	        System.loadLibrary("LIB-v.2.7");
    }

    public static PNDK getInstance() {
        if (instance == null) {
            instance = new PNDK();
        }
        return instance;
    }

    public byte[] transformAddr(byte[] str, int length) {
        return addr(str, length);
    }

    public byte[] encodeWithKey(byte[] str, int length, byte[] key, int keyLength, byte[] str2, int length2) {
        return aa2(str, length, key, keyLength, str2, length2);

    }

    public byte[] encodeWithSalt(byte [] str, byte[] str2) {
	       return aa1(str, str2);
    }

    public byte[] encodeDdm(byte[] str, int length, byte[] str2, int length2, byte[] key, int keyLength) {
        return ddm(str, length, str2, length2, key, keyLength);
    }

    private native synchronized  byte[] addr(byte[] str, int length);
    private native synchronized byte[] aa2(byte[] str, int length, byte[] key, int keyLength, byte[] str2, int length2);
    private native synchronized byte [] aa1(byte[] str, byte[] str2);
    private native synchronized byte [] ddm(byte[] str, int length, byte[] str2, int length2, byte[] str3, int length3);

}
