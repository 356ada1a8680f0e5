/*
 * Lets the user write and send a clinical inbox message. onCreate pre-fills the recipients,
 * subject and body from the launching intent's extras. The send and add-recipient buttons each
 * wrap their work in a Runnable. That Runnable runs at once when a login session is active;
 * otherwise it is kept in runnableOnLogin and run from onAccountLogin after the login dialog
 * succeeds. Server replies come back through two listener objects: one for the address book and
 * one for sending. A successful send finishes the activity, and finish always returns whether
 * login was canceled.
 */
package com.lornetra.talriLia.view.inbox;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.lornetra.talriLia.R;
import com.lornetra.talriLia.appointment.TalriliaUser;
import com.lornetra.talriLia.connect.CIMessage;
import com.lornetra.talriLia.connect.CIUser;
import com.lornetra.talriLia.connect.TalriliaConnectCore;
import com.lornetra.talriLia.connect.TalriliaConnectCore.TalriliaConnectHttpListener;
import com.talrilia.auth.AuthDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.http.client.CookieStore;

public  class ClinicalInboxMessageCompose extends ClinicalInboxBaseActivity {

	/**
	 * Free-text recipient field; the recipient list is later pulled from it by email-pattern
	 * matching, not by splitting on commas.
	 */
	private EditText mToText;
	EditText mSubjectText;
	EditText mMessageText;
	/**
	 * Work deferred until login succeeds; onResume clears it when it raises its own login prompt.
	 */
	Runnable runnableOnLogin;
	private boolean mLoginCanceled;
	/**
	 * Both ids stay 0 when the extra is absent or the intent has no extras, and are passed
	 * unchanged to the outgoing message.
	 */
	int mForwardId;
	int mReplyId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ci_message_compose);
		
		String subject = null;
		String [] to = null;
		String message = null;
		Bundle b = getIntent().getExtras();
		if(b != null) {
			subject = b.getString("com.lornetra.talriLia.view.inbox.ClinicalInboxBaseActivity.BUNDLE_SUBJECT");
			to = b.getStringArray("com.lornetra.talriLia.view.inbox.ClinicalInboxBaseActivity.BUNDLE_TO");
			message = b.getString("com.lornetra.talriLia.view.inbox.ClinicalInboxBaseActivity.BUNDLE_MESSAGE");
			mForwardId = b.getInt("com.lornetra.talriLia.view.inbox.ClinicalInboxBaseActivity.BUNDLE_FORWARD_ID", 0);
			mReplyId = b.getInt("com.lornetra.talriLia.view.inbox.ClinicalInboxBaseActivity.BUNDLE_REPLY_ID", 0);
		}

		findViewById(R.id.progressSpinner).setVisibility(View.GONE);
		findViewById(R.id.sendButton).setOnClickListener(mClickListener);
		findViewById(R.id.addRecepientButton).setOnClickListener(mClickListener);
		
		mToText = (EditText)findViewById(R.id.toText);
		mSubjectText = (EditText)findViewById(R.id.subjectText);
		mMessageText = (EditText)findViewById(R.id.messageText);
		if(subject != null) {
			mSubjectText.setText(subject);
		}
		if(to != null) {
			String toString = "";
			for(int i=0; i<to.length; i++) {
				String comma = i < to.length - 1 ? "," : "";
				toString += to[i] + comma;
			}
			mToText.setText(toString);
		}
		if(message != null) {
			mMessageText.setText(message);
		}
		
		// Focuses the first empty field: recipients, then subject, then the body with the cursor
		// at its start.
		if(mToText.getText().length() == 0) {
			mToText.requestFocus();
		} else if(mSubjectText.getText().length() == 0) {
			mSubjectText.requestFocus();
		} else {
			mMessageText.requestFocus();
			mMessageText.setSelection(0);
		}
	
	}

	@Override
	public void finish() {
		// The result is always RESULT_OK; the caller tells a canceled login apart only through
		// this boolean extra.
		Intent intent = new Intent();
		intent.putExtra("com.lornetra.talriLia.view.inbox.ClinicalInboxBaseActivity.BUNDLE_CANCELED_LOGIN", mLoginCanceled);
		setResult(RESULT_OK, intent);
		super.finish();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Skipped while a login dialog is already showing, so returning to the activity does not
		// stack prompts.
		if(!this.mAppointmentHelper.isActiveLoginSession() && (mLoginDialog == null || !mLoginDialog.isShowing())) {
			runnableOnLogin = null;
			showLoginDialog(AuthDialog.AuthDialogType.LOGIN_ONLY);
		}
	}
	
	@Override
	public void onAccountLogin(TalriliaUser response, Map<String, String> entityData, CookieStore cookieStore, String passwordHash) {
		super.onAccountLogin(response, entityData, cookieStore);
		// Runs the action that was waiting on login, such as fetching the address book or sending.
		if(runnableOnLogin != null) {
			runnableOnLogin.run();
		}
	}
	
	@Override
	protected void onLoginDialogCanceled() {
		super.onLoginDialogCanceled();
		// Set before finish so the flag goes into the result intent built there.
		mLoginCanceled = true;
		this.finish();
	}
	
	final List<CIUser> getToList() {
		List<CIUser> toList = new ArrayList<CIUser>();
		Matcher m = android.util.Patterns.EMAIL_ADDRESS.matcher(mToText.getText().toString());
		while(m.find()) {
			CIUser user = new CIUser();
			user.setDirectAddress(m.group());
			toList.add(user);
		}
		
		
		return toList;
	}
	
	final void addUsersToToList(List<CIUser> user) {
		if(mToText.getText().length() > 0) {
			mToText.append(", ");
		}
		for(int i=0; i<user.size(); i++) {
			String comma = i < user.size()-1 ? ", " : "";
			mToText.append(user.get(i).getCompositeString() + comma);
		}
		
	}
	
	/**
	 * Only the error and address-book callbacks act; the other callbacks are left empty.
	 */
	TalriliaConnectHttpListener mAddressBookListener = new TalriliaConnectHttpListener() {
		@Override
		public void onException(Exception e) {
			Toast.makeText(ClinicalInboxMessageCompose.this, "Error loading address book", Toast.LENGTH_SHORT).show();
		}
		@Override
		public void onMessagesFetched(List<CIMessage> message, int offset, int limit) {
		}
		@Override
		public void onMessageFetched(CIMessage message) {
		}
		@Override
		public void onMessageSent() {
		}
		@Override
		public void onMessageDeleted() {
		}
		
		@Override
		public void onDirectAddressFetched(String address) {
		}
		
		@Override
		public void onAddressBookFetched(List<CIUser> addressBook) {
			showAddressBookDialog(addressBook);
		}

	};
	
	/**
	 * Undoes the disabling done by the send button so the user can edit and retry.
	 */
	final void doSendError() {
		disableEnableControls(true, (ViewGroup)findViewById(R.id.rootView));
		hideLoadingDialog();
		Toast.makeText(ClinicalInboxMessageCompose.this, "Error sending message", Toast.LENGTH_SHORT).show();
	}
	
	final void showAddressBookDialog(final List<CIUser> addressBook) {		
		final ArrayList<CIUser> selectedItems = new ArrayList<CIUser>();
		// Display strings line up by index with addressBook, so the dialog's "which" index maps
		// straight back to the user.
		String[] addressStringBook = new String[addressBook.size()];
		for(int i=0; i<addressBook.size(); i++) {
			addressStringBook[i] = addressBook.get(i).getDisplayString();
		}
		AlertDialog.Builder alt = new AlertDialog.Builder(this);
		alt.setTitle(R.string.addressBook);
		if(addressBook != null && addressBook.size() > 0) {
			// Every box starts unchecked; unchecking removes the user through the list's
			// equals-based remove.
			alt.setMultiChoiceItems(addressStringBook, new boolean[addressStringBook.length], new DialogInterface.OnMultiChoiceClickListener() {
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					if(isChecked) {
						selectedItems.add(addressBook.get(which));
					} else {
						selectedItems.remove(addressBook.get(which));
					}
				}
			});
		} else {
			alt.setMessage("No addresses found. Previously used direct addresses will be saved here for easy use later.");
		}
		alt.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Selected users are appended only on OK; Cancel discards the selection.
				captureData("clinical_inbox", 0l, "address_book", null);
				addUsersToToList(selectedItems);
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alt.create().show();
	}
	
	private OnClickListener mClickListener = new OnClickListener() {
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.addRecepientButton:{
				Runnable runnable = new Runnable() {
					public void run() {
						TalriliaConnectCore.getInstance().getAddressBook(mAddressBookListener);
					}
				};
				// Same deferral as in onResume: with no session and no visible login dialog, the
				// fetch waits for login.
				if(!mAppointmentHelper.isActiveLoginSession() && (mLoginDialog == null || !mLoginDialog.isShowing())) {
					runnableOnLogin = runnable;
					showLoginDialog(AuthDialog.AuthDialogType.LOGIN_ONLY);
				} else {
					runnable.run();
				}
			}break;
			case R.id.sendButton: {
				// Controls are disabled before the login check, so they stay disabled while the
				// login dialog is up; doSendError re-enables them.
				disableEnableControls(false, (ViewGroup)findViewById(R.id.rootView));
				Runnable runnable = new Runnable() {
					public void run() {
						Log.i("ROBIN", "compose: doing send");
						
						showLoadingDialog(false);
						CIMessage message = new CIMessage();
						message.setSubject(mSubjectText.getText().toString());
						// getToList runs once here; the loop below reads the same list back from
						// the message.
						message.setToList(getToList());
						message.setMessage(mMessageText.getText().toString());
						message.setForwardId(mForwardId);
						message.setReplyId(mReplyId);
						TalriliaConnectCore.getInstance().sendMessage(message, mSendListener);
						
						// Builds a comma-joined address string for the "send" capture event, in
						// the same format onCreate uses.
						String addresses = "";
						for(int i=0; i<message.getToList().size(); i++) {
							String comma = i < message.getToList().size() - 1 ? "," : "";
							addresses += message.getToList().get(i).getDirectAddress() + comma;
						}
						
						captureData("clinical_inbox", 0l, "send", addresses);
					}
				};
				// A canceled login here finishes the activity through onLoginDialogCanceled.
				if(!mAppointmentHelper.isActiveLoginSession() && (mLoginDialog == null || !mLoginDialog.isShowing())) {
					runnableOnLogin = runnable;
					showLoginDialog(AuthDialog.AuthDialogType.LOGIN_ONLY);
				} else {
					runnable.run();
				}
			}break;
			}
		}
	};

	TalriliaConnectHttpListener mSendListener = new TalriliaConnectHttpListener() {
		@Override
		public void onException(Exception e) {
			doSendError();
		}
		@Override
		public void onMessagesFetched(List<CIMessage> message, int offset, int limit) {
		}
		@Override
		public void onMessageFetched(CIMessage message) {
		}
		@Override
		public void onMessageSent() {
			hideLoadingDialog();
			Toast.makeText(ClinicalInboxMessageCompose.this, "Message sent", Toast.LENGTH_SHORT).show();
			ClinicalInboxMessageCompose.this.finish();
		}
		@Override
		public void onMessageDeleted() {
		}
		@Override
		public void onAddressBookFetched(List<CIUser> addressBook) {
		}
		
		@Override
		public void onDirectAddressFetched(String address) {
		}


	};

	
	/**
	 * Walks the view tree depth-first. It sets every descendant, not just direct children, so
	 * nested buttons and fields also change state.
	 */
	final void disableEnableControls(boolean enable, ViewGroup vg){
	    for (int i = 0; i < vg.getChildCount(); i++){
	        View child = vg.getChildAt(i);
	        child.setEnabled(enable);
	        if (child instanceof ViewGroup){
	        	disableEnableControls(enable, (ViewGroup)child);
	        }
	    }
	}
	
}
