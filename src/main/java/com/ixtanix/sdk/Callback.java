/*
 * Declares one hook through which a raw byte payload is handed on.
 */
package com.ixtanix.sdk;

interface Callback
{
	void onData(byte[] data);
}
