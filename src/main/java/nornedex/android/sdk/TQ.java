/*
 * Holds the SDK's process-wide settings in one lazily created instance. init stores the context,
 * host and app key and syncs the device id through OpenUDID_manager, and the getters hand those
 * values to the rest of the SDK. init has to run first: until then the getters return null, and
 * getUdid gives its placeholder until OpenUDID_manager reports itself initialized.
 */
package nornedex.android.sdk;

import android.content.Context;

import org.OpenUDID.OpenUDID_manager;

/**
 * Single shared instance holding what an app gives the SDK at start: its context, the host every
 * request goes to and the app key.
 */
public class TQ {
	private Context mContext;
	private String mAppHost;
	private String mAppKey;
	
	/**
	 * Null until the first shared() call. Nothing here ever resets it, so a second init overwrites
	 * the same instance's fields.
	 */
	private static TQ sShared = null;
	
	/**
	 * Created lazily on first call and reused by every later call.
	 */
	public static TQ shared(){
		if(sShared == null) sShared = new TQ();
		return sShared;
	}
	
	/**
	 * Starts the SDK.
	 * @param context The app's context.
	 * @param appHost The server every request goes to, e.g. https://example.com.
	 * @param appKey The key of the app.
	 */
	public void init(Context context, String appHost, String appKey)
	{
		mContext = context;
		mAppHost = appHost;
		mAppKey = appKey;
		OpenUDID_manager.sync(context);
	}
	
	public Context getContext() {
		return mContext;
	}
	
	public String getAppHost() {
		return mAppHost;
	}
	
	public String getAppKey() {
		return mAppKey;
	}
	
	public String getPlatform() {
		// A fixed value that does not depend on init; TQTest expects it in every request's
		// platform parameter.
		return "android";
	}
	
	/**
	 * The device id, or "REPLACE_UDID" until it is ready; TQConnectionQueue swaps that placeholder
	 * for the id before it sends.
	 */
	public String getUdid() {
		if(OpenUDID_manager.isInitialized()) return OpenUDID_manager.getOpenUDID();
		return "REPLACE_UDID";
	}
}
