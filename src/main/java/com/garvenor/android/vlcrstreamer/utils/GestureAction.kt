/*
 * Gives each action a gesture can trigger a fixed integer code from 0 to 25, plus two helpers over
 * those codes. getPairedAction links each directional action to its opposite. parseName turns a
 * code into a label built from string resources. Callers store and compare the codes; the labels
 * are only for display.
 */
package com.garvenor.android.vlcrstreamer.utils

import android.content.Context

import com.garvenor.android.vlcrstreamer.R

object GestureAction {
    /**
     * Code 0 means no action. getPairedAction returns it for unpaired codes, and parseName labels
     * it with the do-nothing text unless emptyNone is set.
     */
    val NONE = 0

    val SHOW_HIDE_CONTROLS = 1
    val PLAY_PAUSE = 2

    val TO_BEGIN = 3

    val SMART_SEARCH_BACKWARDS = 4
    val SMART_SEARCH_FORWARDS = 5

    /**
     * Skip and back codes with the same minute count sit four apart (SKIP_10 is 8, BACK_10 is 12),
     * but getPairedAction pairs them by explicit branches, not by that offset.
     */
    val SKIP_3 = 6
    val SKIP_5 = 7
    val SKIP_10 = 8
    val SKIP_30 = 9

    val BACK_3 = 10
    val BACK_5 = 11
    val BACK_10 = 12
    val BACK_30 = 13

    val VOLUME_ON_OFF = 14
    val VOLUME_PLUS_1 = 15
    val VOLUME_PLUS_5 = 16
    val VOLUME_PLUS_10 = 17
    val VOLUME_MINUS_1 = 18
    val VOLUME_MINUS_5 = 19
    val VOLUME_MINUS_10 = 20

    val SPEED_NORMAL = 21
    val SPEED_FASTER = 22
    val SPEED_SLOWER = 23

    val BRIGHTNESS_UP = 24
    val BRIGHTNESS_DOWN = 25

    /**
     * Returns the opposite of a directional action, so applying it twice gives back the input:
     * SKIP_10 (8) becomes BACK_10 (12), and 12 becomes 8 again. Codes with no opposite (NONE,
     * SHOW_HIDE_CONTROLS, PLAY_PAUSE, TO_BEGIN, VOLUME_ON_OFF, SPEED_NORMAL) and any unknown value
     * give NONE.
     */
    fun getPairedAction(inputAction: Int): Int {
        if (inputAction == SMART_SEARCH_BACKWARDS) {
            return SMART_SEARCH_FORWARDS
        } else if (inputAction == SMART_SEARCH_FORWARDS) {
            return SMART_SEARCH_BACKWARDS
        } else if (inputAction == SKIP_3) {
            return BACK_3
        } else if (inputAction == BACK_3) {
            return SKIP_3
        } else if (inputAction == SKIP_5) {
            return BACK_5
        } else if (inputAction == BACK_5) {
            return SKIP_5
        } else if (inputAction == SKIP_10) {
            return BACK_10
        } else if (inputAction == BACK_10) {
            return SKIP_10
        } else if (inputAction == SKIP_30) {
            return BACK_30
        } else if (inputAction == BACK_30) {
            return SKIP_30
        } else if (inputAction == VOLUME_PLUS_1) {
            return VOLUME_MINUS_1
        } else if (inputAction == VOLUME_MINUS_1) {
            return VOLUME_PLUS_1
        } else if (inputAction == VOLUME_PLUS_5) {
            return VOLUME_MINUS_5
        } else if (inputAction == VOLUME_MINUS_5) {
            return VOLUME_PLUS_5
        } else if (inputAction == VOLUME_MINUS_10) {
            return VOLUME_PLUS_10
        } else if (inputAction == VOLUME_PLUS_10) {
            return VOLUME_MINUS_10
        } else if (inputAction == BRIGHTNESS_UP) {
            return BRIGHTNESS_DOWN
        } else if (inputAction == BRIGHTNESS_DOWN) {
            return BRIGHTNESS_UP
        } else if (inputAction == SPEED_SLOWER) {
            return SPEED_FASTER
        } else if (inputAction == SPEED_FASTER) {
            return SPEED_SLOWER
        }
        return NONE
    }

    /**
     * Builds a display label from the app's string resources; emptyNone chooses whether no action
     * resolves to the do-nothing text or to an empty string. VOLUME_PLUS_5/10, VOLUME_MINUS_5/10
     * and the three speed codes have no branch here, so, like unknown values, they reach the final
     * return.
     */
    fun parseName(context: Context, action: Int, emptyNone: Boolean = false): String {
        if (action == SHOW_HIDE_CONTROLS) {
            return context.resources.getText(R.string.showhide).toString()
        } else if (action == PLAY_PAUSE) {
            return context.resources.getText(R.string.playpause).toString()
        } else if (action == TO_BEGIN) {
            return context.resources.getText(R.string.gotostart).toString()
        } else if (action == SMART_SEARCH_BACKWARDS) {
            return context.resources.getText(R.string.smart_seek).toString() + " " +
                    context.resources.getText(R.string.backwards).toString()
        } else if (action == SMART_SEARCH_FORWARDS) {
            return context.resources.getText(R.string.smart_seek).toString() + " " +
                    context.resources.getText(R.string.forwards).toString()
        } else if (action == SKIP_3) {
            // Skip labels join the skip text, the minute count and the lowercased minutes text,
            // e.g. SKIP_3 gives skip text + " 3 " + minutes text. Back codes reuse the skip text
            // with a negative count such as -3.
            return context.resources.getText(R.string.skip).toString() +
                    " 3 " + context.resources.getText(R.string.mins).toString().toLowerCase()
        } else if (action == SKIP_5) {
            return context.resources.getText(R.string.skip).toString() +
                    " 5 " + context.resources.getText(R.string.mins).toString().toLowerCase()
        } else if (action == SKIP_10) {
            return context.resources.getText(R.string.skip).toString() +
                    " 10 " + context.resources.getText(R.string.mins).toString().toLowerCase()
        } else if (action == SKIP_30) {
            return context.resources.getText(R.string.skip).toString() +
                    " 30 " + context.resources.getText(R.string.mins).toString().toLowerCase()
        } else if (action == BACK_3) {
            return context.resources.getText(R.string.skip).toString() +
                    " -3 " + context.resources.getText(R.string.mins).toString().toLowerCase()
        } else if (action == BACK_5) {
            return context.resources.getText(R.string.skip).toString() +
                    " -5 " + context.resources.getText(R.string.mins).toString().toLowerCase()
        } else if (action == BACK_10) {
            return context.resources.getText(R.string.skip).toString() +
                    " -10 " + context.resources.getText(R.string.mins).toString().toLowerCase()
        } else if (action == BACK_30) {
            return context.resources.getText(R.string.skip).toString() +
                    " -30 " + context.resources.getText(R.string.mins).toString().toLowerCase()
        } else if (action == VOLUME_ON_OFF) {
            return context.resources.getText(R.string.muteunmute).toString()
        } else if (action == VOLUME_PLUS_1) {
            return context.resources.getText(R.string.volume).toString() + " +1"
        } else if (action == VOLUME_MINUS_1) {
            return context.resources.getText(R.string.volume).toString() + " -1"
        } else if (action == NONE && !emptyNone) {
            return context.resources.getText(R.string.do_nothing).toString()
        } else if (action == BRIGHTNESS_UP) {
            return context.resources.getText(R.string.brightness_increase).toString()
        } else if (action == BRIGHTNESS_DOWN) {
            return context.resources.getText(R.string.brightness_decrease).toString()
        }
        // Reached by unmatched codes and by NONE when emptyNone is true. The do-nothing text in
        // the else covers unmatched codes when emptyNone is false.
        return if (emptyNone) {
            ""
        } else {
            context.resources.getText(R.string.do_nothing).toString()
        }
    }
}
