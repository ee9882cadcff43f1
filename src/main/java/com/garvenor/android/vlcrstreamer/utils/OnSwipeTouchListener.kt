/*
 * Counts the most fingers seen between the first finger down and the end of the touch. Every event
 * also goes to a GestureDetector, whose callbacks turn taps, double taps and flings into Gesture
 * codes. onFling clears the count once a swipe passes both thresholds. onTouch resets it after it
 * reports a two- or three-finger tap on the final lift.
 */
package com.garvenor.android.vlcrstreamer.utils

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

/**
 * Turns touches into Gesture codes for onGesture: tap, double tap, two- and three-finger taps, and
 * one- to three-finger swipes in four directions.
 */
class OnSwipeTouchListener(ctx: Context, val onGesture: (Int) -> Unit) : View.OnTouchListener, GestureDetector.OnDoubleTapListener {
	var fingersCount: Int = 0
	/**
	 * These are pixels of travel and pixels per second of fling speed, and a swipe must exceed
	 * both.
	 */
	private val SWIPE_THRESHOLD = 200
	private val SWIPE_VELOCITY_THRESHOLD = 200
	
	private val gestureDetector: GestureDetector
	
	init {
		gestureDetector = GestureDetector(ctx, GestureListener())
		gestureDetector.setOnDoubleTapListener(this)
	}
	
	override fun onTouch(v: View, event: MotionEvent): Boolean {
		// Each touch counts its own fingers, from its first finger down
		if (event.actionMasked == MotionEvent.ACTION_DOWN) {
			resetFingers()
		}
		// Remember the highest number of fingers seen during the current gesture
		if (event.pointerCount > fingersCount) {
			fingersCount = event.pointerCount
		}
		// The detector runs before the tap check, so a fling found on this lift has already reset
		// the count and is not also reported as a tap.
		val handled = gestureDetector.onTouchEvent(event)
		// Two or three fingers lifted without a swipe (a swipe resets the count) are a tap
		if (event.actionMasked == MotionEvent.ACTION_UP && fingersCount in 2..3) {
			onGesture(if (fingersCount == 2) Gesture.TWO_FINGER_TAP else Gesture.THREE_FINGER_TAP)
			resetFingers()
		}
		return handled
	}
	
	override fun onDoubleTap(e: MotionEvent): Boolean {
		onGesture(Gesture.DOUBLE_TAP)
		return false
	}
	
	override fun onDoubleTapEvent(e: MotionEvent): Boolean {
		return false
	}
	
	/**
	 * This is called only after the double-tap timeout passes with no second tap, so a double tap
	 * never also gives TAP.
	 */
	override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
		onGesture(Gesture.TAP)
		return false
	}
	
	fun resetFingers() {
		fingersCount = 0
	}
	
	private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
		
		/**
		 * Returning true on the first finger down makes onTouch return true, so the view keeps
		 * sending the rest of the touch.
		 */
		override fun onDown(e: MotionEvent): Boolean {
			return true
		}
		
		override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
			e1 ?: return false
			var result = false
			try {
				val diffY = e2.y - e1.y
				val diffX = e2.x - e1.x
				// The larger axis wins. For example, dx 250 and dy 40 with velocityX 500 is a
				// horizontal swipe, and one finger gives SWIPE_RIGHT. With dx 150, nothing is
				// reported and the count is kept, yet result is still true.
				if (Math.abs(diffX) > Math.abs(diffY)) {
					if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
						if (diffX > 0) {
							val gesture = when (fingersCount) {
								1 -> Gesture.SWIPE_RIGHT
								2 -> Gesture.TWO_FINGER_SWIPE_RIGHT
								3 -> Gesture.THREE_FINGER_SWIPE_RIGHT
								else -> -1
							}
							if (gesture > 0) {
								onGesture(gesture)
							}
						} else {
							val gesture = when (fingersCount) {
								1 -> Gesture.SWIPE_LEFT
								2 -> Gesture.TWO_FINGER_SWIPE_LEFT
								3 -> Gesture.THREE_FINGER_SWIPE_LEFT
								else -> -1
							}
							if (gesture > 0) {
								onGesture(gesture)
							}
						}
						resetFingers()
					}
				} else if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
					if (diffY > 0) {
						val gesture = when (fingersCount) {
							1 -> Gesture.SWIPE_DOWN
							2 -> Gesture.TWO_FINGER_SWIPE_DOWN
							3 -> Gesture.THREE_FINGER_SWIPE_DOWN
							else -> -1
						}
						if (gesture > 0) {
							onGesture(gesture)
						}
					} else {
						val gesture = when (fingersCount) {
							1 -> Gesture.SWIPE_UP
							2 -> Gesture.TWO_FINGER_SWIPE_UP
							3 -> Gesture.THREE_FINGER_SWIPE_UP
							else -> -1
						}
						if (gesture > 0) {
							onGesture(gesture)
						}
					}
					resetFingers()
				}
				result = true
			} catch (exception: Exception) {
				exception.printStackTrace()
			}
			return result
		}
	}
}
