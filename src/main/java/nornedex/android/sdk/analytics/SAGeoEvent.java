/*
 * Mutable record of one queued geo event, merged and serialized by SAGeoEventQueue, with a
 * timestamp in epoch seconds.
 */
package nornedex.android.sdk.analytics;

import java.util.Map;

public class SAGeoEvent {
	public String campaign = null;
	public Map<String, String> trigger = null;
	public int count = 0;
	public GeoEventType type = GeoEventType.GeoEventTypeNone;
	public double timestamp = 0;
}
