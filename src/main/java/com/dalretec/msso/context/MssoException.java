package com.dalretec.msso.context;

/**
 * Unchecked exception thrown when the mobile SSO client cannot complete an operation.
 */
public class MssoException extends RuntimeException {
    public MssoException(String message) {
        super(message);
    }

    public MssoException(String message, Throwable cause) {
        super(message, cause);
    }

    public MssoException(Throwable cause) {
        super(cause);
    }
}
