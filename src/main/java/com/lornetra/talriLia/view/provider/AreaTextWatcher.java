/*
 * Adds nothing to FieldTextWatcher, so a text area's value is stored exactly like a one-line
 * field's.
 */
package com.lornetra.talriLia.view.provider;

/**
 * Keeps the check-in value of a text area under its server name as it is typed, as a one-line field's does.
 */
class AreaTextWatcher extends FieldTextWatcher {

    AreaTextWatcher(CheckInActivity activity, String name) {
        super(activity, name);
    }
}
