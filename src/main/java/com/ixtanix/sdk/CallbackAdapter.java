/*
 * Passes each payload to the SDK's opaque-message parser and discards any exception or result.
 */
package com.ixtanix.sdk;

class CallbackAdapter implements Callback
{
	final Sdk sdk;
	
	CallbackAdapter(Sdk sdk)
	{
		this.sdk = sdk;
	}
	
	@Override
	public void onData(byte[] data)
	{
		try {
			sdk.parseOpaqueObject(data);
		} catch (Exception ignore) {
			
		}
	}
}
