/*
 * Keeps one process-wide Setting, loaded lazily from private shared preferences and written back
 * as a whole on save.
 */
package com.torlato.xcar;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Random;

public class SettingManager {
	private static String PREFS_NAME = "com.torlato.xcar";
	/**
	 * Shared by every screen and receiver. Edits to it are visible everywhere at once but persist
	 * only after saveSetting.
	 */
	private static Setting setting;

	public static Setting getSetting(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);	

		// After the first load, the context serves only the preferences lookup and the cached
		// object is returned unchanged.
		if (setting != null) {
			return setting;
		}
		setting = new Setting();
		setting.setUsername(settings.getString("username", ""));
		setting.setPassword(settings.getString("password", ""));
		setting.setAuto(settings.getBoolean("auto", false));
		setting.setToggleWifi(settings.getBoolean("wifi", true));
		
		// Without a stored time, hour is 0 to 7 and minute is 1 to 58. These random defaults are
		// not stored until saveSetting runs, so a new process may pick a different time.
		Random random=new Random();
		setting.setHour(settings.getInt("hour", random.nextInt(8)));
		setting.setMinute(settings.getInt("minute", random.nextInt(58)+1));
		setting.setLastMessage(settings.getString("lastmessage", ""));
		return setting;
	}

	/**
	 * Relies on getSetting having loaded the cache first; every field is written in a single
	 * commit.
	 */
	public static void saveSetting(Context context) {
		// Save preferences
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);	
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("username", setting.getUsername());
		editor.putString("password", setting.getPassword());
		editor.putBoolean("auto", setting.isAuto());
		editor.putBoolean("wifi", setting.isToggleWifi());
		editor.putInt("hour", setting.getHour());
		editor.putInt("minute", setting.getMinute());
		editor.putString("lastmessage", setting.getLastMessage());
		editor.commit();
	}

}
