/*
 * Static event and session methods whose bodies are empty, so every call returns without doing
 * anything.
 */
package com.garvenor.android.vlcrstreamer;

import android.content.Context;

import java.util.Map;

public class FlurryProxy {
    /**
     * Arguments are never read, so null or empty names and maps are accepted.
     */
    public static void onEvent(Context context, String eventName, Map<String,String> map) {}
    public static void onStartSession(Context context, String key) {}
    public static void onEndSession(Context context) {}
}
