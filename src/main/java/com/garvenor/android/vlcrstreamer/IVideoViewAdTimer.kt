/*
 * Declares a single method, stopMyAdsTimer, that implementing classes must provide.
 */
package com.garvenor.android.vlcrstreamer

interface IVideoViewAdTimer {
    fun stopMyAdsTimer()
}
