/*
 * Collects analytics for a client session and hands each report to the shared connection queue as
 * a controller, action and parameter string. One process-wide instance owns an event queue, a geo
 * event queue and a timer that, every 30 seconds while start() has been called and stop() has not,
 * reports the whole seconds of session time since the last report and flushes both queues. start()
 * sends begin_session and stop() flushes plain events and then sends end_session with the
 * accumulated duration. The remaining public methods build URL-encoded payloads, mostly Gson JSON,
 * for custom data, social data, settings and push message statuses.
 */
package nornedex.android.sdk;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import nornedex.android.sdk.analytics.SAGeoEventQueue;
import nornedex.android.sdk.analytics.TQDeviceInfo;
import nornedex.android.sdk.analytics.TQEventQueue;
import nornedex.android.sdk.common.TQConnectionQueue;
import nornedex.android.sdk.push.TQInbox;
import nornedex.android.sdk.push.TQInboxMessage;

public class TQAnalytics {
	private TQEventQueue mEventQueue;
    private SAGeoEventQueue mGeoEventQueue;
    
    /**
     * Session seconds not yet reported; only the whole part is ever sent, and the fraction is
     * carried into the next report.
     */
    private double mUnsentSessionLength;
    /**
     * Seconds since the epoch at which session time was last accounted for.
     */
    private double mLastTime;
    private boolean mIsVisible;
    
    /**
     * Passed as the controller to every addToQueue call here except sendStatus, which uses its
     * own.
     */
    private String mController;
    
    private static TQAnalytics sShared = null;
    
    private final String TAG = TQAnalytics.class.getSimpleName();
    
    /**
     * The constructor starts the timer, so the first call to this method also starts the 30-second
     * ticks.
     */
    public static TQAnalytics shared(){
    	if(sShared == null) sShared = new TQAnalytics();
    	return sShared;
    }
    
    private TQAnalytics(){
    	mController = "i";
		mEventQueue = new TQEventQueue();
		mGeoEventQueue = new SAGeoEventQueue();
		
		// First run comes 30 s after construction and then every 30 s; onTimer ignores ticks while
		// the session is not visible.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
		   @Override
		   public void run() {
		       onTimer();
		   }
		}, 30000, 30000);
		
		mIsVisible = false;
		mUnsentSessionLength = 0;
    }
    
    /**
	 * Marks a new client's session start.
	 */
	public synchronized void start()
	{
		// Resets the reference time so that time spent before start() is not counted as session
		// time.
		mLastTime = System.currentTimeMillis()/1000.0;
		mIsVisible = true;
		beginSession();
	}
	
	/**
	 * Marks a client's session end.
	 */
	public synchronized void stop()
	{
		mIsVisible = false;
		double currTime = System.currentTimeMillis()/1000.0;
		// stop() does not advance mLastTime, because start() resets it before the next session is
		// measured.
		mUnsentSessionLength += currTime - mLastTime;
		
		// Example: a 0.4 s carry plus 12.9 s elapsed gives 13.3, so 13 is sent and 0.3 stays for
		// the next report.
		int duration = (int)mUnsentSessionLength;
		// Pending events are added to the connection queue before the end_session request.
		addEventsToConnectionQueue();
		endSessionWithDuration(duration);
		mUnsentSessionLength -= duration;
	}
	
	//Client Data

	private void beginSession()
	{
		String data = "metrics=" + TQDeviceInfo.getMetrics(TQ.shared().getContext());
		data += "&settings=" + TQDeviceInfo.getSettings();
		TQConnectionQueue.shared().addToQueue(mController, "begin_session", data);
	}
	
	private void updateSessionDuration(int duration){
		String data = "session_duration=" + duration;
		TQConnectionQueue.shared().addToQueue(mController, "session_duration", data);
	}
	
	private void endSessionWithDuration(int duration){
		String data = "session_duration=" + duration;
		TQConnectionQueue.shared().addToQueue(mController, "end_session", data);
	}
	
	private void addEventsToConnectionQueue()
	{
		// events() drains the queue, so an empty queue would only add an empty batch.
		if(mEventQueue.size() > 0)
		{
			String data = "data=" +mEventQueue.events();
			TQConnectionQueue.shared().addToQueue(mController, "events", data);
		}
	}
	
	private void addGeoEventsToConnectionQueue()
	{
		if(mGeoEventQueue.size() > 0){
			String data = "data=" + mGeoEventQueue.events();
			TQConnectionQueue.shared().addToQueue(mController, "geo_events", data);
		}
	}
	
	public void addCustomData(Map<String, Object> customData)
	{
		// Delegates with an empty ignore list.
		addCustomData(customData, new ArrayList<String>());
	}
	
	public void addCustomData(Map<String, Object> customData, List<String> keysToIgnore)
	{
		if(customData == null){
			Log.e(TAG, "CustomData not added. Missing customData parameter.");
			return;
		}
		
		// Payload shape is {"custom": customData, "meta": {"ignore": [...]}}, serialized by Gson
		// and then URL-encoded.
		HashMap<String, Object> meta = new HashMap<String, Object>();
		HashMap<String, Object> data = new HashMap<String, Object>();
		
		// A null ignore list becomes empty, so the "ignore" key is always present.
		if(keysToIgnore != null) meta.put("ignore", keysToIgnore);
		else meta.put("ignore", new ArrayList<Object>());
		
		data.put("custom", customData);
		data.put("meta", meta);
		
		Gson gson = new Gson();
		String jsonString = gson.toJson(data);
		try {
			jsonString = URLEncoder.encode(jsonString, "UTF-8");
			String params = "data=" + jsonString;
			TQConnectionQueue.shared().addToQueue(mController, "custom_data", params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//Events

	/**
	 * Records a event
	 * @param event The id of the event.
	 * @param count The amount of occurrences of the event.
	 */
	public void recordEvent(String event, int count)
	{
		if(event == null) {
			Log.e(TAG, "Event not added. Missing event parameter.");
			return;
		}
		
	    // Events are merged by name, so size() counts distinct entries; once there are five, they
	    // are flushed at once rather than waiting for the timer.
	    mEventQueue.recordEvent(event, count);
	    if(mEventQueue.size() >= 5){
	    	addEventsToConnectionQueue();
	    }
	}
	
	/**
	 * Records a event
	 * @param event The id of the event.
	 * @param segmentation . A HashMap of name/value paired segments being tracked for event
	 * @param count The amount of occurrences of the event.
	 */
	public void recordEvent(String event, Map<String, String> segmentation, int count)
	{
		if(event == null) {
			Log.e(TAG, "Event not added. Missing event parameter.");
			return;
		}
		
	    mEventQueue.recordEvent(event, segmentation, count);
	    if(mEventQueue.size() >= 5){
	    	addEventsToConnectionQueue();
	    }
	}
	
	/**
	 * Records a swipe-through of a campaign's trigger, sent as geo_events on the next timer tick
	 * @param campaign The id of the campaign.
	 * @param trigger A HashMap of name/value pairs describing the trigger.
	 * @param count The amount of occurrences.
	 */
	public void recordGeoSwipeThroughEvent(String campaign, Map<String, String> trigger, int count)
	{
		// Geo events are only flushed by onTimer, not by stop() or by a size limit.
		mGeoEventQueue.recordGeoSwipeThroughEvent(campaign, trigger, count);
	}
	
	/**
	 * Records a tap-through of a campaign's trigger, sent as geo_events on the next timer tick
	 * @param campaign The id of the campaign.
	 * @param trigger A HashMap of name/value pairs describing the trigger.
	 * @param count The amount of occurrences.
	 */
	public void recordGeoTapThroughEvent(String campaign, Map<String, String> trigger, int count)
	{
		mGeoEventQueue.recordGeoTapThroughEvent(campaign, trigger, count);
	}
	
	public void recordSocial(String facebookId, String gender, Integer birthdayTimestamp)
	{
		try {
			HashMap<String, String> dataMap = new HashMap<String, String>();
			dataMap.put("facebookId", facebookId);
			dataMap.put("gender", gender);
			// birthdayTimestamp must not be null, because only UnsupportedEncodingException is
			// caught here.
			dataMap.put("birthdayTimestamp", birthdayTimestamp.toString());
			
			Gson gson = new Gson();
			String result = gson.toJson(dataMap);
			result = URLEncoder.encode(result, "UTF-8");
			String data = "data=" + result;
			TQConnectionQueue.shared().addToQueue(mController, "social", data);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	public void updateSettings()
	{
		String data = "settings=" + TQDeviceInfo.getSettings();
		TQConnectionQueue.shared().addToQueue(mController, "update_settings", data);
	}
	
	public void updateSettings(boolean locationEnabled, boolean pushEnabled)
	{
		try {
			HashMap<String, Boolean> dataMap = new HashMap<String, Boolean>();
			// Example: locationEnabled true and pushEnabled false give the JSON object
			// {"_location_enabled":true,"_push_enabled":false} before encoding.
			dataMap.put("_location_enabled", locationEnabled);
			dataMap.put("_push_enabled", pushEnabled);
			
			Gson gson = new Gson();
			String data = gson.toJson(dataMap);
			data = URLEncoder.encode(data, "UTF-8");
			
			data = "settings=" + data;
			TQConnectionQueue.shared().addToQueue(mController, "update_settings", data);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	//Push
	public void openedPushStatus(Intent intent, Context context){
		// Only intents whose "fromPush" extra is true report "open". A missing "pid" extra is
		// logged and dropped by updateStatus.
		boolean openedNotification = intent.getBooleanExtra("fromPush", false);
		if(openedNotification){
			updateStatus(intent.getStringExtra("pid"), "open", context);
		}
	}
	
	public void updateStatus(String pid, String status, Context context){
		if (pid == null){
			Log.e(TAG, "Status not updated. Missing pid parameter."); 
			return;
		}
		if (status == null) {
			Log.e(TAG, "Status not updated. Missing status parameter.");
			return;
		}
		sendStatus(pid, status, false, context);
	}
	
	public void sendActionChosen(String pid, String buttonChosen, Context context) 
	{
		if (pid == null){
			Log.e(TAG, "Action not sent. Missing pid parameter."); 
			return;
		}
		if (buttonChosen == null) {
			Log.e(TAG, "Action not sent. Missing buttonChosen parameter.");
			return;
		}
		sendStatus(pid, buttonChosen, true, context);
	}
	
	/**
	 * Sends nothing when the pid is not in the local inbox or the status was already recorded for
	 * that message, so each status is reported at most once per message.
	 */
	private void sendStatus(String pid, String status, Boolean action, Context context){
		TQInbox inbox = new TQInbox(context);
		TQInboxMessage msg = inbox.getInboxMessage(pid);
		
		if(msg == null) return;
		if(msg.isCustomStatusSent(status)) return;
		
		try {
			String statusUTF = URLEncoder.encode(status, "UTF-8");
			String pidUTF = URLEncoder.encode(pid, "UTF-8");
			// Example: status "open", pid "42" and action false give
			// "status=open&pid=42&action=false".
			String params = String.format("status=%s&pid=%s&action=%s", statusUTF, pidUTF, (action ? "true": "false"));
			TQConnectionQueue.shared().addToQueue("campaigns/i", "update_status", params); 
			// The status is recorded only after the request is queued, so an encoding failure
			// leaves it unrecorded and it can be retried.
			inbox.addCustomStatus(pid, status);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	//Private methods
    private synchronized void onTimer()
    {		
		// Ticks before start() or after stop() do nothing.
		if(!mIsVisible)
			return;

		double currTime = System.currentTimeMillis()/1000.0;
		mUnsentSessionLength += (currTime - mLastTime);
		// Unlike stop(), this advances the reference time, so the next tick measures only from
		// here; for example, 30.7 s elapsed sends 30 and carries 0.7.
		mLastTime = currTime;

		int duration = (int)mUnsentSessionLength;
		updateSessionDuration(duration);
		mUnsentSessionLength -= duration;

		addEventsToConnectionQueue();
		addGeoEventsToConnectionQueue();
	}
}
