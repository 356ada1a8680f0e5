package com.dalretec.msso.io.http;

import com.dalretec.msso.io.Charsets;
import com.dalretec.msso.io.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

/**
 * HTTP response helpers.
 */
public final class HttpUtils {
    private HttpUtils() {
    }

    /**
     * The response body as text in the given charset (UTF-8 when null), or null if there is no
     * body, it cannot be read or it is longer than maxBytes.
     */
    public static String responseBodyToString(HttpResponse response, int maxBytes, String charsetName) {
        HttpEntity entity = response.getEntity();
        if (entity == null) return null;
        InputStream stream = null;
        try {
            stream = entity.getContent();
            if (stream == null) return null;
            Charset charset = charsetName == null ? Charsets.UTF8 : Charset.forName(charsetName);
            return new String(IoUtils.slurpStream(stream, maxBytes), charset);
        } catch (IOException e) {
            return null;
        } finally {
            IoUtils.closeQuietly(stream);
        }
    }
}
