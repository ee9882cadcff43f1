/*
 * Holds the primary text, secondary text and check box of one list row, each looked up once by id.
 * Each cast throws if the row layout lacks that view.
 */
package com.garvenor.android.vlcrstreamer.activities

import android.view.View
import android.widget.CheckBox
import android.widget.TextView

import com.garvenor.android.vlcrstreamer.R

open class ViewHolder(view: View) {
    val primaryText = view.findViewById<View>(R.id.primaryText) as TextView
    val secondaryText = view.findViewById<View>(R.id.secondaryText) as TextView
    val checkBox = view.findViewById<View>(R.id.checkBox) as CheckBox
}
