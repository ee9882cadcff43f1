/*
 * Tests SettingsActivity's rows, the web_screen browser and the get_full_version screen. Rows are
 * found by label through Device: tap clicks a freshly bound row view and returns the intent it
 * started, shown gives the row as displayed, and bound rebuilds it from the prefs. Results are
 * checked through Prefsx, Prefs and the started intents, and web_screen is driven only by prefs
 * written before it is built.
 */
package com.garvenor.android.vlcrstreamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.garvenor.android.vlcrstreamer.activities.SettingsActivity;
import com.garvenor.android.vlcrstreamer.utils.AspectRatio;
import com.garvenor.android.vlcrstreamer.utils.Prefsx;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Settings, the in-app browser and the full-version screen. */
@RunWith(AppTestRunner.class)
public class SettingsTest {
    private SettingsActivity settings;
    private ListView list;

    @Before
    public void setUp() {
        Device.connectWifi();
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        list = Device.list(settings, R.id.listView);
    }

    /** Taps a row (the one after the first row of that text with skip = 1, for "Help"). */
    private Intent tap(String row, int skip) {
        int position = Device.position(list, row);
        // Each skip searches again from just after the last match, so skip 1 picks the second row
        // labelled Help.
        for (int i = 0; i < skip; i++) position = Device.position(list, row, position + 1);
        list.getAdapter().getView(position, null, list).performClick();
        // Rows that open a dialog start nothing, and the returned value is then ignored.
        return shadowOf(settings).getNextStartedActivity();
    }

    private View shown(String row) {
        return Device.shownRow(list, row);
    }

    private String secondLine(String row) {
        return ((TextView) shown(row).findViewById(R.id.secondaryText)).getText().toString();
    }

    @Test
    public void linkMailAndScreenRowsStartWhatTheirCodeSays() {
        // The URL is not put in the intent; Help stores it in the urlToOpen pref for web_screen to
        // read.
        Intent help = tap("Help", 1);
        assertEquals(web_screen.class.getName(), help.getComponent().getClassName());
        assertEquals("https://vendor.example/MobileHelp/VLCStreamer_Site/help.htm", Prefs.getStringPref(settings, "urlToOpen", ""));

        Intent feedback = tap("E-mail feedback", 0);
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        assertTrue(feedback.getData().toString().startsWith("mailto:feedback@vendor.example"));
        // The feedback mail's body includes the version line that the Version row also shows.
        assertTrue(feedback.getStringExtra(Intent.EXTRA_TEXT).contains("Version: 2.56 (3790)"));

        Intent friend = tap("Tell a friend", 0);
        assertEquals("mailto:?subject=Tell a friend", friend.getData().toString());
        assertTrue(friend.getStringExtra(Intent.EXTRA_TEXT).endsWith("market://details?id=com.garvenor.android.vlcrstreamer"));

        assertEquals(test_streams_page.class.getName(), tap("Test streams", 0).getComponent().getClassName());
        assertEquals(get_full_version.class.getName(), tap("Read about the full version", 0).getComponent().getClassName());

        assertEquals("2.56 (3790)", secondLine("Version"));
        assertEquals(new Prefsx(settings).getWifiIp(), secondLine("Wi-Fi address"));
    }

    @Test
    public void toggleRowsAndDialogsSaveTheirPrefs() {
        ((CheckBox) shown("Show recent movies").findViewById(R.id.checkBox)).performClick();
        assertFalse(new Prefsx(settings).getShowRecent());

        ((CheckBox) shown("Movie rotation").findViewById(R.id.checkBox)).performClick();
        assertTrue(new Prefsx(settings).getRotation());
        assertEquals("Movies follow the device rotation", secondLine("Movie rotation"));

        tap("Aspect ratio", 0);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(AspectRatio.fitScreen);
        assertEquals(AspectRatio.fitScreen, new Prefsx(settings).getAspectRatio());
        assertEquals("Fit screen", secondLine("Aspect ratio"));

        // Unchecking Save passwords asks for confirmation; the positive button turns the pref off
        // and clears stored passwords, so the saved one reads back as empty.
        main.SavePassword(settings, "127.0.0.1:5", "secret");
        ((CheckBox) shown("Save passwords").findViewById(R.id.checkBox)).performClick();
        Device.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(new Prefsx(settings).getSavePasswords());
        assertEquals("", Command.GetPassword(settings, "127.0.0.1:5"));

        tap("Anonymous statistics", 0);
        AlertDialog statistics = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) statistics.findViewById(R.id.btnEnableSendStats)).performClick();
        assertFalse(new Prefsx(settings).isTracking());
        assertEquals("Anonymous statistics are off", secondLine("Anonymous statistics"));
    }

    /** The row as the list binds it again, after it was scrolled away. */
    private View bound(String row) {
        // With no view to reuse, the adapter builds the row again from the current prefs, which is
        // what the next test checks.
        return list.getAdapter().getView(Device.position(list, row), null, list);
    }

    @Test
    public void changedRowsShowTheirNewStateWhenBoundAgain() {
        ((CheckBox) shown("Show recent movies").findViewById(R.id.checkBox)).performClick();
        ((CheckBox) shown("Movie rotation").findViewById(R.id.checkBox)).performClick();
        tap("Aspect ratio", 0);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(AspectRatio.fitScreen);
        tap("Anonymous statistics", 0);
        ((CheckBox) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnEnableSendStats)).performClick();

        CheckBox recent = bound("Show recent movies").findViewById(R.id.checkBox);
        assertFalse(recent.isChecked());
        assertTrue(((CheckBox) bound("Movie rotation").findViewById(R.id.checkBox)).isChecked());
        assertEquals("Movies follow the device rotation", ((TextView) bound("Movie rotation").findViewById(R.id.secondaryText)).getText().toString());
        assertEquals("Fit screen", ((TextView) bound("Aspect ratio").findViewById(R.id.secondaryText)).getText().toString());
        assertEquals("Anonymous statistics are off", ((TextView) bound("Anonymous statistics").findViewById(R.id.secondaryText)).getText().toString());

        recent.performClick(); // a further tap turns it back on, as the box now shows
        assertTrue(recent.isChecked());
        assertTrue(new Prefsx(settings).getShowRecent());
    }

    @Test
    public void webScreenOpensTheUrlOrShowsTheNewsItem() {
        // An ordinary URL is loaded as it stands.
        Prefs.setStringPref(settings, "urlToOpen", "https://vendor.example/privacy");
        WebView page = Robolectric.buildActivity(web_screen.class).setup().get().findViewById(R.id.webView);
        assertEquals("https://vendor.example/privacy", shadowOf(page).getLastLoadedUrl());

        // The value @feed@ makes the screen build HTML from the feed prefs: the title is escaped,
        // the body goes in unchanged, and feedURL is both the link and the base URL.
        Prefs.setStringPref(settings, "urlToOpen", "@feed@");
        Prefs.setStringPref(settings, "feedTitle", "New <helper>");
        Prefs.setStringPref(settings, "feedBody", "<p>Faster streams.</p>");
        Prefs.setStringPref(settings, "feedURL", "https://blog.example/new-helper");
        page = Robolectric.buildActivity(web_screen.class).setup().get().findViewById(R.id.webView);
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<h2>New &lt;helper&gt;</h2><p>Faster streams.</p>")
                && html.contains("href=\"https://blog.example/new-helper\""));
        assertEquals("https://blog.example/new-helper", shadowOf(page).getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    public void fullVersionScreenShowsItsParagraphsAndLinksToTheStore() {
        get_full_version screen = Robolectric.buildActivity(get_full_version.class).setup().get();
        assertEquals("The full version has no adverts.", ((TextView) screen.findViewById(R.id.TextViewLine1)).getText().toString());
        assertEquals("And it supports the work on new features.", ((TextView) screen.findViewById(R.id.TextViewLine3)).getText().toString());

        screen.findViewById(R.id.btnGetFullVersion).performClick();
        // Both buttons open the store, one checked by its address and the other by its view
        // action; Later only closes the screen.
        assertEquals("market://details?id=com.garvenor.android.vlcrstreamer", shadowOf(screen).getNextStartedActivity().getData().toString());
        screen.findViewById(R.id.btnGetFullVersion1).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(screen).getNextStartedActivity().getAction());

        screen.findViewById(R.id.btnLater).performClick();
        assertTrue(screen.isFinishing());
    }
}
