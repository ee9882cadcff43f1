/*
 * Holds the row's text view so a reused row skips the lookup.
 */
package com.garvenor.android.vlcrstreamer.utils

import android.view.View
import android.widget.TextView
import com.garvenor.android.vlcrstreamer.R

class ActionViewHolder (view: View) {
    var text: TextView = view.findViewById(R.id.text)
}
