package com.ixtanix.services.permid;

import android.app.Application;

/**
 * Class for providing Mac Address.
 */
public class MacAddressProvider {

    private static MacAddressProvider instance;
    private Application application;

    private MacAddressProvider() {
    }

    public static MacAddressProvider getInstance() {
        if (instance == null) {
            instance = new MacAddressProvider();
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
     * Method for receiving Mac Address for android.
     * @return string with mac address.
     */
    public String getMacAddress() {
        return  MacAddressCollector.getInstance().computeMacAddress(getInstance().getApplication());
    }

}
