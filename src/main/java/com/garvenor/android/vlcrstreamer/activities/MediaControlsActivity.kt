/*
 * Base of the video players. It binds the controls bar and runs a one-second play timer that moves
 * the seek bar and the time text. It maps gestures and button taps to seek, volume, brightness and
 * play/pause actions, and shows the next ad text every ten seconds. The subclass supplies the
 * video calls and must call bindMediaControls, and bindAds if it wants ads, after its layout is
 * set, since both look up views by id. Both timers post on the main looper and are removed in
 * onDestroy.
 */
package com.garvenor.android.vlcrstreamer.activities

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextSwitcher
import android.widget.TextView

import com.garvenor.android.vlcrstreamer.AdUtils
import com.garvenor.android.vlcrstreamer.IVideoViewAdTimer
import com.garvenor.android.vlcrstreamer.R
import com.garvenor.android.vlcrstreamer.main
import com.garvenor.android.vlcrstreamer.utils.GestureAction
import com.garvenor.android.vlcrstreamer.utils.GesturesBank
import com.garvenor.android.vlcrstreamer.utils.OnSwipeTouchListener
import com.garvenor.android.vlcrstreamer.utils.Prefsx
import com.garvenor.android.vlcrstreamer.utils.isPaid

/**
 * Base of the players: the media controls of layout media_controls (name, play/pause, seek bar,
 * current and total time, loop), the play timer, the gesture actions and the ad text. The player
 * supplies the video calls below.
 *
 * Times: currentTime is in seconds, duration and progress in milliseconds.
 */
abstract class MediaControlsActivity : Activity() {

    var timerTotal: TextView? = null
    var timerCurrent: TextView? = null
    var seekTime: SeekBar? = null
    var mMoPubAdView: FrameLayout? = null
    private var controls: View? = null
    private var playPauseButton: Button? = null
    private var loopButton: Button? = null
    private var adText: TextSwitcher? = null
    private var name: TextView? = null

    /** True while playback should run; a new prepare resumes at currentTime only when it is set. */
    var isPlaying = true
    /**
     * Counts whole seconds, as do the seek bar's progress and max.
     */
    var currentTime: Long = 0
    var duration: Long = 0
        set(value) {
            field = value
            // The seek bar counts seconds, so a duration of 90500 ms gives a max of 90.
            seekTime?.max = (value / 1000).toInt()
        }
    /**
     * The whole seconds of currentTime in milliseconds, the unit that seekTo takes.
     */
    val progress: Long get() = currentTime * 1000
    /**
     * Read from the prefs on each access, so a toggle from the loop button takes effect at once.
     */
    val isLoop: Boolean get() = Prefsx(this).loop

    abstract fun setAspectRatio()
    abstract fun getVideoDuration(): Long
    abstract fun appendGesturesListener(listener: View.OnTouchListener)
    abstract fun seekTo(ms: Long)
    abstract fun actionToBegin()
    abstract fun actionPlayPause(play: Boolean)

    private val playTimerHandler = Handler(Looper.getMainLooper())
    private val playTimer = object : Runnable {
        override fun run() {
            // Takes the video view's position when there is one, or else moves on one second. For
            // example, a position of 61750 ms gives a currentTime of 61.
            currentTime = (videoPosition() ?: (currentTime + 1) * 1000) / 1000
            // In the last second the next prepare (at the end) loops or closes instead of resuming.
            if (duration > 0 && (currentTime + 1) * 1000 >= duration) {
                // With a duration of 90000 this happens once currentTime reaches 89. A duration of
                // 0 never triggers it.
                isPlaying = false
            }
            showTime()
            // Reposts itself, so the timer keeps running until stopPlayTimer removes it.
            playTimerHandler.postDelayed(this, 1000)
        }
    }

    private val adsTimerHandler = Handler(Looper.getMainLooper())
    private val adsTimer = object : Runnable {
        override fun run() {
            AdUtils.ShowNextAd(adText, this@MediaControlsActivity)
            // Reposts every ten seconds until stopAdsTimer removes it, so each run shows the next
            // ad text.
            adsTimerHandler.postDelayed(this, 10 * 1000)
        }
    }

    /** Where the player's video view (R.id.videoView in both players' layouts) is, in ms. */
    private fun videoPosition(): Long? = when (val video = findViewById<View>(R.id.videoView)) {
        is android.widget.VideoView -> video.currentPosition.toLong()
        is io.vov.vitamio.widget.VideoView -> video.currentPosition
        else -> null
    }

    /**
     * Sets both the on-screen name and the activity title, which bindMediaControls reads back.
     */
    fun setName(text: String?) {
        name?.text = text
        title = text
    }

    fun bindMediaControls() {
        controls = findViewById(R.id.controlsBar)
        name = findViewById(R.id.txtName)
        // The name starts from the activity title, so a title set before binding is shown.
        name?.text = title
        timerCurrent = findViewById(R.id.timerCurrent)
        timerTotal = findViewById(R.id.timerTotal)
        seekTime = findViewById(R.id.seekTime)
        playPauseButton = findViewById(R.id.btnPlayPause)
        loopButton = findViewById(R.id.btnLoop)

        // The button goes through the same path as the play/pause gesture, so the timer and the
        // label stay in step.
        playPauseButton?.setOnClickListener { invokeGestureAction(GestureAction.PLAY_PAUSE) }
        loopButton?.setOnClickListener {
            Prefsx(this).setLoop(!isLoop)
            showLoop()
        }
        seekTime?.setOnSeekBarChangeListener(OnSeekChanged { seconds ->
            currentTime = seconds.toLong()
            // The value passed in is taken as seconds. It becomes currentTime and then
            // milliseconds for seekTo.
            seekTo(progress)
            showTime()
        })
        // Codes from the swipe listener are looked up in the gesture bank by invokeAction.
        appendGesturesListener(OnSwipeTouchListener(this) { gesture -> invokeAction(gesture) })
        showLoop()
        showTime()
    }

    fun bindAds() {
        val adLayout = findViewById<RelativeLayout>(R.id.adLayout)
        // Paid installs hide the ad area and start no ad timer.
        if (isPaid) {
            adLayout.visibility = View.GONE
            return
        }
        val close = findViewById<Button>(R.id.btnAdClose)
        adText = findViewById(R.id.adText)
        // generateViewId gives the new ad view an id that does not clash with the layout's ids.
        val adView = AdUtils.createMoPubView(this, View.generateViewId())
        adLayout.addView(adView, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT))
        mMoPubAdView = adView
        AdUtils.mAdViewOn = true
        AdUtils.InitAdView(adView, this, adText, close, main.CalcDPI2Real(this, 300), this as? IVideoViewAdTimer)
        // Closing stops this class's ad timer, and also the activity's own timer when it
        // implements IVideoViewAdTimer, before hiding the area.
        close.setOnClickListener {
            stopAdsTimer()
            (this as? IVideoViewAdTimer)?.stopMyAdsTimer()
            adLayout.visibility = View.GONE
        }
        startAdsTimer()
    }

    fun startPlayTimer() {
        // Removing first keeps a repeated start from running two timer chains. The first tick
        // comes a second later.
        playTimerHandler.removeCallbacks(playTimer)
        playTimerHandler.postDelayed(playTimer, 1000)
        showPlaying()
    }

    fun stopPlayTimer() {
        playTimerHandler.removeCallbacks(playTimer)
    }

    fun startAdsTimer() {
        adsTimerHandler.removeCallbacks(adsTimer)
        adsTimerHandler.postDelayed(adsTimer, 10 * 1000)
    }

    fun stopAdsTimer() {
        adsTimerHandler.removeCallbacks(adsTimer)
    }

    /**
     * Runs the action that the gesture bank maps this gesture to (OnSwipeTouchListener's codes).
     */
    fun invokeAction(gesture: Int) {
        // A gesture with no mapped action falls back to NONE. A code that no branch below matches
        // does nothing.
        invokeGestureAction(GesturesBank.create(this).gestures[gesture] ?: GestureAction.NONE)
    }

    fun invokeGestureAction(action: Int) {
        when (action) {
            GestureAction.SHOW_HIDE_CONTROLS -> controls?.let {
                // INVISIBLE rather than GONE keeps the bar's space in the layout.
                it.visibility = if (it.visibility == View.VISIBLE) View.INVISIBLE else View.VISIBLE
            }
            GestureAction.PLAY_PAUSE -> {
                // The flag flips first, so the subclass, the timer and the label all see the new
                // state.
                isPlaying = !isPlaying
                actionPlayPause(isPlaying)
                if (isPlaying) startPlayTimer() else stopPlayTimer()
                showPlaying()
            }
            GestureAction.TO_BEGIN -> {
                currentTime = 0
                actionToBegin()
                showTime()
            }
            // Steps are in seconds: 10 for the smart search, and minutes times 60 for the skips
            // and backs.
            GestureAction.SMART_SEARCH_BACKWARDS -> seekBy(-10)
            GestureAction.SMART_SEARCH_FORWARDS -> seekBy(10)
            GestureAction.SKIP_3 -> seekBy(3 * 60)
            GestureAction.SKIP_5 -> seekBy(5 * 60)
            GestureAction.SKIP_10 -> seekBy(10 * 60)
            GestureAction.SKIP_30 -> seekBy(30 * 60)
            GestureAction.BACK_3 -> seekBy(-3 * 60)
            GestureAction.BACK_5 -> seekBy(-5 * 60)
            GestureAction.BACK_10 -> seekBy(-10 * 60)
            GestureAction.BACK_30 -> seekBy(-30 * 60)
            GestureAction.VOLUME_ON_OFF -> toggleMute()
            GestureAction.VOLUME_PLUS_1 -> changeVolume(1)
            GestureAction.VOLUME_PLUS_5 -> changeVolume(5)
            GestureAction.VOLUME_PLUS_10 -> changeVolume(10)
            GestureAction.VOLUME_MINUS_1 -> changeVolume(-1)
            GestureAction.VOLUME_MINUS_5 -> changeVolume(-5)
            GestureAction.VOLUME_MINUS_10 -> changeVolume(-10)
            // Each step moves brightness by a tenth of the full range.
            GestureAction.BRIGHTNESS_UP -> adjustBrightness(0.1f)
            GestureAction.BRIGHTNESS_DOWN -> adjustBrightness(-0.1f)
        }
    }

    /**
     * Moves playback by the given seconds, kept between the start and the end of the video.
     */
    private fun seekBy(seconds: Int) {
        // For example, with currentTime 80 and duration 90000 ms, +30 gives 110, which is clamped
        // to 90, and -100 gives 0. With a duration of 0 only the lower bound applies.
        var target = currentTime + seconds
        if (duration > 0) target = minOf(target, duration / 1000)
        currentTime = maxOf(target, 0)
        seekTo(progress)
        showTime()
    }

    private val audio get() = getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /** Media volume up or down by steps, within the stream's range. */
    private fun changeVolume(steps: Int) {
        val volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC) + steps
        // coerceIn keeps the new volume between 0 and the stream's maximum. The flags value 0 asks
        // for no system volume panel.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume.coerceIn(0, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), 0)
    }

    /** Silences the media volume, or gives back the volume it had before. */
    private fun toggleMute() {
        val volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        // Only a non-zero volume is remembered, so unmuting restores it. If no volume was ever
        // seen, unmuting sets 1.
        if (volume > 0) volumeBeforeMute = volume
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, if (volume > 0) 0 else maxOf(volumeBeforeMute, 1), 0)
    }

    private var volumeBeforeMute = 0

    private fun adjustBrightness(change: Float) {
        val attributes = window.attributes
        // A negative screenBrightness means the window follows the system setting, so 0.5 is taken
        // as the starting point.
        val current = if (attributes.screenBrightness < 0) 0.5f else attributes.screenBrightness
        // The lower bound of 0.01 keeps a step down from reaching 0.
        attributes.screenBrightness = (current + change).coerceIn(0.01f, 1f)
        window.attributes = attributes
    }

    private fun showTime() {
        timerCurrent?.text = secondsToString(currentTime)
        seekTime?.progress = currentTime.toInt()
    }

    private fun showPlaying() {
        playPauseButton?.setText(if (isPlaying) R.string.pause else R.string.play)
    }

    private fun showLoop() {
        loopButton?.setText(if (isLoop) R.string.loop_on else R.string.loop_off)
    }

    /**
     * 90 gives "01:30"; an hour or more gives "1:02:03".
     */
    fun secondsToString(seconds: Long): String {
        // Hours are not padded, and minutes wrap within the hour: 3605 gives 1:00:05.
        val hours = seconds / 3600
        val minutes = seconds % 3600 / 60
        val secs = seconds % 60
        return if (hours > 0) String.format("%d:%02d:%02d", hours, minutes, secs)
        else String.format("%02d:%02d", minutes, secs)
    }

    override fun onResume() {
        super.onResume()
        // The aspect ratio is reapplied each time the activity comes back to the front.
        setAspectRatio()
    }

    override fun onDestroy() {
        // Both timer chains are removed, so no later post reaches the destroyed views.
        stopPlayTimer()
        stopAdsTimer()
        super.onDestroy()
    }
}
