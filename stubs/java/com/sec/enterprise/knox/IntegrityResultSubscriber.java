// Stand-in for the Samsung Knox SDK's IntegrityResultSubscriber (callbacks of integrity scans).
package com.sec.enterprise.knox;

public abstract class IntegrityResultSubscriber {
    public void onSuccess(int type) {
    }

    public void onError(int type, int errorCode, String message, int count) {
    }

    public void onProgress(int type, int percent) {
    }

    public void onReady() {
    }

    public void onRuntimeViolation(String packageName, String detail) {
    }

    public void onTimaViolation(String detail) {
    }

    public void onViolation(int type, int count, String name, byte[] expected, byte[] found, int index) {
    }
}
