/*
 * Wraps the app's default SharedPreferences: each getter reads one key with a fixed default. Each
 * setter writes its key with commit(), which blocks until the value is stored and returns whether
 * it succeeded. Every access fetches the preferences object again from the context instead of
 * keeping one.
 */
package com.garvenor.android.vlcrstreamer.utils

import android.content.Context
import android.content.SharedPreferences
import android.os.Environment
import android.preference.PreferenceManager

import com.garvenor.android.vlcrstreamer.R

class Prefsx(var context: Context) {
	val sharedPrefs: SharedPreferences get() = PreferenceManager.getDefaultSharedPreferences(context)
	
	/**
	 * All gesture settings are kept as one string under "gestures", which saveGestures writes
	 * whole.
	 */
	val gestures get() = sharedPrefs.getString("gestures", "")
	
	fun saveGestures(gestures: String) = sharedPrefs.edit()
		.putString("gestures", gestures)
		.commit()
	
	/**
	 * Several keys differ from their property names, such as "lastFullVersion",
	 * "anonymous_statistics" and "usecdcard", so renaming a property must keep its key or stored
	 * values are lost.
	 */
	val lastFullVersionInfo get() = sharedPrefs.getLong("lastFullVersion", 0)
	val movieStartTime get() = sharedPrefs.getLong("movieStartTime", 0)
	val movieJustShown get() = sharedPrefs.getBoolean("movieJustShown", false)
	val savePasswords get() = sharedPrefs.getBoolean("savepasswords", true)
	val isTracking get() = sharedPrefs.getBoolean("anonymous_statistics", true)
	val useSDCard get() = sharedPrefs.getBoolean("usecdcard", false)
	val rotation get() = sharedPrefs.getBoolean("rotation", false)
	val loop get() = sharedPrefs.getBoolean("loop", false)
	val showRecent get() = sharedPrefs.getBoolean("showrecent", true)
	/**
	 * Defaults to the external storage root with a trailing slash.
	 */
	val defaultFolder get() = sharedPrefs.getString("defaultFolder", Environment.getExternalStorageDirectory().absolutePath + "/")
	/**
	 * This is not a preference: it is the app's external files directory, or its internal files
	 * directory when no external one is available, and readableDownloadFolder returns the same
	 * path.
	 */
	val downloadFolder get() = (context.getExternalFilesDir(null)?.absolutePath?:context.filesDir.absolutePath)
	val readableDownloadFolder get() = downloadFolder
	val wifiIp get() = sharedPrefs.getString("wifiIp", context.getString(R.string.no_wifi_address))
	val volume get() = sharedPrefs.getInt("volume", 50)
	/**
	 * Unset ratios and formats fall back to AspectRatio.fillScreen and formatDefault, which is 0.
	 */
	val aspectRatio get() = sharedPrefs.getInt("aspectRatio", AspectRatio.fillScreen)
	val audioFormat get() = sharedPrefs.getInt("audioFormat", formatDefault)
	
	fun setLastFullVersionInfo(time: Long) = sharedPrefs.edit().putLong("lastFullVersion", time).commit()
	fun setLoop(loop: Boolean) = sharedPrefs.edit().putBoolean("loop", loop).commit()
	fun setDefaultFolder(defaultFolder: String) = sharedPrefs.edit().putString("defaultFolder", defaultFolder).commit()
	fun setUseSDCard(use: Boolean) = sharedPrefs.edit().putBoolean("usecdcard", use).commit()
	fun setRotation(rotation: Boolean) = sharedPrefs.edit().putBoolean("rotation", rotation).commit()
	fun setSavePasswords(save: Boolean) = sharedPrefs.edit().putBoolean("savepasswords", save).commit()
	fun setMovieJustShown(movieShown: Boolean) = sharedPrefs.edit().putBoolean("movieJustShown", movieShown).commit()
	fun setShowRecent(show: Boolean) = sharedPrefs.edit().putBoolean("showrecent", show).commit()
	fun setTracking(track: Boolean) = sharedPrefs.edit().putBoolean("anonymous_statistics", track).commit()
	fun setMovieStartTime(time: Long) = sharedPrefs.edit().putLong("movieStartTime", time).commit()
	fun setWifiIp(ip: String) = sharedPrefs.edit().putString("wifiIp", ip).commit()
	fun setVolume(volume: Int) = sharedPrefs.edit().putInt("volume", volume).commit()
	fun setAspectRatio(ratio: Int) = sharedPrefs.edit().putInt("aspectRatio", ratio).commit()
	fun setAudioFormat(format: Int) = sharedPrefs.edit().putInt("audioFormat", format).commit()
}
