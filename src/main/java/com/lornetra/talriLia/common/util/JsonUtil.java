/*
 * Reads a whole file through FileUtil.readEntireFile and parses it as a JSON array. Empty content,
 * and null, which TextUtils.isEmpty also accepts, gives an empty array; read and parse errors
 * propagate to the caller.
 */
package com.lornetra.talriLia.common.util;

import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonUtil {
    private static final String TAG = JsonUtil.class.getSimpleName();

    public static JSONArray fileToJsonArray(File file) throws IOException, JSONException {
        String json = FileUtil.readEntireFile(file);
        JSONArray retval;

        if (TextUtils.isEmpty(json)) {
            retval = new JSONArray();
        } else {
            retval = new JSONArray(json);
        }

        return retval;
    }
}
