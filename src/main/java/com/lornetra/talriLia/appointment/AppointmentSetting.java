/*
 * Plain mutable holder for appointment settings: a disclaimer, a discount description, an enabled
 * flag and pre-visit instructions. It is filled either all at once by the four-argument
 * constructor or one value at a time through the setters.
 */
package com.lornetra.talriLia.appointment;

public class AppointmentSetting {
    private static final String TAG = AppointmentSetting.class.getSimpleName();
    private String mDisclaimer;

    private String mDiscountDescription;
    private boolean mEnabled;
    private String mPreVisitInstructions;

    /**
     * Leaves all three strings null and the enabled flag false until the setters are called.
     */
    public AppointmentSetting() {
    }

    public AppointmentSetting(String disclaimer,
            String discountDescription,
            boolean enabled,
            String preVisitInstructions){
        mDisclaimer = disclaimer;
        mDiscountDescription = discountDescription;
        mEnabled = enabled;
        mPreVisitInstructions = preVisitInstructions;
    }

    public String getDisclaimer() {
        return mDisclaimer;
    }

    public String getDiscountDescription() {
        return mDiscountDescription;
    }
    public String getPreVisitInstructions() {
        return mPreVisitInstructions;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setDisclaimer(String disclaimer) {
        this.mDisclaimer = disclaimer;
    }

    public void setDiscountDescription(String discountDescription) {
        this.mDiscountDescription = discountDescription;
    }

    public void setEnabled(boolean enabled) {
        this.mEnabled = enabled;
    }

    /**
     * Stores the text as passed, with no null or empty check.
     */
    public void setPreVisitInstructions(String preInstructions) {
        this.mPreVisitInstructions = preInstructions;
    }
}
