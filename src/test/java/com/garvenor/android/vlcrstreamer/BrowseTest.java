/*
 * Drives the remote's browse screen against a local helper server over the folder from
 * Device.computerFolder. It checks the rows listed after clicks on folders, up, drives, home and
 * favourites. Each test starts from the remote's browse button with the folder listing Up.., Films
 * and Holiday.mp4, and the server is stopped afterwards.
 */
package com.garvenor.android.vlcrstreamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import helper.Helper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/** Browsing the computer's files and favourite folders, against the helper stand-in. */
@RunWith(AppTestRunner.class)
public class BrowseTest {
    private Helper helper;
    private File folder;
    private remote_browse browse;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        Device.connectWifi();
        Device.provideBackgroundService();
        folder = Device.computerFolder();
        helper = Device.startHelper(folder, null);
        // The remote is opened for a computer named Desk at the helper's port on the loopback
        // host.
        remote_main remote = Device.openRemote("Desk", "127.0.0.1:" + helper.port()).get();
        remote.findViewById(R.id.btnBrowse).performClick();
        browse = Device.startedActivity(remote, remote_browse.class);
        list = Device.list(browse, R.id.PlaylistList);
        showsFolder(folder.getPath(), "Up..", "Films", "Holiday.mp4");
    }

    @After
    public void tearDown() {
        helper.stop();
    }

    private void showsFolder(String path, String... rows) {
        // Waits until the rows equal exactly these, in this order, then checks the folder path
        // shown above the list.
        Device.waitFor(path + " listed", () -> Device.rows(list).equals(List.of(rows)));
        assertEquals(path, ((TextView) browse.findViewById(R.id.textFolder)).getText().toString());
    }

    @Test
    public void browseHomeFoldersUpDrivesAndMissingFolder() {
        Device.clickRow(list, "Films");
        showsFolder(new File(folder, "Films").getPath(), "Up..", "Trip.mkv");

        browse.findViewById(R.id.btnUpDir).performClick();
        showsFolder(folder.getPath(), "Up..", "Films", "Holiday.mp4");

        browse.findViewById(R.id.btnDrive).performClick();
        // Only the first filesystem root must be among the rows, since the drive list depends on
        // the machine running the test.
        Device.waitFor("the drives", () -> Device.rows(list).contains(File.listRoots()[0].getPath()));

        browse.findViewById(R.id.btnHome).performClick();
        showsFolder(folder.getPath(), "Up..", "Films", "Holiday.mp4");

        Device.clickRow(list, "Films");
        showsFolder(new File(folder, "Films").getPath(), "Up..", "Trip.mkv");
        // Deleting Films while it is shown makes the next listing fall back to home with a toast.
        new File(folder, "Films/Trip.mkv").delete();
        new File(folder, "Films").delete();
        showsFolder(folder.getPath(), "Up..", "Holiday.mp4");
        assertEquals(browse.getString(R.string.dir_dont_exist_going_to_home), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void browseKeepsFoldersVideosAndDiscImagesAndOffersADvd() throws Exception {
        File disc = new File(folder, "Disc");
        new File(disc, "VIDEO_TS").mkdirs();
        // Files of several types, one with an uppercase extension, show which ones the list keeps.
        for (String name : new String[] {"image.iso", "song.mp3", "photo.jpg", "list.m3u", "clip.MKV"}) {
            java.nio.file.Files.writeString(new File(disc, name).toPath(), name);
        }
        Device.waitFor("the new folder", () -> Device.rows(list).contains("Disc"));
        Device.clickRow(list, "Disc");
        // Expected: the VIDEO_TS folder adds a Play DVD row, clip.MKV is kept despite the case of
        // its extension, and the mp3, jpg and m3u files are left out.
        showsFolder(disc.getPath(), "Up..", "Play DVD", "VIDEO_TS", "clip.MKV", "image.iso");
    }

    @Test
    public void aFolderTheComputerTypesDirectoryOpensLikeOneTypedDir() {
        // as a computer that names its folders "directory" lists them
        browse.mBrowseListItems.stream().filter(entry -> entry.name.equals("Films")).findFirst().get().type = "directory";
        Device.clickRow(list, "Films");
        showsFolder(new File(folder, "Films").getPath(), "Up..", "Trip.mkv");
    }

    @Test
    public void favouriteFolderIsAddedPickedAndDeleted() {
        Device.clickRow(list, "Films");
        showsFolder(new File(folder, "Films").getPath(), "Up..", "Trip.mkv");

        // Set default opens the favourites screen, and clicking its first row adds the current
        // folder.
        browse.findViewById(R.id.btnSetDefault).performClick();
        remote_favorites favourites = Device.startedActivity(browse, remote_favorites.class);
        ListView favList = Device.list(favourites, R.id.PlaylistList);
        favList.performItemClick(favList.getChildAt(0), 0, 0);
        // The rows after the first are the saved favourites, so Films is the only one.
        assertEquals(List.of("Films"), Device.rows(favList).subList(1, Device.rows(favList).size()));

        browse.findViewById(R.id.btnHome).performClick();
        showsFolder(folder.getPath(), "Up..", "Films", "Holiday.mp4");

        // A tap near the left edge picks the favourite. The screen finishes, and its result,
        // passed back to browse, opens Films.
        tap(favList, Device.shownRow(favList, "Films"), 10);
        assertTrue(favourites.isFinishing());
        shadowOf(browse).receiveResult(new Intent(browse, remote_favorites.class), shadowOf(favourites).getResultCode(), null);
        showsFolder(new File(folder, "Films").getPath(), "Up..", "Trip.mkv");

        View row = Device.shownRow(favList, "Films");
        // A tap 5 px from the right edge deletes the favourite instead, which leaves only the
        // first row.
        tap(favList, row, row.getWidth() - 5);
        assertEquals(1, Device.rows(favList).size());
    }

    /** A tap at x on a shown row: the list reads where the finger left, then gets the click. */
    private static void tap(ListView favList, View row, int x) {
        favList.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, row.getTop() + 1, 0));
        // The row's index among the list's children plus the first visible position gives its
        // adapter position.
        int position = favList.indexOfChild(row) + favList.getFirstVisiblePosition();
        favList.performItemClick(row, position, position);
    }
}
