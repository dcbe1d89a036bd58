/*
 * Lazily created singleton over one SharedPreferences file, "CurrentUser", opened in private mode.
 * It offers typed get and put per key, removal of one key, and reset of the whole file. Every
 * method takes a Context because the instance keeps no reference to one. Reads fall back to the
 * given default when a key is absent. Writes use commit, which blocks until the value is stored.
 */
package com.Seltario.TapToTalk.Setting;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingManager {

	public static final String CURRENT_VERSION = "2.3";

	/**
	 * Key names shared by callers; each get must use the same key and type that the matching put
	 * used.
	 */
	public static final String DISPLAY_MODE = "DISPLAY_MODE";
	public static final String STORAGE_MODE = "STORAGE_MODE";
	public static final String CURRENT_SERVER = "CURRENT_SERVER";
	public static final String DEMO_DIALOG_SHOW_COUNT = "DEMO_DIALOG_SHOW_COUNT";
	public static final String DEMO_DIALOG_SHOW = "DEMO_DIALOG_SHOW";
	public static final String EMAIL_USE_FOR_DEMO = "email";
	public static final String DEMO_POSITION_MENU_KEY = "DEMO_POSTION_MENU_KEY";

	static final String SETTING_FILE_NAME = "CurrentUser";

	/**
	 * Holds no settings itself; all data lives in the preferences file, so each call reads the
	 * file anew.
	 */
	static SettingManager instance;

	/**
	 * Not synchronized; it creates the instance on the first call.
	 */
	public static SettingManager getInstance() {
		if (instance == null)
			instance = new SettingManager();

		return instance;
	}

	/**
	 * Returns defValue when the key is missing; the null check keeps defValue if no preferences
	 * object comes back.
	 */
	public boolean getBoolean(String key, boolean defValue, Context con) {
		boolean value = defValue;
		SharedPreferences sharedPreferences = getReadSetting(con);

		if (sharedPreferences != null)
			value = sharedPreferences.getBoolean(key, defValue);

		return value;
	}

	/**
	 * commit writes synchronously; its success result is ignored.
	 */
	public void putInteger(String key, int value, Context con) {
		SharedPreferences sharePreferences = getWriteSetting(con);

		if (sharePreferences != null)
			sharePreferences.edit().putInt(key, value).commit();
	}

	public void putString(String key, String value, Context con) {
		SharedPreferences sharePreferences = getWriteSetting(con);

		if (sharePreferences != null)
			sharePreferences.edit().putString(key, value).commit();
	}

	/**
	 * Opens the same file as getReadSetting, so a value written here is seen by the next read.
	 */
	private SharedPreferences getWriteSetting(Context con) {
		return con.getSharedPreferences(SETTING_FILE_NAME, Context.MODE_PRIVATE);
	}
	

	public int getInteger(String key, int defValue, Context con) {
		int value = defValue;
		SharedPreferences sharedPreferences = getReadSetting(con);

		if (sharedPreferences != null)
			value = sharedPreferences.getInt(key, defValue);

		return value;
	}
	

	private SharedPreferences getReadSetting(Context con) {
		return con.getSharedPreferences(SETTING_FILE_NAME, Context.MODE_PRIVATE);
	}

	public String getString(String key, String defValue, Context con) {
		String value = defValue;
		SharedPreferences sharedPreferences = getReadSetting(con);

		if (sharedPreferences != null)
			value = sharedPreferences.getString(key, defValue);

		return value;
	}

	public void putBoolean(String key, boolean value, Context con) {
		SharedPreferences sharePreferences = getWriteSetting(con);

		if (sharePreferences != null)
			sharePreferences.edit().putBoolean(key, value).commit();
	}

	/**
	 * After removal, later gets return their caller's default.
	 */
	public void removeKey(String key, Context con) {
		SharedPreferences sharePreferences = getWriteSetting(con);

		if (sharePreferences != null)
			sharePreferences.edit().remove(key).commit();
	}

	/**
	 * Clears every key in the file at once, including display mode and demo counters.
	 */
	public void reset(Context con) {
		SharedPreferences sharePreferences = getWriteSetting(con);

		if (sharePreferences != null)
			sharePreferences.edit().clear().commit();
	}

}
