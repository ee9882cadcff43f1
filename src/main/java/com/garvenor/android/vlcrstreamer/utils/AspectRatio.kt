/*
 * Maps the four integer scaling modes to string resource ids for display; any other value gives 0
 * rather than a resource id.
 */
package com.garvenor.android.vlcrstreamer.utils

import com.garvenor.android.vlcrstreamer.R

object AspectRatio {
    const val noScaling = 0
    const val fitScreen = 1
    const val fillScreen = 2
    const val scaleToFit = 3

    fun stringResFrom(ratio: Int): Int {
        when (ratio) {
            noScaling -> return R.string.aspect_ratio_none
            fitScreen -> return R.string.aspect_ratio_fit_screen
            fillScreen -> return R.string.aspect_ratio_fill_screen
            scaleToFit -> return R.string.aspect_ratio_stretch
            else -> return 0
        }
    }
}
