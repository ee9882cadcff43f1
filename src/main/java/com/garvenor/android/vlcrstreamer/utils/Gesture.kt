/*
 * Defines integer codes for sixteen touch gestures and turns a code into its opposite gesture or
 * into a readable label. Codes 0 to 3 are taps. Codes 4 to 15 are swipes, grouped in fours by
 * finger count, and each group is ordered left, right, down, up. getPairedGesture and parseName
 * each test the code against the constants one by one, so adding a gesture means updating both.
 */
package com.garvenor.android.vlcrstreamer.utils

import android.content.Context
import com.garvenor.android.vlcrstreamer.R

/**
 * constants for touch gestures
 */
object Gesture {
    /**
     * These are plain vals rather than const. Their values must stay distinct because both lookups
     * match by equality.
     */
    val TAP = 0
    val DOUBLE_TAP = 1
    val TWO_FINGER_TAP = 2
    val THREE_FINGER_TAP = 3
    val SWIPE_LEFT = 4
    val SWIPE_RIGHT = 5
    val SWIPE_DOWN = 6
    val SWIPE_UP = 7
    val TWO_FINGER_SWIPE_LEFT = 8
    val TWO_FINGER_SWIPE_RIGHT = 9
    val TWO_FINGER_SWIPE_DOWN = 10
    val TWO_FINGER_SWIPE_UP = 11
    val THREE_FINGER_SWIPE_LEFT = 12
    val THREE_FINGER_SWIPE_RIGHT = 13
    val THREE_FINGER_SWIPE_DOWN = 14
    val THREE_FINGER_SWIPE_UP = 15

    /**
     * Returns the swipe in the opposite direction with the same finger count: SWIPE_LEFT (4) gives
     * SWIPE_RIGHT (5), and TWO_FINGER_SWIPE_DOWN (10) gives TWO_FINGER_SWIPE_UP (11). Taps have no
     * opposite, so they give null, as does any unknown code.
     */
    fun getPairedGesture(inputGesture: Int): Int? {
        if (inputGesture == TAP)
            return null
        else if (inputGesture == DOUBLE_TAP)
            return null
        else if (inputGesture == TWO_FINGER_TAP)
            return null
        else if (inputGesture == THREE_FINGER_TAP)
            return null
        else if (inputGesture == SWIPE_LEFT)
            return SWIPE_RIGHT
        else if (inputGesture == SWIPE_RIGHT)
            return SWIPE_LEFT
        else if (inputGesture == SWIPE_DOWN)
            return SWIPE_UP
        else if (inputGesture == SWIPE_UP)
            return SWIPE_DOWN
        else if (inputGesture == TWO_FINGER_SWIPE_LEFT)
            return TWO_FINGER_SWIPE_RIGHT
        else if (inputGesture == TWO_FINGER_SWIPE_RIGHT)
            return TWO_FINGER_SWIPE_LEFT
        else if (inputGesture == TWO_FINGER_SWIPE_DOWN)
            return TWO_FINGER_SWIPE_UP
        else if (inputGesture == TWO_FINGER_SWIPE_UP)
            return TWO_FINGER_SWIPE_DOWN
        else if (inputGesture == THREE_FINGER_SWIPE_LEFT)
            return THREE_FINGER_SWIPE_RIGHT
        else if (inputGesture == THREE_FINGER_SWIPE_RIGHT)
            return THREE_FINGER_SWIPE_LEFT
        else if (inputGesture == THREE_FINGER_SWIPE_DOWN)
            return THREE_FINGER_SWIPE_UP
        else if (inputGesture == THREE_FINGER_SWIPE_UP)
            return THREE_FINGER_SWIPE_DOWN
        else
            return null
    }

    /**
     * Builds the label from the app's localized string resources. Taps and one-finger swipes each
     * use a single resource. Two- and three-finger swipes join a finger-count prefix, a space and
     * the lowercased swipe text; for example, TWO_FINGER_SWIPE_LEFT (8) joins two_finger with
     * swipe_left. toLowerCase uses the device's default locale. An unknown code gives an empty
     * string.
     */
    fun parseName(context: Context, gesture: Int): String {
        return if (gesture == TAP)
            context.resources.getText(R.string.tap).toString()
        else if (gesture == DOUBLE_TAP)
            context.resources.getText(R.string.double_tap).toString()
        else if (gesture == TWO_FINGER_TAP)
            context.resources.getText(R.string.two_finger_tap).toString()
        else if (gesture == THREE_FINGER_TAP)
            context.resources.getText(R.string.three_finger_tap).toString()
        else if (gesture == SWIPE_LEFT)
            context.resources.getText(R.string.swipe_left).toString()
        else if (gesture == SWIPE_RIGHT)
            context.resources.getText(R.string.swipe_right).toString()
        else if (gesture == SWIPE_DOWN)
            context.resources.getText(R.string.swipe_down).toString()
        else if (gesture == SWIPE_UP)
            context.resources.getText(R.string.swipe_up).toString()
        else if (gesture == TWO_FINGER_SWIPE_LEFT)
            "${context.resources.getText(R.string.two_finger)} ${context.resources.getText(R.string.swipe_left).toString().toLowerCase()}"
        else if (gesture == TWO_FINGER_SWIPE_RIGHT)
            "${context.resources.getText(R.string.two_finger)} ${context.resources.getText(R.string.swipe_right).toString().toLowerCase()}"
        else if (gesture == TWO_FINGER_SWIPE_DOWN)
            "${context.resources.getText(R.string.two_finger)} ${context.resources.getText(R.string.swipe_down).toString().toLowerCase()}"
        else if (gesture == TWO_FINGER_SWIPE_UP)
            "${context.resources.getText(R.string.two_finger)} ${context.resources.getText(R.string.swipe_up).toString().toLowerCase()}"
        else if (gesture == THREE_FINGER_SWIPE_LEFT)
            "${context.resources.getText(R.string.three_finger)} ${context.resources.getText(R.string.swipe_left).toString().toLowerCase()}"
        else if (gesture == THREE_FINGER_SWIPE_RIGHT)
            "${context.resources.getText(R.string.three_finger)} ${context.resources.getText(R.string.swipe_right).toString().toLowerCase()}"
        else if (gesture == THREE_FINGER_SWIPE_DOWN)
            "${context.resources.getText(R.string.three_finger)} ${context.resources.getText(R.string.swipe_down).toString().toLowerCase()}"
        else if (gesture == THREE_FINGER_SWIPE_UP)
            "${context.resources.getText(R.string.three_finger)} ${context.resources.getText(R.string.swipe_up).toString().toLowerCase()}"
        else
            ""
    }
}
