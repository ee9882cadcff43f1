package com.garvenor.android.vlcrstreamer.activities

import android.content.DialogInterface

class DialogEvent(var onSuccess: (Int) -> Unit, var onCanceled: () -> Unit = { }) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {

        // Positive and negative go to separate callbacks. Every other value reaches onSuccess
        // unchanged, so callers must tell buttons from list indexes.
        when (which) {
            (DialogInterface.BUTTON_POSITIVE) -> {
                onSuccess(which)
            }
            (DialogInterface.BUTTON_NEGATIVE) -> {
                onCanceled()
            }

            else  // neutral button pressed
            -> {
                // when a list item is selected, 'which' returns  the
                // number item clicked, 0, 1, 2, 3, ...
                onSuccess(which)
            }
        }
    }
}
