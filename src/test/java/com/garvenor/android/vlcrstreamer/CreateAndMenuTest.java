package com.garvenor.android.vlcrstreamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garvenor.android.vlcrstreamer.activities.VideoActivitySupport;

import helper.Helper;

import kankan.wheel.widget.WheelView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Making a movie and the movie menu, against the helper stand-in. */
@RunWith(AppTestRunner.class)
public class CreateAndMenuTest {
    /**
     * The helper server; it is stopped after every test.
     */
    private Helper helper;
    private File folder;
    private String address;
    private remote_main remote;
    private ListView movies;

    @Before
    public void setUp() throws Exception {
        // Order matters: the service must be provided before openRemote, because startMain creates
        // BackgroundService only when provideBackgroundService has set it up.
        Device.connectWifi();
        Device.provideBackgroundService();
        folder = Device.computerFolder();
        helper = Device.startHelper(folder, null);
        // startHelper passes port 0, so the helper picks a free port and port() reports the one it
        // bound.
        address = "127.0.0.1:" + helper.port();
        // openRemote saves the computer "Desk", launches main, taps its row and returns the
        // controller; get() gives the resumed activity.
        remote = Device.openRemote("Desk", address).get();
        movies = Device.list(remote, R.id.MoviesList);
    }

    @After
    public void tearDown() {
        helper.stop();
    }

    /**
     * Browses to Holiday.mp4 and waits until the subtitles badge shows, which marks the helper's
     * track answer as arrived. The folder holds Holiday.en.srt, so the badge later reads "1".
     */
    private create_movie_screen pickMovieFile() {
        create_movie_screen screen = Device.openCreateScreen(remote, "Holiday.mp4");
        Device.waitFor("the tracks", () -> ((TextView) screen.findViewById(R.id.badgeSubtitles)).getVisibility() == View.VISIBLE);
        return screen;
    }

    /**
     * Sets a wheel by item index, not by value; the values each index yields are read off the
     * asserted commands, e.g. VB index 3 gives vb=2500.
     */
    private static void wheel(create_movie_screen screen, int id, int item) {
        ((WheelView) screen.findViewById(id)).setCurrentItem(item);
    }

    @Test
    public void watchSendsCreate2AndPlaysTheNewMovieWhenReady() throws Exception {
        create_movie_screen screen = pickMovieFile();
        assertEquals("1", ((TextView) screen.findViewById(R.id.badgeSubtitles)).getText().toString());

        // In advanced mode, width index 1, VB index 1 and AB index 3 should reach the helper as
        // width 640, vb 600 and ab 200, which is checked below.
        screen.findViewById(R.id.btnSelectAdvanced).performClick();
        wheel(screen, R.id.wheelWidth, 1);
        wheel(screen, R.id.wheelVB, 1);
        wheel(screen, R.id.wheelAB, 3);
        screen.findViewById(R.id.btnSelectSubtitles).performClick();
        wheel(screen, R.id.wheelSubtitles, 2);
        screen.findViewById(R.id.btnWatch).performClick();
        // Watch finishes the create screen with a result code, which is fed to remote_main next.
        assertTrue(screen.isFinishing());

        // the browse screen passes the result on to remote_main, which sends create2
        shadowOf(remote).receiveResult(new Intent(remote, remote_browse.class), shadowOf(screen).getResultCode(), null);

        Device.waitFor("the player for the new movie", () -> shadowOf(remote).peekNextStartedActivity() != null);
        Intent play = shadowOf(remote).getNextStartedActivity();
        assertEquals(VideoActivitySupport.class.getName(), play.getComponent().getClassName());
        // The stream path uses the file name without its extension, here Holiday.
        assertEquals("http://" + address + "/Holiday/stream.m3u8?finish=1&integer=1", play.getStringExtra("path"));
        String listed = Device.get("http://" + address + "/secure?command=movies");
        // The helper's listing reports each setting as a quoted string.
        assertTrue(listed, listed.contains("\"width\":\"640\"") && listed.contains("\"vb\":\"600\"") && listed.contains("\"ab\":\"200\""));
    }

    @Test
    public void tracksAreAskedForAgainWhenTheScreenComesBackBeforeTheyCame() {
        remote.findViewById(R.id.btnBrowse).performClick();
        remote_browse browse = Device.startedActivity(remote, remote_browse.class);
        ListView files = Device.list(browse, R.id.PlaylistList);
        Device.waitFor("the movie file", () -> Device.rows(files).contains("Holiday.mp4"));
        File movie = new File(folder, "Holiday.mp4");
        File away = new File(folder, "away.mp4");
        // Renaming the file away keeps the helper from answering the first track request.
        assertTrue(movie.renameTo(away)); // while the file is away, no answer about its tracks comes
        Device.clickRow(files, "Holiday.mp4");
        // A controller is taken, rather than the activity, so the test can pause and resume the
        // screen.
        ActivityController<create_movie_screen> screen = Device.startedController(browse, create_movie_screen.class);
        screen.pause();
        // The file comes back only while the screen is paused, so the badge can appear only if
        // resuming asks for the tracks again.
        assertTrue(away.renameTo(movie));
        screen.resume();
        Device.waitFor("the tracks", () -> ((TextView) screen.get().findViewById(R.id.badgeSubtitles)).getVisibility() == View.VISIBLE);
        assertEquals("1", ((TextView) screen.get().findViewById(R.id.badgeSubtitles)).getText().toString());
    }

    @Test
    public void aQueuedCopyGettingReadyLeavesTheWatchedMovieToPlayWhenReady() throws Exception {
        // Reflection slows the helper's cutDelayMs to 3000 ms per piece, so the copy is still
        // running when Watch is pressed.
        java.lang.reflect.Field pieceDelay = Helper.class.getDeclaredField("cutDelayMs");
        pieceDelay.setAccessible(true);
        pieceDelay.setLong(helper, 3000); // slow pieces: the copy is still being made when Watch is asked for
        create_movie_screen copy = Device.openCreateScreen(remote, "Holiday.mp4");
        copy.findViewById(R.id.btnCopyToDevice).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the posted work from the dialog click run before the copy screen's result code is
        // read.
        ShadowLooper.idleMainLooper();
        shadowOf(remote).receiveResult(new Intent(remote, remote_browse.class), shadowOf(copy).getResultCode(), null);

        // Taps the Films folder first, then Trip.mkv inside it.
        create_movie_screen watch = Device.openCreateScreen(remote, "Films", "Trip.mkv");
        watch.findViewById(R.id.btnWatch).performClick();
        shadowOf(remote).receiveResult(new Intent(remote, remote_browse.class), shadowOf(watch).getResultCode(), null);
        Device.waitFor("the player for the watched movie", () -> shadowOf(remote).peekNextStartedActivity() != null);
        // The player must open the watched Trip, not the queued Holiday copy.
        assertEquals("http://" + address + "/Trip/stream.m3u8?finish=1&integer=1", shadowOf(remote).getNextStartedActivity().getStringExtra("path"));
    }

    @Test
    public void createCommandCarriesEachWheelModesValues() {
        create_movie_screen screen = pickMovieFile();
        // Normal wheel index 0 gives keyframe 45, vb 200, ab 40 and width 480 with
        // usehelpersettings=1. The one subtitle file adds subtitles=1.
        wheel(screen, R.id.wheelNormal, 0);
        // SaveWheels is called after each wheel change before composing the command.
        screen.SaveWheels();
        String normal = screen.ComposeCreateCommand();
        assertTrue(normal, normal.contains("&keyframe=45&good=") && normal.contains("&vb=200&")
                && normal.contains("&ab=40&width=480&usehelpersettings=1") && normal.endsWith("&subtitles=1"));

        screen.findViewById(R.id.btnSelectAdvanced).performClick();
        wheel(screen, R.id.wheelWidth, 4);
        wheel(screen, R.id.wheelVB, 3);
        wheel(screen, R.id.wheelAB, 3);
        screen.SaveWheels();
        String advanced = screen.ComposeCreateCommand();
        // Advanced mode drops good= and uses keyframe 90. Width index 4 yields width=0.
        assertTrue(advanced, advanced.contains("&keyframe=90&type=") && !advanced.contains("&good=")
                && advanced.contains("&vb=2500&") && advanced.contains("&ab=200&width=0&"));

        screen.findViewById(R.id.btnSelectSubtitles).performClick();
        wheel(screen, R.id.wheelSubtitles, 0);
        screen.SaveWheels();
        assertTrue(screen.ComposeCreateCommand().endsWith("&subtitles=0"));
        wheel(screen, R.id.wheelSubtitles, 2);
        screen.SaveWheels();
        // Subtitle index 0 turns subtitles off; index 2 adds subtitletrack=2.
        assertTrue(screen.ComposeCreateCommand().endsWith("&subtitles=1&subtitletrack=2"));
        assertTrue("the advanced values stay while picking subtitles", screen.ComposeCreateCommand().contains("&vb=2500&"));
    }

    private movie_details_menu openMenu(String movie) {
        // Opens the menu with a touch down and up on the movie's row.
        return Device.openMovieMenu(remote, movie);
    }

    private void choose(movie_details_menu menu, String option) {
        Device.clickRow(Device.list(menu, R.id.menuList), option);
        // An option that closes the menu has its result code handed to remote_main; options that
        // open a dialog leave the menu running.
        if (menu.isFinishing()) {
            shadowOf(remote).receiveResult(new Intent(remote, movie_details_menu.class), shadowOf(menu).getResultCode(), null);
        }
    }

    @Test
    public void movieMenuPlaysShowsSettingsRenamesAndDeletes() throws Exception {
        // Makes the movie straight through the helper as client c9, with set High, keyframe 90 and
        // vb 1800, to check they show in its settings.
        Device.get("http://" + address + "/secure?command=create2&set=High&keyframe=90&vb=1800&clientid=c9&file="
                + android.net.Uri.encode(new File(folder, "Holiday.mp4").getPath()));
        Device.waitFor("the movie", () -> Device.rows(movies).contains("Holiday"));

        choose(openMenu("Holiday"), "Play movie");
        Intent play = shadowOf(remote).getNextStartedActivity();
        assertEquals("http://" + address + "/Holiday/stream.m3u8?finish=1&integer=1", play.getStringExtra("path"));

        movie_details_menu menu = openMenu("Holiday");
        choose(menu, "See movie settings");
        movie_settings_display settings = Device.startedActivity(menu, movie_settings_display.class);
        ListView list = Device.list(settings, R.id.SettingsList);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Each settings row shows its label in R.id.title and its value in R.id.date, joined
            // here as "label=value".
            shown.add(((TextView) row.findViewById(R.id.title)).getText() + "=" + ((TextView) row.findViewById(R.id.date)).getText());
        }
        assertTrue(shown.toString(), shown.containsAll(List.of("Settings=High", "Keyframe=90", "Video bitrate=1800", "Server ID=1")));

        choose(openMenu("Holiday"), "Rename");
        AlertDialog rename = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(rename).getView()).setText("Beach");
        Device.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        Device.waitFor("the new name", () -> Device.rows(movies).contains("Beach"));

        choose(openMenu("Beach"), "Delete");
        Device.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // Delete opened a confirm dialog, so choose did not feed back a result; the test hands
        // remote_main result code 6 itself.
        shadowOf(remote).receiveResult(new Intent(remote, movie_details_menu.class), 6, null);
        // An empty list shows one placeholder row, with its two lines joined by " | ".
        Device.waitFor("the movie gone", () -> !Device.rows(movies).contains("Beach") && Device.rows(movies).contains("No movies yet | Tap Browse to get started"));
        // The helper's own listing confirms the movie is gone on the server too.
        assertFalse(Device.get("http://" + address + "/secure?command=movies").contains("Beach"));
    }
}
