/*
 * Buffers request paths in a concurrent queue and sends them to the app host as HTTP GETs, one at
 * a time, on a single worker thread. addToQueue builds each path with the common query parameters,
 * enqueues it and calls tick. A timer also calls tick every 30 seconds. tick starts a worker only
 * when none is alive and items are waiting. The worker sends the head item and removes it only
 * after its request completes; it stops on an empty queue, an unready OpenUDID or any exception,
 * leaving that item for a later tick.
 */
package nornedex.android.sdk.common;

import android.util.Log;

import java.io.InputStream;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.OpenUDID.OpenUDID_manager;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import nornedex.android.sdk.TQ;
import nornedex.android.sdk.TQVersion;

/**
 * Internal class to establish a connection to TQ servers
 */
public class TQConnectionQueue {
	private ConcurrentLinkedQueue<String> mQueue = new ConcurrentLinkedQueue<String>();
	private static TQConnectionQueue sShared = null;
	private Thread mThread = null;
	
	public static TQConnectionQueue shared() {
		if (sShared == null) {
			sShared = new TQConnectionQueue();
		}
		return sShared;
	}
	
	private TQConnectionQueue() {
		Timer timer = new Timer();
		// The first run comes 30 s after construction and then every 30 s, so items left behind
		// after a failure are retried.
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				onTimer();
			}
			
		}, 30000L, 30000L);
	}
	
	private void onTimer() {
		tick();
	}
	
	public void addToQueue(String controller, String method, String params) {
		String data = controller;
		data += "?app_key=" + TQ.shared().getAppKey();
		data += "&device_id=" + TQ.shared().getUdid();
		// Whole seconds: for example, 12,345 ms gives 12.
		data += "&timestamp=" + (long) (System.currentTimeMillis() / 1000.0);
		data += "&sdk_version=" + TQVersion.Version;
		data += "&platform=" + TQ.shared().getPlatform();
		data += "&method=" + method;
        // params is appended as given, after a separating '&', with no encoding.
        data += "&" + params;
		mQueue.offer(data);
		tick();
	}
	
	/**
	 * Synchronized so the timer thread and callers of addToQueue cannot both find no live worker
	 * and start two.
	 */
	private synchronized void tick() {
		if (mThread != null && mThread.isAlive()) {
			return;
		}
		if (mQueue.isEmpty()) {
			return;
		}
		mThread = new Thread() {

			@Override
			public void run() {
				while (true) {
					// Peeking before polling in case the connection fails.
					String data = mQueue.peek();
					// TODO: queue may get empty while checking peek
					if (data == null) {
						break;
					} else if (!OpenUDID_manager.isInitialized() || OpenUDID_manager.getOpenUDID().equals("REPLACE_UDID")) {
						break;
					}
					// Every occurrence of the placeholder in the path is replaced with the current
					// OpenUDID before sending.
					data = data.replaceAll("REPLACE_UDID", OpenUDID_manager.getOpenUDID());
					try {
						DefaultHttpClient httpClient = new DefaultHttpClient();
						HttpGet method = new HttpGet(new URI(TQ.shared().getAppHost() + "/" + data));
						HttpResponse response = httpClient.execute(method);
						Log.d("NornedexSDK", String.format("(%d) -> %s", 
								response.getStatusLine().getStatusCode(), data));
						HttpEntity entity = response.getEntity();
						if (entity != null) {
							InputStream instream = entity.getContent();
							while(instream.read()!=-1);
							httpClient.getConnectionManager().shutdown();
						}
						// The status code is only logged, so any response that executes and is
						// read without an exception removes the item.
						mQueue.poll(); // Remove if success
					} catch (Exception e) {
						Log.d("NornedexSDK", e.toString());
						// Breaking without poll keeps the failed item at the head for the next
						// tick.
						break;
					}
				}
			}
			
		};
		mThread.start();
	}
}
