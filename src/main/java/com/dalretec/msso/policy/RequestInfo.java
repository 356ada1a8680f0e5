package com.dalretec.msso.policy;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * The request a policy chain is working on.
 */
public class RequestInfo {
    private final long id;
    private final HttpUriRequest request;

    public RequestInfo(long id, HttpUriRequest request) {
        this.id = id;
        this.request = request;
    }

    public long getId() {
        return id;
    }

    public HttpUriRequest getRequest() {
        return request;
    }
}
