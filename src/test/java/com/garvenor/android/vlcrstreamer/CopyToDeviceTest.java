/*
 * Tests copying a movie made by a local helper server to the device, and the Movies on device
 * section, with storage mounted. Setup has the helper's create2 command make a movie with set High
 * from Holiday.mp4, then waits for it in the remote's movies list. Tests read the downloads
 * database directly. They start MoviesDownloadService by hand from the intent that remote_main
 * sent, and tearDown destroys it along with the helper.
 */
package com.garvenor.android.vlcrstreamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;

import com.garvenor.android.vlcrstreamer.activities.VideoActivitySupport;
import com.garvenor.android.vlcrstreamer.utils.Prefsx;

import helper.Helper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Copy to device and movies on device, against the helper stand-in on a port of its own. */
@RunWith(AppTestRunner.class)
public class CopyToDeviceTest {
    private Helper helper;
    private File folder;
    private String address;
    private remote_main remote;
    private ListView movies;
    private ServiceController<MoviesDownloadService> downloads;

    @Before
    public void setUp() throws Exception {
        Device.connectWifi();
        Device.mountStorage();
        Device.provideBackgroundService();
        folder = Device.computerFolder();
        helper = Device.startHelper(folder, null);
        address = "127.0.0.1:" + helper.port();
        // The file parameter is the URI-encoded full path of the source file.
        Device.get("http://" + address + "/secure?command=create2&set=High&clientid=c1&file="
                + Uri.encode(new File(folder, "Holiday.mp4").getPath()));
        remote = Device.openRemote("Desk", address).get();
        movies = Device.list(remote, R.id.MoviesList);
        Device.waitFor("the movie", () -> Device.rows(movies).contains("Holiday"));
    }

    @After
    public void tearDown() {
        // downloads is set only by the tests that start the copy service.
        if (downloads != null) downloads.destroy();
        helper.stop();
    }

    /** Each download row: name=status, as DownloadedMoviesDB holds it. */
    static List<String> downloadRows() {
        DownloadedMoviesDB db = new DownloadedMoviesDB(RuntimeEnvironment.getApplication());
        db.open();
        List<String> rows = new ArrayList<>();
        Cursor cursor = db.fetchAllDownloads();
        while (cursor.moveToNext()) rows.add(cursor.getString(1) + "=" + cursor.getString(2));
        cursor.close();
        db.close();
        return rows;
    }

    /** The rows under "Movies on device". */
    static List<String> deviceRows(ListView list) {
        List<String> rows = Device.rows(list);
        int header = rows.indexOf("Movies on device");
        // Returns every row after the header. With no header the section is absent, so the result
        // is empty.
        return header < 0 ? List.of() : rows.subList(header + 1, rows.size());
    }

    /** The download row as the service reads it, with its first error moved a minute back. */
    static void firstErrorAMinuteAgo() throws Exception {
        DownloadedMoviesDB db = new DownloadedMoviesDB(RuntimeEnvironment.getApplication());
        db.open();
        Cursor cursor = db.fetchAllDownloads();
        cursor.moveToFirst();
        // The row is rebuilt from columns 0 to 4, so updateDownload writes it back unchanged
        // except for lastError.
        sMoviesListEntry rec = new sMoviesListEntry();
        rec.type = Integer.parseInt(cursor.getString(0));
        rec.name = cursor.getString(1);
        rec.status = cursor.getString(2);
        rec.params = new org.json.JSONObject(cursor.getString(3));
        rec.localPath = cursor.getString(4);
        // Moving the time back 61 s makes the first error just over a minute old, which the test
        // then expects the screen to flag.
        rec.lastError = new java.util.Date(System.currentTimeMillis() - 61000);
        // Column 6 is used as the row id for the update.
        db.updateDownload(cursor.getLong(6), rec, null);
        cursor.close();
        db.close();
    }

    /** A column of the first download row (4 the local folder, 8 the first error's time). */
    static String firstDownload(int column) {
        DownloadedMoviesDB db = new DownloadedMoviesDB(RuntimeEnvironment.getApplication());
        db.open();
        Cursor cursor = db.fetchAllDownloads();
        cursor.moveToFirst();
        // A null column reads as the empty string, which lastError turns into 0.
        String value = cursor.isNull(column) ? "" : cursor.getString(column);
        cursor.close();
        db.close();
        return value;
    }

    static long lastError() {
        String stamp = firstDownload(8);
        // Column 8 holds the error time as a long, and 0 means no error has been stamped yet.
        return stamp.isEmpty() ? 0 : Long.parseLong(stamp);
    }

    static String localPath() {
        return firstDownload(4);
    }

    /** Copy to device from the movie menu; the service that remote_main starts is created. */
    private void copyFromMenu() {
        copyFromMenu("Holiday");
    }

    private void copyFromMenu(String movie) {
        // Opens the movie's menu, picks Copy to device and feeds the menu's result back to the
        // remote, which must queue exactly one row.
        movie_details_menu menu = Device.openMovieMenu(remote, movie);
        Device.clickRow(Device.list(menu, R.id.menuList), "Copy to device");
        shadowOf(remote).receiveResult(new Intent(remote, movie_details_menu.class), shadowOf(menu).getResultCode(), null);
        assertEquals(List.of(movie + "=queued"), downloadRows());
        // The service is built from the intent that was started and is only created here, so its
        // work begins under the test's control.
        downloads = Robolectric.buildService(MoviesDownloadService.class, Device.startedService(MoviesDownloadService.class)).create();
    }

    @Test
    public void copyFetchesPlaylistAndSegmentsUntilComplete() {
        copyFromMenu();
        // The progress text is downloading - followed by a time that starts with 00:, and it must
        // be seen before the row turns complete.
        Device.waitFor("the progress", () -> downloadRows().get(0).startsWith("Holiday=downloading - 00:"));
        Device.waitFor("the copy complete", () -> downloadRows().equals(List.of("Holiday=complete")));

        File copy = new File(localPath());
        // The copy lands in a folder named after the movie, inside the download folder from the
        // prefs.
        assertEquals(new File(new Prefsx(remote).getDownloadFolder(), "Holiday"), copy);
        assertTrue(new File(copy, "stream.m3u8").exists());
        // Exactly segments 1 to 4 exist, each with some content, and there is no segment 5.
        for (int n = 1; n <= 4; n++) assertTrue(new File(copy, "stream-" + n + ".ts").length() > 0);
        assertFalse(new File(copy, "stream-5.ts").exists());
        Device.waitFor("the row on the device", () -> deviceRows(movies).equals(List.of("Holiday")));
    }

    @Test
    public void copyToDeviceFromTheCreateScreenIsQueuedUntilTheMovieIsReady() {
        create_movie_screen screen = Device.openCreateScreen(remote, "Films", "Trip.mkv");
        // The button shows the queued tip dialog. Confirming it and idling the looper lets the
        // screen finish.
        screen.findViewById(R.id.btnCopyToDevice).performClick();
        androidx.appcompat.app.AlertDialog queued = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.movie_queued_tip), ((android.widget.TextView) queued.findViewById(android.R.id.message)).getText().toString());
        queued.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // The screen's result goes back to the remote as if it came from remote_browse.
        shadowOf(remote).receiveResult(new Intent(remote, remote_browse.class), shadowOf(screen).getResultCode(), null);

        Device.waitFor("the queued copy", () -> downloadRows().equals(List.of("Trip=queued")));
        downloads = Robolectric.buildService(MoviesDownloadService.class, Device.startedService(MoviesDownloadService.class)).create();
        Device.waitFor("the copy complete", () -> downloadRows().equals(List.of("Trip=complete")));
        assertTrue(new File(localPath(), "stream-4.ts").exists());
        // The queued copy also lands directly inside the download folder.
        assertEquals(new File(new Prefsx(remote).getDownloadFolder()), new File(localPath()).getParentFile());
    }

    @Test
    public void helperGoneFlagsTheCopyAfterAMinuteAndATapRetries() throws Exception {
        // a long movie, still being made while it is copied, so the helper goes away mid-copy
        java.nio.file.Files.write(new File(folder, "Long.mp4").toPath(), new byte[64 * 32 * 1024]);
        // Long.mp4 is 2 MiB of zeros, 64 times 32 KiB.
        Device.get("http://" + address + "/secure?command=create2&set=High&clientid=c2&file="
                + Uri.encode(new File(folder, "Long.mp4").getPath()));
        Device.waitFor("the long movie", () -> Device.rows(movies).contains("Long"));
        copyFromMenu("Long");
        Device.waitFor("the copy going", () -> downloadRows().get(0).startsWith("Long=downloading - "));
        // Stopping the helper mid-copy makes the next fetch fail, which stamps the first error.
        helper.stop();
        Device.waitFor("the first error stamped", () -> lastError() != 0);
        // Within the first minute after the error, the row keeps its downloading text.
        Device.waitFor("the row still copying", () -> deviceRows(movies).size() == 1
                && deviceRows(movies).get(0).startsWith("Long | downloading - "));

        // Ageing the first error past a minute turns the row into the error label.
        firstErrorAMinuteAgo();
        String flagged = "Long | " + remote.getString(R.string.error_downloading);
        Device.waitFor("the row flagged", () -> deviceRows(movies).equals(List.of(flagged)));

        ListView list = movies;
        // The header's position is passed so that the Long row under Movies on device is found,
        // not the one in the movies list above it.
        int row = Device.position(list, "Long", Device.position(list, "Movies on device"));
        // Clicking the flagged row retries, so its status goes back to downloading.
        list.performItemClick(null, row, row);
        assertTrue(deviceRows(movies).get(0).startsWith("Long | downloading - "));
    }

    @Test
    public void longPressDeletesTheLocalCopy() {
        copyFromMenu();
        Device.waitFor("the copy complete", () -> downloadRows().equals(List.of("Holiday=complete")));
        File copy = new File(localPath());
        Device.waitFor("the row on the device", () -> deviceRows(movies).equals(List.of("Holiday")));

        int row = Device.position(movies, "Holiday", Device.position(movies, "Movies on device"));
        // The long-click listener is called directly. Confirming the dialog removes both the
        // database row and the copied folder.
        movies.getOnItemLongClickListener().onItemLongClick(movies, null, row, row);
        Device.clickDialogButton(AlertDialog.BUTTON_POSITIVE);

        Device.waitFor("the copy deleted", () -> downloadRows().isEmpty());
        assertFalse(copy.exists());
    }

    @Test
    public void moviesOnDeviceRowOpensTheLocalCopiesAndPlaysThemThroughTheLocalServer() throws Exception {
        copyFromMenu();
        Device.waitFor("the copy complete", () -> downloadRows().equals(List.of("Holiday=complete")));
        main activity = Device.launchMain();
        assertTrue(Device.mainRows(activity).contains("Movies on device"));

        ListView mainList = Device.list(activity, R.id.MainList);
        // A row named Movies on device is looked for after the first one. Clicking it opens
        // remote_main with an empty address for the local copies.
        int row = Device.position(mainList, "Movies on device", Device.position(mainList, "Movies on device") + 1);
        mainList.performItemClick(null, row, row);
        remote_main local = Device.startedActivity(activity, remote_main.class);
        assertEquals("", remote_main.g_szMyAddress);
        ListView list = Device.list(local, R.id.MoviesList);
        Device.waitFor("the local copy", () -> deviceRows(list).equals(List.of("Holiday")));

        Device.clickRow(list, "Holiday");
        Intent play = shadowOf(local).getNextStartedActivity();
        assertEquals(VideoActivitySupport.class.getName(), play.getComponent().getClassName());
        // The player gets the path of the copy's local playlist.
        assertEquals(localPath() + "/stream.m3u8", play.getStringExtra("path"));

        VideoActivitySupport player = Robolectric.buildActivity(VideoActivitySupport.class, play).setup().get();
        ServiceController<WebService> webService = Robolectric.buildService(WebService.class,
                Device.startedService(WebService.class)).create().startCommand(0, 1);
        try {
            Device.waitFor("the local server", () -> WebServer.mWebServerRunning);
            // Fetching the player's path must return the playlist file's content as text.
            assertEquals(new String(java.nio.file.Files.readAllBytes(new File(localPath(), "stream.m3u8").toPath())),
                    Device.get(player.getPath()));

            File spaced = new File(localPath() + " again"); // a copy whose name holds a space
            spaced.mkdirs();
            java.nio.file.Files.writeString(new File(spaced, "stream.m3u8").toPath(), "#EXTM3U\n");
            // A path containing a space must still be served.
            VideoActivitySupport second = Robolectric.buildActivity(VideoActivitySupport.class,
                    new Intent(play).putExtra("path", spaced + "/stream.m3u8")).setup().get();
            assertEquals("#EXTM3U\n", Device.get(second.getPath()));
        } finally {
            // The player and the service are torn down even when an assertion fails.
            player.finish();
            webService.destroy();
        }
    }
}
