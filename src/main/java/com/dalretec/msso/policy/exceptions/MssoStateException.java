package com.dalretec.msso.policy.exceptions;

/**
 * Thrown by a policy when the client state does not allow the request to go on.
 */
public class MssoStateException extends Exception {
    public MssoStateException(String message) {
        super(message);
    }

    public MssoStateException(String message, Throwable cause) {
        super(message, cause);
    }
}
