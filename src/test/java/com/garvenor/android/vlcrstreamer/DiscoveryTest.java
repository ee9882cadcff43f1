/*
 * Each test drives the main screen's discovery under Robolectric and polls with Device.waitFor
 * until rows, probe states or discovery listeners settle. It feeds services through the shadowed
 * NsdManager, by announcing them or by calling the app's discovery and resolve listeners directly.
 * setUp gives every test connected Wi-Fi, a provided BackgroundService, a helper serving a
 * computer folder with no password, and a started main activity. The activity and its list are
 * kept in fields. The private helpers read the list or the listeners afresh on each call, so each
 * wait lambda sees the current state on every poll.
 */
package com.garvenor.android.vlcrstreamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import helper.Helper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Discovery and the background service, with the network played through ShadowNsdManager. */
@RunWith(AppTestRunner.class)
public class DiscoveryTest {
    /**
     * Helper started in setUp; tearDown calls stop on it after every test, including a test that
     * has already stopped it to make probes fail.
     */
    private Helper helper;
    /**
     * Kept so tests can pause and resume the same activity instance and make it rebuild its list.
     */
    private ActivityController<main> controller;
    private main activity;
    /**
     * The main ListView (R.id.MainList), used to build row views and click rows by name.
     */
    private ListView list;

    @Before
    public void setUp() throws Exception {
        // Wi-Fi and the background service are put in place before main starts, so the launched
        // activity finds them ready.
        Device.connectWifi();
        Device.provideBackgroundService();
        // Serves Device.computerFolder(); the null second argument starts the helper without a
        // password.
        helper = Device.startHelper(Device.computerFolder(), null);
        controller = Device.startMain();
        activity = controller.get();
        list = Device.list(activity, R.id.MainList);
    }

    @After
    public void tearDown() {
        helper.stop();
    }

    private NsdManager nsd() {
        return (NsdManager) activity.getSystemService(Context.NSD_SERVICE);
    }

    /** The app's discovery listeners; none for a moment while a rescan on another thread restarts discovery. */
    private List<NsdManager.DiscoveryListener> discoveries() {
        // Listeners registered for the BONJOUR_SERVICE type; the shadow may return null when there
        // are none, which becomes an empty list.
        List<NsdManager.DiscoveryListener> listeners = shadowOf(nsd()).getDiscoveryListeners(BackgroundService.BONJOUR_SERVICE);
        return listeners != null ? listeners : List.of();
    }

    private NsdManager.DiscoveryListener discovery() {
        // get(0) throws on an empty list, so callers use it only once discovery is known to be
        // running.
        return discoveries().get(0);
    }

    /** Whether discovery runs again with a listener other than this one (one read of the listeners). */
    private boolean discoveringAgainSince(NsdManager.DiscoveryListener old) {
        // The listeners are read once, so both checks below see the same snapshot; two separate
        // reads could straddle a restart.
        List<NsdManager.DiscoveryListener> now = discoveries();
        // Empty means a restart is still under way, and still holding the old listener means no
        // restart yet; either way the answer is false.
        return !now.isEmpty() && !now.contains(old);
    }

    private void announce(String name, int port, String version) throws Exception {
        Device.announce(activity, name, port, version);
    }

    private void pullToRefresh() throws Exception {
        Device.pullToRefresh(activity, R.id.MainList);
    }

    /**
     * Returns the rows between the header at index 0 and the "Saved computers" header, or "More"
     * when there is none; e.g. rows [Found computers, Desk, More, …] give subList(1, 2) = [Desk].
     */
    private List<String> found() {
        List<String> rows = Device.mainRows(activity);
        int end = rows.indexOf("More");
        // indexOf gives -1 when "Saved computers" is missing, so only a positive index is taken as
        // the end.
        return rows.subList(1, rows.indexOf("Saved computers") > 0 ? rows.indexOf("Saved computers") : end);
    }

    private View row(String name) {
        // Builds a fresh view for the named row, so visibility checks read what the adapter would
        // draw now.
        return list.getAdapter().getView(Device.position(list, name), null, list);
    }

    @Test
    public void foundHelperIsListedProbedAndOpensRemoteMain() throws Exception {
        announce("Desk", helper.port(), "7");
        Device.waitFor("the found helper", () -> found().equals(List.of("Desk")));
        assertEquals("Found computers", Device.mainRows(activity).get(0));
        // The scanned computer's confirmed address is the loopback host plus the announced port.
        assertEquals("127.0.0.1:" + helper.port(), activity.mScannedComputers.get(0).confirmedAddress);

        // The click comes only after the first found item's state is VLC_OK, so it is not made
        // before the probe has answered.
        Device.waitFor("the probe", () -> activity.mMainListItems.get(1).nConnectionState == main.VLC_OK);
        Device.clickRow(list, "Desk");
        remote_main remote = Device.startedActivity(activity, remote_main.class);
        // The opened remote_main keeps the address it was started for in the static g_szMyAddress.
        assertEquals("127.0.0.1:" + helper.port(), remote_main.g_szMyAddress);
    }

    @Test
    public void namesMergeAndSortAndVersionsMarkOrRefuseHelpers() throws Exception {
        // "Zed" and "zed" differ only in case and are expected as one row, Zed, holding both
        // addresses.
        announce("Zed", helper.port(), "7");
        announce("zed", 54341, "7");
        // A1B2C3D4 announces the same port as Den and is not expected as a row of its own; only
        // Den's name is listed.
        announce("A1B2C3D4", 54342, "5");
        announce("Den", 54342, "5");
        announce("Alpha", 54343, "3");
        Device.waitFor("the found helpers", () -> found().equals(List.of("Alpha", "Den", "Zed")));
        // Index 2 is Zed after sorting (Alpha, Den, Zed); its allIPs lists the two announced ports
        // in the order they were announced.
        assertEquals(List.of("127.0.0.1:" + helper.port(), "127.0.0.1:54341"), activity.mScannedComputers.get(2).allIPs);

        // Den announced version 5 and shows the subtitle mark; Zed, on version 7, hides it.
        assertEquals(View.VISIBLE, row("Den").findViewById(R.id.subtitle).getVisibility());
        assertEquals(View.GONE, row("Zed").findViewById(R.id.subtitle).getVisibility());

        // Alpha announced version 3; clicking it shows the wrong_helper_version dialog and starts
        // no activity.
        Device.clickRow(list, "Alpha");
        assertEquals(activity.getString(R.string.wrong_helper_version),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void probesGoOnEveryFiveSecondsAndTellOkForbiddenAndNone() throws Exception {
        // Port 0 picks a free port; every path answers 200 with a page containing "Forbidden",
        // which the wait below expects to be read as VLC_FORBIDDEN.
        HttpServer forbidding = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        forbidding.createContext("/", exchange -> {
            byte[] page = "<html>Forbidden</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        forbidding.start();
        try {
            announce("Desk", helper.port(), "7");
            announce("Lab", forbidding.getAddress().getPort(), "7");
            // Items 1 and 2 are Desk and Lab in name order, matching the found() check that
            // follows.
            Device.waitFor("both probed", () -> activity.mMainListItems.get(1).nConnectionState == main.VLC_OK
                    && activity.mMainListItems.get(2).nConnectionState == main.VLC_FORBIDDEN);
            assertEquals(List.of("Desk", "Lab"), found());

            // Nothing is announced after the stop, so only a repeated probe can turn Desk's state
            // to NO_VLC.
            helper.stop();
            Device.waitFor("the next probe", () -> activity.mMainListItems.get(1).nConnectionState == main.NO_VLC);
        } finally {
            // Stopped in finally so the port is released even when a wait fails.
            forbidding.stop(0);
        }
    }

    @Test
    public void aRescanAskedForWhileAnUpdateIsPendingStillRebuildsTheList() throws Exception {
        announce("Lighthouse", helper.port(), "7");
        Device.waitFor("the found helper", () -> found().equals(List.of("Lighthouse")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // past the service's one rebuild on its second pass
        BackgroundService.UI_UPDATE_LISTENER.updateUI(main.UPDATE_UI_ON_FOUND_COMPUTER); // as the news check ends
        activity.getEngineInterface().triggerScan(); // as a pull to refresh asks the service
        // "Can't see your computer?" alone is the found section when nothing is found, so this
        // shows the rescan rebuilt the list despite the pending update.
        Device.waitFor("the found list cleared", () -> found().equals(List.of("Can't see your computer?")));
    }

    @Test
    public void comingBackToMainListsTheFoundHelpersUnderTheirHeaderWithTheOldHelperMark() throws Exception {
        announce("Boathouse", helper.port(), "5");
        Device.waitFor("the found helper", () -> found().equals(List.of("Boathouse")));
        // Pause and resume make main rebuild its rows from what it has already scanned.
        controller.pause().resume();
        assertEquals("Found computers", Device.mainRows(activity).get(0));
        assertEquals(View.VISIBLE, row("Boathouse").findViewById(R.id.subtitle).getVisibility());
    }

    @Test
    public void pullToRefreshAndAConnectivityBroadcastScanAgain() throws Exception {
        announce("Desk", helper.port(), "7");
        Device.waitFor("the found helper", () -> found().equals(List.of("Desk")));
        // The listener is remembered so a restart can be detected by identity rather than by
        // count.
        NsdManager.DiscoveryListener first = discovery();

        pullToRefresh();
        Device.waitFor("a new discovery", () -> discoveringAgainSince(first));
        // The rescan drops earlier finds, so Desk has to be announced again to come back.
        Device.waitFor("the found list cleared", () -> found().equals(List.of("Can't see your computer?")));
        announce("Desk", helper.port(), "7");
        Device.waitFor("the helper found again", () -> found().equals(List.of("Desk")));

        NsdManager.DiscoveryListener second = discovery();
        // A connectivity broadcast is expected to restart discovery like a pull to refresh; the
        // wait only needs the second listener gone, which an empty list during the restart also
        // satisfies.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Device.waitFor("a rescan", () -> !discoveries().contains(second));
    }

    @Test
    public void twoHelpersAdvertisedAtOnceAreBothResolved() throws Exception {
        // the system calls the app back on one discovery thread, resolves included
        ExecutorService discoveryThread = Executors.newSingleThreadExecutor();
        // Both services are delivered on the single-thread executor, so the app's found handling
        // and the resolves it asks for run there one after another.
        NsdServiceInfo desk = Device.service("Desk");
        NsdServiceInfo lab = Device.service("Lab");
        NsdManager.DiscoveryListener listener = discovery();
        discoveryThread.execute(() -> listener.onServiceFound(desk));
        discoveryThread.execute(() -> listener.onServiceFound(lab));
        // Each pass waits for whichever resolve the app asks for next and answers it, Desk on the
        // helper's port and Lab on 54341, so the test does not depend on which service the app
        // resolves first.
        for (int resolved = 0; resolved < 2; resolved++) { // the device resolves them in the order the app asks
            Device.waitFor("a resolve asked for", () -> Device.resolving(activity, desk) || Device.resolving(activity, lab));
            NsdServiceInfo asked = Device.resolving(activity, desk) ? desk : lab;
            Device.resolve(activity, asked, asked == desk ? helper.port() : 54341, "7", discoveryThread);
        }
        Device.waitFor("both helpers", () -> found().equals(List.of("Desk", "Lab")));
        // Ends the executor's thread once both helpers are listed.
        discoveryThread.shutdown();
    }

    @Test
    public void aResolveStoppedByARescanAndAFailedDiscoveryStartLeaveDiscoveryWorking() throws Exception {
        NsdServiceInfo pending = Device.service("Desk");
        NsdManager.DiscoveryListener first = discovery();
        first.onServiceFound(pending);
        Device.waitFor("the resolve asked for", () -> Device.resolving(activity, pending));
        // The pending resolve's listener is captured before the rescan, so the test can report its
        // stop afterwards.
        NsdManager.ResolveListener resolver = shadowOf(nsd()).getResolveListeners(pending).get(0);
        pullToRefresh();
        Device.waitFor("a new discovery", () -> discoveringAgainSince(first));
        resolver.onResolutionStopped(pending); // as the system reports the resolve that the rescan stopped
        Device.release(activity, resolver);
        announce("Desk", helper.port(), "7");
        // Desk must still be found and listed after the stopped resolve, so that resolve left
        // nothing blocking later ones.
        Device.waitFor("the helper found", () -> found().equals(List.of("Desk")));

        NsdManager.DiscoveryListener second = discovery();
        pullToRefresh();
        Device.waitFor("another discovery", () -> discoveringAgainSince(second));
        NsdManager.DiscoveryListener failing = discovery();
        nsd().stopServiceDiscovery(failing); // the system drops a listener whose start failed
        // No assertion follows; the test passes if reporting the failed start throws nothing.
        failing.onStartDiscoveryFailed(BackgroundService.BONJOUR_SERVICE, NsdManager.FAILURE_INTERNAL_ERROR);
    }

    @Test
    public void aComputerThatDoesNotAnswerKeepsNoOtherFromItsProbe() throws Exception {
        // Backlog 50 on the loopback address: connections are accepted but nothing is ever read or
        // answered, so a probe to Attic waits without a reply.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            Device.saveComputer("Attic", "127.0.0.1:" + silent.getLocalPort());
            Device.saveComputer("Desk", "127.0.0.1:" + helper.port());
            controller.pause().resume();
            // Items are matched by confirmedIP rather than by position, and Desk must reach VLC_OK
            // while Attic's probe gets no answer.
            Device.waitFor("Desk probed after Attic's wait", () -> activity.mMainListItems.stream().anyMatch(item ->
                    item.confirmedIP.equals("127.0.0.1:" + helper.port()) && item.nConnectionState == main.VLC_OK));
        }
    }
}
