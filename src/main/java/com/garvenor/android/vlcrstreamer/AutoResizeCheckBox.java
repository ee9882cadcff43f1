/*
 * Shrinks the check box's label after each layout to the largest whole sp size, at most the size
 * it was inflated with, at which it fits the box's width and height.
 */
package com.garvenor.android.vlcrstreamer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * A CheckBox whose label shrinks like AutoResizeTextView's text until it fits.
 */
public class AutoResizeCheckBox extends CheckBox {
	private final float mMaxTextSizeSp;

	public AutoResizeCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMaxTextSizeSp = getTextSize() / getResources().getDisplayMetrics().scaledDensity;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		AutoResizeTextView.fitText(this, mMaxTextSizeSp, right - left, bottom - top);
	}
}
