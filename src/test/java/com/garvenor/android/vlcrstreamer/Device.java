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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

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

    /** Binding BackgroundService gets a created service's binder, as the system would hand it. */
    public static BackgroundService provideBackgroundService() {
        Application app = RuntimeEnvironment.getApplication();
        BackgroundService service = Robolectric.setupService(BackgroundService.class);
        Intent intent = new Intent(app, BackgroundService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, BackgroundService.class), service.onBind(intent));
        return service;
    }

    /** Starts the launcher activity the way the system does, and lets its posted work run. */
    public static main launchMain() {
        ActivityController<main> controller = Robolectric.buildActivity(main.class).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** The texts of main's list rows, top to bottom. */
    public static List<String> mainRows(main activity) {
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.MainList)).getRefreshableView();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView text = list.getAdapter().getView(i, null, list).findViewById(R.id.text);
            if (text != null) rows.add(text.getText().toString());
        }
        return rows;
    }
}
