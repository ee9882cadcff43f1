/*
 * Reads and writes one named SharedPreferences store, with the key strings kept here as constants.
 * Every getter and setter goes through MyGetPrefs, which opens the store with MODE_MULTI_PROCESS,
 * so other processes of the app can reread the values. Callers pass one of the key constants and,
 * for reads, a default that is returned when the key is absent. Setters write one value each and
 * call commit(), which writes synchronously and blocks the calling thread until the write
 * finishes.
 */
package com.garvenor.android.vlcrstreamer;

import android.content.Context;
import android.content.SharedPreferences;

public final class Prefs {
	/**
	 * All members are static, so an instance holds no state.
	 */
	Prefs() { }
	
	/**
	 * Store name passed to getSharedPreferences; changing it points every key at a different,
	 * empty store, so all reads would fall back to their defaults.
	 */
	static final String NAME = "VLCStreamer_Settings";
	
	/**
	 * A new lookup is made on each call, and no instance is cached here, so each helper below
	 * fetches the store again.
	 */
	public static SharedPreferences MyGetPrefs(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_MULTI_PROCESS);
	}

	/**
	 * Saved data is found by these string values, not by the constant names; changing a string
	 * makes values saved under the old one unreachable.
	 */
	static final String KEY_LAST_WHEEL_COMMAND = "lastWheelCommand";
	static final String KEY_LAST_WHEEL_CLIENT_ID = "lastWheelClientId";
	static final String KEY_TXT_RECORD_USED_NOW = "txtRecordUsedNow";
	static final String KEY_LAST_USED_COMPUTER_NAME = "lastUsedComputerName"; 
	static final String KEY_LAST_USED_COMPUTER_IP = "lastUsedComputerIP";
	static final String KEY_LAST_USED_COMPUTER_TXT_RECORD = "lastUsedComputerTXTRecord";
	static final String KEY_DEFAULT_COMPUTER_NAME = "defaultComputerName";
	static final String KEY_DEFAULT_COMPUTER_IP = "defaultComputerIP";

	/**
	 * Several strings differ from their constant names, for example a trailing 1 or 2 or "Add" for
	 * "Ad"; reads and writes match on the string exactly.
	 */
	static final String KEY_HIDE_DELETE_ME_LINE = "hideDeleteMeLine1";
	static final String KEY_DEFAULT_FOLDER = "defaultFolder";
	static final String KEY_LAST_CONNECTION_DATE = "lastConnectionDate";
	static final String KEY_LAST_MOVIE_PLAYED = "lastMoviePlayed";
	static final String KEY_FRAMERATE = "framerate";
	static final String KEY_LAST_WHEEL_AB_STATE = "lastWheelABState";
	static final String KEY_LAST_WHEEL_VB_STATE = "lastWheelVBState";
	static final String KEY_LAST_WHEEL_SUBTITLES_STATE = "lastWheelSubtitleState";
	static final String KEY_LAST_WHEEL_AUDIO_TRACK_STATE = "lastWheelAudioTrackState";
	static final String KEY_LAST_WHEEL_WIDTH_STATE = "lastWheelWidthState";
	static final String KEY_LAST_WHEEL_NORMAL_STATE = "lastWheelNormalState";
	static final String KEY_LAST_WHEEL_MODE = "lastWheelMode";
	static final String KEY_SEND_UPDATES = "sendUpdates";
	static final String KEY_EMAIL = "email";
		
	static final String KEY_SAVE_PASSWORDS = "save_passwords";
	static final String KEY_REPEAT_MOVIE = "repeat_movie";
	static final String KEY_SHOW_RECENT_MOVIES = "show_recent_movies";
	static final String KEY_MOVIE_ROTATION = "movie_rotation";
	static final String KEY_DISABLE_SUBTITLES = "disable_subtitles";
	static final String KEY_EXTERNAL_SD_CARD = "external_sd_card";

	static final String KEY_NEWS_LAST_TIME_CHECKED = "newsLastTimeChecked2";
	static final String KEY_NEWS_LATEST_NEWS_SHOWN = "newsLatestNewsShown2";
	static final String KEY_NEWS_LATEST_NEWS_READ = "newsLatestNewsRead2";
	static final String KEY_URL_TO_OPEN = "urlToOpen";
	static final String KEY_FEED_TITLE = "feedTitle";
	static final String KEY_FEED_BODY = "feedBody";
	static final String KEY_FEED_URL = "feedURL";
	static final String KEY_REPORTED_SUCCESS = "reportedSuccess";
	static final String KEY_SKIP_FIRST_PAGE = "skipFirstPage";
	static final String KEY_ADS_LAST_TIME_CHECKED = "adsLastTimeChecked";
	static final String KEY_ADS_LAST_AD_SHOWN = "adsLastAddShown";
	static final String KEY_PASSWORDS = "passwords";
	static final String KEY_ENABLE_AIRPLAY = "enable_airplay_video";
	static final String KEY_ENABLE_BACKGROUND_COPY = "enable_background_copy";
	static final String KEY_WIFI_IP = "wifi_ip";
	static final String KEY_ENABLE_TV_OUT = "enable_tv_out";
	static final String KEY_MY_ADS = "my_ads";
	static final String KEY_USE_AAC_AUDIO = "use_aac_audio";
	
	static final String KEY_ANONYMOUS_STATS = "anonymous_statistics";

	/**
	 * Returns defaultValue when the key is missing; if the key holds a value of another type,
	 * SharedPreferences throws ClassCastException.
	 */
	public static int getIntPref(Context c, String name, int defaultValue) {
    	return MyGetPrefs(c).getInt(name, defaultValue);
	}
	
	/**
	 * Each call opens its own editor and commits at once, so setting several keys means several
	 * separate disk writes; the boolean returned by commit() is not checked.
	 */
	public static void setIntPref(Context c, String name, int value) {		
		SharedPreferences prefs = MyGetPrefs(c);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(name, value);
		editor.commit();
	}
	
	public static long getLongPref(Context c, String name, long defaultValue) {
    	return MyGetPrefs(c).getLong(name, defaultValue);
	}
	
	public static void setLongPref(Context c, String name, long value) {		
		SharedPreferences prefs = MyGetPrefs(c);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(name, value);
		editor.commit();
	}	
	
	public static String getStringPref(Context c, String name, String defaultValue) {
    	return MyGetPrefs(c).getString(name, defaultValue);
	}
	
	/**
	 * Passing a null value to putString removes the key, so a later getStringPref returns its
	 * default.
	 */
	public static void setStringPref(Context c, String name, String value) {		
		SharedPreferences prefs = MyGetPrefs(c);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(name, value);
		editor.commit();
	}
	
	public static boolean getBooleanPref(Context c, String name, boolean defaultValue) {
    	return MyGetPrefs(c).getBoolean(name, defaultValue);
	}
	
	public static void setBooleanPref(Context c, String name, boolean value) {		
		SharedPreferences prefs = MyGetPrefs(c);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(name, value);
		editor.commit();
	} 	

}
