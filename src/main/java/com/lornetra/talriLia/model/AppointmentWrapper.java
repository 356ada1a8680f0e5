/*
 * Pairs an Appointment with an AppointmentDataItem in one mutable holder so both travel together;
 * nothing sets them at construction, so each getter returns null until its setter has run.
 */
package com.lornetra.talriLia.model;

import com.lornetra.talriLia.appointment.Appointment;
import com.lornetra.talriLia.my.AppointmentDataItem;

public class AppointmentWrapper {

	private Appointment mAppointment;
    private AppointmentDataItem mAppointmentDataItem;

	public Appointment getAppointment() {
		return mAppointment;
	}
	
	public void setAppointment(Appointment appointment) {
		this.mAppointment = appointment;
	}

    public AppointmentDataItem getAppointmentDataItem() {
        return mAppointmentDataItem;
    }

    public void setAppointmentDataItem(AppointmentDataItem appointmentDataItem) {
        this.mAppointmentDataItem = appointmentDataItem;
    }
}
