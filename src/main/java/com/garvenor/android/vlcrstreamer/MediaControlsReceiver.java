package com.garvenor.android.vlcrstreamer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * MediaControlsReceiver - receives media control broadcast intents; they are currently ignored.
 */
public class MediaControlsReceiver extends BroadcastReceiver {
  /**
   * Does nothing, so every media control broadcast delivered here is dropped.
   */
  @Override
  public void onReceive(Context context, Intent intent) {
  }
}
