/*
 * Callback that LinkEnabledTextView invokes with the view and the matched text of a clicked link.
 */
package com.lornetra.talriLia.common.util;

import android.view.View;

public interface TextLinkClickListener {
    public void onTextLinkClick(View textView, String clickedString);
}
