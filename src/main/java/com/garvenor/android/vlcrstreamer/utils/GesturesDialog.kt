package com.garvenor.android.vlcrstreamer.utils

import android.graphics.Color

/**
 * The #RRGGBB form has no alpha digits, so the colour is fully opaque.
 */
fun appColor(): Int {
    return Color.parseColor("#53aed9")
}
