/*
 * Runs an HTTP server on its own thread. The constructor builds an HttpCore chain that adds Date,
 * Server, content-length and Connection headers to each response. It routes paths beginning with
 * /redirect to the redirect handler and all other paths to the folder handler, because the
 * registry prefers the longer matching pattern. run() binds the listening socket, accepts one
 * client and passes its requests to HttpService until that connection closes or the run flag
 * drops, then accepts the next client. stopThread clears the flag and closes the connection and
 * socket so the blocking calls in run() fail and the loop ends.
 */
package com.garvenor.android.vlcrstreamer;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.http.HttpException;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

/**
 * Background thread serving HTTP on a fixed local port, one connection at a time. Each server has
 * its own socket, connection and run flag, so a server still unwinding after stopThread leaves a
 * newer one alone.
 */
public class WebServer extends Thread {
	/**
	 * Kept as a string because add_computer appends it to addresses as text; the constructor
	 * parses it to an int.
	 */
	public static final String LOCAL_SERVER_PORT = "54340";
	private static final String SERVER_NAME = "VlcStreamerServer";
	private static final String FOLDER_PATTERN = "/*";
	private static final String REDIRECT_PATTERN = "/redirect*";
	private Context context = null;
	private int serverPort = 0;
	private BasicHttpProcessor httpproc = null;
	private BasicHttpContext httpContext = null;
	private HttpService httpService = null;
	private HttpRequestHandlerRegistry registry = null;
	/**
	 * Volatile because stopThread writes it from the caller's thread while the server thread reads
	 * it in both loops.
	 */
	private volatile boolean isRunning = false;
	/**
	 * Holds only the most recently accepted connection; each accept replaces it, and it is not
	 * reset to null after shutdown.
	 */
	private DefaultHttpServerConnection mServerConnection = null;
	private ServerSocket mServerSocket = null;
	/**
	 * Static, so every instance shares one flag: the constructor and stopThread clear it, and each
	 * pass of the accept loop sets it again.
	 */
	public static boolean mWebServerRunning = false;

	public WebServer(Context c)
	{
	    super(WebServer.SERVER_NAME);
        Log.i("local_server", "dbg: ### WebServer - creating... ###");
		mWebServerRunning = false;
		this.setContext(c);
		this.serverPort = Integer.parseInt(LOCAL_SERVER_PORT);
		httpproc = new BasicHttpProcessor();
		httpContext = new BasicHttpContext();
		httpproc.addInterceptor(new ResponseDate());
		httpproc.addInterceptor(new ResponseServer());
		httpproc.addInterceptor(new ResponseContent());
		httpproc.addInterceptor(new ResponseConnControl());
		httpService = new HttpService(httpproc, new DefaultConnectionReuseStrategy(), new DefaultHttpResponseFactory());
		registry = new HttpRequestHandlerRegistry();
		registry.register(FOLDER_PATTERN, new FolderCommandHandler(c));
		registry.register(REDIRECT_PATTERN, new RedirectCommandHandler());
		httpService.setHandlerResolver(registry);
        Log.i("local_server", "dbg: ### WebServer - created ! ###");
	}

	public Context getContext() {
		return context;
	}
	
	public void run() {
		super.run();
		try {
			// If the port is already bound this throws, the outer catch logs it, and the thread
			// ends through stopFunction.
			mServerSocket = new ServerSocket(this.serverPort);
			mServerSocket.setReuseAddress(true);
			// A timeout of 0 blocks forever, so accept and reads return early only when stopThread
			// closes the socket or the connection.
			mServerSocket.setSoTimeout(0);
			isRunning = true;

			while(isRunning) {
				mWebServerRunning = true;				
				try {
					Socket socket = mServerSocket.accept();
					// Linger on with 0 seconds makes close reset the connection and drop unsent
					// data rather than wait.
					socket.setSoLinger(true,0);
					socket.setSoTimeout(0);
					mServerConnection = new DefaultHttpServerConnection();
					BasicHttpParams serverConnParams = new BasicHttpParams();
					mServerConnection.bind(socket, serverConnParams );
					mServerConnection.setSocketTimeout(0);
					// Each handleRequest call reads one request and writes one response;
					// HttpService closes the connection itself when the reuse strategy rules out
					// keep-alive, which ends this loop.
					while(isRunning && mServerConnection.isOpen()) {
						try {
							this.httpService.handleRequest(mServerConnection, this.httpContext);
						} catch(java.lang.IllegalArgumentException e) {
							// ignored; keep serving the connection
						}
					}
					mServerConnection.shutdown();
				} catch(IllegalStateException illegalState) {
					// Closes a connection left open by the failure before the accept loop
					// continues.
					if(mServerConnection.isOpen()) {
						mServerConnection.shutdown();
					}
					illegalState.printStackTrace();
				}
				catch(IOException ioException) {
					ioException.printStackTrace();
				}
				catch(HttpException httpException) {
					httpException.printStackTrace();
				} catch(NullPointerException nullPointer) {
					nullPointer.printStackTrace();
				}
			}
		} catch(IOException ioException) {
			ioException.printStackTrace();
		}
        Log.i("local_server", "dbg: ### WebServer thread terminated ###");
        // release resources of the thread
		stopFunction();
	}
	
	public void setContext(Context c) {
		this.context = c;
	}
	
	public synchronized void startThread() {
        Log.i("local_server", "dbg: ### WebServer - starting thread... ###");
        super.start();		
	}
	/**
	 * Shuts down the connection if one was ever accepted; only when none exists does it close the
	 * listening socket, and it nulls the socket so a later call skips it.
	 */
	public synchronized void stopFunction() {
		try {
			if(mServerConnection!=null) {
				mServerConnection.shutdown();
                Log.i("local_server", "dbg: ### WebServer - server connection closed... ###");
			}
			else if(mServerSocket!=null) {
				mServerSocket.close();
				mServerSocket = null;
                Log.i("local_server", "dbg: ### WebServer - socket closed (2) ###");
			}
		} catch(IOException e) {
			e.printStackTrace();
		}
	}
	public synchronized void stopThread() {
        Log.i("local_server", "dbg: ### WebServer - stopThread... ###");
		// The flags are cleared before closing, so when the blocked accept or read fails the loops
		// see false and exit instead of accepting again.
		isRunning = false;
		mWebServerRunning = false;
		try {
			if(mServerConnection!=null) {
				mServerConnection.shutdown();
                Log.i("local_server", "dbg: ### WebServer - server connection closed... ###");
				if(mServerSocket!=null) {
					mServerSocket.close();
					// Nulled so that a repeat call does not close the socket twice.
					mServerSocket = null;
                    Log.i("local_server", "dbg: ### WebServer - socket closed (3) ###");
				}
			}
			else if(mServerSocket!=null) {
				mServerSocket.close();
				mServerSocket = null;
                Log.i("local_server", "dbg: ### WebServer - socket closed (2) ###");
			}
		} catch(IOException e) {
			e.printStackTrace();
		}
	}
}
