/*
 * Tests the saved computer list against a local helper server. It covers adding a computer from
 * the settings list, editing and deleting one from the main list, and connecting with and without
 * an answer. Results of started screens are handed back by hand with receiveResult, and
 * savedComputers reads the favourites database directly to check what was stored.
 */
package com.garvenor.android.vlcrstreamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.garvenor.android.vlcrstreamer.activities.SettingsActivity;

import helper.Helper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** Saved computers and connect, against the helper stand-in. */
@RunWith(AppTestRunner.class)
public class ComputersTest {
    private Helper helper;
    private String address;

    @Before
    public void setUp() throws Exception {
        Device.connectWifi();
        Device.provideBackgroundService();
        helper = Device.startHelper(Device.computerFolder(), null);
        // The address points at the helper's port, so saved computers reach the server started
        // above.
        address = "127.0.0.1:" + helper.port();
    }

    @After
    public void tearDown() {
        helper.stop();
    }

    /**
     * Returns each saved computer as name=address, built from the first two columns of the
     * favourites table, in cursor order.
     */
    static List<String> savedComputers() {
        FavoritesDB db = new FavoritesDB(RuntimeEnvironment.getApplication());
        db.open();
        List<String> saved = new ArrayList<>();
        Cursor cursor = db.fetchAllFavorites();
        while (cursor.moveToNext()) saved.add(cursor.getString(0) + "=" + cursor.getString(1));
        cursor.close();
        db.close();
        return saved;
    }

    /**
     * Finds the settings row by its text and clicks a view built for it. That starts add_computer
     * for a result, and the started intent is replayed into a new activity.
     */
    private add_computer openAddComputerFromSettings(SettingsActivity settings) {
        ListView list = Device.list(settings, R.id.listView);
        int row = Device.position(list, "Add computer");
        list.getAdapter().getView(row, null, list).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(add_computer.class, intent).setup().get();
    }

    @Test
    public void addComputerFromSettingsSavesItAndRefusesAnEmptyAddress() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        add_computer form = openAddComputerFromSettings(settings);

        // Saving with empty fields must show the address error and leave the form open.
        form.findViewById(R.id.btnSave).performClick();
        assertEquals(form.getString(R.string.error_in_address), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(!form.isFinishing());

        ((EditText) form.findViewById(R.id.EditName)).setText("Desk");
        ((EditText) form.findViewById(R.id.EditAddress)).setText("192.0.2.7");
        form.findViewById(R.id.btnSave).performClick();
        // The field shows the bare host completed with the scheme and port 54340, while the saved
        // row keeps the host as typed.
        assertEquals("http://192.0.2.7:54340", ((EditText) form.findViewById(R.id.EditAddress)).getText().toString());
        assertTrue(form.isFinishing());
        // The form's result is fed back to settings as if the form had returned.
        shadowOf(settings).receiveResult(new Intent(settings, add_computer.class), shadowOf(form).getResultCode(), null);

        assertEquals(List.of("Desk=192.0.2.7"), savedComputers());
    }

    @Test
    public void savedComputerIsEditedByLongPressAndDeletedFromTheRightEdge() {
        Device.saveComputer("Desk", address);
        main activity = Device.launchMain();
        ListView list = Device.list(activity, R.id.MainList);

        // A long press on a row opens the same form for editing.
        Device.longClickRow(list, "Desk");
        add_computer form = Device.startedActivity(activity, add_computer.class);
        ((EditText) form.findViewById(R.id.EditName)).setText("Den");
        form.findViewById(R.id.btnSave).performClick();
        shadowOf(activity).receiveResult(new Intent(activity, add_computer.class), shadowOf(form).getResultCode(), null);
        assertEquals(List.of("Den=" + address), savedComputers());
        assertTrue(Device.mainRows(activity).contains("Den"));

        int row = Device.position(list, "Den");
        android.view.View rowView = list.getAdapter().getView(row, null, list);
        // A touch down and up on the row view itself, at x 0, opens the form again. Its delete
        // button and the dialog's positive button remove the computer.
        rowView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        rowView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        form = Device.startedActivity(activity, add_computer.class);
        form.findViewById(R.id.btnDelete).performClick();
        Device.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        shadowOf(activity).receiveResult(new Intent(activity, add_computer.class), shadowOf(form).getResultCode(), null);

        assertEquals(List.of(), savedComputers());
        assertTrue(!Device.mainRows(activity).contains("Den"));
    }

    @Test
    public void tapOnSavedComputerOpensRemoteMainWhenTheHelperAnswers() {
        Device.saveComputer("Desk", address);
        main activity = Device.launchMain();

        Device.clickRow(Device.list(activity, R.id.MainList), "Desk");
        // Connecting does not happen at once, so the test polls until an activity has been
        // started.
        Device.waitFor("remote_main to start", () -> shadowOf(activity).peekNextStartedActivity() != null);

        remote_main remote = Device.startedActivity(activity, remote_main.class);
        // The remote's static address holds the address that was connected to.
        assertEquals(address, remote_main.g_szMyAddress);
        assertEquals("Desk", ((android.widget.TextView) remote.findViewById(R.id.TextRemote)).getText().toString());
    }

    @Test
    public void tapOnSavedComputerWithoutHelperShowsTheAlert() {
        // Stopping the helper first leaves nothing to answer at the saved address.
        helper.stop();
        Device.saveComputer("Desk", address);
        main activity = Device.launchMain();

        Device.clickRow(Device.list(activity, R.id.MainList), "Desk");
        String alert = activity.getString(R.string.err_no_vlc_response);
        // Waits for the latest dialog to carry the no-response message. String.valueOf copes with
        // a dialog whose message is null.
        Device.waitFor("the alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && alert.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));

        // No screen is started when the computer does not answer.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
