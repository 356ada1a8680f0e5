package com.dalretec.msso.policy.exceptions;

import com.dalretec.msso.token.TokenServerException;

/**
 * The token server refused to create or accept this app's client credentials.
 */
public class ClientCredentialCreateException extends TokenServerException {
    public ClientCredentialCreateException(int status, String error, String errorDescription) {
        super(status, error, errorDescription);
    }
}
