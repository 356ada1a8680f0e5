// Stand-in for the HealthVault Java/Android SDK (com.microsoft.hsg), which no registry serves.
package com.microsoft.hsg;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/** The platform's answer to one request, read as often as needed. */
public class Response {
    private final byte[] body;

    Response(byte[] body) {
        this.body = body;
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(body);
    }
}
