/*
 * A checked exception whose single constructor always takes both a message and the underlying
 * cause.
 */
package com.lornetra.talriLia.common.util;

/**
 * The servers could not be reached (no connection, or no answer in time).
 */
public class HttpClientConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public HttpClientConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
