/*
 * Looks up a row's icon and two texts once, so reused rows skip findViewById; a layout missing any
 * of these ids throws at construction.
 */
package com.garvenor.android.vlcrstreamer.utils

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.garvenor.android.vlcrstreamer.R

class ViewHolder(view: View) {
	var icon = view.findViewById<ImageView>(R.id.icon)!!
	var primaryText = view.findViewById<TextView>(R.id.primaryText)!!
	var secondaryText = view.findViewById<TextView>(R.id.secondaryText)!!
}
