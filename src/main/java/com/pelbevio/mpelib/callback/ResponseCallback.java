package com.pelbevio.mpelib.callback;

/**
 * Callback contract shared by the controllers; each controller decides what object it passes to
 * onSuccess and onFailure.
 */
public interface ResponseCallback {

    public void onSuccess(Object object);

    public void onFailureWithSpecificMessage(String message); // Return a simple error message.

    public void onFailure(Object obj); // Return a custom error object
}
