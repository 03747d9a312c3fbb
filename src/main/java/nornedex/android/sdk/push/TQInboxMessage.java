/*
 * Holds one stored inbox message. The constructor takes every field at once without checks, so
 * nulls pass straight through, and there are no setters. isCustomStatusSent is the only method
 * with logic: it tests whether a status is in the comma-joined record of statuses already
 * reported.
 */
package nornedex.android.sdk.push;

import java.util.Arrays;

import nornedex.android.sdk.push.TQInbox.TQInboxMessageStatus;
import nornedex.android.sdk.push.TQInbox.TQInboxMessageType;

/**
 * One push message as stored in TQInbox.
 */
public class TQInboxMessage {
	private String mId;
	private String mAlert;
	private String mContent;
	private TQInboxMessageType mType;
	private TQInboxMessageStatus mStatus;
	/**
	 * Boxed, so isComplete() returns null when the constructor was given null.
	 */
	private Boolean mComplete;
	private String mTimestamp;
	/** The statuses already sent, each behind a comma, e.g. ",open,clicked". */
	private String mCustomSentStatus;
	private String mCustomAction;
	
	public TQInboxMessage(String id, String alert, String content, TQInboxMessageType type,
			TQInboxMessageStatus status, Boolean complete, String timestamp, String customSentStatus,
			String customAction) {
		mId = id;
		mAlert = alert;
		mContent = content;
		mType = type;
		mStatus = status;
		mComplete = complete;
		mTimestamp = timestamp;
		mCustomSentStatus = customSentStatus;
		mCustomAction = customAction;
	}
	
	/** @return True if status is one of the statuses already sent for this message */
	public boolean isCustomStatusSent(String status) {
		if (mCustomSentStatus == null) return false;
		// Splitting ",open,clicked" gives ["", "open", "clicked"], so "open" matches and "ope"
		// does not. The leading empty piece means an empty status also matches once anything is
		// recorded.
		return Arrays.asList(mCustomSentStatus.split(",")).contains(status);
	}
	
	public String getId() {
		return mId;
	}
	
	public String getAlert() {
		return mAlert;
	}
	
	public String getContent() {
		return mContent;
	}
	
	public TQInboxMessageType getType() {
		return mType;
	}
	
	public TQInboxMessageStatus getStatus() {
		return mStatus;
	}
	
	public Boolean isComplete() {
		return mComplete;
	}
	
	public String getTimestamp() {
		return mTimestamp;
	}
	
	public String getCustomSentStatus() {
		return mCustomSentStatus;
	}
	
	public String getCustomAction() {
		return mCustomAction;
	}
}
