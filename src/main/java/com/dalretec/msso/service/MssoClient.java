package com.dalretec.msso.service;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

/**
 * Holds the responses of finished requests until their receivers take them by request id.
 */
public class MssoClient {
    public static final String RESULT_REQUEST_ID = "com.dalretec.msso.service.result.requestId";
    public static final String RESULT_ERROR_MESSAGE = "com.dalretec.msso.service.result.errorMessage";

    private static final Map<Long, HttpResponse> responses = new HashMap<Long, HttpResponse>();
    private static long lastRequestId = 0;

    public static synchronized long newRequestId() {
        return ++lastRequestId;
    }

    public static synchronized void putResponse(long requestId, HttpResponse response) {
        responses.put(requestId, response);
    }

    /**
     * @return the response of the request, or null if there is none (or it was already taken).
     */
    public static synchronized HttpResponse takeResponse(long requestId) {
        return responses.remove(requestId);
    }
}
