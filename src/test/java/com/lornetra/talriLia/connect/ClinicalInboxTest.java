/*
 * Drives TalriliaConnectCore, the singleton the application sets up, against the stub server. It
 * covers a sent message found and opened in the inbox, and the unread count stored, broadcast and
 * lowered once a message is read. It also covers the zero count when signed out, a message with no
 * recipient being refused, and the carrier flag that turns the inbox on. Requests answer through
 * listener callbacks asynchronously, so each answer is caught in a Result and awaited by polling.
 * Broadcasts are counted by receivers registered on the application.
 */
package com.lornetra.talriLia.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.lornetra.talriLia.my.MyTestSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** The clinical inbox as the app starts it (MyApplication's TalriliaConnectCore over the signed-in session). */
@RunWith(RobolectricTestRunner.class)
public class ClinicalInboxTest {

    private Application app;

    @Before
    public void setUp() {
        StubServer.ensureStarted();
        app = RuntimeEnvironment.getApplication();
    }

    /** Records what one request hands back. */
    static class Result implements TalriliaConnectCore.TalriliaConnectHttpListener {
        /**
         * An AtomicReference, because callbacks may run on another thread than the poller. A
         * failure stores its exception as the value, so an error ends the wait and the caller's
         * cast or assertion fails instead of timing out.
         */
        final AtomicReference<Object> value = new AtomicReference<Object>();
        /**
         * Holds -1 until onMessagesFetched reports a count.
         */
        int unread = -1;

        public void onDirectAddressFetched(String directAddress) {
            value.set(directAddress);
        }

        public void onAddressBookFetched(List<CIUser> users) {
            value.set(users);
        }

        public void onMessagesFetched(List<CIMessage> messages, int remainingMessages, int unreadCount) {
            // Written before the value is set, so a poller that sees the list through the atomic
            // reference also sees this count.
            unread = unreadCount;
            value.set(messages);
        }

        public void onMessageFetched(CIMessage message) {
            value.set(message);
        }

        public void onMessageSent() {
            value.set("sent");
        }

        public void onMessageDeleted() {
            value.set("deleted");
        }

        public void onException(Exception e) {
            value.set(e);
        }

        Object await() throws Exception {
            // waitFor polls until some callback has fired; the value returned is whatever the last
            // callback stored.
            MyTestSupport.waitFor(() -> value.get() != null);
            return value.get();
        }
    }

    @SuppressWarnings("unchecked")
    private List<CIMessage> inbox() throws Exception {
        Result listed = new Result();
        TalriliaConnectCore.getInstance().getMessagesForMemberId(TalriliaConnectCore.DIRECTION.OLD, 0, listed);
        return (List<CIMessage>) listed.await();
    }

    @Test
    public void sentMessageShowsInTheListAndOpens() throws Exception {
        MyTestSupport.login("pat.lee@example.com", "garden42");
        CIMessage message = new CIMessage();
        // nanoTime makes the subject unique, so it cannot match any other message already in the
        // member's inbox.
        message.setSubject("Question about my results " + System.nanoTime());
        List<CIUser> to = new ArrayList<CIUser>();
        to.add(new CIUser("results@direct.lakesidelab.example", "Lakeside Lab"));
        message.setToList(to);
        message.setMessage("Is the iron level fine?");
        Result sent = new Result();
        TalriliaConnectCore.getInstance().sendMessage(message, sent);
        assertEquals("sent", sent.await());

        CIMessage listed = null;
        // Keeps the last match; with a unique subject there should be exactly one.
        for (CIMessage m : inbox()) {
            if (message.getSubject().equals(m.getSubject())) {
                listed = m;
            }
        }
        assertNotNull(listed);
        assertEquals("results@direct.lakesidelab.example", listed.getToList().get(0).getDirectAddress());

        Result opened = new Result();
        TalriliaConnectCore.getInstance().getMessageByIdForMemberId(listed.getId(), opened);
        CIMessage shown = (CIMessage) opened.await();
        assertEquals(message.getSubject(), shown.getSubject());
        assertEquals("Is the iron level fine?", shown.getMessage());
        // The sender is the member's own direct address, filled in by the server, not by the
        // message built above.
        assertEquals("pat.lee@direct.carebook.example", shown.getFromList().get(0).getDirectAddress());
    }

    @Test
    public void unreadCountIsStoredAndAnnouncedAndDropsWhenAMessageIsRead() throws Exception {
        // Signs in as another member, whose inbox must hold at least one unread message.
        MyTestSupport.login("sam.rivera@example.com", "harbor77");
        final AtomicInteger announced = new AtomicInteger();
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                announced.incrementAndGet();
            }
        }, new IntentFilter("ClinicalInboxMessageCount"));

        List<CIMessage> messages = inbox();
        CIMessage unreadMessage = null;
        int unread = 0;
        // Counts the unread messages in the listed page. Comparing the stored total with the list
        // size below treats this page as the whole inbox.
        for (CIMessage m : messages) {
            if (m.isNew()) {
                unread++;
                unreadMessage = m;
            }
        }
        assertTrue(unread > 0);
        TalriliaConnectCore core = TalriliaConnectCore.getInstance();
        // The counts come back asynchronously, and each request ends in exactly one
        // ClinicalInboxMessageCount broadcast, counted by the receiver above.
        core.getMessageCountFromServer();
        MyTestSupport.waitFor(() -> announced.get() == 1);
        assertEquals(unread, core.getLastKnownUnreadMessageCount());
        assertEquals(messages.size(), core.getLastKnownTotalMessageCount());

        Result opened = new Result();
        // Opening an unread message makes the next count from the server one lower, as the final
        // assertion checks.
        core.getMessageByIdForMemberId(unreadMessage.getId(), opened);
        opened.await();
        core.getMessageCountFromServer();
        MyTestSupport.waitFor(() -> announced.get() == 2);
        assertEquals(unread - 1, core.getLastKnownUnreadMessageCount());
    }

    @Test
    public void signedOutCountIsZeroWithoutAsking() throws Exception {
        TalriliaConnectCore core = TalriliaConnectCore.getInstance();
        // A nonzero stored count shows that the signed-out call resets it. It is read without
        // waiting, so the reset happens before the call returns.
        core.saveUnreadMessageCount(3);
        core.getMessageCountFromServer();
        assertEquals(0, core.getLastKnownUnreadMessageCount());
    }

    @Test
    public void messageWithoutRecipientIsRefused() throws Exception {
        MyTestSupport.login("pat.lee@example.com", "garden42");
        CIMessage message = new CIMessage();
        message.setSubject("No one");
        message.setMessage("text");
        Result sent = new Result();
        TalriliaConnectCore.getInstance().sendMessage(message, sent);
        // The refusal arrives through onException, so await returns the exception itself.
        assertTrue(sent.await() instanceof Exception);
    }

    /** The inbox shows on the hub for members whose insurance carrier offers it. */
    @Test
    public void carrierFlagEnablesTheInbox() throws Exception {
        final AtomicInteger announced = new AtomicInteger();
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                announced.incrementAndGet();
            }
        }, new IntentFilter("ClinicalInboxEnabledChanged"));
        TalriliaConnectCore core = TalriliaConnectCore.getInstance();
        // Each call ends in one ClinicalInboxEnabledChanged broadcast, and the count tells the
        // test when the stored flag is updated. Carrier 7 must leave the inbox enabled and carrier
        // 12 disabled.
        core.determineIfEnbaledFromServer(7);
        MyTestSupport.waitFor(() -> announced.get() == 1);
        assertTrue(core.getLastKnownEnabled());
        core.determineIfEnbaledFromServer(12);
        MyTestSupport.waitFor(() -> announced.get() == 2);
        assertFalse(core.getLastKnownEnabled());
    }
}
