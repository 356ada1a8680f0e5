/*
 * Adds nothing to FieldFocusListener, so a text area records focus exactly like a one-line field.
 */
package com.lornetra.talriLia.view.provider;

/**
 * Records which check-in text area the user starts on, as a one-line field's listener does.
 */
class AreaFocusListener extends FieldFocusListener {

    AreaFocusListener(CheckInActivity activity, String label) {
        super(activity, label);
    }
}
