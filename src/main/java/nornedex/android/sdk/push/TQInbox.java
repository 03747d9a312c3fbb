package nornedex.android.sdk.push;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import nornedex.android.sdk.common.TQConnectionQueue;

/**
 * Local database storing the received push messages. The methods that use the database hold this
 * object's lock, as its threads share one database object and each closes it.
 */
public class TQInbox extends SQLiteOpenHelper {
	
	/**
	 * The type is stored as its ordinal and read back through values(). Reordering or inserting
	 * constants changes the meaning of existing rows.
	 */
	public static enum TQInboxMessageType { PUSH, HTML, LINK, TAG }
	/**
	 * UNREAD and READ have ordinals 0 and 1, matching the stored "read" value, which indexes
	 * values() directly. ALL is only meant for counting.
	 */
	public static enum TQInboxMessageStatus { UNREAD, READ, ALL }
	protected final String TAG = TQInbox.class.getSimpleName();
	
	private static final String DATABASE_NAME = "TQ";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_NAME = "TQINBOX";
	
	/** Callback notified with the retrieved inbox message */
	public interface TQInboxCustomContentCallback {
		public void onSuccess(TQInboxMessage message);
		public void onError();
	}
	
	public TQInbox(Context context)  { 
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
        createDatabase(db);
    }

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade drops every stored message and rebuilds the table empty.
		db.execSQL(String.format("DROP TABLE IF EXISTS %s", TABLE_NAME));
		onCreate(db);
	}
	
	/** Adds new message to MessagesInbox
	 * @param pushId (required): Add PushId
	 * @param alert (required): Add Alert
	 * @param timestamp (required): Add Timestamp
	 * @param action (optional): Add action
	 * @return True if message added successfully; false otherwise */
	public synchronized boolean addAlert(String pushId, String alert, String timestamp, String action) {
		// The pushId, alert and timestamp arguments are required. The action may be null.
		if (pushId == null) {
			Log.e(TAG, "Alert not added. Missing pushId parameter.");
			return false;
		} else if (alert == null) {
			Log.e(TAG, "Alert not added. Missing alert parameter.");
			return false;
		} else if (timestamp == null) {
			Log.e(TAG, "Alert not added. Missing timestamp parameter.");
			return false;
		}
		
		SQLiteDatabase db = getWritableDatabase();
		boolean alertAdded = false;
		
		ContentValues values = new ContentValues();
		values.put("timestamp", timestamp);
		
		String query = String.format("SELECT * FROM %s WHERE id=?", TABLE_NAME);
		Cursor cursor = db.rawQuery(query, new String[]{pushId});
		
		// For an existing id only the timestamp changes and the message becomes unread again. The
		// stored alert and action are kept.
		if (cursor.getCount() > 0) {
			// Update values
			values.put("read", false);
			long affectedRows = db.update(TABLE_NAME, values, "id=?", new String[]{pushId});
			alertAdded = affectedRows > 0;
		} else {
			// Insert values
			values.put("id", pushId);
			values.put("alert", alert);
            values.put("action", action);
			long affectedRows = db.insert(TABLE_NAME, null, values);
			alertAdded = affectedRows > 0;
		}
		
        cursor.close();
        db.close();
		
		return alertAdded;
	}

    @Deprecated
    public boolean addAlert(String pushId, String alert, String timestamp) {
        // This overload stores an empty action string rather than null.
        return addAlert(pushId, alert, timestamp, "");
    }
	
	/** Retrieves custom content and returns InboxMessage object with it
	 * @param pushId (required): Add PushId
	 * @param callback (required): Add a TQInboxCustomContentCallback to be notified in case of success or error */
	public synchronized void retrieveCustomContent(final String pushId, final TQInboxCustomContentCallback callback) {
		if (pushId == null) {
			Log.e(TAG, "Cannot retrieve customContent. Missing pushId parameter.");
			return;
		}
		
		SQLiteDatabase db = getReadableDatabase();
		if (pushId == null) {
			callback.onError();
			return;
		}
		
		// A row counts as fetched only when complete is 1. Otherwise the content is requested from
		// the server.
		String query = String.format("SELECT id FROM %s WHERE id=? AND COMPLETE=1", TABLE_NAME);
		Cursor cursor = db.rawQuery(query, new String[]{pushId});
		// We already retrieved the value
		if (cursor.moveToFirst()) {
			// Here the callback runs synchronously on the caller's thread.
			callback.onSuccess(getInboxMessage(pushId));
		} else {
			// There is a new push message to add
			TQPushContent pushContent = new TQPushContent();
			// These callbacks are called from TQPushContent's background thread, not the UI
			// thread.
			pushContent.requestPushContent(pushId, new TQPushContentCallback() {
				@Override
				public void onSuccess(JSONArray result) {
					// The content must be stored and completed first, or getInboxMessage would
					// return null. Content that cannot be stored is reported through onError.
					if (updateCustomContent(pushId, result)) {
						callback.onSuccess(getInboxMessage(pushId));
					} else {
						callback.onError();
					}
				}

				@Override
				public void onError() {
					callback.onError();
				}
			});
		}
		// Close cursor and db
		cursor.close();
		db.close();
	}
	
	/* Deprecated methods */
	
	/** Queues a "mobile_opened" event when the intent was opened from a push
	 * @param intent: Intent carrying the "fromPush" and "pid" extras */
	@Deprecated
	public static void addPushToConnectionQueue(Intent intent) {
		// Only intents flagged fromPush are queued. The pid extra is passed through unchanged and
		// may be null.
		if (intent.getBooleanExtra("fromPush", false)) {
			String data = String.format("pid=%s", intent.getStringExtra("pid"));
			TQConnectionQueue.shared().addToQueue("campaigns/i", "mobile_opened", data);
		}
	}
	
	/**
	 * The steps run cumulatively. Version 0 runs steps 1, 2 and 3, while version 2 runs only step
	 * 3.
	 */
	private void createDatabase(SQLiteDatabase db) {
		int version = db.getVersion();
		if (version <= 0) {
			// First time database is being created
			createMigratedDatabase(db, 1);
		}
		if (version <= 1) {
			// Migrate database with version 1 to 2
			createMigratedDatabase(db, 2);
		}
		if (version <= 2) {
			// Migrate database with version 2 to 3
            createMigratedDatabase(db, 3);
        }
	}
	
	private void createMigratedDatabase(SQLiteDatabase db, int version) {
		String query = null;
		switch(version) {
			case 1:
				// Columns read and complete default to 0, so new rows are unread and incomplete.
				query = String.format("CREATE TABLE IF NOT EXISTS %s (" + 
            			"id TEXT PRIMARY KEY, " +
            			"alert TEXT DEFAULT NULL, " +
            			"content TEXT DEFAULT NULL, " +
            			"timestamp TEXT DEFAULT NULL, " +
            			"type INTEGER DEFAULT 0, " +
            			"read BOOLEAN DEFAULT 0, " +
            			"complete BOOLEAN DEFAULT 0); " +
            			"PRAGMA user_version = 1;", TABLE_NAME);
				break;
			case 2:
				// Existing rows receive ",open". Every status is kept with a leading comma, the
				// same format addCustomStatus appends.
				query = String.format("ALTER TABLE %s ADD COLUMN customsentstatus" +
                        " TEXT DEFAULT NULL; UPDATE tqinbox SET customsentstatus" +
                        "=',open' WHERE customsentstatus is NULL; " +
                        "PRAGMA user_version = 2;", TABLE_NAME);
				break;
            case 3:
                // Adds the "action" column
                query = String.format("ALTER TABLE %s ADD COLUMN action" +
                        " TEXT DEFAULT NULL; " +
                        "PRAGMA user_version = 3;", TABLE_NAME);
                break;
			default:
				break;
		}
		
		if (query != null) {
			db.execSQL(query);
		}
	}

	private synchronized boolean updateCustomContent(String pushId, JSONArray data) {
		try {
			SQLiteDatabase db = getWritableDatabase();
			
			// Only the first array element is used. A missing "content" object throws a
			// JSONException, which leaves the row incomplete.
			JSONObject customContent = data.getJSONObject(0);
			JSONObject pushContent = customContent.getJSONObject("content");

			TQInboxMessageType type = TQInboxMessageType.PUSH;
			String sContent = null;
			JSONObject jContent = null;
			// The checks go in order html, then link, then tag. If none of those keys is present,
			// the type is PUSH with null content.
			if (pushContent.has("html")) {
				type = TQInboxMessageType.HTML;
				sContent = pushContent.getString("html");
			} else if (pushContent.has("link")) {
				type = TQInboxMessageType.LINK;
				sContent = pushContent.getString("link");
			} else if (pushContent.has("tag")) {
				type = TQInboxMessageType.TAG;
				jContent = pushContent.getJSONObject("tag");
				// The tag object is stored as its JSON text.
				sContent = jContent.toString();
			}
			
			ContentValues values = new ContentValues();
			values.put("content", sContent);
			values.put("type", type.ordinal());
			// Setting complete makes the row visible to getInboxMessage and the list.
			values.put("complete", true);
			values.put("read", false);
			db.update(TABLE_NAME, values, "id=?", new String[]{pushId});
			
			db.close();
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/** Retrieves inbox message matching the provided ID
	 * @param pushId: PushId field of the inbox message to retrieve
	 * @return TQInboxMessage object with same pushId; null if cannot be found */
	public synchronized TQInboxMessage getInboxMessage(String pushId) {
		if (pushId == null) {
			Log.e(TAG, "Cannot get inboxMessage. Missing pushId parameter.");
			return null;
		}
		
		SQLiteDatabase db = getReadableDatabase();
        // Only completed messages match. The result is null when the row is missing or still
        // incomplete.
        String query = String.format("SELECT id, alert, content, type, complete, read, timestamp, customsentstatus, action FROM %s WHERE id=? AND COMPLETE=1",
                TABLE_NAME);
        Cursor cursor = db.rawQuery(query, new String[]{pushId});

        ArrayList<TQInboxMessage> messageList = getInboxMessagesFromCursor(cursor);
        TQInboxMessage message = null;

        if (!messageList.isEmpty()) {
            message = messageList.get(0);
        }
        
        // Close the cursor and db
        cursor.close();
        db.close();
        return message;
	}
	
	/** Retrieves inbox message list completed and sorted by date (newest first)
	 * @return An ArrayList of TQInboxMessage containing all the messages in the inbox */
	public synchronized ArrayList<TQInboxMessage> getInboxMessageList() {
		SQLiteDatabase db = getReadableDatabase();
        // The timestamp is TEXT and sorts as text. Newest first holds only while all timestamps
        // share one sortable format, such as equal-length digit strings.
        String query = String.format("SELECT id, alert, content, type, complete, read, timestamp, customsentstatus, action FROM %s WHERE id IS NOT NULL AND COMPLETE=1 ORDER BY timestamp DESC",
                TABLE_NAME);
		Cursor cursor = db.rawQuery(query, null);
		
		ArrayList<TQInboxMessage> messageList = getInboxMessagesFromCursor(cursor);
		
		// Close the cursor and db
		cursor.close();
		db.close();
		return messageList;
	}
	
	private ArrayList<TQInboxMessage> getInboxMessagesFromCursor(Cursor cursor) {
		ArrayList<TQInboxMessage> messagesList = new ArrayList<TQInboxMessage>();
		// Proceed to extract data from the cursor
		if (cursor.moveToFirst()) {
			do {
				String id =         cursor.getString(cursor.getColumnIndex("id"));
				String alert =      cursor.getString(cursor.getColumnIndex("alert"));
				String content =    cursor.getString(cursor.getColumnIndex("content"));
				
				// The type is parsed from its text form. An ordinal outside the enum throws.
				int typeInt = Integer.parseInt(cursor.getString(cursor.getColumnIndex("type")));
				TQInboxMessageType type = TQInboxMessageType.values()[typeInt];
				
				Boolean complete =  (cursor.getInt(cursor.getColumnIndex("complete")) == 1);
				
				// A read value of 0 maps to UNREAD and 1 maps to READ.
				int statusInt =     Integer.parseInt(cursor.getString(cursor.getColumnIndex("read")));
				TQInboxMessageStatus status = TQInboxMessageStatus.values()[statusInt];
				
				String timestamp =  cursor.getString(cursor.getColumnIndex("timestamp"));
				String customSentStatus =  cursor.getString(cursor.getColumnIndex("customsentstatus"));
                String customAction = cursor.getString(cursor.getColumnIndex("action"));
				
				messagesList.add(new TQInboxMessage(id, alert, content, type, status, complete, timestamp, customSentStatus, customAction));
			} while (cursor.moveToNext());
		}
		return messagesList;
	}
	
	/** Returns the number of messages in the messages inbox with status provided
	 * @param withStatus (required): Messages with this status will be counted
	 * @return Int with the number of messages withStatus */
	public synchronized int getInboxMessageCount(TQInboxMessageStatus withStatus) {
		SQLiteDatabase db = getReadableDatabase();
		// Unlike the list, the count includes incomplete rows. ALL adds no filter.
		String query = String.format("SELECT COUNT(id) FROM %s", TABLE_NAME);
		switch (withStatus) {
		case READ:
			query += " WHERE READ=1";
			break;
		case UNREAD:
			query += " WHERE READ=0";
			break;
		default:
			break;
		}
		
		Cursor cursor = db.rawQuery(query, null);
		int count = 0;
		if (cursor.moveToFirst()) {
			count = cursor.getInt(0);
		}
		
		cursor.close();
		db.close();
		
		return count;
	}
	
	/** Marks message as already read
	 * @param pushId(required): Add PushId 
	 * @return Int with the number of message updated successfully */
	public synchronized int markAsRead(String pushId) {
		if (pushId == null) {
			Log.e(TAG, "Not marked as read. Missing pushId parameter.");
			return 0;
		}
		
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("read", true);
		// This returns 0 when no row has this id.
		int affectedRows = db.update(TABLE_NAME, values, "id=?", new String[]{pushId});
		db.close();
		return affectedRows;
	}
	
	/** Marks message as unread
	 * @param pushId (required): Add PushId 
	 * @return Int with number of messages updated successfully */
	public synchronized int markAsUnread(String pushId) {
		if (pushId == null) {
			Log.e(TAG, "Not marked as unread. Missing pushId parameter.");
			return 0;
		}
		
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("read", false);
		int affectedRows = db.update(TABLE_NAME, values, "id=?", new String[]{pushId});
		db.close();
		return affectedRows;
	}
	
	/** Removes the inbox message matching the provided ID. Returns true if successfully removed
	 * @param pushId: PushId field of the inbox message to removed
	 * @return true if successfully removed; false otherwise */
	public synchronized boolean removeMessage(String pushId) {
		if (pushId == null) {
			Log.e(TAG, "Message not removed. Missing pushId parameter.");
			return false;
		}
		
		SQLiteDatabase db = getWritableDatabase();
		long affectedRows = db.delete(TABLE_NAME, "id=?", new String[] {pushId});
		boolean messageRemoved = (affectedRows > 0);
		db.close();
		return messageRemoved;
	}
	
	/** Appends a custom status to the sent status list of a message
	 * @param pushId (required): Add PushId of the message to be updated
	 * @param customStatus (required): Add the custom status to be set 
	 * @return True if successfully added*/
	public synchronized boolean addCustomStatus(String pushId, String customStatus) {
		if (pushId == null) {
			Log.e(TAG, "CustomStatus not added. Missing pushId parameter.");
			return false;
		}
		if (customStatus == null) {
			Log.e(TAG, "CustomStatus not added. Missing status parameter.");
			return false;
		}
		SQLiteDatabase db = getWritableDatabase();
		// The status is appended with a comma, e.g. ",open" plus "clicked" gives ",open,clicked",
		// and NULL gives ",clicked". The method returns true even when no row matches.
		String query = String.format("UPDATE %s SET customsentstatus = COALESCE(customsentstatus, '') || ',' || ? WHERE id=?",
                TABLE_NAME);
		try {
			db.execSQL(query, new Object[]{customStatus, pushId});
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
}
