package com.garvenor.android.vlcrstreamer.utils

import android.view.View
import android.widget.TextView
import com.garvenor.android.vlcrstreamer.R

/**
 * Holds the R.id.text view, found once per inflated row.
 */
class ActionViewHolder (view: View) {
    private var _text: TextView
    var text: TextView
        get() = _text
        set(value) {
            _text = value
        }

    init {
        _text = view.findViewById(R.id.text) as TextView
    }
}
