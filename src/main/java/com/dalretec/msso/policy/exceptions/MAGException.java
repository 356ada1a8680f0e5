package com.dalretec.msso.policy.exceptions;

/**
 * Thrown by a policy when the gateway refuses or cannot serve a request.
 */
public class MAGException extends Exception {
    public MAGException(String message) {
        super(message);
    }

    public MAGException(String message, Throwable cause) {
        super(message, cause);
    }
}
