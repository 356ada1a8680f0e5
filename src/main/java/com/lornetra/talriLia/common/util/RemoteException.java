/*
 * The response body becomes the exception message, so getMessage returns the body, while the HTTP
 * status is kept separately for getStatusCode.
 */
package com.lornetra.talriLia.common.util;

/**
 * A failure the server reported for a request: its HTTP status and the body it sent.
 */
public class RemoteException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int mStatusCode;

	public RemoteException(int statusCode, String body) {
		super(body);
		mStatusCode = statusCode;
	}

	public int getStatusCode() {
		return mStatusCode;
	}
}
