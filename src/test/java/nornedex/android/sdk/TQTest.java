/*
 * Checks that after TQ.init, a request goes to the app host's /i path and carries the app key, a
 * real device id instead of TQ's placeholder, the platform, the SDK version and a timestamp.
 */
package nornedex.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TQTest {
	@Test
	public void initSendsEveryRequestToAppHostWithItsKeys() throws Exception {
		TQ.shared().init(RuntimeEnvironment.getApplication(), LocalServer.start(), "app-key");
		TQAnalytics.shared().updateSettings(true, false);

		Map<String, String> request = LocalServer.await("update_settings", 1).get(0);
		assertEquals("/i", request.get("path"));
		assertEquals("app-key", request.get("app_key"));
		assertNotNull(request.get("device_id"));
		// REPLACE_UDID is what getUdid returns before the id is ready. It must never reach the
		// server.
		assertNotEquals("REPLACE_UDID", request.get("device_id"));
		assertEquals("android", request.get("platform"));
		assertEquals(TQVersion.Version, request.get("sdk_version"));
		assertNotNull(request.get("timestamp"));
	}
}
