package com.ixtanix.services.permid;

import android.app.Application;

import com.ixtanix.sdk.Utils;

/**
 * Class for providing Device ID.
 */
public class DeviceIdProvider {

    private static DeviceIdProvider instance;
    private Application application;

    private DeviceIdProvider() {

    }

    public static DeviceIdProvider getInstance() {
        if (instance == null) {
            instance = new DeviceIdProvider();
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
     * Method for receiving Device ID for android.
     * @return string with device id.
     */
    public String getDeviceId() {
        return  Utils.hasPhoneStatePermission() ? DeviceIdCollector.getInstance().computeDeviceId(getInstance().getApplication()) : "READ_PHONE_STATE_DISABLED";
    }

}
