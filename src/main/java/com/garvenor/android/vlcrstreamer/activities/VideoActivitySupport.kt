/*
 * Plays a video full screen. An http path streams directly; for a local file, it starts a
 * background web service, rewrites the path into a localhost URL and polls for the server before
 * playback. onCreate wires the views, the swipe listener and the prepared and completion
 * callbacks, and the overridden control methods pass commands from the inherited media controls to
 * the video view. On completion the same path is reloaded, and the prepared callback then resumes
 * at the saved position, restarts from zero when looping, or finishes the activity.
 */
package com.garvenor.android.vlcrstreamer.activities

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextSwitcher

import com.garvenor.android.vlcrstreamer.AdUtils
import com.garvenor.android.vlcrstreamer.IVideoViewAdTimer
import com.garvenor.android.vlcrstreamer.R
import com.garvenor.android.vlcrstreamer.VideoView
import com.garvenor.android.vlcrstreamer.WebServer
import com.garvenor.android.vlcrstreamer.WebService
import com.garvenor.android.vlcrstreamer.utils.GesturesBank
import com.garvenor.android.vlcrstreamer.utils.OnSwipeTouchListener
import com.garvenor.android.vlcrstreamer.utils.Prefsx

class VideoActivitySupport : MediaControlsActivity(),
        IVideoViewAdTimer {

    var path: String? = null
    private var videoView: VideoView? = null
    private var webServerUsed = false // indicates if the web server is used by this activity
    private var root: RelativeLayout? = null
    private var loadingRoot: RelativeLayout? = null
    private var loadingImage: ImageView? = null
    /**
     * Counts 100 ms polls for the local server; the poll gives up once this passes 50, after
     * roughly five seconds.
     */
    private var mCounterWaitForServerToStart = 0
    private lateinit var gesturesBank: GesturesBank
    private var audioManager: AudioManager? = null
    private var mMyAdTxt: TextSwitcher? = null


    /**
     * Hides the spinner first so it does not stay over the dialog, and skips the dialog while
     * finishing. Pressing OK closes the activity.
     */
    private fun myRealAlert(txt: String, title: String) {
        setLoading(false)
        if (this.isFinishing) {
            return
        }
        val dialog = AlertDialog.Builder(this).setTitle(title)
                .setMessage(txt)
                .setPositiveButton(getString(R.string.ok)) { _, _ ->
                    finish()
                }
                .create()
        // show() throws BadTokenException when the window token is no longer valid, and the dialog
        // then simply does not appear.
        try {
            dialog.show()
        } catch (bte: WindowManager.BadTokenException) {
            // do nothing
        }
    }

    private fun setLoading(loading: Boolean) {
        if (loading) {
            loadingRoot?.visibility = View.VISIBLE
            loadingImage?.setImageResource(R.drawable.xml_rotate_white)
            loadingImage?.startAnimation(AnimationUtils.loadAnimation(this, R.drawable.xml_rotate_white))
        } else {
            loadingImage?.clearAnimation()
            loadingImage?.setImageResource(0)
            loadingRoot?.visibility = View.INVISIBLE
        }
    }

    private fun setTotalTimer(dur: Int?) {
        // A null duration falls back to 1000 ms, which is one second; 95000 ms, for example, is
        // shown as 95 seconds.
        timerTotal?.text = secondsToString((dur?:1000).toLong()/1000)
    }

    private val mHandlerWaitForServerToStart = Handler()
    /**
     * Playback starts only once the shared WebServer running flag is set; until then another poll
     * is scheduled.
     */
    private val runnableWaitForServerToStart = Runnable {
        if (WebServer.mWebServerRunning) {
            videoView?.setVideoPath(path)
            videoView?.start()
        } else {
            startAsyncWaitForServerToStart()
        }
    }

    private fun startAsyncWaitForServerToStart() {
        // Counter values 0 through 50 each allow one more poll, so after 51 polls an error alert
        // is shown instead.
        if (mCounterWaitForServerToStart > 50) {
            myRealAlert(getString(R.string.media_unknown_error), getString(R.string.app_name))
            return
        }
        mCounterWaitForServerToStart++
        mHandlerWaitForServerToStart.postDelayed(runnableWaitForServerToStart, 100)
    }

    private fun startMyAdsTimer() {
        // Ten seconds between ad changes; runnableMyAds reschedules itself, so it repeats until
        // stopMyAdsTimer removes it.
        mHandlerMyAds.postDelayed(runnableMyAds, 1000 * 10)
    }

    override fun stopMyAdsTimer() {
        mHandlerMyAds.removeCallbacks(runnableMyAds)
    }

    private val mHandlerMyAds = Handler()
    private val runnableMyAds = Runnable {
        AdUtils.ShowNextAd(mMyAdTxt, ctx())
        // and restart the counter
        startMyAdsTimer()
    }

    override fun setAspectRatio() {
        videoView?.setVideoAspectRatio(Prefsx(this).aspectRatio)
    }

    override fun getVideoDuration(): Long {
        return videoView?.duration?.toLong() ?:0
    }

    override fun appendGesturesListener(listener: View.OnTouchListener) {
        videoView?.setOnTouchListener(listener)
    }

    override fun seekTo(ms: Long) {
        videoView?.seekTo(ms.toInt())
    }

    override fun actionToBegin() {
        videoView?.seekTo(0)
    }

    override fun actionPlayPause(play: Boolean) {
        if (play) {
            videoView?.start()
        } else {
            videoView?.pause()
        }
    }

    fun ctx(): VideoActivitySupport {
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_support)

        // A path extra is required, because the non-null assertion further down throws if it was
        // not supplied.
        if (intent.hasExtra("path")) {
            path = intent.getStringExtra("path")
        }
        if (intent.hasExtra("name")) {
            this.setName(intent.getStringExtra("name"))
        }

        bindMediaControls()
        bindAds()

        root = findViewById(R.id.vv_main_layout)
        gesturesBank = GesturesBank.create(ctx())

        // Swipes on the root layout become actions that the parent class runs through
        // invokeAction.
        root?.setOnTouchListener(OnSwipeTouchListener(this, { action -> invokeAction(action) }))


        loadingRoot = findViewById(R.id.relSandClockPopup)
        loadingImage = findViewById(R.id.actInd)

        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        volumeControlStream = AudioManager.STREAM_MUSIC

        videoView = findViewById(R.id.videoView)
        // Follows sensor rotation when the rotation preference is on, and otherwise stays in
        // landscape.
        requestedOrientation = if (Prefsx(this).rotation) ActivityInfo.SCREEN_ORIENTATION_SENSOR else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        videoView?.setOnPreparedListener { mp ->
            setTotalTimer(videoView?.duration?:0)
            videoView!!.InitAspectRatio(mp.videoWidth, mp.videoHeight, Prefsx(ctx()).aspectRatio)
            duration = getVideoDuration()
            // Resumes when playback was active and the saved position, kept in seconds, lies
            // within the duration. For example, currentTime 30 in a 95000 ms video seeks to 30000
            // ms.
            if (isPlaying && duration >= currentTime * 1000) {
                seekTo(currentTime * 1000)
                startPlayTimer()
                setLoading(false)
                isPlaying = true
                return@setOnPreparedListener
            }
            if (isLoop) {
                setLoading(false)
                currentTime = 0
                seekTime?.progress = 0
                startPlayTimer()
                videoView?.start()
                return@setOnPreparedListener
            }
            // Reached when neither resuming nor looping applies, so a completed and reloaded video
            // ends the activity here.
            finish()
        }
        // Reloads the same path with the spinner showing; the prepared listener then decides
        // whether to loop or finish.
        videoView?.setOnCompletionListener {
            stopPlayTimer()
            setLoading(true)
            videoView?.setVideoPath(path)
            videoView?.start()
        }

        // Remote http URLs play straight away without the local server.
        if (path!!.startsWith("http://"))
        {
            videoView?.setVideoPath(path)
            videoView?.start()
            return
        }

        // start the local web server that serves the file
        startService(Intent(this, WebService::class.java))
        webServerUsed = true

        path = String.format("http://localhost:%s/%s", WebServer.LOCAL_SERVER_PORT, Uri.encode(path!!.replace(Environment.getExternalStorageDirectory().absolutePath + "/", ""), "/"))
        startAsyncWaitForServerToStart()

    }


    override fun onPause() {
        super.onPause()
        // Records in preferences that a movie was just shown.
        Prefsx(this).setMovieJustShown(true)

        videoView?.stopPlayback()
        videoView?.suspend()
        stopPlayTimer()
        // Cleans up only when the activity is leaving for good, and stops the web service only if
        // this activity started it.
        if (isFinishing) {
            if (webServerUsed) {
                stopService(Intent(this, WebService::class.java))
            }

            if (mMoPubAdView != null) {
                stopMyAdsTimer()
                mMoPubAdView = null

            }
        }
    }

    override fun onResume() {
        super.onResume()
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        // onPause stopped the play timer, so it is restarted only when playback had already moved
        // past zero.
        if (currentTime > 0) {
            startPlayTimer()
        }
    }

    /**
     * Passes only progress changes and the from-user flag to the lambda; touch start and stop are
     * ignored.
     */
    class SeekChanged(private val onChanged: (Int, Boolean) -> Unit): SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            onChanged(progress, fromUser)
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {
        }

        override fun onStopTrackingTouch(seekBar: SeekBar?) {

        }
    }
}
