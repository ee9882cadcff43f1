/*
 * Seek bar listener that calls onChanged only when the user stops dragging, not on every progress
 * step.
 */
package com.garvenor.android.vlcrstreamer.activities

import android.widget.SeekBar

class OnSeekChanged(val onChanged:(progress:Int) -> Unit) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {

    }
    override fun onStartTrackingTouch(seekBar: SeekBar?) {

    }
    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        // A null seek bar reports progress 0.
        onChanged(seekBar?.progress ?: 0)
    }
}
