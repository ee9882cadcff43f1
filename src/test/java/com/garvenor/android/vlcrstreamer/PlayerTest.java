/*
 * Drives VideoActivitySupport through its views, touch events and the main looper clock, plus the
 * settings gestures dialog and the test streams page. play builds the activity for STREAM and then
 * calls prepared, which plays the part of the decoder by registering media info, setting the
 * shadow view's duration and calling the activity's prepared listener. The tests then advance time
 * with idle, seek the view, or feed multi-finger events through touch. A saved GesturesBank
 * changes which action a gesture triggers, and gesturesRunTheActionsTheBankMapsThemTo changes it
 * while the player is already running.
 */
package com.garvenor.android.vlcrstreamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.garvenor.android.vlcrstreamer.activities.SettingsActivity;
import com.garvenor.android.vlcrstreamer.activities.VideoActivitySupport;
import com.garvenor.android.vlcrstreamer.utils.Gesture;
import com.garvenor.android.vlcrstreamer.utils.GestureAction;
import com.garvenor.android.vlcrstreamer.utils.GesturesBank;
import com.garvenor.android.vlcrstreamer.utils.Prefsx;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/** The player, the gestures dialog and the test streams page. */
@RunWith(AppTestRunner.class)
public class PlayerTest {
    /**
     * Both the path the player must open and the key its media info is registered under in
     * prepared.
     */
    static final String STREAM = "http://127.0.0.1:54999/Holiday/stream.m3u8?finish=1&integer=1";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Both are set by play and used by text, touch and the assertions, so play must run first in
     * each player test.
     */
    private VideoActivitySupport player;
    private VideoView video;

    @Before
    public void setUp() {
        Device.connectWifi();
        Device.provideBackgroundService();
        Device.launchMain(); // the launch loads the adverts the player shows
    }

    /** The player as remote_main starts it; the device's decoder learns the stream's length. */
    private ActivityController<VideoActivitySupport> play(int durationMs) {
        Intent intent = new Intent(context, VideoActivitySupport.class).putExtra("path", STREAM).putExtra("name", "Holiday");
        ActivityController<VideoActivitySupport> controller = Robolectric.buildActivity(VideoActivitySupport.class, intent).setup();
        player = controller.get();
        video = player.findViewById(R.id.videoView);
        // Preparation is triggered by hand after setup, so the activity's listener sees the given
        // duration.
        prepared(durationMs);
        return controller;
    }

    private void prepared(int durationMs) {
        ShadowVideoView shadow = shadowOf(video);
        // The MediaPlayer needs registered media info before setDataSource accepts STREAM; the
        // same player is then passed to the listener as if it had just prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        MediaPlayer decoder = new MediaPlayer();
        try {
            decoder.setDataSource(STREAM);
        } catch (java.io.IOException e) {
            // Turns the checked exception into a test failure, so callers need no throws clause.
            throw new AssertionError(e);
        }
        shadow.setDuration(durationMs);
        shadow.getOnPreparedListener().onPrepared(decoder);
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs whatever falls due, such as the player's
        // timers and the advert rotation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playerPlaysThePathAndItsControlsWork() {
        // 90500 ms shows a total of 01:30, because the half second is dropped, and the seek bar's
        // maximum is 90 seconds.
        play(90500);
        assertEquals(STREAM, shadowOf(video).getVideoPath());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        assertEquals("Holiday", text(R.id.txtName));
        assertEquals("01:30", text(R.id.timerTotal));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());

        video.seekTo(3000); // the decoder has played 3 s
        idle(1000);
        assertEquals("00:03", text(R.id.timerCurrent));
        SeekBar seek = player.findViewById(R.id.seekTime);
        assertEquals(3, seek.getProgress());
        assertEquals(90, seek.getMax());

        // The button toggles the view between pause and start and relabels itself.
        player.findViewById(R.id.btnPlayPause).performClick();
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
        assertEquals("Play", text(R.id.btnPlayPause));
        player.findViewById(R.id.btnPlayPause).performClick();
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

        // Changing the progress does not seek by itself; the seek happens when tracking stops,
        // taking 60 s to 60000 ms.
        seek.setProgress(60);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        assertEquals(60000, video.getCurrentPosition());
        assertEquals("01:00", text(R.id.timerCurrent));

        TextSwitcher ad = player.findViewById(R.id.adText);
        String first = ((TextView) ad.getCurrentView()).getText().toString();
        // After 10 s the advert switcher must show a different text.
        idle(10000);
        assertNotEquals(first, ((TextView) ad.getCurrentView()).getText().toString());
    }

    @Test
    public void atTheEndTheLoopReplaysOtherwiseThePlayerCloses() {
        new Prefsx(context).setLoop(true);
        play(3000);
        idle(2000); // the decoder reached its last second
        video.seekTo(2000);
        idle(1000);
        // Completion arrives with a null player; the loop restarts playback, and prepared then
        // plays the part of the re-preparation, with time and seek bar back at 0.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        prepared(3000);
        assertEquals(0, player.getCurrentTime());
        assertEquals(0, ((SeekBar) player.findViewById(R.id.seekTime)).getProgress());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        assertTrue(!player.isFinishing());

        // With loop turned off by its button, the next completion closes the player.
        player.findViewById(R.id.btnLoop).performClick();
        assertEquals(player.getString(R.string.loop_off), text(R.id.btnLoop));
        video.seekTo(2000);
        idle(1000);
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        prepared(3000);
        assertTrue(player.isFinishing());
    }

    /** Fingers put down on the player's screen, moved from fromX to toX in ten steps of 10 ms, and lifted. */
    private void touch(int fingers, float fromX, float toX) {
        android.view.View screen = player.findViewById(R.id.vv_main_layout);
        long t = SystemClock.uptimeMillis();
        for (int n = 1; n <= fingers; n++) {
            // The first finger is ACTION_DOWN, and each further one is ACTION_POINTER_DOWN with
            // its index shifted in; for the second finger that is 5 | 1 << 8 = 261, with a pointer
            // count of 2.
            screen.dispatchTouchEvent(event(t, t, n == 1 ? MotionEvent.ACTION_DOWN
                    : MotionEvent.ACTION_POINTER_DOWN | (n - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT, n, fromX));
        }
        // Nine moves 10 ms apart; for 100 to 700 they go from 160 to 640 in steps of 60, and the
        // lift at t + 100 lands on toX.
        for (int step = 1; step < 10; step++) {
            screen.dispatchTouchEvent(event(t, t + step * 10, MotionEvent.ACTION_MOVE, fingers, fromX + (toX - fromX) * step / 10));
        }
        // Fingers lift in reverse order, and each up event still counts the finger being lifted.
        for (int n = fingers; n >= 1; n--) {
            screen.dispatchTouchEvent(event(t, t + 100, n == 1 ? MotionEvent.ACTION_UP
                    : MotionEvent.ACTION_POINTER_UP | (n - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT, n, toX));
        }
    }

    /** A touch event of this many fingers at x, one below the other. */
    private static MotionEvent event(long down, long at, int action, int fingers, float x) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x;
            // Fingers are 100 px apart vertically, starting at y = 300, so they never share a
            // point.
            coords[i].y = 300 + 100 * i;
        }
        // Arguments after the coordinates: meta state 0, button state 0, x and y precision 1,
        // device 0, edge flags 0, touchscreen source, flags 0.
        return MotionEvent.obtain(down, at, action, fingers, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    @Test
    public void gesturesRunTheActionsTheBankMapsThemTo() {
        // A one-hour video at 600 s, so a 5-minute skip lands at 900 s and back again without
        // reaching either end.
        play(3600 * 1000);
        video.seekTo(600 * 1000);
        idle(1000);

        touch(1, 100, 700); // swipe right: skip 5 minutes by default
        assertEquals(900 * 1000, video.getCurrentPosition());
        touch(1, 700, 100); // swipe left: back 5 minutes
        assertEquals(600 * 1000, video.getCurrentPosition());

        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The bank is changed and saved while the player runs, and the next swipe raises the
        // volume by one and leaves the position alone.
        GesturesBank bank = GesturesBank.Companion.create(context);
        bank.setNewAction(Gesture.INSTANCE.getSWIPE_RIGHT(), GestureAction.INSTANCE.getVOLUME_PLUS_1());
        bank.save(context);
        touch(1, 100, 700);
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(600 * 1000, video.getCurrentPosition());
    }

    @Test
    public void aTwoFingerTapRunsItsActionAndEachTouchCountsItsOwnFingers() {
        // The mapping is saved before play, so the player starts with the two-finger tap mapped to
        // PLAY_PAUSE.
        GesturesBank bank = GesturesBank.Companion.create(context);
        bank.setNewAction(Gesture.INSTANCE.getTWO_FINGER_TAP(), GestureAction.INSTANCE.getPLAY_PAUSE());
        bank.save(context);
        play(3600 * 1000);
        video.seekTo(600 * 1000);
        idle(1000);

        touch(2, 300, 300);
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
        // The one-finger swipe after a two-finger touch must not inherit its finger count.
        touch(1, 100, 700); // a one-finger swipe right: skip 5 minutes, not the two-finger swipe's 30
        assertEquals(900 * 1000, video.getCurrentPosition());
    }

    @Test
    public void gesturesDialogSavesThePickedAction() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView rows = Device.list(settings, R.id.listView);
        rows.getAdapter().getView(Device.position(rows, "Gestures"), null, rows).performClick();
        // The Gestures row opens a dialog fragment tagged GesturesDialog whose list has 16 rows;
        // row 5 is the swipe right.
        Device.waitFor("the gestures dialog", () -> settings.getFragmentManager().findFragmentByTag("GesturesDialog") != null);
        android.app.DialogFragment fragment = (android.app.DialogFragment) settings.getFragmentManager().findFragmentByTag("GesturesDialog");
        ListView gestures = (ListView) shadowOf((AlertDialog) fragment.getDialog()).getView();
        assertEquals(16, gestures.getAdapter().getCount());
        assertEquals("Skip 5 mins", ((TextView) gestures.getAdapter().getView(5, null, gestures).findViewById(R.id.secondaryText)).getText().toString());

        gestures.performItemClick(null, 5, 5); // swipe right
        AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListView actions = (ListView) shadowOf(choice).getView();
        // Picking an action in the second dialog must update both the row's second line and the
        // saved bank.
        Device.clickRow(actions, "Volume +1");

        assertEquals("Volume +1", ((TextView) gestures.getAdapter().getView(5, null, gestures).findViewById(R.id.secondaryText)).getText().toString());
        assertEquals((Integer) GestureAction.INSTANCE.getVOLUME_PLUS_1(), GesturesBank.Companion.create(context).getGestures().get(Gesture.INSTANCE.getSWIPE_RIGHT()));
    }

    @Test
    public void testStreamOpensThePlayerWithItsPathAndName() {
        test_streams_page page = Robolectric.buildActivity(test_streams_page.class).setup().get();
        // The row starts the player with the stream's address and full title as the path and name
        // extras.
        Device.clickRow(Device.list(page, R.id.menuList), "2. Normal Bandwidth");
        Intent play = shadowOf(page).getNextStartedActivity();
        assertEquals(VideoActivitySupport.class.getName(), play.getComponent().getClassName());
        assertEquals("http://www.streamer-samples.example/Downloads/VLCStreamer/Beta/CreativityNormMp3/stream.m3u8", play.getStringExtra("path"));
        assertEquals("2. Normal Bandwidth, MP3 audio", play.getStringExtra("name"));
    }
}
