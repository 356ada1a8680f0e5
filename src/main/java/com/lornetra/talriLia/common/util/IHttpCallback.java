/*
 * Java picks between the two onRequestFailed overloads by the argument's declared type, so only
 * RemoteException-typed values reach the first.
 */
package com.lornetra.talriLia.common.util;

/**
 * The result of one HTTP request: its decoded response, a failure the server reported, or any
 * other failure.
 */
public interface IHttpCallback<T> {

	void onRequestCompleted(T response);

	void onRequestFailed(RemoteException re);

	void onRequestFailed(Exception e);
}
