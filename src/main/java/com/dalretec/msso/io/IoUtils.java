package com.dalretec.msso.io;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Stream and encoding helpers.
 */
public final class IoUtils {
    private IoUtils() {
    }

    /**
     * Reads the whole stream, failing with an IOException once it holds more than maxBytes bytes.
     */
    public static byte[] slurpStream(InputStream stream, int maxBytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = stream.read(buffer)) != -1) {
            if (out.size() + n > maxBytes) {
                throw new IOException("Stream holds more than " + maxBytes + " bytes");
            }
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static void closeQuietly(InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }

    /**
     * Base64 (no line breaks) of the text encoded in the given charset.
     */
    public static String base64(String text, Charset charset) {
        return Base64.encodeToString(text.getBytes(charset), Base64.NO_WRAP);
    }
}
