/*
 * Stand-in for the OpenUDID library, which no package registry serves. It keeps one random id per
 * device in the app's SharedPreferences; the real library also shares it between apps.
 */
package org.OpenUDID;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class OpenUDID_manager {
	private static final String PREFS_NAME = "openudid_prefs";
	private static final String PREF_KEY = "openudid";
	
	private static String sOpenUDID = null;
	
	/** Takes the id kept in SharedPreferences, or makes a random one and keeps it there. */
	public static void sync(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String id = prefs.getString(PREF_KEY, null);
		if (id == null) {
			id = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString(PREF_KEY, id).commit();
		}
		sOpenUDID = id;
	}
	
	public static boolean isInitialized() {
		return sOpenUDID != null;
	}
	
	public static String getOpenUDID() {
		return sOpenUDID;
	}
}
