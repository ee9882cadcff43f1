/*
 * Opens a list of every gesture with its current action, backed by a GesturesBank that the
 * fragment loads and caches if none was passed in. Tapping a row opens a second dialog of actions.
 * Choosing a non-separator action there changes the bank, saves it, refreshes that row and closes
 * the chooser.
 */
package com.garvenor.android.vlcrstreamer.utils

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.graphics.Color
import android.os.Bundle
import android.widget.ListView
import com.garvenor.android.vlcrstreamer.R

fun appColor(): Int {
    return Color.parseColor("#53aed9")
}

/**
 * Settings > Gestures: lists every gesture with its action; picking a gesture offers the actions,
 * and the one picked is saved to the `gestures` pref, which the player reads.
 */
class GesturesDialog() : DialogFragment() {
    /**
     * This is null when the framework recreates the fragment through the no-arg constructor;
     * onCreateDialog then loads the bank from prefs and caches it here.
     */
    private var bank: GesturesBank? = null

    constructor(bank: GesturesBank) : this() {
        this.bank = bank
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = activity
        val bank = bank ?: GesturesBank.create(context).also { bank = it }
        // Walks every integer from TAP to THREE_FINGER_SWIPE_UP, relying on the Gesture codes
        // being contiguous. Gestures missing from the map are listed as NONE.
        val items = ArrayList((Gesture.TAP..Gesture.THREE_FINGER_SWIPE_UP).map {
            GesturesListItem(it, bank.gestures[it] ?: GestureAction.NONE, GesturesBank.getGestureIcon(it))
        })
        val adapter = GesturesListAdapter(context, items)
        val list = ListView(context)
        list.adapter = adapter
        list.setOnItemClickListener { _, _, position, _ -> chooseAction(bank, adapter, adapter.getItem(position).gesture) }
        return AlertDialog.Builder(context)
            .setTitle(R.string.gestures)
            .setView(list)
            .setPositiveButton(R.string.ok, null)
            .create()
    }

    private fun chooseAction(bank: GesturesBank, adapter: GesturesListAdapter, gesture: Int) {
        val actions = GesturesBank.getActions(activity)
        val actionsAdapter = ActionsListAdapter(activity, actions)
        // lateinit lets the click listener refer to the dialog that is built after it; clicks can
        // arrive only once that dialog is shown. Taps on separator rows are ignored.
        lateinit var dialog: AlertDialog
        val list = ListView(activity)
        list.adapter = actionsAdapter
        list.setOnItemClickListener { _, _, position, _ ->
            val item = actionsAdapter.getItem(position)
            if (!item.isSeparator) {
                bank.setNewAction(gesture, item.action)
                bank.save(activity)
                adapter.update(gesture, item.action)
                dialog.dismiss()
            }
        }
        dialog = AlertDialog.Builder(activity)
            .setTitle(Gesture.parseName(activity, gesture))
            .setView(list)
            .setNegativeButton(R.string.cancel, null)
            .create()
        dialog.show()
    }
}
