/*
 * Checks the JSON that TalriliaConnectCore.sendMessage builds for a CIMessage, running under
 * Robolectric. A stub listener supplies a placeholder base URL, a null cookie, and empty strings
 * for the member id and token. The test builds an anonymous subclass of the core that overrides
 * doRequestWithSession, and the assertions run there. Each key under "message" is read back and
 * compared with the value set on the message before sending.
 */
package com.lornetra.talriLia.connect.test;

import android.app.Application;

import com.android.volley.Response;
import com.lornetra.talriLia.connect.CIMessage;
import com.lornetra.talriLia.connect.CIUser;
import com.lornetra.talriLia.connect.TalriliaConnectCore;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import junit.framework.TestCase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Test that checks how TalriliaConnectCore serializes an outgoing CIMessage into
 * JSON, by intercepting the request before it reaches the network.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the test's own listener, not the app's
public class TalriliaConnectCoreTest extends TestCase {

	/**
	 * The stub returns fixed values and is passed both to init in setUp and to the core built in
	 * testSendMessage.
	 */
	private TalriliaConnectCore.TalriliaConnectCoreListener mCallback = new TalriliaConnectCore.TalriliaConnectCoreListener() {

		@Override
		public String onRequestBaseUrl() {
			return "http://www.testhost.example";
		}

		@Override
		public BasicClientCookie onRequestCookie() {
			return null;
		}

		@Override
		public String onRequestFamilyMemberId() {
			return "";
		}

		@Override
		public String getCsrfToken() {
			return "";
		}

	};

	@Before
	@Override
	public void setUp() throws Exception {
		super.setUp();
		// The core is initialized before each test so that constructing and using
		// TalriliaConnectCore in a test has its context and listener in place.
		TalriliaConnectCore.init(RuntimeEnvironment.getApplication(), mCallback);
	}

	@Test
	public void testSendMessage() throws Exception {
		// build a list of addresses
		final CIUser address = new CIUser();
		address.setDirectAddress("ADDRESS");
		final List<CIUser> addresses = new ArrayList<CIUser>();
		addresses.add(address);

		final Random generator = new Random();
		// Random ids make an accidental match with a default such as 0 unlikely. Math.abs keeps
		// the values non-negative except for Integer.MIN_VALUE, whose absolute value is itself,
		// but the checks only test equality, so any value works.
		final int forwardMessageId = Math.abs(generator.nextInt());
		final int replyMessageId = Math.abs(generator.nextInt());

		// build a message
		final CIMessage message = new CIMessage();
		message.setSubject("SUBJECT");
		message.setToList(addresses);
		message.setMessage("MESSAGE");
		message.setForwardId(forwardMessageId);
		message.setReplyId(replyMessageId);

		// The assertions inside this override take effect only if sendMessage reaches
		// doRequestWithSession.
		TalriliaConnectCore core = new TalriliaConnectCore(RuntimeEnvironment.getApplication(), mCallback) {
			@Override
	        protected void doRequestWithSession(final int method, final String url, final JSONObject json, final Response.Listener<JSONObject> listener, final Response.ErrorListener errorListener)
	        {
				assertTrue(json != null);

				JSONObject honeybadger = null;
				{
					try {
						// Every checked field sits under the "message" object. A missing key
						// throws JSONException, which is turned into fail().
						honeybadger = json.getJSONObject("message");
					} catch (JSONException e) {
						fail();
					}
				}

				JSONArray to = null;
				{
					try {
						to = honeybadger.getJSONArray("to");
					} catch (JSONException e) {
						fail();
					}
				}
				// Exactly one recipient was added, so "to" must hold one entry, and that entry is
				// the direct address string, not a user object.
				assertTrue(to.length() == 1);

				String to0 = null;
				{
					try {
						to0 = to.getString(0);
					} catch (JSONException e) {
						fail();
					}
				}
				assertTrue(to0.equals("ADDRESS"));

				JSONObject body = null;
				{
					try {
						body = honeybadger.getJSONObject("body");
					} catch (JSONException e) {
						fail();
					}
				}

				String plain = null;
				{
					try {
						// The body text is keyed by its MIME type, "text/plain".
						plain = body.getString("text/plain");
					} catch (JSONException e) {
						fail();
					}
				}
				assertTrue(plain.equals("MESSAGE"));

				String subject = null;
				{
					try {
						subject = honeybadger.getString("subject");
					} catch (JSONException e) {
						fail();
					}
				}
				assertTrue(subject.equals("SUBJECT"));

				int forwardId = 0;
				{
					try {
						// The JSON key names use snake_case, so the value set through setForwardId
						// is read from "forward_message_id".
						forwardId = honeybadger.getInt("forward_message_id");
					} catch (JSONException e) {
						fail();
					}
				}
				assertTrue(forwardId == forwardMessageId);

				int replyId = 0;
				{
					try {
						replyId = honeybadger.getInt("reply_message_id");
					} catch (JSONException e) {
						fail();
					}
				}
				assertTrue(replyId == replyMessageId);
	        }
		};

		// These HTTP callbacks are empty; all the checks happen in the overridden
		// doRequestWithSession.
		core.sendMessage(message, new TalriliaConnectCore.TalriliaConnectHttpListener() {

			@Override
			public void onException(Exception e) {
			}

			@Override
			public void onDirectAddressFetched(String directAddress) {
			}

			@Override
			public void onMessagesFetched(List<CIMessage> messages, int totalMessages, int unreadCount) {
			}

			@Override
			public void onMessageFetched(CIMessage message) {
			}

			@Override
			public void onAddressBookFetched(List<CIUser> addresses) {
			}

			@Override
			public void onMessageSent() {
			}

			@Override
			public void onMessageDeleted() {
			}

		});
	}

	public void testGetDirectAddress() throws Exception {

	}

	public void testGetMessagesForMemberId() throws Exception {

	}

	public void testGetMessageByIdForMemberId() throws Exception {

	}

	public void testGetAddressBook() throws Exception {

	}

	public void testGetLastKnownUnreadMessageCount() throws Exception {

	}

	public void testGetLastKnownTotalMessageCount() throws Exception {

	}

	public void testSaveUnreadMessageCount() throws Exception {

	}

	public void testSaveTotalMessageCount() throws Exception {

	}

	public void testGetMessageCountFromServer() throws Exception {

	}

	public void testDeleteMessage() throws Exception {

	}

}
