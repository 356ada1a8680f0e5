/*
 * Keys of the maps the error models return: one per form field, plus GENERAL.
 */
package com.talrilia.auth.models;

/**
 * The form field an error message belongs to.
 */
public enum ErrorMessageType {
    GENERAL, EMAIL, PASSWORD
}
