/*
 * Shrinks a text view's text after each layout so that it fits the laid-out box. The starting size
 * is the inflated text size in sp, or the one passed to setMaxTextSize. fitText is also used by
 * the check box: it measures the text with a copied paint at sizes falling by one sp, and sets the
 * first size that fits.
 */
package com.garvenor.android.vlcrstreamer;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView whose text shrinks, from its maximum size down to 8 sp, until it fits the view.
 */
public class AutoResizeTextView extends TextView {
	private static final float MIN_TEXT_SIZE_SP = 8;
	private float mMaxTextSizeSp;

	public AutoResizeTextView(Context context) {
		this(context, null);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Dividing the pixel size by scaledDensity gives sp, the unit that fitText counts down in.
		mMaxTextSizeSp = getTextSize() / getResources().getDisplayMetrics().scaledDensity;
	}

	public void setMaxTextSize(float maxTextSizeSp) {
		mMaxTextSizeSp = maxTextSizeSp;
		// requestLayout makes onLayout run again, which refits the text against the new maximum.
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		fitText(this, mMaxTextSizeSp, right - left, bottom - top);
	}

	/**
	 * Sets the largest size, in whole sp from maxSp down, at which the text fits width x height.
	 */
	static void fitText(TextView view, float maxSp, int width, int height) {
		int textWidth = width - view.getCompoundPaddingLeft() - view.getCompoundPaddingRight();
		int textHeight = height - view.getCompoundPaddingTop() - view.getCompoundPaddingBottom();
		CharSequence text = view.getText();
		if (textWidth <= 0 || textHeight <= 0 || text.length() == 0) {
			return;
		}
		// A copy of the paint is measured, so trial sizes never touch the view until a size is
		// chosen.
		TextPaint paint = new TextPaint(view.getPaint());
		float size = maxSp;
		// The size is never measured at 8 sp. For example, with a maxSp of 10 that never fits, 10
		// and 9 are tried and the size set is 8.
		while (size > MIN_TEXT_SIZE_SP) {
			paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
					view.getResources().getDisplayMetrics()));
			StaticLayout layout = new StaticLayout(text, paint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, true);
			if (layout.getHeight() <= textHeight) {
				break;
			}
			size--;
		}
		// Comparing pixel sizes skips setTextSize, and the layout that it requests, when the view
		// already has the last measured size.
		if (view.getTextSize() != paint.getTextSize()) {
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		}
	}
}
