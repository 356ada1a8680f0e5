package com.lornetra.talriLia.view.med;

/**
 * Basic callback interface notified when a step is done.
 */
public interface GdiListener {

    /**
     * Called with no arguments, so the listener gets no result or error details.
     */
    public void done();

}
