package com.garvenor.android.vlcrstreamer.activities

import android.util.Log

/**
 * Debug logging for the Kotlin screens, under the app's log tag.
 */
fun log(message: String) {
    Log.d("*** streamer ***", message)
}
