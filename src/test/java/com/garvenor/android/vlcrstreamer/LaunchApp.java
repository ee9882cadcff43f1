package com.garvenor.android.vlcrstreamer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;

/**
 * The app's start here (not a test): launches `main` under Robolectric as a device would, with
 * Wi-Fi connected and BackgroundService bound, announces the helper stand-in on this machine as
 * found (system property helper.port, when set), and prints the rows of the main list.
 * Run with: mvn -q test-compile exec:exec@start [-Dhelper.port=PORT]
 */
public class LaunchApp {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Run.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(AppTestRunner.class)
    public static class Run {
        @Test
        public void launch() throws Exception {
            Device.connectWifi();
            Device.provideBackgroundService();
            main activity = Device.launchMain();
            String port = System.getProperty("helper.port", "");
            if (!port.isEmpty()) {
                Device.announce(activity, "Helper on this machine", Integer.parseInt(port), "7");
                Device.waitFor("the helper listed", () -> Device.mainRows(activity).contains("Helper on this machine"));
            }
            System.out.println("main screen of " + activity.getString(R.string.app_name) + ":");
            for (String row : Device.mainRows(activity)) {
                System.out.println("  " + row);
            }
        }
    }
}
