/*
 * Wraps four synchronized native routines behind public byte-array methods; the native library is
 * loaded once, when the class is initialized, and callers reach it through a lazily created static
 * instance.
 */
package com.ixtanix.services.opaque;

/* All encrypt and decrypt calls are handled using the OnDK.
 */

class ONDK
{

    static {
        System.loadLibrary("LIB-v.2.7");
    }

    private static ONDK instance;

    public static ONDK getInstance() {
        if ( instance == null ) {
            instance = new ONDK();
        }
        return instance;
    }


   /**
    * Because these are synchronized instance methods, native calls on the shared instance run one
    * at a time across threads.
    */
   private synchronized native byte[] ab1(String encryptObject, String field);

    private synchronized native byte[] ab2(String encryptObject);

    private synchronized native byte[] ccd(byte[] value);

    private synchronized native byte[] bb1(int flags, String encryptObject, String field);


    public byte[] encryptWithFlags(int flag, String obj, String data) {
        return this.bb1(flag, obj, data);
    }

    public byte[] encrypt(String obj)  {
        return this.ab2(obj);
    }

    public byte[] encryptWithKey(String obj, String data)  {
        return this.ab1(obj, data);
    }

    public byte[] transform(byte[] obj) {
        return this.ccd(obj);

    }



}
