package com.dalretec.msso;

import android.content.Context;

import com.dalretec.msso.conf.ConfigurationProvider;

import java.util.Map;

/**
 * Makes the one MobileSso of the app.
 */
public class MobileSsoFactory {
    private static MobileSso instance;

    /**
     * @return the MobileSso made by {@link #getInstance(Context, Map)}, or null if none was made yet.
     */
    public static synchronized MobileSso getInstance() {
        return instance;
    }

    /**
     * @param options the client configuration (see {@link ConfigurationProvider})
     */
    public static synchronized MobileSso getInstance(Context context, Map<String, String> options) {
        if (instance == null) {
            instance = new MobileSso(context.getApplicationContext(), new ConfigurationProvider(options));
        }
        return instance;
    }
}
