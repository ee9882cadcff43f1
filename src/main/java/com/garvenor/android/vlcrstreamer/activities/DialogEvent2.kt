/*
 * Multi-choice listener that passes the clicked item index to onResult and then dismisses the
 * dialog, ignoring isChecked.
 */
package com.garvenor.android.vlcrstreamer.activities

import android.content.DialogInterface

class DialogEvent2(var onResult: (Int) -> Unit) : DialogInterface.OnMultiChoiceClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int, isChecked: Boolean) {
        onResult(which)
        dialog?.dismiss()
    }
}
