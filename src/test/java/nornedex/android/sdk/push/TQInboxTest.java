/*
 * Exercises TQInbox against LocalServer: storing alerts, completing them by fetching their custom
 * content, listing, counting, marking read or unread, removing, and sending mobile_opened for push
 * intents. storeComplete, which TQAnalyticsTest also uses, sets the server's reply for a pid, then
 * adds the alert through a separate TQInbox on the same context and waits for
 * retrieveCustomContent. mInbox still sees those messages, so inboxes on one context share what is
 * stored.
 */
package nornedex.android.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import nornedex.android.sdk.LocalServer;
import nornedex.android.sdk.TQ;
import nornedex.android.sdk.push.TQInbox.TQInboxMessageStatus;
import nornedex.android.sdk.push.TQInbox.TQInboxMessageType;

@RunWith(RobolectricTestRunner.class)
public class TQInboxTest {
	private Application mApp;
	private TQInbox mInbox;

	@Before
	public void setUp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		TQ.shared().init(mApp, LocalServer.start(), "app-key");
		mInbox = new TQInbox(mApp);
	}

	/** What retrieveCustomContent answered: the message, or "error". */
	private static Object retrieve(TQInbox inbox, String pid) throws InterruptedException {
		// A one-element array lets the anonymous callback write the answer. countDown() followed
		// by await() makes that write visible to the waiting thread.
		final Object[] answer = {null};
		final CountDownLatch done = new CountDownLatch(1);
		inbox.retrieveCustomContent(pid, new TQInbox.TQInboxCustomContentCallback() {
			@Override
			public void onSuccess(TQInboxMessage message) {
				answer[0] = message;
				done.countDown();
			}

			@Override
			public void onError() {
				answer[0] = "error";
				done.countDown();
			}
		});
		// The app keeps using the same inbox while the content arrives on the background thread.
		for (int i = 0; i < 100000 && done.getCount() > 0; i++) inbox.getInboxMessageCount(TQInboxMessageStatus.ALL);
		// Fails after 10 s, rather than hanging, when neither callback runs.
		assertTrue(done.await(10, TimeUnit.SECONDS));
		return answer[0];
	}

	/** Stores an alert and completes it with the content that the local server answers for it. */
	public static Object storeComplete(Context context, String pid, String timestamp, String content) throws Exception {
		LocalServer.sContent.put(pid, content);
		TQInbox inbox = new TQInbox(context);
		// The action "action " + pid is what
		// alertReceivedAgainTakesTheNewTimestampAndIsUnreadAgain expects to survive a later
		// addAlert.
		inbox.addAlert(pid, "Alert " + pid, timestamp, "action " + pid);
		return retrieve(inbox, pid);
	}

	private int count(TQInboxMessageStatus status) {
		return mInbox.getInboxMessageCount(status);
	}

	@Test
	public void inboxListsCompleteMessagesNewestFirstAndCountsAll() throws Exception {
		// new (3000) is listed before old (1000). pending (2000) has no content yet, so it is left
		// out of the list but still counted in ALL and UNREAD.
		storeComplete(mApp, "old", "1000", "[{\"content\":{\"html\":\"old\"}}]");
		storeComplete(mApp, "new", "3000", "[{\"content\":{\"html\":\"new\"}}]");
		mInbox.addAlert("pending", "Pending", "2000", null);

		List<String> ids = new ArrayList<String>();
		for (TQInboxMessage message : mInbox.getInboxMessageList()) ids.add(message.getId());
		assertEquals(Arrays.asList("new", "old"), ids);
		assertEquals(3, count(TQInboxMessageStatus.ALL));
		assertEquals(3, count(TQInboxMessageStatus.UNREAD));

		// markAsRead and markAsUnread return the number of messages changed: 1 for a stored pid, 0
		// for an unknown one.
		assertEquals(1, mInbox.markAsRead("new"));
		assertEquals(TQInboxMessageStatus.READ, mInbox.getInboxMessage("new").getStatus());
		assertEquals(1, count(TQInboxMessageStatus.READ));
		assertEquals(2, count(TQInboxMessageStatus.UNREAD));
		assertEquals(1, mInbox.markAsUnread("new"));
		assertEquals(0, count(TQInboxMessageStatus.READ));

		assertTrue(mInbox.removeMessage("old"));
		assertNull(mInbox.getInboxMessage("old"));
		assertEquals(2, count(TQInboxMessageStatus.ALL));
		assertEquals(0, mInbox.markAsRead("unknown"));
		assertEquals(0, mInbox.markAsUnread("unknown"));
		assertFalse(mInbox.removeMessage("unknown"));
	}

	@Test
	public void alertReceivedAgainTakesTheNewTimestampAndIsUnreadAgain() throws Exception {
		storeComplete(mApp, "p", "1000", "[{\"content\":{\"html\":\"x\"}}]");
		mInbox.markAsRead("p");
		// Adding an existing pid returns true and only refreshes the timestamp and the unread
		// status. The alert text and the custom action keep their first values, and no second
		// entry is created.
		assertTrue(mInbox.addAlert("p", "Other", "2000", "other"));

		TQInboxMessage message = mInbox.getInboxMessage("p");
		assertEquals("2000", message.getTimestamp());
		assertEquals(TQInboxMessageStatus.UNREAD, message.getStatus());
		assertEquals("Alert p", message.getAlert());
		assertEquals("action p", message.getCustomAction());
		assertEquals(1, count(TQInboxMessageStatus.ALL));

		// A null pid, alert or timestamp is refused with false and stores nothing, while a null
		// action is accepted.
		assertFalse(mInbox.addAlert(null, "a", "1", null));
		assertFalse(mInbox.addAlert("q", null, "1", null));
		assertFalse(mInbox.addAlert("q", "a", null, null));
		assertEquals(1, count(TQInboxMessageStatus.ALL));
	}

	@Test
	public void customContentIsFetchedOnceAndStoredWithItsType() throws Exception {
		// Each content object has one key that picks the type. html and link store their string,
		// and tag stores its object as JSON text.
		String[][] cases = {
				{"h", "{\"html\":\"<p>hi</p>\"}", "HTML", "<p>hi</p>"},
				{"l", "{\"link\":\"https://example.com/a\"}", "LINK", "https://example.com/a"},
				{"t", "{\"tag\":{\"k\":\"v\"}}", "TAG", "{\"k\":\"v\"}"}};
		for (String[] c : cases) {
			TQInboxMessage message = (TQInboxMessage) storeComplete(mApp, c[0], "1000", "[{\"content\":" + c[1] + "}]");
			assertEquals(TQInboxMessageType.valueOf(c[2]), message.getType());
			assertEquals(c[3], message.getContent());
		}
		// Retrieving h again is answered from the stored content, so the server sees only three
		// get_content requests, one per pid.
		assertEquals("<p>hi</p>", ((TQInboxMessage) retrieve(mInbox, "h")).getContent());
		List<Map<String, String>> fetched = LocalServer.requests("get_content");
		assertEquals(3, fetched.size());
		// Content is fetched from /campaigns/o with the message's pid.
		assertEquals("/campaigns/o", fetched.get(0).get("path"));
		assertEquals("h", fetched.get(0).get("pid"));
	}

	@Test
	public void customContentErrorsCallOnError() throws Exception {
		// A reply that is not a JSON array, or an array whose first object has no content, calls
		// onError. getInboxMessage then returns null for that pid.
		assertEquals("error", storeComplete(mApp, "bad", "1000", "{\"content\":{}}"));
		assertNull(mInbox.getInboxMessage("bad"));
		assertEquals("error", storeComplete(mApp, "none", "1000", "[{}]"));

		// After this, requests go to a closed port, so fetching content fails; setUp restores
		// LocalServer for the next test.
		try (ServerSocket socket = new ServerSocket(0)) {
			TQ.shared().init(mApp, "http://127.0.0.1:" + socket.getLocalPort(), "app-key");
		}
		assertEquals("error", storeComplete(mApp, "down", "1000", "[{\"content\":{\"html\":\"x\"}}]"));
	}

	@Test
	public void pushOpenedFromAnIntentIsSentAsMobileOpened() throws Exception {
		// Without fromPush the intent sends nothing. Since requests leave in order, p0 would have
		// arrived before p1, so awaiting one request and finding exactly one shows it was never
		// sent.
		TQInbox.addPushToConnectionQueue(new Intent().putExtra("pid", "p0"));
		TQInbox.addPushToConnectionQueue(new Intent().putExtra("fromPush", true).putExtra("pid", "p1"));

		List<Map<String, String>> sent = LocalServer.await("mobile_opened", 1);
		assertEquals(1, sent.size());
		assertEquals("/campaigns/i", sent.get(0).get("path"));
		assertEquals("p1", sent.get(0).get("pid"));
	}
}
