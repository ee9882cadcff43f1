package com.garvenor.android.vlcrstreamer;

import android.content.Context;
import android.content.res.Configuration;

public class UIUtils {
    // Returns true if the screen size class is large or bigger.
    public static boolean isTabletDevice(Context context) {
        // An undefined size (0), small and normal all count as not a tablet.
        return (context.getResources().getConfiguration().screenLayout&Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
