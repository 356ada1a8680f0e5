/*
 * One-field reply model; message is set only by mapping and read through getMessage.
 */
package com.talrilia.auth.models;

/**
 * A reply that carries one message for the user, e.g. {"message": "..."}.
 */
public class Message {
    private String message;

    public String getMessage() {
        return message;
    }
}
