/*
 * Tests remote_main against a Helper serving a temporary computer folder on the loopback address.
 * start readies Wi-Fi and the background service, creates the folder and helper, optionally with a
 * password, and returns the host:port that openRemote needs. makeMovie and tearDown both use the
 * helper, so start must be the first call in each test. The tests cover the password login and the
 * movie list's statuses, search and connection loss.
 */
package com.garvenor.android.vlcrstreamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import helper.Helper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** Login and the movie list, against the helper stand-in. */
@RunWith(AppTestRunner.class)
public class RemoteMoviesTest {
    private Helper helper;
    private File folder;

    private String start(String password) throws Exception {
        Device.connectWifi();
        Device.provideBackgroundService();
        folder = Device.computerFolder();
        helper = Device.startHelper(folder, password);
        return "127.0.0.1:" + helper.port();
    }

    @After
    public void tearDown() {
        helper.stop();
    }

    private void makeMovie(String file) throws Exception {
        // Asks the helper's create2 command to make a movie from the file under the folder, for
        // client c1; Uri.encode escapes the spaces, commas and slashes.
        Device.get("http://127.0.0.1:" + helper.port() + "/secure?command=create2&set="
                + Uri.encode("Width:480, Video:600, Audio:60") + "&clientid=c1&file=" + Uri.encode(new File(folder, file).getPath()));
    }

    @Test
    public void helperPasswordOpensLoginAndTheSavedPasswordLetsThePollPass() throws Exception {
        String address = start("secret");
        ActivityController<remote_main> controller = Device.openRemote("Desk", address);
        remote_main remote = controller.get();

        // A helper with a password makes the remote screen start the login screen.
        Device.waitFor("the login screen", () -> shadowOf(remote).peekNextStartedActivity() != null);
        login_screen login = Device.startedActivity(remote, login_screen.class);
        // Sending with the password field empty only shows the please-enter alert.
        login.findViewById(R.id.btnSend).performClick();
        assertEquals(login.getString(R.string.login_please_enter_password),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ((EditText) login.findViewById(R.id.EditPassword)).setText("secret");
        login.findViewById(R.id.btnSend).performClick();
        assertTrue(login.isFinishing());
        // Saved passwords are one JSON object in the passwords pref, keyed by helper address.
        assertEquals("secret", new JSONObject(Prefs.getStringPref(login, "passwords", "")).getString(address));

        // The login result is passed back to the remote screen, and pause then resume makes it
        // poll again; "No movies yet" shows that the poll got through with the saved password.
        shadowOf(remote).receiveResult(new Intent(remote, login_screen.class), shadowOf(login).getResultCode(), null);
        controller.pause().resume();
        ListView list = Device.list(remote, R.id.MoviesList);
        Device.waitFor("the movie list", () -> Device.rows(list).toString().contains("No movies yet"));
    }

    @Test
    public void movieListShowsStatusesFiltersAndLosesTheConnectionUntilTheHelperAnswersAgain() throws Exception {
        String address = start(null);
        makeMovie("Holiday.mp4");
        makeMovie("Films/Trip.mkv");
        remote_main remote = Device.openRemote("Desk", address).get();
        ListView list = Device.list(remote, R.id.MoviesList);

        // a complete movie is one line; one still being made shows how much is ready
        Device.waitFor("both movies complete", () -> Device.rows(list).containsAll(java.util.List.of("Holiday", "Trip")));
        // The list starts with a Movies header row above the movie rows.
        assertEquals("Movies", Device.rows(list).get(0));

        remote.findViewById(R.id.btnStartSearch).performClick();
        ((EditText) remote.findViewById(R.id.EditSearch)).setText("TRI");
        assertTrue(Device.rows(list).toString().contains("Trip"));
        assertFalse(Device.rows(list).toString().contains("Holiday"));
        remote.findViewById(R.id.btnStopSearch).performClick();

        // Wi-Fi drops for a while, then the helper answers again with its list unchanged (304)
        ((android.net.wifi.WifiManager) remote.getSystemService(android.content.Context.WIFI_SERVICE)).setWifiEnabled(false);
        // While Wi-Fi is off, the first row turns into the connection-lost notice, and
        // reconnecting brings both movies back.
        Device.waitFor("the connection-lost row", () -> Device.rows(list).get(0).startsWith("Connection lost"));
        Device.connectWifi();
        Device.waitFor("the movies back", () -> Device.rows(list).containsAll(java.util.List.of("Holiday", "Trip")));
    }
}
