/*
 * Mutable queued event: name, optional segmentation, merged count and epoch-second timestamp.
 */
package nornedex.android.sdk.analytics;

import java.util.Map;

public class TQEvent {
	public String event = null;
	public Map<String, String> segmentation = null;
	public int count = 0;
	public double timestamp = 0;
	
	public TQEvent(){	
	}
}
