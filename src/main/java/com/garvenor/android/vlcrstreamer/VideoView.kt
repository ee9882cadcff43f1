package com.garvenor.android.vlcrstreamer

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.util.Log
import android.view.View
import com.garvenor.android.vlcrstreamer.utils.AspectRatio

/**
 * Overrides measuring so the video is sized against the visible window frame in the chosen aspect
 * mode.
 */
class VideoView : android.widget.VideoView {

    private var mVideoWidth: Int = 0
    private var mVideoHeight: Int = 0
    // width and height of video itself
    private var nMyAspectRatio: Int = R.string.aspect_ratio_fit_screen
    // the current aspect ratio the user has chosen
    private var mContext: Context
    // context

    private var mAnchorView: View? = null
    // anchor view


    constructor(context: Context) : super(context) {
        mContext = context
        InitParams()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        InitParams()
        mContext = context
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        InitParams()
        mContext = context
    }

    private fun InitParams() {
        nMyAspectRatio = R.string.aspect_ratio_fit_screen
        mVideoWidth = 0
        mVideoHeight = 0
    }

    /**
     * Takes effect only while both stored dimensions are still zero. Later calls are ignored, so
     * the first known video size wins.
     */
    fun InitAspectRatio(width: Int, height: Int, aspectRatio: Int) {

        if (mVideoWidth == 0 && mVideoHeight == 0) {

            mVideoWidth = width
            mVideoHeight = height

            nMyAspectRatio = aspectRatio

            // do a request layout so the new sizes are picked up
            requestLayout()

            // invalidate the widget so it will be redrawn
            invalidate()
        }
    }

    fun SetAnchorView(v: View) {
        mAnchorView = v
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        // If the video size is still unknown, the early return below keeps whatever size super
        // measured.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)


        var nReqWidth: Int // requested width
        var nReqHeight: Int // requested height

        var nWidth: Int  // width of view we're given to work with
        var nHeight: Int // height of view we're given to work with

        if ((mVideoWidth == 0) or (mVideoHeight == 0)) {
            return
        }

        // go find the rectangle of the area we're allowed to work in
        val screenRect = Rect()
        // The parent's measure specs are ignored. Sizing uses the visible display frame, which
        // excludes system bars.
        getWindowVisibleDisplayFrame(screenRect)

        // set width and height based on that rectangle
        nWidth = screenRect.width()
        nHeight = screenRect.height()

        when (nMyAspectRatio) {

            AspectRatio.noScaling ->                 // no scaling
                // set the dimensions to be the actual size of the video
                setMeasuredDimension(mVideoWidth, mVideoHeight)

            // Letterbox: the smaller ratio keeps the whole video visible. Example: a 1080x1920
            // frame and 1920x1080 video give wr=0.5625 and hr≈1.78, so the result is 1080x607.
            AspectRatio.fitScreen -> {
                val wr = nWidth.toFloat() / mVideoWidth.toFloat()
                val hr = nHeight.toFloat() / mVideoHeight.toFloat()

                // scale to the lesser of the width ratio and height ratio
                if (wr < hr) {
                    nReqWidth = (mVideoWidth * wr).toInt()
                    nReqHeight = (mVideoHeight * wr).toInt()
                } else {
                    nReqWidth = (mVideoWidth * hr).toInt()
                    nReqHeight = (mVideoHeight * hr).toInt()
                }

                setMeasuredDimension(nReqWidth, nReqHeight)
                Log.d("WidthSet", "Screen dimensions: $nWidth $nHeight")
                Log.d("WidthSet", "Dimension (fit to screen): $nReqWidth $nReqHeight")
            }

            // Crop: the larger ratio covers the frame and overflows one side. With the same
            // numbers, hr wins and the result is 3413x1920.
            AspectRatio.fillScreen                 // filling the whole screen, picking the best scaling
            -> {
                val wr = nWidth.toFloat() / mVideoWidth.toFloat()
                val hr = nHeight.toFloat() / mVideoHeight.toFloat()

                // scale to the greater of the width ratio and height ratio
                if (wr > hr) {
                    nReqWidth = (mVideoWidth * wr).toInt()
                    nReqHeight = (mVideoHeight * wr).toInt()
                } else {
                    nReqHeight = (mVideoHeight * hr).toInt()
                    nReqWidth = (mVideoWidth * hr).toInt()
                }
                setMeasuredDimension(nReqWidth, nReqHeight)
            }

            // This stretches to the frame and may distort. A value matching no branch keeps
            // super's measurement.
            AspectRatio.scaleToFit                 // scaling to fit the largest possible inside the window

            // when stretching to fit, then it's just set the width and height of our new window
            // to the maximum area allowed (nWidth, nHeight)
            -> setMeasuredDimension(nWidth, nHeight)      // ignore the aspect ratio, fill it up
        }
    }

    /**
     * Unlike InitAspectRatio, this always overwrites the mode. It takes effect on the next measure
     * pass.
     */
    fun setVideoAspectRatio(wantedAspectRatio: Int) {
        // setup the video aspect ratio, requested by the user

        // save the desired aspect ratio
        nMyAspectRatio = wantedAspectRatio

        // send a request to force a layout, then invalidate the image
        // so it gets redrawn
        requestLayout()
        invalidate()

    }
}
