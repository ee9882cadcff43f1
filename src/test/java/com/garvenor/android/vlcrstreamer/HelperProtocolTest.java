/*
 * Tests run Command.SendCommandWithAuth against a helper started with a password. They check
 * Digest login with saved passwords and ETag polling of the movie list. They also check how
 * sMoviesListEntry.GetDetails turns a status and its params into display text. Results are read
 * from CommandResult's HttpCode, response and etag fields.
 */
package com.garvenor.android.vlcrstreamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import helper.Helper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

/** The rules the remote jobs rest on: Digest login, ETag polling and the movie status texts. */
@RunWith(AppTestRunner.class)
public class HelperProtocolTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private Helper helper;
    private String address;

    @Before
    public void setUp() throws Exception {
        Device.connectWifi();
        helper = Device.startHelper(Device.computerFolder(), "secret");
        address = "127.0.0.1:" + helper.port();
    }

    @After
    public void tearDown() {
        helper.stop();
    }

    /**
     * Sends the secure movies command to the helper's base address with a fresh AtomicBoolean; a
     * null etag asks for the full list, a known one allows a not-modified answer.
     */
    private CommandResult movies(String etag) {
        return Command.SendCommandWithAuth(context, main.baseAddress(address) + "secure?command=movies",
                address, null, true, new AtomicBoolean(), etag);
    }

    @Test
    public void digestAnswerUsesTheSavedPasswordsMd5() {
        // No password is saved yet, so the Digest login fails.
        assertEquals(HttpURLConnection.HTTP_UNAUTHORIZED, movies(null).HttpCode);

        main.SavePassword(context, address, "wrong");
        assertEquals(HttpURLConnection.HTTP_UNAUTHORIZED, movies(null).HttpCode);

        main.SavePassword(context, address, "secret");
        CommandResult result = movies(null);
        assertEquals(HttpURLConnection.HTTP_OK, result.HttpCode);
        assertEquals("{\"movies\":[]}", result.response);

        // ResetAllPasswords clears every saved password; GetPassword then gives an empty string,
        // not null.
        main.ResetAllPasswords(context);
        assertEquals("", Command.GetPassword(context, address));
    }

    @Test
    public void etagGivesNotModifiedUntilTheListChanges() throws Exception {
        main.SavePassword(context, address, "secret");
        CommandResult first = movies(null);
        assertNotNull(first.etag);

        // Sending back the first ETag gets 304 with a null response body.
        CommandResult same = movies(first.etag);
        assertEquals(HttpURLConnection.HTTP_NOT_MODIFIED, same.HttpCode);
        assertNull(same.response);

        // The create2 request only changes the helper's list; its own result is not checked.
        Command.SendCommandWithAuth(context, main.baseAddress(address) + "secure?command=create2&file=/nowhere/x.mp4",
                address, null, true, new AtomicBoolean(), null);
        CommandResult changed = movies(first.etag);
        assertEquals(HttpURLConnection.HTTP_OK, changed.HttpCode);
        assertTrue(!first.etag.equals(changed.etag));
    }

    private String details(String status, String dateOffsetMinutes) throws Exception {
        sMoviesListEntry entry = new sMoviesListEntry();
        entry.name = "Holiday";
        entry.status = status;
        // The date is now minus the offset, in the helper's date format; e.g. offset "3" is 180000
        // ms earlier.
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z")
                .format(new Date(System.currentTimeMillis() - Long.parseLong(dateOffsetMinutes) * 60000));
        entry.params = new JSONObject().put("set", "High resolution").put("seglen", "10").put("date", date);
        return entry.GetDetails(context);
    }

    @Test
    public void statusTexts() throws Exception {
        // A complete movie shows its set name from params.
        assertEquals("High resolution", details("complete", "0"));
        assertEquals("queued", details("queued", "0"));
        assertEquals("processing", details("segments-0", "0"));
        // segments-9 with seglen 10 is 9 × 10 = 90 seconds, shown as 01:30.
        assertEquals("ready to play (up to 01:30)", details("segments-9", "0"));
        // "not processed" reads as processing one minute after the date, and as the
        // could-not-process message three minutes after it.
        assertEquals("processing", details("not processed", "1"));
        assertEquals(context.getString(R.string.vlc_could_not_process), details("not processed", "3"));
        assertEquals("downloading - 00:40", details("downloading - 00:40", "0"));
    }
}
