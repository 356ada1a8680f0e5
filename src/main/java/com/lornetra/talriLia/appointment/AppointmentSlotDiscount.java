/*
 * Plain mutable record for one discount attached to a slot, with bean-style getters and setters
 * and no logic of its own. AppointmentSchedule.fromJson sets every field except expiration, which
 * stays null unless a caller sets it.
 */
package com.lornetra.talriLia.appointment;

import java.util.Date;

public class AppointmentSlotDiscount {
    private static final String TAG = AppointmentSlotDiscount.class.getSimpleName();
    private double discount;
    private Date expiration;
    private int id;
    private String label;
    /**
     * Holds the patient_status string exactly as sent and does not map it to
     * AppointmentReason.PATIENT_STATUS.
     */
    private String paitentStatus;
    private boolean timeOfService;
    private boolean useOfficeOffers;

    public double getDiscount() {
        return discount;
    }

    public Date getExpiration() {
        return expiration;
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getPaitentStatus() {
        return paitentStatus;
    }
    public boolean getTimeOfService() { return timeOfService; }
    /**
     * AppointmentSchedule fills this from the JSON key use_office_hours.
     */
    public boolean getUseOfficeOffers() { return useOfficeOffers; }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public void setExpiration(Date expiration) {
        this.expiration = expiration;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setPaitentStatus(String paitentStatus) {
        this.paitentStatus = paitentStatus;
    }
    public void setTimeOfService(boolean timeOfService) { this.timeOfService = timeOfService; }
    public void setUseOfficeOffers(boolean useOfficeOffers) {this.useOfficeOffers = useOfficeOffers; }
}
