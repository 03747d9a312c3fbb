/*
 * Receives the fetched content as a JSONArray through onSuccess, or a failure without detail
 * through onError.
 */
package nornedex.android.sdk.push;

import org.json.JSONArray;

/** Callback notified with the custom content fetched by TQPushContent */
public interface TQPushContentCallback {
	public void onSuccess(JSONArray result);
	public void onError();
}
