/*
 * Robolectric tests for the older player VideoStreamActivity, the saved-position rule in main, and
 * the local WebService server on port 54340. The first test stores a position, and the resume, the
 * timer and pause then read and write it through main. The redirect test starts a Helper on a
 * temporary computer folder and compares what the server proxies with a direct fetch from the
 * helper. VideoStreamActivity.mMovieId and mVideoMode are static, so each player test sets both
 * before building the activity rather than relying on an earlier test's values.
 */
package com.garvenor.android.vlcrstreamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import helper.Helper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/** The older player VideoStreamActivity, its resume rule and the redirect through the local server. */
@RunWith(AppTestRunner.class)
public class OlderPlayerTest {
    /**
     * The application context, through which main writes and reads the saved movie entries these
     * tests check.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Every test begins with Device reporting a connected Wi-Fi network.
        Device.connectWifi();
    }

    @Test
    public void playsThePathResumesTheSavedPositionAndSavesItOnPause() {
        String path = "http://127.0.0.1:54999/Holiday/stream.m3u8";
        // Robolectric's shadow player only handles sources it has been given media info for; this
        // one lasts 600000 ms and prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(600000, 0));
        // A saved position of 30 s in a 600 s movie is far from the end, so the rule tested below
        // keeps it for the resume.
        main.UpdateShownMovieEntry(context, "m1", 30000, 600000);
        VideoStreamActivity.mMovieId = "m1";
        VideoStreamActivity.mVideoMode = 0;

        ActivityController<VideoStreamActivity> controller = Robolectric.buildActivity(VideoStreamActivity.class,
                new Intent(context, VideoStreamActivity.class).putExtra("path", path).putExtra("name", "Holiday")).setup();
        MyVideoView video = controller.get().findViewById(R.id.videoView);
        // The resume must seek the view to the saved 30000 ms before the duration is checked.
        Device.waitFor("the resume", () -> video.getCurrentPosition() >= 30000);
        assertEquals(600000, video.getDuration());

        // Waits until the activity's timer reaches 30, so that the progress read next is the value
        // pause has to store.
        Device.waitFor("the play timer", () -> controller.get().getCurrentTime() >= 30);
        long position = controller.get().getProgress();
        // Pausing the activity writes its progress into the movie's saved entry, which must equal
        // the value read just before.
        controller.pause();
        assertEquals(position, main.GetMovieLastPos(context, "m1"));
    }

    @Test
    public void lastPositionRestartsMoviesSeenToTheirLastHalfMinute() {
        // 580000 of 600000 leaves 20 s, inside the last half minute, so 0 is returned and the
        // movie restarts; 560000 leaves 40 s and is kept.
        main.UpdateShownMovieEntry(context, "long", 580000, 600000);
        assertEquals(0, main.GetMovieLastPos(context, "long"));
        main.UpdateShownMovieEntry(context, "long", 560000, 600000);
        assertEquals(560000, main.GetMovieLastPos(context, "long"));
        // The 290 s movie keeps 280000 even though only 10 s remain, so the reset depends on the
        // movie's length; an id never stored gives 0.
        main.UpdateShownMovieEntry(context, "short", 280000, 290000);
        assertEquals(280000, main.GetMovieLastPos(context, "short"));
        assertEquals(0, main.GetMovieLastPos(context, "never shown"));
    }

    @Test
    public void redirectPathsAreProxiedToTheHelperAndOnlyItsFoundPiecesPassOn() throws Exception {
        File computer = Device.computerFolder();
        Helper helper = Device.startHelper(computer, null);
        // The local server is started through its service with flags 0 and start id 1, and
        // destroyed in the finally block together with the helper.
        ServiceController<WebService> web = Robolectric.buildService(WebService.class).create().startCommand(0, 1);
        try {
            String address = "127.0.0.1:" + helper.port();
            Device.makeMovie(address, new File(computer, "Holiday.mp4"));
            // The redirect handler forwards to this helper address, which the assertion below
            // depends on.
            remote_main.g_szMyAddress = address;
            Device.waitFor("the local server", () -> WebServer.mWebServerRunning);

            // A path under /redirect/ must return exactly the body the helper gives for the same
            // path without the prefix.
            String proxied = Device.get("http://localhost:54340/redirect/Holiday/stream.m3u8");
            assertEquals(Device.get("http://" + address + "/Holiday/stream.m3u8"), proxied);
            assertEquals(40000, RedirectCommandHandler.mTotalLength);
            // A piece the helper never produced comes back as an empty body, not as the helper's
            // error answer.
            assertEquals("", Device.get("http://localhost:54340/redirect/Holiday/stream-99.ts"));
        } finally {
            web.destroy();
            helper.stop();
        }
    }

    @Test
    public void theOwnServerModePlaysAgainWhenTheScreenComesBack() {
        String path = "http://localhost:54340/Holiday/stream.m3u8";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(600000, 0));
        VideoStreamActivity.mMovieId = null;
        VideoStreamActivity.mVideoMode = 1;
        // The server starts before the activity, and the wait below holds until its running flag
        // is set.
        ServiceController<WebService> web = Robolectric.buildService(WebService.class).create().startCommand(0, 1);
        try {
            Device.waitFor("the local server", () -> WebServer.mWebServerRunning);
            ActivityController<VideoStreamActivity> controller = Robolectric.buildActivity(VideoStreamActivity.class,
                    new Intent(context, VideoStreamActivity.class).putExtra("path", path)).setup();
            Device.startedService(WebService.class);
            MyVideoView video = controller.get().findViewById(R.id.videoView);
            Device.waitFor("the video", video::isPlaying);

            controller.pause();
            // as the system does, a server the screen asked to stop is stopped
            if (shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null) web.destroy();
            controller.resume();
            // Waiting also ends on an alert, so a failed restart fails the assertion instead of
            // timing out.
            Device.waitFor("the video again or an alert", () -> video.isPlaying() || ShadowAlertDialog.getLatestAlertDialog() != null);
            assertTrue(video.isPlaying());
        } finally {
            web.destroy();
        }
    }
}
