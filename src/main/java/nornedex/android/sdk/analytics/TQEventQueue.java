/*
 * Buffers named events in memory, merging repeats, and drains them as a URL-encoded JSON array of
 * objects with event, optional segmentation, count and whole-second timestamp. Every read and
 * write of the list is synchronized on the queue instance. events() clears the list inside the
 * same lock that reads it, so concurrent recorders never lose an event between reading and
 * clearing.
 */
package nornedex.android.sdk.analytics;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

public class TQEventQueue {

	private ArrayList<TQEvent> mEvents = new ArrayList<TQEvent>();
	
	public int size() {
		synchronized (this) {
			return mEvents.size();
		}
	}
	
	public String events() {
		ArrayList<HashMap> resultList= new ArrayList<HashMap>();
		
		synchronized (this) {
			for (int i = 0; i < mEvents.size(); i++) {
				TQEvent queuedEvent = mEvents.get(i);
				HashMap resultMap = new HashMap();
				resultMap.put("event", queuedEvent.event);
				
				if (queuedEvent.segmentation != null) {
					HashMap segmentationMap = new HashMap();
					Set<String> strings = queuedEvent.segmentation.keySet();
					// Copying the segmentation into a new map keeps only string keys and values
					// for JSON conversion.
					String[] keys = strings.toArray(new String[strings.size()]);
					for (int j = 0; j < keys.length; j++) {
						String key = keys[j];
						String value = queuedEvent.segmentation.get(key);
						segmentationMap.put(key, value);
					}
					resultMap.put("segmentation", segmentationMap);
				}
				
				resultMap.put("count", queuedEvent.count);
				// The fractional seconds are dropped.
				resultMap.put("timestamp", (long) queuedEvent.timestamp);
				resultList.add(resultMap);
			}
			
			mEvents.clear();
		}
		
		String result = new JSONArray(resultList).toString();
		try {
			result = URLEncoder.encode(result, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return result; 
	}
	
	/**
	 * Merges with the first entry that has the same name, whatever that entry's segmentation is,
	 * so a plain event can add to a segmented entry.
	 */
	public void recordEvent(String event, int count) {
		synchronized (this) {
			for (Iterator<TQEvent> iterator = mEvents.iterator(); iterator.hasNext();)
			{
				// Check if is the same event
				TQEvent queuedEvent = iterator.next();
				if (queuedEvent.event.equals(event))
				{
					queuedEvent.count += count;		
					// Example: a stored 200 and a current 204 give 202, which is the running
					// midpoint, not a mean of all hits.
					queuedEvent.timestamp = (queuedEvent.timestamp + System.currentTimeMillis() / 1000.0) / 2;
					return;
				}
			}		
			// No events found, so create a new one.
			TQEvent newEvent = new TQEvent();
			newEvent.event = event;
			newEvent.count = count;
			newEvent.timestamp = System.currentTimeMillis() / 1000.0;
			mEvents.add(newEvent);
		}
	}
	
	/**
	 * Merges only with an entry of the same name and equal non-null segmentation; a null
	 * segmentation always appends a new entry.
	 */
	public void recordEvent(String event, Map<String, String> segmentation, int count) {
		synchronized (this) {
			for (Iterator<TQEvent> iterator = mEvents.iterator(); iterator.hasNext();)
			{
				// Check if is the same event
				TQEvent queuedEvent = iterator.next();
				if (queuedEvent.event.equals(event))
				{
					// Check if segmentation is the same
					if(queuedEvent.segmentation != null && queuedEvent.segmentation.equals(segmentation))
					{
						queuedEvent.count += count;		
						queuedEvent.timestamp = (queuedEvent.timestamp + System.currentTimeMillis() / 1000.0) / 2;
						return;
					}
				}
			}		
			// No events found, so create a new one.
			TQEvent newEvent = new TQEvent();
			newEvent.event = event;
			// Keeps the caller's map itself, so later changes to it affect both matching and the
			// sent data.
			newEvent.segmentation = segmentation;
			newEvent.count = count;
			newEvent.timestamp = System.currentTimeMillis() / 1000.0;
			mEvents.add(newEvent);
		}
	}
}
