package com.garvenor.android.vlcrstreamer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;

import helper.Helper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What a device gives the app under Robolectric: Wi-Fi on and connected, BackgroundService created
 * and handed to main when main binds it, and a read of main's list as a user sees it.
 */
public final class Device {
    private Device() {
    }

    public static void connectWifi() {
        Context context = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** As on a device, the app's external files folder (Android/data/...) lies in external storage. */
    public static void mountStorage() {
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        while (!dir.getName().equals("Android")) dir = dir.getParentFile();
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(dir.getParentFile().toPath());
    }

    private static ServiceController<BackgroundService> background;

    /**
     * Binding BackgroundService gets this service's binder, as the system would hand it; the
     * service itself is created when main binds it (launchMain), after main has handed it its
     * context, as BIND_AUTO_CREATE does.
     */
    public static BackgroundService provideBackgroundService() {
        Application app = RuntimeEnvironment.getApplication();
        background = Robolectric.buildService(BackgroundService.class);
        Intent intent = new Intent(app, BackgroundService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, BackgroundService.class), background.get().onBind(intent));
        return background.get();
    }

    /** Starts the launcher activity the way the system does, and lets its posted work run. */
    public static main launchMain() {
        return startMain().get();
    }

    /** As launchMain, with the controller for the lifecycle calls a test plays. */
    public static ActivityController<main> startMain() {
        ActivityController<main> controller = Robolectric.buildActivity(main.class).setup();
        if (background != null) {
            background.create();
            background = null;
        }
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /**
     * The network announces a helper, as the device's service discovery would report it: found,
     * then resolved to this machine's address, a port and the TXT version.
     */
    public static void announce(main activity, String name, int port, String version) throws Exception {
        android.net.nsd.NsdManager nsd = (android.net.nsd.NsdManager) activity.getSystemService(Context.NSD_SERVICE);
        List<android.net.nsd.NsdManager.DiscoveryListener> discovery = shadowOf(nsd).getDiscoveryListeners(BackgroundService.BONJOUR_SERVICE);
        android.net.nsd.NsdServiceInfo found = service(name);
        discovery.get(0).onServiceFound(found);
        resolve(activity, found, port, version, Runnable::run);
    }

    /** A helper's service as discovery finds it, before it is resolved. */
    public static android.net.nsd.NsdServiceInfo service(String name) {
        android.net.nsd.NsdServiceInfo found = new android.net.nsd.NsdServiceInfo();
        found.setServiceName(name);
        found.setServiceType(BackgroundService.BONJOUR_SERVICE);
        return found;
    }

    /** Whether the app has asked the device to resolve this found helper. */
    public static boolean resolving(main activity, android.net.nsd.NsdServiceInfo found) {
        List<android.net.nsd.NsdManager.ResolveListener> listeners = shadowOf(
                (android.net.nsd.NsdManager) activity.getSystemService(Context.NSD_SERVICE)).getResolveListeners(found);
        return listeners != null && !listeners.isEmpty();
    }

    /** Once the app asks to resolve a found helper, the device answers on the given thread. */
    public static void resolve(main activity, android.net.nsd.NsdServiceInfo found, int port, String version,
                               java.util.concurrent.Executor thread) throws Exception {
        android.net.nsd.NsdManager nsd = (android.net.nsd.NsdManager) activity.getSystemService(Context.NSD_SERVICE);
        waitFor("the resolve of " + found.getServiceName(), () -> resolving(activity, found));
        android.net.nsd.NsdServiceInfo resolved = service(found.getServiceName());
        resolved.setHost(java.net.InetAddress.getByName("127.0.0.1"));
        resolved.setPort(port);
        if (version != null) resolved.setAttribute("version", version);
        android.net.nsd.NsdManager.ResolveListener resolver = shadowOf(nsd).getResolveListeners(found).get(0);
        release(activity, resolver);
        thread.execute(() -> resolver.onServiceResolved(resolved));
    }

    /** As the system does, a resolve listener is released once it has been called back. */
    public static void release(main activity, android.net.nsd.NsdManager.ResolveListener resolver) throws Exception {
        java.lang.reflect.Method release = org.robolectric.shadows.ShadowNsdManager.class
                .getDeclaredMethod("removeResolveListener", android.net.nsd.NsdManager.ResolveListener.class);
        release.setAccessible(true);
        release.invoke(shadowOf((android.net.nsd.NsdManager) activity.getSystemService(Context.NSD_SERVICE)), resolver);
    }

    /** The user pulls the list down: PullToRefresh calls its refresh listener. */
    @SuppressWarnings("unchecked")
    public static void pullToRefresh(Activity activity, int id) throws Exception {
        PullToRefreshListView pull = activity.findViewById(id);
        java.lang.reflect.Field listener = com.handmark.pulltorefresh.library.PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
        listener.setAccessible(true);
        ((com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener<ListView>) listener.get(pull)).onRefresh(pull);
    }

    /** The texts of main's list rows, top to bottom. */
    public static List<String> mainRows(main activity) {
        return rows(list(activity, R.id.MainList));
    }

    public static ListView list(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view instanceof PullToRefreshListView ? ((PullToRefreshListView) view).getRefreshableView() : (ListView) view;
    }

    /** Each row's text (R.id.text), with its second line (R.id.text1) after " | " where it has one. */
    public static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView text = text(row);
            TextView second = row.findViewById(R.id.text1);
            if (text != null) rows.add(text.getText() + (second != null ? " | " + second.getText() : ""));
        }
        return rows;
    }

    /** A row's main text: R.id.text, or R.id.primaryText in the settings and gesture lists. */
    static TextView text(View row) {
        TextView text = row.findViewById(R.id.text);
        return text != null ? text : row.findViewById(R.id.primaryText);
    }

    /** The adapter position of the first row whose text starts with this. */
    public static int position(ListView list, String text) {
        return position(list, text, 0);
    }

    /** The same, from the given adapter position on. */
    public static int position(ListView list, String text, int from) {
        Adapter adapter = list.getAdapter();
        for (int i = from; i < adapter.getCount(); i++) {
            TextView view = text(adapter.getView(i, null, list));
            if (view != null && view.getText().toString().startsWith(text)) return i;
        }
        throw new AssertionError("no row " + text + " in " + rows(list));
    }

    public static void clickRow(ListView list, String text) {
        int position = position(list, text);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    public static void longClickRow(ListView list, String text) {
        int position = position(list, text);
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
    }

    /** Presses a button of the dialog shown last, and lets its click run. */
    public static void clickDialogButton(int which) {
        ShadowLooper.idleMainLooper();
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A tap on the right edge of a movie row of remote_main opens its menu. */
    public static movie_details_menu openMovieMenu(remote_main remote, String movie) {
        ListView movies = list(remote, R.id.MoviesList);
        int position = position(movies, movie);
        View row = movies.getAdapter().getView(position, null, movies);
        row.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
        row.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
        return startedActivity(remote, movie_details_menu.class);
    }

    /** Lets the main thread and the app's background tasks run until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The started activity's controller, for the lifecycle calls a test plays. */
    public static <T extends Activity> ActivityController<T> startedController(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** A computer saved as Settings > Add computer saves it. */
    public static void saveComputer(String name, String address) {
        FavoritesDB db = new FavoritesDB(RuntimeEnvironment.getApplication());
        db.open();
        db.createFavorite(name, address, "0", "");
        db.close();
    }

    /** Saves a computer, launches main and taps the computer's row: remote_main as it opens. */
    public static ActivityController<remote_main> openRemote(String name, String address) {
        saveComputer(name, address);
        main activity = launchMain();
        clickRow(list(activity, R.id.MainList), name);
        waitFor("remote_main to start", () -> shadowOf(activity).peekNextStartedActivity() != null);
        return startedController(activity, remote_main.class);
    }

    /** The laid-out row on screen whose text starts with this (for taps that read the row's width). */
    public static View shownRow(ListView list, String text) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = text(list.getChildAt(i));
            if (view != null && view.getText().toString().startsWith(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text + " shown in " + rows(list));
    }

    /** The last start of this service that the app asked for; the system would now create it. */
    public static Intent startedService(Class<?> type) {
        Intent intent;
        Intent found = null;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(type.getName())) found = intent;
        }
        if (found == null) throw new AssertionError(type.getSimpleName() + " was not started");
        return found;
    }

    /** The activity that this one started last, created and resumed as the system would. */
    public static <T extends Activity> T startedActivity(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The computer's folder: a movie with an English subtitle file, a text file and a sub-folder. */
    public static File computerFolder() throws IOException {
        File tests = new File("target/test-computers").getAbsoluteFile();
        tests.mkdirs();
        File folder = Files.createTempDirectory(tests.toPath(), "computer").toFile();
        byte[] movie = new byte[100 * 1024];
        for (int i = 0; i < movie.length; i++) movie[i] = (byte) i;
        Files.write(new File(folder, "Holiday.mp4").toPath(), movie);
        Files.writeString(new File(folder, "Holiday.en.srt").toPath(), "1\n00:00:01,000 --> 00:00:02,000\nHello\n");
        Files.writeString(new File(folder, "notes.txt").toPath(), "notes");
        new File(folder, "Films").mkdir();
        Files.write(new File(folder, "Films/Trip.mkv").toPath(), movie);
        return folder;
    }

    /** The helper stand-in on a free port of this machine. */
    public static Helper startHelper(File folder, String password) throws IOException {
        return Helper.start(folder, 0, password);
    }

    /** Has the helper make a movie of this file, as another client would, and waits until it is complete. */
    public static void makeMovie(String address, File file) throws IOException {
        get("http://" + address + "/secure?command=create2&clientid=c1&file=" + android.net.Uri.encode(file.getPath()));
        waitFor("the movie made", () -> {
            try {
                return get("http://" + address + "/secure?command=movies").contains("\"status\":\"complete\"");
            } catch (IOException e) {
                return false;
            }
        });
    }

    /** From remote_main: Browse, then a tap on each name in turn (folders, then the movie file). */
    public static create_movie_screen openCreateScreen(remote_main remote, String... names) {
        remote.findViewById(R.id.btnBrowse).performClick();
        remote_browse browse = startedActivity(remote, remote_browse.class);
        ListView files = list(browse, R.id.PlaylistList);
        for (String name : names) {
            waitFor(name + " listed", () -> rows(files).contains(name));
            clickRow(files, name);
        }
        return startedActivity(browse, create_movie_screen.class);
    }

    /** A plain GET to the helper, as another client would send it. */
    public static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
