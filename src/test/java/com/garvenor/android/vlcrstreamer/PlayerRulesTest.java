/*
 * Checks the rules under the player without touch input: GesturesBank's saved JSON form, how
 * VideoActivitySupport.invokeGestureAction bounds seeking and volume, the secondsToString format,
 * and how VideoView sizes itself for each AspectRatio mode. Gesture and GestureAction are Kotlin
 * objects reached through INSTANCE, and GesturesBank is built through its Companion.
 */
package com.garvenor.android.vlcrstreamer;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.AudioManager;
import android.view.View;

import com.garvenor.android.vlcrstreamer.activities.VideoActivitySupport;
import com.garvenor.android.vlcrstreamer.utils.AspectRatio;
import com.garvenor.android.vlcrstreamer.utils.Gesture;
import com.garvenor.android.vlcrstreamer.utils.GestureAction;
import com.garvenor.android.vlcrstreamer.utils.GesturesBank;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The rules the player rests on: the gestures' saved form, the actions' bounds, times and video sizing. */
@RunWith(AppTestRunner.class)
public class PlayerRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private static final GestureAction ACTION = GestureAction.INSTANCE;
    private static final Gesture GESTURE = Gesture.INSTANCE;

    @Test
    public void gestureBankIsSavedWholeAsJsonAndReadBackInsteadOfTheDefaults() {
        // With nothing saved, create gives the 12 default mappings, with a swipe right mapped to
        // SKIP_5.
        GesturesBank defaults = GesturesBank.Companion.create(context);
        assertEquals(12, defaults.getGestures().size());
        assertEquals((Integer) ACTION.getSKIP_5(), defaults.getGestures().get(GESTURE.getSWIPE_RIGHT()));

        // The saved JSON holds only the bank's own map, with gesture ids as string keys, and
        // reading it back gives that single mapping without the defaults merged in.
        GesturesBank bank = new GesturesBank(new java.util.HashMap<>(java.util.Map.of(GESTURE.getTAP(), ACTION.getPLAY_PAUSE())));
        bank.save(context);
        assertEquals("{\"gestures\":{\"0\":2}}", android.preference.PreferenceManager.getDefaultSharedPreferences(context).getString("gestures", ""));
        GesturesBank read = GesturesBank.Companion.create(context);
        assertEquals(java.util.Map.of(GESTURE.getTAP(), ACTION.getPLAY_PAUSE()), read.getGestures());
    }

    @Test
    public void seekActionsStayWithinTheVideoAndVolumeWithinItsRange() {
        Device.connectWifi();
        VideoActivitySupport player = Robolectric.buildActivity(VideoActivitySupport.class,
                new Intent(context, VideoActivitySupport.class).putExtra("path", PlayerTest.STREAM)).setup().get();
        // Duration is in milliseconds and current time in seconds: BACK_5 from 60 s would reach 60
        // − 300 = −240 and stops at 0, and SKIP_30 from 0 would pass 600 s and stops at the end.
        player.setDuration(600000);
        player.setCurrentTime(60);

        player.invokeGestureAction(ACTION.getBACK_5());
        assertEquals(0, player.getCurrentTime());
        player.invokeGestureAction(ACTION.getSKIP_30());
        assertEquals(600, player.getCurrentTime());
        player.invokeGestureAction(ACTION.getTO_BEGIN());
        assertEquals(0, player.getCurrentTime());

        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // From volume 4, VOLUME_ON_OFF mutes to 0, MINUS_10 cannot go below 0, the second ON_OFF
        // restores the remembered 4, and two PLUS_10 steps stop at the stream maximum.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        player.invokeGestureAction(ACTION.getVOLUME_ON_OFF());
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        player.invokeGestureAction(ACTION.getVOLUME_MINUS_10());
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        player.invokeGestureAction(ACTION.getVOLUME_ON_OFF());
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        player.invokeGestureAction(ACTION.getVOLUME_PLUS_10());
        player.invokeGestureAction(ACTION.getVOLUME_PLUS_10());
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Under an hour the format is mm:ss; from an hour on it is h:mm:ss, so 3723 s = 1 h 2 min
        // 3 s gives 1:02:03.
        assertEquals("00:00", player.secondsToString(0));
        assertEquals("01:30", player.secondsToString(90));
        assertEquals("1:02:03", player.secondsToString(3723));
    }

    /**
     * Measures under a 100 by 100 AT_MOST limit; the expected sizes below come from the window's
     * visible frame, not from that limit.
     */
    private static int[] measured(VideoView view, int ratio) {
        view.setVideoAspectRatio(ratio);
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.AT_MOST));
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void videoSizeFollowsTheAspectRatioMode() {
        VideoView view = new VideoView(context);
        Rect frame = new Rect();
        view.getWindowVisibleDisplayFrame(frame);
        int w = frame.width(), h = frame.height();
        // A 2:1 video, twice the frame's width wide, so every mode gives a different size.
        view.InitAspectRatio(w * 2, w, AspectRatio.fitScreen);

        // With a frame width of 480, fitScreen gives 480x240 and keeps 2:1, fillScreen matches the
        // height at 2h by h, noScaling keeps 960x480, and scaleToFit stretches to the whole frame.
        assertEquals(w + "x" + w / 2, size(measured(view, AspectRatio.fitScreen)));
        assertEquals(h * 2 + "x" + h, size(measured(view, AspectRatio.fillScreen)));
        assertEquals(w * 2 + "x" + w, size(measured(view, AspectRatio.noScaling)));
        assertEquals(w + "x" + h, size(measured(view, AspectRatio.scaleToFit)));
    }

    private static String size(int[] size) {
        return size[0] + "x" + size[1];
    }
}
