/*
 * On every connectivity broadcast, starts a new thread that calls scan() on main.Instance, so
 * discovery runs again after any network change without blocking the receiver.
 */
package com.garvenor.android.vlcrstreamer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkChangeReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, final Intent intent) {
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		// rescan on any connectivity change
		new Thread(new Runnable() {
		      @Override
		      public void run() {
		    	  // Checked inside the thread, so the rescan is skipped when no instance exists.
		    	  if (main.Instance != null)
		    		main.Instance.scan();
		      }
		}).start();
		
	}
}
