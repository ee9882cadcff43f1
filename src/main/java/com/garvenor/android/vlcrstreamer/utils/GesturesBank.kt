/*
 * Holds the user's map from gesture code to GestureAction code and persists it as JSON through
 * Prefsx using Gson. create loads the saved map or falls back to getDefaultActions. setNewAction
 * changes the map only in memory, and save writes the whole object back, so a change is kept only
 * if save follows it. The companion also supplies the picker's action list and an icon for each
 * gesture.
 */
package com.garvenor.android.vlcrstreamer.utils

import android.content.Context

import com.google.gson.Gson
import com.garvenor.android.vlcrstreamer.R

/**
 * The map is mutable and shared by reference with every holder of this bank. A gesture absent from
 * it has no entry rather than a NONE value; GesturesDialog shows such gestures as NONE.
 */
class GesturesBank(var gestures: HashMap<Int, Int>) {

    companion object {
        /**
         * An absent or empty pref string yields the defaults. Otherwise Gson rebuilds the bank
         * from the JSON that save wrote: the map's keys, stored as JSON object names, are read
         * back as Int through the field's declared type. A malformed string makes fromJson throw
         * instead of falling back to the defaults.
         */
        fun create(context: Context): GesturesBank {
            val gesturesBankJSON = Prefsx(context).gestures
            if (gesturesBankJSON != null && gesturesBankJSON.isNotEmpty()) {
                return Gson().fromJson(gesturesBankJSON, GesturesBank::class.java)
            }
            // The defaults are not written to prefs here; they are stored only once save is called
            // on this bank.
            return GesturesBank(getDefaultActions())
        }

        /**
         * Gives the picker list in display order. Items with isSeparator = true are section headers
         * and carry no action. Smart search, speed and volume ±5/±10 are not offered.
         */
        fun getActions(context: Context): ArrayList<ActionItem> {
            // Each entry's label comes from GestureAction.parseName with emptyNone false, so the
            // NONE entry shows the do-nothing text. Separator entries are given only a label.
            return arrayListOf(
                ActionItem(
                    GestureAction.parseName(
                        context,
                        GestureAction.NONE
                    ), action = GestureAction.NONE
                ),
                ActionItem(
                    GestureAction.parseName(
                        context,
                        GestureAction.SHOW_HIDE_CONTROLS
                    ), action = GestureAction.SHOW_HIDE_CONTROLS
                ),
                ActionItem(
                    GestureAction.parseName(
                        context,
                        GestureAction.PLAY_PAUSE
                    ), action = GestureAction.PLAY_PAUSE
                ),
                ActionItem(
                    context.resources.getText(R.string.position).toString(),
                    isSeparator = true
                ),
                ActionItem(
                    GestureAction.parseName(
                        context,
                        GestureAction.TO_BEGIN
                    ), action = GestureAction.TO_BEGIN
                ),
                ActionItem(
                    GestureAction.parseName(
                        context,
                        GestureAction.SKIP_3
                    ), action = GestureAction.SKIP_3
                ),
                ActionItem(
                    GestureAction.parseName(
                        context,
                        GestureAction.SKIP_5
                    ), action = GestureAction.SKIP_5
                ),
                ActionItem(
                    GestureAction.parseName(
                        context,
                        GestureAction.SKIP_10
                    ), action = GestureAction.SKIP_10
                ),
                ActionItem(
                    GestureAction.parseName(
                        context,
                        GestureAction.SKIP_30
                    ), action = GestureAction.SKIP_30
                ),
                ActionItem(
                    GestureAction.parseName(
                        context,
                        GestureAction.BACK_3
                    ), action = GestureAction.BACK_3
                ),
                ActionItem(
                    GestureAction.parseName(
                        context,
                        GestureAction.BACK_5
                    ), action = GestureAction.BACK_5
                ),
                ActionItem(
                    GestureAction.parseName(
                        context,
                        GestureAction.BACK_10
                    ), action = GestureAction.BACK_10
                ),
                ActionItem(
                    GestureAction.parseName(
                        context,
                        GestureAction.BACK_30
                    ), action = GestureAction.BACK_30
                ),
                ActionItem(
                    context.resources.getText(R.string.volume).toString(),
                    isSeparator = true
                ),
                ActionItem(
                    GestureAction.parseName(
                        context,
                        GestureAction.VOLUME_ON_OFF
                    ), action = GestureAction.VOLUME_ON_OFF
                ),
                ActionItem(
                    GestureAction.parseName(
                        context,
                        GestureAction.VOLUME_MINUS_1
                    ), action = GestureAction.VOLUME_MINUS_1
                ),
                ActionItem(
                    GestureAction.parseName(
                        context,
                        GestureAction.VOLUME_PLUS_1
                    ), action = GestureAction.VOLUME_PLUS_1
                ),
                ActionItem(
                    context.resources.getText(R.string.brightness).toString(),
                    isSeparator = true
                ),
                ActionItem(
                    GestureAction.parseName(
                        context,
                        GestureAction.BRIGHTNESS_DOWN
                    ), action = GestureAction.BRIGHTNESS_DOWN
                ),
                ActionItem(
                    GestureAction.parseName(
                        context,
                        GestureAction.BRIGHTNESS_UP
                    ), action = GestureAction.BRIGHTNESS_UP
                )
            )
        }

        /**
         * Builds a fresh map on each call, so callers may change it freely. It covers 12 gestures;
         * two- and three-finger swipes up and down get no entry. Left and right swipes get actions
         * that getPairedAction links, e.g. SWIPE_LEFT gets BACK_5 and SWIPE_RIGHT gets SKIP_5.
         */
        fun getDefaultActions(): HashMap<Int, Int> {
            return hashMapOf(
                Pair(Gesture.TAP, GestureAction.SHOW_HIDE_CONTROLS),
                Pair(Gesture.DOUBLE_TAP, GestureAction.PLAY_PAUSE),
                Pair(Gesture.TWO_FINGER_TAP, GestureAction.NONE),
                Pair(Gesture.THREE_FINGER_TAP, GestureAction.NONE),
                Pair(Gesture.SWIPE_LEFT, GestureAction.BACK_5),
                Pair(Gesture.SWIPE_RIGHT, GestureAction.SKIP_5),
                Pair(Gesture.SWIPE_DOWN, GestureAction.VOLUME_MINUS_1),
                Pair(Gesture.SWIPE_UP, GestureAction.VOLUME_PLUS_1),
                Pair(Gesture.TWO_FINGER_SWIPE_LEFT, GestureAction.BACK_30),
                Pair(Gesture.TWO_FINGER_SWIPE_RIGHT, GestureAction.SKIP_30),

                Pair(Gesture.THREE_FINGER_SWIPE_LEFT, GestureAction.TO_BEGIN),
                Pair(Gesture.THREE_FINGER_SWIPE_RIGHT, GestureAction.NONE)
            )
        }

        /**
         * Maps each of the 16 gesture codes it checks to a drawable. Any other value returns 0,
         * which Android uses to mean no resource.
         */
        fun getGestureIcon(gesture: Int): Int {
            if (gesture == Gesture.TAP) {
                return R.drawable.gesture_tap
            } else if (gesture == Gesture.DOUBLE_TAP) {
                return R.drawable.gesture_double_tap
            } else if (gesture == Gesture.TWO_FINGER_TAP) {
                return R.drawable.gesture_2_tap
            } else if (gesture == Gesture.THREE_FINGER_TAP) {
                return R.drawable.gesture_3_tap
            } else if (gesture == Gesture.SWIPE_LEFT) {
                return R.drawable.gesture_left
            } else if (gesture == Gesture.SWIPE_RIGHT) {
                return R.drawable.gesture_right
            } else if (gesture == Gesture.SWIPE_DOWN) {
                return R.drawable.gesture_down
            } else if (gesture == Gesture.SWIPE_UP) {
                return R.drawable.gesture_up
            } else if (gesture == Gesture.TWO_FINGER_SWIPE_LEFT) {
                return R.drawable.gesture_2_left
            } else if (gesture == Gesture.TWO_FINGER_SWIPE_RIGHT) {
                return R.drawable.gesture_2_right
            } else if (gesture == Gesture.TWO_FINGER_SWIPE_DOWN) {
                return R.drawable.gesture_2_down
            } else if (gesture == Gesture.TWO_FINGER_SWIPE_UP) {
                return R.drawable.gesture_2_up
            } else if (gesture == Gesture.THREE_FINGER_SWIPE_LEFT) {
                return R.drawable.gesture_3_left
            } else if (gesture == Gesture.THREE_FINGER_SWIPE_RIGHT) {
                return R.drawable.gesture_3_right
            } else if (gesture == Gesture.THREE_FINGER_SWIPE_DOWN) {
                return R.drawable.gesture_3_down
            } else if (gesture == Gesture.THREE_FINGER_SWIPE_UP) {
                return R.drawable.gesture_3_up
            }

            return 0
        }
    }

    /**
     * Afterwards the map holds exactly one entry for the gesture, with the new action, whether or
     * not one existed before.
     */
    fun setNewAction(gesture: Int, action: Int) {
        gestures.remove(gesture)
        gestures.put(gesture, action)
    }

    /**
     * Serializes the whole bank rather than just the map, so the JSON has the shape that create
     * reads back into a GesturesBank. The string is then handed to saveGestures.
     */
    fun save(context: Context) {
        val prefsx = Prefsx(context)
        val converted = Gson().toJson(this)
        prefsx.saveGestures(converted)
    }
}
