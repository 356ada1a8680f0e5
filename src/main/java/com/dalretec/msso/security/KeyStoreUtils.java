/*
 * Picks the KeyStore implementation: the file-backed store when Manager.isInKnoxContainer is true,
 * otherwise one chosen by API level.
 */
package com.dalretec.msso.security;

import android.os.Build;

import com.dalretec.msso.smc.Manager;

public class KeyStoreUtils {

    public static KeyStore getKeyStore() {
        KeyStore ret;
        if (Manager.getInstance().isInKnoxContainer()) {
            ret = KeyStoreFile.getInstance();
        } else {
            switch (Build.VERSION.SDK_INT) {
                case 18:
                    ret = KeyStore18.getInstance();
                    break;

                case 19:
                    ret = KeyStore19.getInstance();
                    break;
                case 21:
                    ret = KeyStore21.getInstance();
                    break;
                default:
                    // Example: API 23 is above 20 and gets KeyStore21, while API 17 or 20 falls
                    // through to KeyStoreDaemon.
                    ret = Build.VERSION.SDK_INT > 20 ? KeyStore21.getInstance() : KeyStoreDaemon.getInstance();
                    break;
            }
        }
        return ret;
    }

}
