/*
 * Builds the device metrics and settings maps that requests carry. Each map goes through the
 * shared encode helper, which serializes it with Gson and URL-encodes the JSON as UTF-8.
 * getMetrics reads from the context it is given, while getSettings reads TQ.shared().getContext(),
 * so it needs TQ.init to have run first, or that context is null.
 */
package nornedex.android.sdk.analytics;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.location.LocationManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import nornedex.android.sdk.TQ;

/**
 * Metrics and settings of the device, each as URL-encoded JSON for a request's parameters.
 */
public class TQDeviceInfo {
	private static final String TAG = TQDeviceInfo.class.getSimpleName();
	
	public static String getMetrics(Context context) {
		HashMap<String, Object> metrics = new HashMap<String, Object>();
		DisplayMetrics display = context.getResources().getDisplayMetrics();
		metrics.put("_device", Build.MODEL);
		metrics.put("_os", "Android");
		metrics.put("_os_version", Build.VERSION.RELEASE);
		// Width then height in pixels: a display 1080 wide and 1920 high gives "1080x1920".
		metrics.put("_resolution", display.widthPixels + "x" + display.heightPixels);
		metrics.put("_locale", Locale.getDefault().toString());
		// A failed package lookup is only logged, so the metrics are still sent, just without
		// _app_version.
		try {
			metrics.put("_app_version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
		} catch (NameNotFoundException e) {
			Log.e(TAG, "App version not found.");
		}
		return encode(metrics);
	}
	
	public static String getSettings() {
		Context context = TQ.shared().getContext();
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		HashMap<String, Object> settings = new HashMap<String, Object>();
		// Location counts as enabled if either the GPS or the network provider is on; only both
		// off gives false.
		settings.put("_location_enabled", locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
		settings.put("_push_enabled", notificationManager.areNotificationsEnabled());
		return encode(settings);
	}
	
	/**
	 * Gson output such as {"_push_enabled":true} becomes %7B%22_push_enabled%22%3Atrue%7D. The raw
	 * JSON is returned only when UTF-8 is unsupported, and every Java platform is required to
	 * support UTF-8.
	 */
	private static String encode(Map<String, Object> data) {
		String json = new Gson().toJson(data);
		try {
			return URLEncoder.encode(json, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return json;
		}
	}
}
