/*
 * Extends the library video view so it sizes itself from the video's own width and height and a
 * chosen aspect-ratio mode, and so it reports duration and position adjusted for redirected
 * streams. InitAspectRatio stores the video size once, and setVideoAspectRatio changes only the
 * mode. Both request a new layout, so onMeasure recomputes the measured size against the visible
 * window frame. Until a nonzero size is stored, onMeasure keeps the superclass measurement. In
 * redirect modes, duration and position draw on static values held by RedirectCommandHandler.
 */
package com.garvenor.android.vlcrstreamer;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;

import com.garvenor.android.vlcrstreamer.utils.AspectRatio;

import io.vov.vitamio.widget.MediaController;

public class MyVideoView 
	extends io.vov.vitamio.widget.VideoView
{
	private int nMyAspectRatio = 2131492939;
	private int mVideoWidth;
	private int mVideoHeight;
	private Context mContext;

	public MyVideoView(Context context) {
		super(context);
		mContext = context;
		InitParams();
	}

	public MyVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		InitParams();
	}

	public MyVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		InitParams();
	}

	/**
	 * Every constructor resets the video size to zero here, which makes onMeasure defer to the
	 * superclass until InitAspectRatio runs.
	 */
	private void InitParams() {
		nMyAspectRatio = 2131492939;
		mVideoWidth = 0;
		mVideoHeight = 0;
	}
	@Override
	public void setMediaController(MediaController controller) {
		// A null controller is ignored, so any controller set earlier stays attached.
		if (controller != null)
			super.setMediaController(controller);
	}
	/* (non-Javadoc)
	 * @see io.vov.vitamio.widget.VideoView#getDuration()
	 */
	@Override
	public long getDuration() {
		long res = super.getDuration();
		
		// The server's total length is used only when the player reports zero or a negative
		// duration and a redirect mode is active; otherwise the player's value is returned as is.
		if (res <= 0)
			if (VideoStreamActivity.DoingRedirect())
			{
				// get the duration from the server
				
				res = RedirectCommandHandler.mTotalLength; 
			}

		return res;
	}
	/* (non-Javadoc)
	 * @see io.vov.vitamio.widget.VideoView#getCurrentPosition()
	 */
	@Override
	public long getCurrentPosition() {
		long res = super.getCurrentPosition();
		// In redirect mode the player position is offset by the handler's position times 10000, so
		// a handler value of 3 adds 30000.
		if (VideoStreamActivity.DoingRedirect())
			res += RedirectCommandHandler.mCurrentPosition * 10000L;
		
		return res;
	}
	public void InitAspectRatio(int width, int height, int aspectRatio) {
		// This guard makes the call one-shot: a later call keeps the first size and mode, so mode
		// changes must go through setVideoAspectRatio.
		if (mVideoWidth == 0 && mVideoHeight == 0)
		{
			mVideoWidth = width;
			mVideoHeight = height;
			nMyAspectRatio = aspectRatio;
			// Adjust MyVideoView Layout
			requestLayout();
			invalidate();
		}
	}
	public void setVideoAspectRatio(int wantedAspectRatio) {
		nMyAspectRatio = wantedAspectRatio;
		// Adjust MyVideoView Layout
		requestLayout();
		invalidate();
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Skipping here avoids dividing by a zero video dimension below.
		if (mVideoWidth == 0 || mVideoHeight == 0)
			return;

		// Get the dimensions of the viewport
		Rect dim = new Rect();
		// The size comes from the visible display frame, not from the measure specs, so the result
		// can exceed the parent's limits.
		getWindowVisibleDisplayFrame(dim);
		int nScreenWidth = dim.width();
		int nScreenHeight = dim.height();
		float fRatioX, fRatioY;
		int width, height;

		// A mode that matches no case leaves the superclass measurement in place.
		switch (nMyAspectRatio)
		{
			case AspectRatio.fitScreen :		// "Fit to screen"
				fRatioX = ((float) nScreenWidth) / ((float) mVideoWidth) ;
				fRatioY = ((float) nScreenHeight) / ((float) mVideoHeight) ;
				// The smaller ratio makes both sides fit. With a 1280x720 screen and 640x480
				// video, the ratios are 2 and 1.5, so 1.5 gives 960x720.
				if (fRatioX < fRatioY)
				 {
				  // Scale video within width
				  width =  (int)(mVideoWidth * fRatioX);
				  height = (int)(mVideoHeight * fRatioX);
				 }
				 else
				{
				 // Scale video within height
				 width = (int)(mVideoWidth * fRatioY);
				 height = (int)(mVideoHeight * fRatioY);
				}
				setMeasuredDimension(width, height);
				Log.d("WidthSet", "Screen dimensions: " + nScreenWidth + " " + nScreenHeight); 
				Log.d("WidthSet", "Dimension (fit to screen): " + width + " " + height); 
				break;
			case AspectRatio.fillScreen :	// "Fill screen"
				float fArcX = (float) nScreenWidth / (float) mVideoWidth;
				float fArcY = (float) nScreenHeight / (float) mVideoHeight;
				// The larger ratio covers the whole screen and lets the other side overflow. With
				// the same numbers, 2 gives 1280x960.
				if (fArcX > fArcY)
				 {
				  width = (int)(mVideoWidth * fArcX);
				  height = (int)(mVideoHeight * fArcX);
				 }
				 else
				{
				 width = (int)(mVideoWidth * fArcY);
				 height = (int)(mVideoHeight * fArcY);
				}
				 setMeasuredDimension(width, height);
				 break;
			case AspectRatio.noScaling :		// "Original"
				 setMeasuredDimension(mVideoWidth, mVideoHeight);
				 break;
			case AspectRatio.scaleToFit :	// Stretch to the whole screen
				 setMeasuredDimension(nScreenWidth, nScreenHeight);
				 break;
		}
	}
}
