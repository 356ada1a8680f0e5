package com.pelbevio.mpelib.controller;

/**
 * Lets a Context learn when estimate requests start and finish.
 */
public interface ProgressListener2 {
    public void onProgressStarted();
    public void onProgressBarFinished();
}
