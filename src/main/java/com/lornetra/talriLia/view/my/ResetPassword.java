/*
 * Collects an email address and submits a password reset request through AppointmentSettingHelper.
 * Right after submitting, it logs the matching saved account out and clears a stored key. When
 * onPasswordResetRequestCompleted fires, it opens the confirmation screen and finishes. Of the
 * listener callbacks, only that one has a body.
 */
package com.lornetra.talriLia.view.my;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lornetra.talriLia.R;
import com.lornetra.talriLia.appointment.Appointment;
import com.lornetra.talriLia.appointment.AppointmentBook;
import com.lornetra.talriLia.appointment.AppointmentSchedule;
import com.lornetra.talriLia.appointment.AppointmentSettingHelper;
import com.lornetra.talriLia.appointment.FamilyMember;
import com.lornetra.talriLia.appointment.TalriliaUser;
import com.lornetra.talriLia.appointment.PatientFamily;
import com.lornetra.talriLia.appointment.SimpleAppointmentListener;
import com.lornetra.talriLia.model.InsuranceCarrierPlan;
import com.lornetra.talriLia.my.TalriliaCrypto;
import com.talrilia.auth.AuthCore;

import java.util.List;
import java.util.Map;

import org.apache.http.client.CookieStore;

public class ResetPassword extends Activity implements View.OnClickListener, AppointmentSettingHelper.AppointmentListener {

	String mUsername;
	/**
	 * While this is false, the completion callback opens the confirmation screen.
	 */
	boolean isPwdResetInit = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_password);
		// With no extras, the email field starts empty.
		Bundle xtras = getIntent().getExtras();
		if (xtras != null) {
			mUsername = xtras.getString("username");
			EditText emailText = (EditText) findViewById(R.id.emailEditText);
			if (mUsername != null) {
				emailText.setText(mUsername);
				// Puts the cursor after the pre-filled address.
				emailText.setSelection(emailText.getText().length());
			}
		}
		Button button = (Button) findViewById(R.id.reset_password);
		button.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reset_password:
			// The request uses the address currently in the email field.
			mUsername = ((EditText) findViewById(R.id.emailEditText)).getText().toString();
			// Passes this as the listener, so completion arrives through
			// onPasswordResetRequestCompleted.
			AppointmentSettingHelper.getInstance().submitPasswordResetRequest(mUsername, this);
			// Runs straight after submitting, without waiting for the request's outcome.
			logout();
			break;
		}
	}

	public void logout() {
		AppointmentSettingHelper mAppointmentHelper = AppointmentSettingHelper.getInstance();
		// The email serves as the lookup key for the saved account.
		String memberId = AuthCore.getInstance().getEmail();
        if (memberId != null && !TextUtils.isEmpty(memberId)) {
        	mAppointmentHelper.setContext(this);
        	TalriliaUser account = mAppointmentHelper.getSavedAccount(memberId);
        	if (account != null) {
        		// Exceptions from the logout are ignored.
        		mAppointmentHelper.logoutAccount(account, new SimpleAppointmentListener() {

					@Override
					public void onAppointmentEventException(Exception e) {
					}
        			
        		});
        	}
        }
        // Runs whether or not a saved account was found.
        TalriliaCrypto.clearKey1(this);
	}
	
	/**
	 * This and the following empty callbacks exist only to satisfy the listener interface.
	 */
	@Override
	public void onAccountCreated(TalriliaUser account, Map<String, String> responseHeaders, CookieStore cookieStore) {
	}

	@Override
	public void onAccountLogin(TalriliaUser account, Map<String, String> responseHeaders, CookieStore cookieStore, String resultCode) {
	}

	@Override
	public void onAccountLogout(TalriliaUser account) {
		
	}
	
	@Override
	public void onAccountLogin(TalriliaUser account, Map<String, String> responseHeaders, CookieStore cookieStore) {
	}
	
	@Override
    public void onAppointmentEventException(Exception e) {
    }

    @Override
    public void onAppointmentScheduleLoaded(AppointmentSchedule schedule) {
    }

    @Override
    public void onAppointmentLoaded(Appointment appointment) {
    }

    @Override
    public void onAppointmentBookLoaded(AppointmentBook appointments) {
    }

    @Override
    public void onAppointmentRequestSuccess(Appointment appointment) {
    }

    @Override
    public void onAppointmentConfirmSuccess(Appointment appointment) {
    }

    @Override
    public void onAppointmentUpdateSuccess(Appointment appointment, int serviceCode) {
    }

    @Override
    public void onFamilyMembersLoaded(PatientFamily family) {
    }

    @Override
    public void onFamilyMemberCreated(FamilyMember familyMember) {
    }

	@Override
	public void onInsuranceCarriersAndPlansLoaded(List<InsuranceCarrierPlan> carrierPlans) {
				
	}

	@Override
	public void onPasswordResetRequestCompleted() {
		// Opens the confirmation screen and closes this one, so Back does not return to the form.
		if (!isPwdResetInit) {
			startActivity(new Intent(this, PasswordResetConfirmation.class));
			finish();
		}
	}

}
