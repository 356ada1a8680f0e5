// Stand-in for Play services' GoogleCloudMessaging: there are no Play services here, so registration is not available.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

public class GoogleCloudMessaging {
    public static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

    private GoogleCloudMessaging() {
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String... senderIds) throws IOException {
        // This always throws, whereas with Play services present the call blocks and returns a
        // registration id; callers get the same error they would get when the service cannot be
        // reached.
        throw new IOException(ERROR_SERVICE_NOT_AVAILABLE);
    }
}
