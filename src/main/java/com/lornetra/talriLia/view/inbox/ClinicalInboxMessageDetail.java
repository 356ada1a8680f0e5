/*
 * Shows one clinical inbox message and lets the user reply to it, forward it, delete it or open
 * its attachments. onCreate starts an asynchronous fetch by the id in the launch intent, and
 * mMessageListener fills the views and sets mMessage when the fetch returns. Each user action is
 * wrapped in a Runnable that runs at once, or is parked in runnableOnLogin while the login dialog
 * is shown and then run from onAccountLogin. finish() hands the caller the message id, the read
 * and deleted flags, and whether login was canceled here or in a child screen.
 */
package com.lornetra.talriLia.view.inbox;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lornetra.talriLia.R;
import com.lornetra.talriLia.appointment.TalriliaUser;
import com.lornetra.talriLia.connect.CIAttachmentView;
import com.lornetra.talriLia.connect.CIMessage;
import com.lornetra.talriLia.connect.CIUser;
import com.lornetra.talriLia.connect.TalriliaConnectCore;
import com.talrilia.auth.AuthDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.client.CookieStore;

public class ClinicalInboxMessageDetail extends ClinicalInboxBaseActivity {

	/**
	 * Stays null until onMessageFetched assigns it, so finish() leaves out the message extras if
	 * the fetch never succeeded.
	 */
	CIMessage mMessage;
	/**
	 * Set to true as soon as a fetch succeeds, then reported to the caller through
	 * BUNDLE_MESSAGE_READ.
	 */
	boolean mMessageRead;
	/**
	 * Set to true only by mDeleteListener.onMessageDeleted, just before finish() reports it.
	 */
	boolean mMessageDeleted;
	/**
	 * Set to true when login is canceled here or a child activity reports it, then passed on
	 * through BUNDLE_CANCELED_LOGIN.
	 */
	private boolean canceledLogin;
	// Action to run once the user has logged in
	Runnable runnableOnLogin;

	/**
	 * One listener serves the reply, forward and trash buttons, and the case is picked by the
	 * clicked view's id.
	 */
	private View.OnClickListener buttonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The quoted block is built on every click, including trash, where it goes unused;
			// both helpers return an empty string when the data is absent.
			String dateString = getDateString();
			String fromString = getFromString();
			String messageBody = "";
			if (mMessage.getMessage() != null) {
				messageBody = mMessage.getMessage();
			}

			// The attachments section is added only for a non-empty list, with one resolved name
			// per line, giving "\n\nAttachments:\nname1\nname2\n".
			String attachmentString = "";
			if (mMessage.getAttachments() != null
					&& mMessage.getAttachments().size() > 0) {
				
				attachmentString = "\n\n" + "Attachments:\n";
				for (String attachmentId : mMessage.getAttachments()) {
					String attachmentName = CIAttachmentView.getAttachmentName(
							ClinicalInboxMessageDetail.this, attachmentId);
					attachmentString += attachmentName + "\n";
				}
			}
			
			// The result has the shape "\n\nOn <date> <sender> wrote:\n\n<body>" plus the
			// attachments section, and it is passed to the compose screen as the starting message
			// text.
			final String messageCompositeStr = "\n\n" + "On " + dateString + " "
					+ fromString + " wrote:\n\n" + messageBody + attachmentString;
			
			switch (v.getId()) {
			case R.id.replyButton:
				Runnable runnable = new Runnable() {
					public void run() {
						captureData("clinical_inbox", mMessage.getId(), "reply", null);
						Intent composeIntent = new Intent(
								ClinicalInboxMessageDetail.this,
								ClinicalInboxMessageCompose.class);

						String subject;
						if (mMessage.getSubject() != null) {
							subject = "RE: " + mMessage.getSubject();
						} else {
							subject = "RE:";
						}

						// One recipient slot is made per sender, and a sender with no direct
						// address leaves its slot null in the BUNDLE_TO array.
						if (mMessage.getFromList() != null) {
							String[] recipients = new String[mMessage
									.getFromList().size()];
							for (int i = 0; i < recipients.length; i++) {
								if (mMessage.getFromList().get(i)
										.getDirectAddress() != null) {
									recipients[i] = mMessage.getFromList().get(
											i).getDirectAddress();
								}
							}
							composeIntent.putExtra(
									"com.lornetra.talriLia.view.inbox.ClinicalInboxBaseActivity.BUNDLE_TO",
									recipients);
						}

						composeIntent.putExtra(
								"com.lornetra.talriLia.view.inbox.ClinicalInboxBaseActivity.BUNDLE_SUBJECT",
								subject);
						composeIntent.putExtra(
								"com.lornetra.talriLia.view.inbox.ClinicalInboxBaseActivity.BUNDLE_MESSAGE",
								messageCompositeStr);
						composeIntent.putExtra(
								"com.lornetra.talriLia.view.inbox.ClinicalInboxBaseActivity.BUNDLE_REPLY_ID",
								mMessage.getId());

						if (mMessage.getAttachments() != null) {
							String[] attachments = new String[mMessage
									.getAttachments().size()];
							for (int i = 0; i < attachments.length; i++) {
								attachments[i] = mMessage.getAttachments()
										.get(i);
							}
						}

						// Request code 3 marks the compose screen in onActivityResult, and
						// finish() sends this screen's read/deleted result back to its own caller
						// right away.
						startActivityForResult(composeIntent, 3);
						finish();
					};
				};

				// When no session is active and no login dialog is open, the action waits in
				// runnableOnLogin until login; in every other case it runs now.
				if (!mAppointmentHelper.isActiveLoginSession()
						&& (mLoginDialog == null || !mLoginDialog.isShowing())) {
					runnableOnLogin = runnable;
					showLoginDialog(AuthDialog.AuthDialogType.LOGIN_ONLY);
				} else {
					runnable.run();
				}
				break;
			// Works like reply, but with an "FW:" prefix, no recipients, and the id sent as
			// BUNDLE_FORWARD_ID in place of BUNDLE_REPLY_ID.
			case R.id.forwardButton:
				runnable = new Runnable() {
					public void run() {
						captureData("clinical_inbox", mMessage.getId(), "forward", null);
						Intent composeIntent = new Intent(
								ClinicalInboxMessageDetail.this,
								ClinicalInboxMessageCompose.class);

						String subject;
						if (mMessage.getSubject() != null) {
							subject = "FW: " + mMessage.getSubject();
						} else {
							subject = "FW:";
						}

						composeIntent.putExtra(
								"com.lornetra.talriLia.view.inbox.ClinicalInboxBaseActivity.BUNDLE_SUBJECT",
								subject);
						composeIntent.putExtra(
								"com.lornetra.talriLia.view.inbox.ClinicalInboxBaseActivity.BUNDLE_MESSAGE",
								messageCompositeStr);
						composeIntent.putExtra(
								"com.lornetra.talriLia.view.inbox.ClinicalInboxBaseActivity.BUNDLE_FORWARD_ID",
								mMessage.getId());

						if (mMessage.getAttachments() != null) {
							String[] attachments = new String[mMessage
									.getAttachments().size()];
							for (int i = 0; i < attachments.length; i++) {
								attachments[i] = mMessage.getAttachments()
										.get(i);
							}
						}

						startActivityForResult(composeIntent, 3);
						finish();
					};
				};

				if (!mAppointmentHelper.isActiveLoginSession()
						&& (mLoginDialog == null || !mLoginDialog.isShowing())) {
					runnableOnLogin = runnable;
					showLoginDialog(AuthDialog.AuthDialogType.LOGIN_ONLY);
				} else {
					runnable.run();
				}
				break;
			// Deleting needs confirmation: "yes" calls deleteMessage and "no" only closes the
			// dialog.
			case R.id.trashButton:
				runnable = new Runnable() {
					public void run() {
						new AlertDialog.Builder(ClinicalInboxMessageDetail.this)
								.setMessage(R.string.deletingMessageAsk)
								.setPositiveButton(
										R.string.yes,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												deleteMessage();
											}
										})
								.setNegativeButton(
										R.string.no,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
											}
										}).create().show();
					};
				};

				if (!mAppointmentHelper.isActiveLoginSession()
						&& (mLoginDialog == null || !mLoginDialog.isShowing())) {
					runnableOnLogin = runnable;
					showLoginDialog(AuthDialog.AuthDialogType.LOGIN_ONLY);
				} else {
					runnable.run();
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ci_message_detail_view);

		// The fetch is asynchronous, so the views stay empty and the spinner shows until
		// mMessageListener answers.
		int messageId = getIntent()
				.getExtras()
				.getInt("com.lornetra.talriLia.view.inbox.ClinicalInboxBaseActivity.BUNDLE_MESSAGE_ID");
		TalriliaConnectCore.getInstance().getMessageByIdForMemberId(messageId,
				mMessageListener);

		findViewById(R.id.trashButton).setOnClickListener(buttonClickListener);
		findViewById(R.id.forwardButton).setOnClickListener(
				buttonClickListener);
		findViewById(R.id.replyButton).setOnClickListener(buttonClickListener);

		// The sender label and footer stay hidden until onMessageFetched makes them visible.
		findViewById(R.id.fromLabel).setVisibility(View.GONE);
		findViewById(R.id.footer).setVisibility(View.GONE);
	}

	/**
	 * Shows a loading dialog, and mDeleteListener hides it when the delete succeeds or fails.
	 */
	final void deleteMessage() {
		showLoadingDialog(R.string.deletingMessage);
		TalriliaConnectCore.getInstance().deleteMessage(mMessage.getId(),
				mDeleteListener);
		captureData("clinical_inbox", mMessage.getId(), "delete", null);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Coming back without a session brings up the login dialog with no pending action, which
		// drops any action parked earlier.
		if (!mAppointmentHelper.isActiveLoginSession()
				&& (mLoginDialog == null || !mLoginDialog.isShowing())) {
			runnableOnLogin = null;
			showLoginDialog(AuthDialog.AuthDialogType.LOGIN_ONLY);
		}
	}

	@Override
    public void onAccountLogin(TalriliaUser talriliaUser,
                               Map<String, String> loginParams, CookieStore cookieStore, String identityId) {
		super.onAccountLogin(talriliaUser, loginParams, cookieStore);
		// Runs the action that was parked before login, if there is one.
		if (runnableOnLogin != null) {
			runnableOnLogin.run();
		}
	}

	@Override
    protected void onLoginDialogCanceled() {
		// Sets the canceled flag before finishing so that finish() reports it to the caller.
		super.onLoginDialogCanceled();
		canceledLogin = true;
		finish();
	}

	@Override
	public void finish() {
		// The result is always RESULT_OK, and the caller tells cases apart by the extras.
		Intent data = new Intent();
		if (mMessage != null) {
			data.putExtra("com.lornetra.talriLia.view.inbox.ClinicalInboxBaseActivity.BUNDLE_MESSAGE_ID",
					mMessage.getId());
			data.putExtra("com.lornetra.talriLia.view.inbox.ClinicalInboxBaseActivity.BUNDLE_MESSAGE_READ",
					mMessageRead);
			data.putExtra("com.lornetra.talriLia.view.inbox.ClinicalInboxBaseActivity.BUNDLE_MESSAGE_DELETED",
					mMessageDeleted);
		}
		data.putExtra("com.lornetra.talriLia.view.inbox.ClinicalInboxBaseActivity.BUNDLE_CANCELED_LOGIN", canceledLogin);
		setResult(RESULT_OK, data);
		super.finish();
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 4 is the attachment viewer and code 3 is compose; in both cases a child's canceled
        // login closes this screen as well and passes the flag on.
        if (requestCode == 4 && resultCode == RESULT_OK && data != null)
        {
            boolean cancelled = data.getExtras().getBoolean(
                    "com.lornetra.talriLia.view.inbox.ClinicalInboxBaseActivity.BUNDLE_CANCELED_LOGIN", false);
            if (cancelled)
            {
                canceledLogin = true;
                finish();
            }
        }
        else if (requestCode == 3 && resultCode == RESULT_OK && data != null)
        {
            boolean cancelled = data.getExtras().getBoolean(
                    "com.lornetra.talriLia.view.inbox.ClinicalInboxBaseActivity.BUNDLE_CANCELED_LOGIN", false);
            if (cancelled)
            {
                canceledLogin = true;
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * Only errors and successful deletes are handled here; on an error the screen stays open with
	 * mMessageDeleted still false.
	 */
	final private TalriliaConnectCore.TalriliaConnectHttpListener mDeleteListener = new TalriliaConnectCore.TalriliaConnectHttpListener() {

		@Override
        public void onException(Exception e) {
			e.printStackTrace();
			Toast.makeText(ClinicalInboxMessageDetail.this,
					"Error deleting message", Toast.LENGTH_SHORT).show();

			hideLoadingDialog();
		}

		@Override
        public void onMessageDeleted() {
			hideLoadingDialog();
			mMessageDeleted = true;
			finish();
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

		@Override
        public void onAddressBookFetched(List<CIUser> listOfUsers) {
		}

		@Override
        public void onDirectAddressFetched(String directAddress) {
		}
	};

	/**
	 * Set on each attachment view in onMessageFetched, so the clicked view is always a
	 * CIAttachmentView that carries its own URL.
	 */
	View.OnClickListener attachmentClickListener = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			Runnable r = new Runnable() {
				public void run() {
					captureData("clinical_inbox", mMessage.getId(), "view_attachment", null);
					CIAttachmentView vause = (CIAttachmentView) v;

					Intent intent = new Intent(ClinicalInboxMessageDetail.this,
							AttachmentViewerActivity.class);
					intent.putExtra("URL",
							vause.getAttachmentUrl());

					// Request code 4 lets onActivityResult see a canceled login from the viewer.
					startActivityForResult(intent, 4);
				}
			};

			if (!mAppointmentHelper.isActiveLoginSession()
					&& (mLoginDialog == null || !mLoginDialog.isShowing())) {
				runnableOnLogin = r;
				showLoginDialog(AuthDialog.AuthDialogType.LOGIN_ONLY);
			} else {
				r.run();
			}
		}
	};

	/**
	 * Formats as full month name, day, comma, year, "at", then 12-hour time with AM/PM, in the
	 * default locale, and gives "" when there is no send date.
	 */
	final String getDateString() {
		String dateString = "";
		Date sendDate = mMessage.getSendDate();
		if (sendDate != null) {
			SimpleDateFormat sdf2 = new SimpleDateFormat(
					"MMMM d',' yyyy 'at' h:mm a");
			dateString = sdf2.format(sendDate);
		}
		return dateString;
	}

	/**
	 * Only the first sender is shown; with a null or empty sender list the result is "".
	 */
	final String getFromString() {
		String fromString = "";

		if (mMessage.getFromList() != null && mMessage.getFromList().size() > 0) {
			fromString = mMessage.getFromList().get(0).getDisplayString();
		}
		return fromString;
	}

	/*
	 * Message listener
	 */

	private TalriliaConnectCore.TalriliaConnectHttpListener mMessageListener = new TalriliaConnectCore.TalriliaConnectHttpListener() {

		@Override
		public void onException(Exception e) {
			// A failed load shows a toast and closes the screen, and finish() leaves out the
			// message extras because mMessage is still null.
			e.printStackTrace();

			Toast.makeText(ClinicalInboxMessageDetail.this,
					"Error loading message.", Toast.LENGTH_SHORT).show();
			finish();
		}

		@Override
		public void onMessageFetched(CIMessage message) {
			// Receiving the message counts as reading it, and finish() reports the flag.
			mMessageRead = true;

			findViewById(R.id.progressSpinner).setVisibility(View.GONE);
			findViewById(R.id.fromLabel).setVisibility(View.VISIBLE);
			findViewById(R.id.footer).setVisibility(View.VISIBLE);

			TextView fromText = (TextView) findViewById(R.id.fromText);
			TextView subjectText = (TextView) findViewById(R.id.subjectText);
			TextView dateText = (TextView) findViewById(R.id.dateText);
			TextView bodyText = (TextView) findViewById(R.id.bodyText);

			LinearLayout attachmentHolder = (LinearLayout) findViewById(R.id.attachmentHolder);

			// Must be assigned before getFromString and getDateString, because both read mMessage.
			mMessage = message;

			fromText.setText(getFromString());
			subjectText.setText(mMessage.getSubject());
			dateText.setText(getDateString());

			String messageBody = "";
			if (mMessage.getMessage() != null) {
				messageBody = mMessage.getMessage();
			}
			bodyText.setText(messageBody);

			// All attachment views share these full-width params, each with a bottom margin of 10
			// pixels.
			LinearLayout.LayoutParams attachmentViewLayoutParam = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			attachmentViewLayoutParam.bottomMargin = 10;

			if (mMessage.getAttachments() != null) {
				for (String s : mMessage.getAttachments()) {
					CIAttachmentView civ = new CIAttachmentView(
							ClinicalInboxMessageDetail.this, s);
					attachmentHolder.addView(civ,
							attachmentViewLayoutParam);
					civ.setOnClickListener(attachmentClickListener);
				}
			}
		}

		@Override
		public void onMessageDeleted() {
		}

		@Override
		public void onMessageSent() {
		}

		@Override
		public void onMessagesFetched(List<CIMessage> messages, int page,
				int totalPages) {
		}

		@Override
		public void onAddressBookFetched(List<CIUser> listOfUsers) {
		}

		@Override
        public void onDirectAddressFetched(String directAddress) {
		}
	};

}
