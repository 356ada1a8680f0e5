package com.ixtanix.services.permid;

import android.app.Application;

import com.ixtanix.sdk.Utils;

/**
 * Class for providing Android ID.
 */
public class AndroidIdProvider {

    private static AndroidIdProvider instance;
    private Application application;

    private AndroidIdProvider() {

    }

    public static AndroidIdProvider getInstance() {
        if (instance == null) {
            instance = new AndroidIdProvider();
        }
        return instance;
    }

    private void setApplication(Application application) {
        this.application = application;
    }

    private Application getApplication() {
        return application;
    }

    public void init(Application application) {
        getInstance().setApplication(application);
    }

    /**
     * Method for receiving Android ID for android.
     * @return string with android id.
     */
    public String getAndroidId() {
        return  Utils.hasPhoneStatePermission() ? AndroidIdCollector.getInstance().computeAndroidId(getInstance().getApplication()) : "READ_PHONE_STATE_DISABLED";
    }

}
