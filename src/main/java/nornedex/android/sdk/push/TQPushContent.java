/*
 * Fetches a push message's custom content from the app host on an AsyncTask background thread and
 * hands the parsed JSON array to a callback. requestPushContent builds a "campaigns/o" GET path
 * with the common query parameters plus the push id. It reads the whole response as UTF-8 text,
 * parses it as a JSON array and calls onSuccess. Any exception while requesting, reading or
 * parsing leads to onError. Both callbacks run on the background thread.
 */
package nornedex.android.sdk.push;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONTokener;

import nornedex.android.sdk.TQ;
import nornedex.android.sdk.TQVersion;

/** Fetches the custom content of a push message from TQ */
public class TQPushContent {

	/**
	 * Holds the task while it runs; onPostExecute clears it.
	 */
	private AsyncTask<Void, Void, Void> mPushContentTask;

	void requestPushContent(final String pushId, final TQPushContentCallback callback) {
		mPushContentTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				String data = "campaigns/o";
				data += "?app_key=" + TQ.shared().getAppKey();
				data += "&device_id=" + TQ.shared().getUdid();
				data += "&timestamp=" + (long) (System.currentTimeMillis() / 1000.0);
				data += "&sdk_version=" + TQVersion.Version;
				data += "&platform=" + TQ.shared().getPlatform();
				data += "&method=get_content";
				data += "&pid=" + pushId;

				try {

					DefaultHttpClient httpClient = new DefaultHttpClient();
					HttpGet method = new HttpGet(new URI(TQ.shared().getAppHost() + "/" + data));
					HttpResponse response = httpClient.execute(method);
					Log.d("NornedexSDK", String.format("(%d) -> %s",  
							response.getStatusLine().getStatusCode(), data));

					BufferedReader bReader = new BufferedReader(new InputStreamReader(
							response.getEntity().getContent(), "UTF-8"), 8);
					StringBuilder sb = new StringBuilder();
					String line = null;

					while ((line = bReader.readLine()) != null) {
						// The added newlines are whitespace to the JSON tokener, so they do not
						// change the parse.
						sb.append(line + "\n");
					}

					String result = sb.toString();
					// Parse the data we have
					JSONTokener tokener = new JSONTokener(result);
					// The body must be a top-level JSON array; an object or other text throws here
					// and goes to onError.
					JSONArray finalResult = new JSONArray(tokener);

					httpClient.getConnectionManager().shutdown();
					// An exception thrown from inside onSuccess is caught below, so onError is
					// then called as well.
					callback.onSuccess(finalResult);
				} catch (Exception e) {
					Log.d("NornedexSDK", e.toString());
					callback.onError();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Runs on the UI thread after doInBackground returns, whatever the outcome.
				mPushContentTask = null;
			}
		};
		mPushContentTask.execute();
	}
}
