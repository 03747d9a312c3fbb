/*
 * Checks what TQAnalytics sends to LocalServer for sessions, events, geo events, custom data,
 * social data, settings and push statuses, reading each request's parameters and its data JSON.
 * setUp re-inits TQ with a freshly cleared server before every test. Requests leave on the SDK's
 * own thread, so tests wait with LocalServer.await, or with awaitMarker when they need to prove
 * something was not sent. The marker is only reliable because requests go out in the order they
 * were queued, which failedRequestsStayQueuedAndArriveInOrder checks.
 */
package nornedex.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import nornedex.android.sdk.push.TQInboxTest;

@RunWith(RobolectricTestRunner.class)
public class TQAnalyticsTest {
	private Application mApp;
	private TQAnalytics mAnalytics = TQAnalytics.shared();

	@Before
	public void setUp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		// Re-running init here also undoes the unreachable host that
		// failedRequestsStayQueuedAndArriveInOrder sets.
		TQ.shared().init(mApp, LocalServer.start(), "app-key");
	}

	private static JSONObject data(Map<String, String> request) throws Exception {
		return new JSONObject(request.get("data"));
	}

	/** Queues update_settings and waits for it: whatever was queued before it has arrived by then. */
	private void awaitMarker() throws Exception {
		mAnalytics.updateSettings(false, false);
		LocalServer.await("update_settings", 1);
	}

	@Test
	public void sessionSendsBeginDurationsAndEnd() throws Exception {
		mAnalytics.start();
		// The metrics and settings parameters hold the JSON that TQDeviceInfo URL-encoded, and
		// LocalServer has already decoded it once.
		Map<String, String> begin = LocalServer.await("begin_session", 1).get(0);
		JSONObject metrics = new JSONObject(begin.get("metrics"));
		// _app_version is not required here, because TQDeviceInfo leaves it out when the package
		// lookup fails.
		for (String key : Arrays.asList("_device", "_os", "_os_version", "_resolution", "_locale")) {
			assertTrue(key, metrics.has(key));
		}
		assertTrue(new JSONObject(begin.get("settings")).has("_push_enabled"));

		int duration = Integer.parseInt(LocalServer.await("session_duration", 1).get(0).get("session_duration"));
		assertTrue(duration >= 0 && duration <= 31);
		mAnalytics.stop();
		// This only checks that end_session carries an integer session_duration; parseInt throws,
		// and fails the test, if it does not.
		Integer.parseInt(LocalServer.await("end_session", 1).get(0).get("session_duration"));
	}

	@Test
	public void geoEventsAreSentOnTheTimer() throws Exception {
		mAnalytics.start();
		// Swipes are recorded with type 1 and taps with type 2. The two north swipes share a
		// trigger and merge to 1 + 3 = 4, while the north tap stays separate with 5.
		mAnalytics.recordGeoSwipeThroughEvent("north", Map.of("zone", "1"), 1);
		mAnalytics.recordGeoTapThroughEvent("south", Map.of("zone", "2"), 2);
		mAnalytics.recordGeoSwipeThroughEvent("north", Map.of("zone", "1"), 3);
		mAnalytics.recordGeoTapThroughEvent("north", Map.of("zone", "1"), 5);

		// All four calls arrive as a single geo_events request sent on the timer, not one request
		// per call.
		List<Map<String, String>> geo = LocalServer.await("geo_events", 1);
		mAnalytics.stop();
		assertEquals(1, geo.size());
		JSONArray events = new JSONArray(geo.get(0).get("data"));
		Map<String, Integer> counts = new HashMap<String, Integer>();
		for (int i = 0; i < events.length(); i++) {
			JSONObject event = events.getJSONObject(i);
			String trigger = event.getJSONObject("trigger").getString("zone");
			counts.put(event.getString("campaign") + trigger + " type " + event.getInt("type"), event.getInt("count"));
		}
		assertEquals(Map.of("north1 type 1", 4, "south2 type 2", 2, "north1 type 2", 5), counts);
	}

	@Test
	public void eventsMergeAndStopSendsThemBeforeEndSession() throws Exception {
		// A null name adds no entry: the expected map below has no key for it.
		mAnalytics.recordEvent(null, 1);
		mAnalytics.recordEvent("buy", 1);
		// buy 1 + 2 merges into a count of 3. Views merge only when their segmentation is equal,
		// which gives viewa 2 and viewb 1.
		mAnalytics.recordEvent("buy", 2);
		mAnalytics.recordEvent("view", Map.of("page", "a"), 1);
		mAnalytics.recordEvent("view", Map.of("page", "a"), 1);
		mAnalytics.recordEvent("view", Map.of("page", "b"), 1);
		// Nothing is awaited before stop(). The queued events still go out, as one request, ahead
		// of end_session.
		mAnalytics.stop();

		Map<String, String> end = LocalServer.await("end_session", 1).get(0);
		List<Map<String, String>> events = LocalServer.requests("events");
		assertEquals(1, events.size());
		List<Map<String, String>> all = LocalServer.requests(null);
		// Both maps are the same objects stored in LocalServer's list, so indexOf compares the two
		// requests' positions in arrival order.
		assertTrue(all.indexOf(events.get(0)) < all.indexOf(end));
		JSONArray sent = new JSONArray(events.get(0).get("data"));
		Map<String, Integer> counts = new HashMap<String, Integer>();
		for (int i = 0; i < sent.length(); i++) {
			JSONObject event = sent.getJSONObject(i);
			JSONObject segmentation = event.optJSONObject("segmentation");
			counts.put(event.getString("event") + (segmentation == null ? "" : segmentation.getString("page")), event.getInt("count"));
		}
		assertEquals(Map.of("buy", 3, "viewa", 2, "viewb", 1), counts);
	}

	@Test
	public void fiveEntriesSendEventsAtOnce() throws Exception {
		// The second "a" merges into the first, which leaves four entries, one short of what sends
		// the events at once.
		for (String name : Arrays.asList("a", "b", "c", "d", "a")) mAnalytics.recordEvent(name, 1);
		// Any events request queued by the calls above would have arrived before this marker, so
		// the zero below is meaningful.
		awaitMarker();
		assertEquals(0, LocalServer.requests("events").size());

		// The fifth distinct entry sends all five immediately, without waiting for the timer.
		mAnalytics.recordEvent("e", 1);
		assertEquals(5, new JSONArray(LocalServer.await("events", 1).get(0).get("data")).length());
	}

	@Test
	public void customDataIsSentWithTheKeysToIgnore() throws Exception {
		// Null data sends nothing, so only two custom_data requests arrive.
		mAnalytics.addCustomData(null);
		// The keys to ignore go out as meta.ignore. The one-argument form sends an empty ignore
		// array.
		mAnalytics.addCustomData(Map.<String, Object>of("plan", "gold"), Arrays.asList("plan"));
		mAnalytics.addCustomData(Map.<String, Object>of("age", 30));
		awaitMarker();

		List<Map<String, String>> sent = LocalServer.requests("custom_data");
		assertEquals(2, sent.size());
		assertEquals("gold", data(sent.get(0)).getJSONObject("custom").getString("plan"));
		assertEquals("[\"plan\"]", data(sent.get(0)).getJSONObject("meta").getJSONArray("ignore").toString());
		assertEquals(30, data(sent.get(1)).getJSONObject("custom").getInt("age"));
		assertEquals(0, data(sent.get(1)).getJSONObject("meta").getJSONArray("ignore").length());
	}

	@Test
	public void socialProfileIsSent() throws Exception {
		mAnalytics.recordSocial("fb-1", "f", 631152000);
		JSONObject social = data(LocalServer.await("social", 1).get(0));
		assertEquals("fb-1", social.getString("facebookId"));
		assertEquals("f", social.getString("gender"));
		assertEquals("631152000", social.getString("birthdayTimestamp"));
	}

	@Test
	public void settingsAreSentFromTheDeviceOrAsGiven() throws Exception {
		// This form reads the device through TQDeviceInfo.getSettings, so only the presence of
		// both boolean keys is checked, not their values.
		mAnalytics.updateSettings();
		mAnalytics.updateSettings(true, false);
		// The two settings requests arrive in call order: the device's first, then the given
		// values.
		List<Map<String, String>> sent = LocalServer.await("update_settings", 2);
		JSONObject device = new JSONObject(sent.get(0).get("settings"));
		device.getBoolean("_location_enabled");
		device.getBoolean("_push_enabled");
		JSONObject given = new JSONObject(sent.get(1).get("settings"));
		assertTrue(given.getBoolean("_location_enabled"));
		assertEquals(false, given.getBoolean("_push_enabled"));
	}

	@Test
	public void pushStatusIsSentOncePerStatusAndStoredMessage() throws Exception {
		// p1 must be a stored, complete message; updateStatus for a pid without one sends nothing.
		TQInboxTest.storeComplete(mApp, "p1", "1000", "[{\"content\":{\"html\":\"<p>hi</p>\"}}]");
		Intent opened = new Intent().putExtra("fromPush", true).putExtra("pid", "p1");
		// An intent without fromPush sends nothing. With fromPush, open is sent once, and the
		// repeat is not sent again.
		mAnalytics.openedPushStatus(new Intent().putExtra("pid", "p1"), mApp);
		mAnalytics.openedPushStatus(opened, mApp);
		mAnalytics.openedPushStatus(opened, mApp);
		mAnalytics.updateStatus("p1", "clicked", mApp);
		// An action goes out as an update_status whose status is the action's name, with
		// action=true.
		mAnalytics.sendActionChosen("p1", "accept", mApp);
		// clicked was already sent for p1 at the call two lines up, so it is not sent again.
		mAnalytics.updateStatus("p1", "clicked", mApp);
		// A pid with no stored message, a null pid and a null status each send nothing.
		mAnalytics.updateStatus("unknown", "open", mApp);
		mAnalytics.updateStatus(null, "open", mApp);
		mAnalytics.updateStatus("p1", null, mApp);
		awaitMarker();

		List<Map<String, String>> sent = LocalServer.requests("update_status");
		assertEquals(3, sent.size());
		String[][] expected = {{"open", "false"}, {"clicked", "false"}, {"accept", "true"}};
		for (int i = 0; i < 3; i++) {
			// Push statuses go to /campaigns/i, while TQInbox fetches content from /campaigns/o.
			assertEquals("/campaigns/i", sent.get(i).get("path"));
			assertEquals("p1", sent.get(i).get("pid"));
			assertEquals(expected[i][0], sent.get(i).get("status"));
			assertEquals(expected[i][1], sent.get(i).get("action"));
		}
	}

	@Test
	public void failedRequestsStayQueuedAndArriveInOrder() throws Exception {
		int port;
		// Binding port 0 and then closing the socket gives a port with nothing listening on it, so
		// requests to it fail to connect.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// Kept so the test can switch back to LocalServer after the unreachable host.
		String host = TQ.shared().getAppHost();
		TQ.shared().init(mApp, "http://127.0.0.1:" + port, "app-key");
		for (int i = 1; i <= 3; i++) mAnalytics.addCustomData(Map.<String, Object>of("n", i));
		// Gives the SDK thread time to try the three requests and fail before the host is switched
		// back.
		Thread.sleep(500);

		// After the host is restored, the three queued requests are expected to arrive too, ahead
		// of n = 4 and in the order they were added.
		TQ.shared().init(mApp, host, "app-key");
		mAnalytics.addCustomData(Map.<String, Object>of("n", 4));
		List<Map<String, String>> sent = LocalServer.await("custom_data", 4);
		assertEquals(4, sent.size());
		for (int i = 0; i < 4; i++) {
			assertEquals(i + 1, data(sent.get(i)).getJSONObject("custom").getInt("n"));
		}
	}
}
