/*
 * Tests launch main under Robolectric with Wi-Fi connected and the background service provided,
 * then check the rows it builds. A plain launch shows the scanning header and the fixed rows,
 * Wi-Fi turned off brings up the turn-on dialog, and a saved computer appears under its own
 * header.
 */
package com.garvenor.android.vlcrstreamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(AppTestRunner.class)
public class MainLaunchTest {
    @Before
    public void setUp() {
        Device.connectWifi();
        Device.provideBackgroundService();
    }

    @Test
    public void launchListsHeaderCantSeeSettingsAndHelp() {
        List<String> rows = Device.mainRows(Device.launchMain());

        // With discovery running and nothing found, the header reads "Scanning…".
        assertEquals("Scanning…", rows.get(0));
        assertEquals("Can't see your computer?", rows.get(1));
        assertTrue(rows.contains("Setup instructions"));
        assertEquals("Settings", rows.get(rows.size() - 2));
        assertEquals("Help", rows.get(rows.size() - 1));
    }

    @Test
    public void wifiOffAsksToTurnItOn() {
        android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        main activity = Device.launchMain();

        // With Wi-Fi off the header reads "Found computers" instead of "Scanning…".
        assertEquals("Found computers", Device.mainRows(activity).get(0));
        assertEquals(activity.getString(R.string.wifi_off_ask_if_want_to_turn_on), org.robolectric.Shadows.shadowOf(
                org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The positive button turns Wi-Fi back on.
        Device.clickDialogButton(android.app.AlertDialog.BUTTON_POSITIVE);
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void savedComputerShowsAsRow() {
        // Saved before launch so the first list build includes the computer right after its
        // header.
        Device.saveComputer("Office PC", "http://127.0.0.1:54340");

        List<String> rows = Device.mainRows(Device.launchMain());

        int header = rows.indexOf("Saved computers");
        assertTrue(header > 0);
        assertEquals("Office PC", rows.get(header + 1));
    }
}
