/*
 * Gives an empty body to every AppointmentListener callback, so a subclass overrides only the
 * events it handles. The class is abstract and cannot be used without a subclass. Callbacks cover
 * login, logout and account creation, appointment book, schedule and appointment loads, requests,
 * confirmations and updates, family members, insurance plans and password reset.
 */
package com.lornetra.talriLia.appointment;

import com.lornetra.talriLia.model.InsuranceCarrierPlan;

import java.util.List;
import java.util.Map;

import org.apache.http.client.CookieStore;

public abstract class SimpleAppointmentListener implements AppointmentSettingHelper.AppointmentListener {
	
	public void onAccountLogin(TalriliaUser user, Map<String, String> postData, CookieStore cookieStore) {}
	
	/**
	 * A second login callback that carries one extra string value beside the post data and
	 * cookies.
	 */
	public void onAccountLogin(TalriliaUser user, Map<String, String> postData, CookieStore cookieStore, String value) {}
	
	public void onAccountCreated(TalriliaUser user, Map<String, String> postData, CookieStore cookieStore) {}
	
	public void onAccountLogout(TalriliaUser user) {}
	
	public void onAppointmentBookLoaded(AppointmentBook appointmentBook) {}

	public void onAppointmentScheduleLoaded(AppointmentSchedule appointmentSchedule) {}
	
	public void onAppointmentLoaded(Appointment appointment) {}
	
	public void onAppointmentRequestSuccess(Appointment appointment) {}
	
	public void onAppointmentConfirmSuccess(Appointment appointment) {}
	
	/**
	 * The position is passed through unchanged to subclasses, alongside the updated appointment.
	 */
	public void onAppointmentUpdateSuccess(Appointment appointment, int position) {}
	
	public void onFamilyMembersLoaded(PatientFamily patientFamily) {}
	
    public void onFamilyMemberCreated(FamilyMember familyMember) {}

    public void onInsuranceCarriersAndPlansLoaded(List<InsuranceCarrierPlan> carriersAndPlans) {}

    public void onPasswordResetRequestCompleted() {}
}
