/*
 * Keeps one message list that the adapter draws and the server listener fills. A first-page
 * request replaces the list, a load-more request appends older messages after the last one held,
 * and mLoadingMore tells the listener which case it is answering. Nothing loads without an active
 * login session; a login through the dialog triggers the first load, and canceling it closes the
 * screen. Results from child screens either patch the list in place by message id or trigger a
 * full reload, and each change asks the server for fresh counts.
 */
package com.lornetra.talriLia.view.inbox;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lornetra.talriLia.R;
import com.lornetra.talriLia.appointment.TalriliaUser;
import com.lornetra.talriLia.connect.CIMessage;
import com.lornetra.talriLia.connect.CIMessageAdapter;
import com.lornetra.talriLia.connect.CIUser;
import com.lornetra.talriLia.connect.TalriliaConnectCore;
import com.talrilia.auth.AuthDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.client.CookieStore;

/**
 * The clinical inbox: the member's messages, newest first, with the unread count and more on
 * demand. A message opens in the detail screen; the direct address and compose screens start from
 * here. Their results (read, deleted, sent, login canceled) update the list and the counts.
 */
public class ClinicalInboxMessages extends ClinicalInboxBaseActivity {

	/**
	 * Shared with the adapter by reference, so it is only changed in place and each change is
	 * followed by notifyDataSetChanged.
	 */
	final List<CIMessage> mMessages = new ArrayList<CIMessage>();
	CIMessageAdapter mAdapter;
	Button mLoadMoreButton;
	// set while an older page is asked for: it adds to the list instead of replacing it
	boolean mLoadingMore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ci_messages_list);
		setTitle(R.string.inbox_title);

		ListView list = (ListView) findViewById(R.id.messagesList);
		// The footer holds the load-more button; it sits after the messages, so its list position
		// equals mMessages.size().
		View footer = getLayoutInflater().inflate(R.layout.load_more, list, false);
		list.addFooterView(footer);
		mLoadMoreButton = (Button) footer.findViewById(R.id.btn_more);
		// Stays hidden until a fetch reports remaining messages.
		mLoadMoreButton.setVisibility(View.GONE);
		mLoadMoreButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Hidden at once, so a second tap cannot send the same request again while this
				// one is running.
				mLoadMoreButton.setVisibility(View.GONE);
				mLoadingMore = true;
				// The oldest message held is the paging cursor: its id goes with DIRECTION.OLD,
				// where a first-page request passes 0.
				CIMessage last = mMessages.get(mMessages.size() - 1);
				TalriliaConnectCore.getInstance().getMessagesForMemberId(TalriliaConnectCore.DIRECTION.OLD,
						last.getId(), mMessagesListener);
			}
		});
		mAdapter = new CIMessageAdapter(this, mMessages);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tap on the footer row arrives with a position equal to the list size and is
				// ignored here; the button inside handles its own clicks.
				if (position >= mMessages.size()) {
					return;
				}
				captureData("clinical_inbox", mMessages.get(position).getId(), "open", null);
				Intent intent = new Intent(ClinicalInboxMessages.this, ClinicalInboxMessageDetail.class);
				intent.putExtra(BUNDLE_MESSAGE_ID, mMessages.get(position).getId());
				// Started for a result so onActivityResult can mark the message read or remove it
				// once deleted.
				startActivityForResult(intent, REQUEST_CODE_MESSAGE_DETAIL);
			}
		});
		findViewById(R.id.composeButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(ClinicalInboxMessages.this, ClinicalInboxMessageCompose.class),
						REQUEST_CODE_COMPOSE);
			}
		});
		findViewById(R.id.directAddressButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(ClinicalInboxMessages.this, DirectAddressShow.class),
						REQUEST_CODE_DIRECT_ADDRESS_SHOW);
			}
		});

		// Without a session the login dialog comes first; onAccountLogin then loads the messages,
		// and onLoginDialogCanceled closes the screen.
		if (!mAppointmentHelper.isActiveLoginSession()) {
			showLoginDialog(AuthDialog.AuthDialogType.LOGIN_ONLY);
		} else {
			loadMessages();
		}
	}

	/** The first page again, and the counts the hub shows. */
	final void loadMessages() {
		findViewById(R.id.progressSpinner).setVisibility(View.VISIBLE);
		// Cleared so the answer replaces the list instead of appending to it; cursor 0 asks for
		// the first page.
		mLoadingMore = false;
		TalriliaConnectCore.getInstance().getMessagesForMemberId(TalriliaConnectCore.DIRECTION.OLD, 0,
				mMessagesListener);
	}

	@Override
	public void onAccountLogin(TalriliaUser user, Map<String, String> headers, CookieStore cookieStore,
			String identityId) {
		super.onAccountLogin(user, headers, cookieStore);
		// The first page is requested only once the login has gone through.
		loadMessages();
	}

	@Override
	protected void onLoginDialogCanceled() {
		super.onLoginDialogCanceled();
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Back presses and children that return no data leave the list as it is.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		// A child screen whose own login was canceled closes the inbox too, whichever child it
		// was.
		if (data.getBooleanExtra(BUNDLE_CANCELED_LOGIN, false)) {
			finish();
			return;
		}
		if (requestCode == REQUEST_CODE_MESSAGE_DETAIL && data.hasExtra(BUNDLE_MESSAGE_ID)) {
			int messageId = data.getIntExtra(BUNDLE_MESSAGE_ID, 0);
			// A linear search by id changes only the first match: a deleted message is removed,
			// otherwise a read flag clears its new marker. A result naming an id no longer in the
			// list changes nothing.
			for (int i = 0; i < mMessages.size(); i++) {
				if (mMessages.get(i).getId() == messageId) {
					if (data.getBooleanExtra(BUNDLE_MESSAGE_DELETED, false)) {
						mMessages.remove(i);
					} else if (data.getBooleanExtra(BUNDLE_MESSAGE_READ, false)) {
						mMessages.get(i).setNew(false);
					}
					break;
				}
			}
			mAdapter.notifyDataSetChanged();
			// Asked after every detail result, since a read or a delete changes the unread number.
			TalriliaConnectCore.getInstance().getMessageCountFromServer();
		} else if (requestCode == REQUEST_CODE_COMPOSE) {
			// A sent message changes the list on the server, so the first page is fetched again.
			loadMessages();
		}
	}

	final void showUnreadCount(int unreadCount) {
		((TextView) findViewById(R.id.unreadText)).setText(getString(R.string.inbox_unread_format, unreadCount));
	}

	/**
	 * One listener answers both the first-page and the load-more requests; only onMessagesFetched
	 * and onException act, and the other callbacks are empty.
	 */
	private final TalriliaConnectCore.TalriliaConnectHttpListener mMessagesListener = new TalriliaConnectCore.TalriliaConnectHttpListener() {

		public void onMessagesFetched(List<CIMessage> messages, int remainingMessages, int unreadCount) {
			findViewById(R.id.progressSpinner).setVisibility(View.GONE);
			// A null list only hides the spinner; the current messages and the load-more button
			// stay as they were.
			if (messages == null) {
				return;
			}
			if (!mLoadingMore) {
				mMessages.clear();
			}
			mMessages.addAll(messages);
			mAdapter.notifyDataSetChanged();
			// A reply with remainingMessages 0 hides the button; any positive count shows it for
			// the next page.
			mLoadMoreButton.setVisibility(remainingMessages > 0 ? View.VISIBLE : View.GONE);
			showUnreadCount(unreadCount);
			TalriliaConnectCore.getInstance().getMessageCountFromServer();
		}

		public void onException(Exception e) {
			// After a failed load-more the button stays hidden, since it was hidden on the tap and
			// only a successful fetch shows it again.
			findViewById(R.id.progressSpinner).setVisibility(View.GONE);
			Toast.makeText(ClinicalInboxMessages.this, "Error loading messages.", Toast.LENGTH_SHORT).show();
		}

		public void onMessageFetched(CIMessage message) {
		}

		public void onMessageSent() {
		}

		public void onMessageDeleted() {
		}

		public void onAddressBookFetched(List<CIUser> users) {
		}

		public void onDirectAddressFetched(String directAddress) {
		}
	};
}
