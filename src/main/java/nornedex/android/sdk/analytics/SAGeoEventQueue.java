/*
 * Buffers geo swipe-through and tap-through events in memory and drains them as a URL-encoded JSON
 * array. A new record merges into an existing entry of the same type, campaign and trigger by
 * adding counts and averaging timestamps; otherwise it appends an entry. All list access is
 * synchronized on the queue instance, and events() empties the list in the same locked step that
 * reads it, so each event is returned by at most one call.
 */
package nornedex.android.sdk.analytics;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class SAGeoEventQueue {

	private ArrayList<SAGeoEvent> mEvents = new ArrayList<SAGeoEvent>();
	
	public int size() {
		synchronized (this) {
			return mEvents.size();
		}
	}
	
	public String events() {
		ArrayList<HashMap> resultList= new ArrayList<HashMap>();
		
		synchronized (this) {
			for (int i = 0; i < mEvents.size(); i++) {
				SAGeoEvent saEvent = mEvents.get(i);
				HashMap resultMap = new HashMap();
				resultMap.put("campaign", saEvent.campaign);
				
				if (saEvent.trigger != null) {
					HashMap triggerMap = new HashMap();
					// Copies the trigger into a fresh map, so the JSON reflects its entries at
					// drain time.
					String[] keys = saEvent.trigger.keySet().toArray(new String[0]);
					for (int j = 0; j < keys.length; j++) {
						String key = keys[j];
						String value = saEvent.trigger.get(key);
						triggerMap.put(key, value);
					}
					resultMap.put("trigger", triggerMap);
				}
				
				resultMap.put("count", saEvent.count);
				// Type is sent as its ordinal; for example, swipe-through is 1 and tap-through is
				// 2.
				resultMap.put("type", saEvent.type.ordinal());
				// The fractional seconds are dropped.
				resultMap.put("timestamp", (long) saEvent.timestamp);
				resultList.add(resultMap);
			}
			
			mEvents.clear();
		}
		
		String result = new JSONArray(resultList).toString();
		try {
			// UTF-8 is always supported, so this catch is not reached in practice.
			result = URLEncoder.encode(result, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		
		return result; 
	}
	
	public void recordGeoSwipeThroughEvent(String campaign, Map<String, String> trigger, int count) {
		
		synchronized (this) {
			for (int i = 0; i < mEvents.size(); i++) {
				SAGeoEvent saEvent = mEvents.get(i);
				// Only a swipe-through entry of the same campaign and trigger matches. A null
				// trigger never matches. Stored campaigns must not be null.
				if (saEvent.type == GeoEventType.GeoEventTypeSwipeThrough && saEvent.campaign.equals(campaign) && (saEvent.trigger != null && saEvent.trigger.equals(trigger))) {
					saEvent.count = saEvent.count + count;		
					// The new timestamp averages the stored one with now, so later hits weigh
					// more: 100 then 110 gives 105, and a hit at 120 then gives 112.5.
					saEvent.timestamp = (saEvent.timestamp + System.currentTimeMillis() / 1000.0) / 2;
					return;
				}
			}
		
			SAGeoEvent saEvent = new SAGeoEvent(); 
			saEvent.campaign = campaign;
			saEvent.type = GeoEventType.GeoEventTypeSwipeThrough;
			// Stores the caller's map itself, so later changes to it alter both matching and
			// output.
			saEvent.trigger = trigger;
			saEvent.count = count;
			saEvent.timestamp = System.currentTimeMillis() / 1000.0;
			mEvents.add(saEvent);
		}
	}
	
	/**
	 * Tap-through entries never merge with swipe-through entries that have the same campaign and
	 * trigger.
	 */
	public void recordGeoTapThroughEvent(String campaign, Map<String, String> trigger, int count) {
		
		synchronized (this) {
			for (int i = 0; i < mEvents.size(); i++) {
				SAGeoEvent saEvent = mEvents.get(i);
				// Same matching as swipe-through, for tap-through entries.
				if (saEvent.type == GeoEventType.GeoEventTypeTapThrough && saEvent.campaign.equals(campaign) && (saEvent.trigger != null && saEvent.trigger.equals(trigger))) {
					saEvent.count = saEvent.count + count;
					saEvent.timestamp = (saEvent.timestamp + System.currentTimeMillis() / 1000.0) / 2;
					return;
				}
			}
			
			SAGeoEvent saEvent = new SAGeoEvent(); 
			saEvent.campaign = campaign;
			saEvent.type = GeoEventType.GeoEventTypeTapThrough;
			saEvent.trigger = trigger;
			saEvent.count = count;
			saEvent.timestamp = System.currentTimeMillis() / 1000.0;
			mEvents.add(saEvent);
		}
	}
}
