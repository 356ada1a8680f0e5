/*
 * Shows the user's direct address, fetched asynchronously, in a full-screen view with no title bar
 * that closes on any tap. A login dialog appears on resume whenever no session is active.
 * Canceling it closes the screen, and finish() passes the cancel flag back to the caller.
 */
package com.lornetra.talriLia.view.inbox;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.lornetra.talriLia.R;
import com.lornetra.talriLia.appointment.TalriliaUser;
import com.lornetra.talriLia.connect.CIMessage;
import com.lornetra.talriLia.connect.CIUser;
import com.lornetra.talriLia.connect.TalriliaConnectCore;
import com.talrilia.auth.AuthDialog;

import java.util.List;
import java.util.Map;

import org.apache.http.client.CookieStore;

public class DirectAddressShow extends ClinicalInboxBaseActivity {

	private Runnable runnableOnLogin;
	private boolean mLoginCanceled;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	             WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.direct_address_show);
		// A tap anywhere on the root view closes the screen.
		findViewById(R.id.root).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		
		TalriliaConnectCore.getInstance().getDirectAddress(mListener);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Login is requested with no pending action, since the address fetch was already started
		// in onCreate.
		if (!mAppointmentHelper.isActiveLoginSession() && (mLoginDialog == null || !mLoginDialog.isShowing()))
		{
			runnableOnLogin = null;
			showLoginDialog(AuthDialog.AuthDialogType.LOGIN_ONLY);
		}
	}
	
	private TalriliaConnectCore.TalriliaConnectHttpListener mListener = new TalriliaConnectCore.TalriliaConnectHttpListener() {

		@Override
		public void onAddressBookFetched(List<CIUser> listOfUsers) {
		}

		@Override
		public void onDirectAddressFetched(String directAddress) {
			// The spinner is hidden only on success, so after an error it keeps spinning next to
			// the toast.
			findViewById(R.id.progressSpinner).setVisibility(View.GONE);
			TextView tv = (TextView) findViewById(R.id.addressText);
			tv.setText(directAddress);
		}

		@Override
		public void onException(Exception e) {
			Toast.makeText(DirectAddressShow.this, "Error getting direct address", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onMessageDeleted() {
		}

		@Override
		public void onMessageFetched(CIMessage message) {
		}

		@Override
		public void onMessageSent() {
		}

		@Override
		public void onMessagesFetched(List<CIMessage> messages, int page,
				int totalPages) {
		}
	};
	
	

	@Override
	public void onAccountLogin(TalriliaUser talriliaUser, Map<String, String> loginParams, CookieStore cookieStore,
			String mobileHubIdentityId) {
		super.onAccountLogin(talriliaUser, loginParams, cookieStore);
		
		if (runnableOnLogin != null)
			runnableOnLogin.run();
	}
	
	@Override
	protected void onLoginDialogCanceled() {
		super.onLoginDialogCanceled();
		mLoginCanceled = true;
		// Setting the flag before finish() makes the result carry the canceled login.
		finish();
	}
	
	@Override
	public void finish() {
		// The result is always RESULT_OK, and only BUNDLE_CANCELED_LOGIN tells the caller that
		// login was abandoned.
		Intent data = new Intent();
		data.putExtra("com.lornetra.talriLia.view.inbox.ClinicalInboxBaseActivity.BUNDLE_CANCELED_LOGIN", mLoginCanceled);
		setResult(RESULT_OK, data);
		super.finish();
	}
}
