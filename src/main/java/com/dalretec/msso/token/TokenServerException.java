package com.dalretec.msso.token;

import com.dalretec.msso.context.MssoException;

/**
 * The token server answered with an error.
 */
public class TokenServerException extends MssoException {
    private final int status;
    private final String error;
    private final String errorDescription;

    public TokenServerException(int status, String error, String errorDescription) {
        super("Token server error, status=" + status + ": " + error + (errorDescription == null ? "" : " (" + errorDescription + ")"));
        this.status = status;
        this.error = error;
        this.errorDescription = errorDescription;
    }

    public int getStatus() {
        return status;
    }

    public String getError() {
        return error;
    }

    public String getErrorDescription() {
        return errorDescription;
    }
}
