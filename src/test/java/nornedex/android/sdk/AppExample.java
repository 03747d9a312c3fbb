/*
 * Runs the SDK's main flow end to end. It inits TQ against the configured host, starts analytics
 * and records two events, then adds an inbox alert and blocks until that alert's custom content is
 * fetched or fails. Finally it reports an open status and stops. The latch holds the test thread
 * until the callback runs, because the content arrives on another thread.
 */
package nornedex.android.sdk;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import nornedex.android.sdk.push.TQInbox;
import nornedex.android.sdk.push.TQInboxMessage;

/**
 * The README's example, left out of the default test run: it uses the SDK as an app does, against
 * the host in -Dtq.host (the TQ server stand-in in stubs/server by default).
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		TQ.shared().init(context, System.getProperty("tq.host", "http://127.0.0.1:8080"), "example-app-key");
		TQAnalytics analytics = TQAnalytics.shared();
		analytics.start();
		// The last argument is the count. TQAnalyticsTest shows that counts for the same name and
		// segmentation are added together before sending.
		analytics.recordEvent("app_opened", 1);
		analytics.recordEvent("purchase", Map.of("item", "umbrella"), 2);

		TQInbox inbox = new TQInbox(context);
		// Current time in whole seconds, as a string. The last argument is the custom action, left
		// null here.
		inbox.addAlert("spring-sale", "The spring sale has started", String.valueOf(System.currentTimeMillis() / 1000), null);
		final CountDownLatch done = new CountDownLatch(1);
		inbox.retrieveCustomContent("spring-sale", new TQInbox.TQInboxCustomContentCallback() {
			@Override
			public void onSuccess(TQInboxMessage message) {
				System.out.println("Content of spring-sale (" + message.getType() + "): " + message.getContent());
				done.countDown();
			}

			@Override
			public void onError() {
				System.out.println("Content of spring-sale could not be retrieved");
				done.countDown();
			}
		});
		// await() has no timeout, so if neither callback ever runs, the run hangs here.
		done.await();

		// Sent only because spring-sale is stored in the inbox. TQAnalyticsTest checks that an
		// unknown pid sends nothing.
		analytics.updateStatus("spring-sale", "open", context);
		analytics.stop();
		// The requests leave on the SDK's own thread: give it a moment before the run ends.
		Thread.sleep(2000);
	}
}
