package com.garvenor.android.vlcrstreamer;

import android.content.Context;
import android.content.res.Configuration;

public class UIUtils {
    // Returns true if the screen size class is large or bigger.
    public static boolean isTabletDevice(Context context) {
        // 3 is Configuration.SCREENLAYOUT_SIZE_LARGE, so an undefined size (0), small and normal
        // all count as not a tablet.
        return (context.getResources().getConfiguration().screenLayout&Configuration.SCREENLAYOUT_SIZE_MASK) >= 3;
    }
}
