/*
 * Stores and reads one application token string in a private SharedPreferences file through two
 * static methods that share the nested class's file and key constants.
 */
package com.lornetra.talriLia;

import android.content.Context;

/**
 *  Utility class for saving the application token to the Shared Preferences file
 *  */
public class ITSharedPreferences {

    public class Aetna {
        public static final String DATA = "AETNA_DATA";
        public static final String APPLICATION_TOKEN = "APPLICATION_TOKEN";
    }

    /**
     * apply() saves in the background; a get right after still returns the new value from memory.
     */
    public static void setAetnaApplicationToken(Context context, String applicationToken) {
        context.getSharedPreferences(ITSharedPreferences.Aetna.DATA, Context.MODE_PRIVATE)
                .edit()
                .putString(ITSharedPreferences.Aetna.APPLICATION_TOKEN, applicationToken)
                .apply();
    }

    /**
     * Returns null when no token has been saved yet.
     */
    public static String getAetnaApplicationToken(Context context) {
        return context.getSharedPreferences(ITSharedPreferences.Aetna.DATA, Context.MODE_PRIVATE)
                .getString(ITSharedPreferences.Aetna.APPLICATION_TOKEN, null);
    }
}
