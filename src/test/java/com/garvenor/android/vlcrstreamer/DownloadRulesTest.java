/*
 * Tests check the download rules against files on the app's storage under Robolectric. One resumes
 * a half-finished segmented copy through MoviesDownloadService, one lists a stream folder as a
 * movie on device, and one has FolderCommandHandler serve files from the download area. setUp
 * connects Wi-Fi, mounts storage, provides the background service and creates the download folder
 * named by Prefsx, which each test writes its copy into.
 */
package com.garvenor.android.vlcrstreamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.widget.ListView;

import com.garvenor.android.vlcrstreamer.utils.Prefsx;

import helper.Helper;

import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.protocol.BasicHttpContext;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The rules the copies rest on: segment order, the playlist's end, the folder scan, the local server. */
@RunWith(AppTestRunner.class)
public class DownloadRulesTest {
    /**
     * Download folder from Prefsx; created in setUp so tests can write copies straight into it.
     */
    private File downloads;

    @Before
    public void setUp() {
        Device.connectWifi();
        Device.mountStorage();
        Device.provideBackgroundService();
        downloads = new File(new Prefsx(RuntimeEnvironment.getApplication()).getDownloadFolder());
        downloads.mkdirs();
    }

    /**
     * Builds an HLS playlist of 10-second pieces, e.g. playlist(2, false) gives "#EXTM3U", then
     * "#EXTINF:10," and "stream-1.ts", then the same for stream-2.ts; ended adds "#EXT-X-ENDLIST".
     */
    private static String playlist(int segments, boolean ended) {
        StringBuilder text = new StringBuilder("#EXTM3U\n");
        for (int n = 1; n <= segments; n++) text.append("#EXTINF:10,\nstream-").append(n).append(".ts\n");
        return text.append(ended ? "#EXT-X-ENDLIST\n" : "").toString();
    }

    @Test
    public void serviceFetchesTheFirstMissingSegmentAndEndsOnlyAtEndList() throws Exception {
        File computer = Device.computerFolder();
        Helper helper = Device.startHelper(computer, null);
        String address = "127.0.0.1:" + helper.port();
        try {
            Device.makeMovie(address, new File(computer, "Holiday.mp4"));
            // a copy begun earlier: the playlist as it was then (3 pieces, not ended), pieces 1 and 3 here
            File copy = new File(downloads, "Holiday");
            copy.mkdirs();
            Files.writeString(new File(copy, "stream.m3u8").toPath(), playlist(3, false));
            Files.writeString(new File(copy, "stream-1.ts").toPath(), "1");
            Files.writeString(new File(copy, "stream-3.ts").toPath(), "3");
            sMoviesListEntry rec = new sMoviesListEntry();
            rec.type = remote_main.DOWNLOADED_MOVIE_ITEM;
            rec.name = "Holiday";
            // The saved status counts one 10-second piece, matching the single leading piece on
            // disk.
            rec.status = "downloading - 00:10";
            rec.params = new JSONObject().put("name", "Holiday");
            rec.localPath = copy.getPath();
            DownloadedMoviesDB db = new DownloadedMoviesDB(RuntimeEnvironment.getApplication());
            db.open();
            // The record is tied to the helper's address so the service knows where to fetch
            // missing pieces.
            db.createDownload(rec, address);
            db.close();

            // Gives remote_main the computer name and address before the service is created.
            remote_main.RemoteMainInitValues(Device.launchMain(), "Desk", address, new HashMap<>());
            Robolectric.buildService(MoviesDownloadService.class).create();
            List<String> seen = new ArrayList<>();
            // seen keeps each distinct status in the order observed, dropping repeats, so the
            // checks below can test the order of progress.
            Device.waitFor("the copy complete", () -> {
                String status = CopyToDeviceTest.downloadRows().get(0);
                if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(status)) seen.add(status);
                return status.equals("Holiday=complete");
            });

            // piece 2 is fetched first, piece 3 (already here) never, piece 4 once the playlist is fetched again
            assertTrue(seen.toString(), seen.contains("Holiday=downloading - 00:20") && !seen.contains("Holiday=downloading - 00:30"));
            assertTrue(seen.toString(), seen.indexOf("Holiday=downloading - 00:20") < seen.indexOf("Holiday=complete"));
            // The VERSION, TARGETDURATION and MEDIA-SEQUENCE lines are stripped before comparing,
            // so only the pieces and the end mark must equal a four-piece ended playlist.
            assertEquals(playlist(4, true), Files.readString(new File(copy, "stream.m3u8").toPath()).replaceAll("#EXT-X-(VERSION|TARGETDURATION|MEDIA-SEQUENCE).*\n", ""));
            // Piece 3 still holds its original text, so it was not fetched again.
            assertEquals("3", Files.readString(new File(copy, "stream-3.ts").toPath()));
        } finally {
            helper.stop();
        }
    }

    @Test
    public void aStreamFolderInTheDownloadFolderIsAMovieOnDevice() throws Exception {
        File copy = new File(downloads, "Trip");
        copy.mkdirs();
        Files.writeString(new File(copy, "stream.m3u8").toPath(), playlist(1, true));
        // params.txt holds JSON settings next to the playlist.
        Files.writeString(new File(copy, "params.txt").toPath(), "{\"set\":\"Low\"}");

        main activity = Device.launchMain();
        assertTrue(Device.mainRows(activity).contains("Movies on device"));

        // The movies_on_device title with an empty address opens remote_main on the local copies.
        remote_main.RemoteMainInitValues(activity, activity.getString(R.string.movies_on_device), "", new HashMap<>());
        remote_main local = Robolectric.buildActivity(remote_main.class).setup().get();
        ListView list = Device.list(local, R.id.MoviesList);
        assertEquals(List.of("Trip"), CopyToDeviceTest.deviceRows(list));
    }

    /**
     * Calls FolderCommandHandler directly on a GET request and a fresh 200 response, with no
     * socket involved.
     */
    private static BasicHttpResponse serve(String uri) throws Exception {
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        new FolderCommandHandler(RuntimeEnvironment.getApplication())
                .handle(new BasicHttpRequest("GET", uri), response, new BasicHttpContext());
        return response;
    }

    @Test
    public void localServerAnswersFilesInStorageOnly() throws Exception {
        File copy = new File(downloads, "Trip");
        copy.mkdirs();
        Files.writeString(new File(copy, "stream.m3u8").toPath(), playlist(1, true));
        // The handler takes paths relative to the SD card root, so the root's prefix is cut from
        // the copy's path.
        String relative = copy.getPath().substring(main.getSDCardPath(RuntimeEnvironment.getApplication()).length());

        // Uri.encode leaves "/" unencoded, so the folder separators stay literal in the request
        // path.
        BasicHttpResponse playlist = serve(Uri.encode(relative + "/stream.m3u8", "/"));
        assertEquals("application/vnd.apple.mpegurl", playlist.getFirstHeader("Content-Type").getValue());
        // The playlist text is ASCII, so its character count equals the byte length served.
        assertEquals(playlist(1, true).length(), playlist.getEntity().getContentLength());

        // A missing piece and a path climbing out with ".." both leave the response without an
        // entity.
        assertNull(serve(relative + "/stream-9.ts").getEntity());
        assertNull(serve(relative + "/../../../../../../../etc/passwd").getEntity());
    }
}
