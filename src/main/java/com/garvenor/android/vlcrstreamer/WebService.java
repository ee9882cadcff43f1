/*
 * Android service that owns the HTTP server. It holds at most one WebServer, in a static field, so
 * the server outlives the service object within the process. Every start command stops any live
 * server and starts a new one; onDestroy stops the server and clears the field.
 */
package com.garvenor.android.vlcrstreamer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class WebService extends Service {
	/**
	 * Static so that onDestroy and later start commands reach the same server even if Android
	 * created a new service object.
	 */
	private static WebServer server = null;
	
	@Override
	public IBinder onBind(Intent myIntent) {
		// We don't provide binding, so return null
		return null;
	}
	
	@Override
	public void onCreate() {
	    Log.i("local_server", "dbg: ### WebService - onCreate ###");
		super.onCreate();
	}

	@Override
	public void onDestroy() {
	    Log.i("local_server", "dbg: ### WebService - onDestroy ###");
		if(server != null)
		{
		    Log.i("local_server", "dbg: ### WebService - server exists... ###");
			if(server.isAlive()) {
                Log.i("local_server", "dbg: ### WebService - server stopping... ###");
				server.stopThread();
                Log.i("local_server", "dbg: ### WebService - server stopped ! ###");
			}
			server = null;
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent myIntent, int flags, int startId) {
	    Log.i("local_server", "dbg: ### WebService - onStartCommand ###");
	    if(server != null)
		{
	        Log.i("local_server", "dbg: ### WebService - server already exists ###");
			if(server.isAlive()) {
                Log.i("local_server", "dbg: ### WebService - server already running ###");
				// stopThread closes the old listening socket before it returns, which frees the
				// fixed port before the new server thread binds it.
				server.stopThread();
                Log.i("local_server", "dbg: ### WebService - running server stopped ! ###");
			}
			server = null;
		}
	    Log.i("local_server", "dbg: ### WebService - creating a new server... ###");
	    server = new WebServer(this);
		server.startThread();
	    Log.i("local_server", "dbg: ### WebService - new server created ###");

		// With START_NOT_STICKY, if the process is killed the system does not restart the service
		// until another start command arrives.
		return Service.START_NOT_STICKY;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
}
