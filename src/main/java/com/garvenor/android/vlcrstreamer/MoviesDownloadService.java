/*
 * Background service that, while Wi-Fi is up, works through the movies listed in the downloads
 * table and fetches each one's HLS playlist and segments from its host into a local folder. A
 * Handler timer calls HandlePolling on the UI thread, and HandlePolling starts one
 * DownloadMoviesTask. Each task run transfers at most one file and returns "shortDelay" or
 * "longDelay", and onPostExecute re-arms the timer at 100 ms or 2000 ms. Row status text and error
 * flags are written back through remote_main.remoteMainContext. g_bActive gates the timer, so
 * nothing is scheduled once the service is shut down.
 */
package com.garvenor.android.vlcrstreamer;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;

public class MoviesDownloadService extends Service {
    /**
     * Static, so isRunning reports it without a service reference; set on create and cleared on
     * destroy.
     */
    private static boolean     g_bActive             = false;

    private Handler mPollingTimerHandler = new Handler();
    /**
     * Zero means no timer is pending; set to the post time whenever a poll is scheduled.
     */
    private long               mPollingTimerStartTime = 0;

    DownloadMoviesTask mDownloadMoviesTask = null;

    /**
     * Static and set through setUpdateListener; it is told updateUI(0) before each task starts.
     */
    public static ServiceUpdateUIListener  UI_UPDATE_LISTENER = null;
    public static String customLocalPath = "";
    
    public class DownloadMoviesTask extends AsyncTask<String, Integer, String> {
        public MoviesDownloadService mMainContext;
        public boolean mCanceled;
        public sMoviesListEntry mRec;

        /**
         * Builds the URL from main.baseAddress plus the encoded folder and file names, and saves
         * the file as localPath/filename. It returns false only on HTTP 404, and true only when a
         * response came back and the downloaded flag was set. Every other outcome throws
         * IOException, which callers pass to HandleDownloadError.
         */
        private boolean GetFileFromServer(String localPath, String ip, String folderName, String filename) throws IOException {
        	String url = String.format("%s%s/%s", main.baseAddress(ip), Uri.encode(folderName), Uri.encode(filename));
        	Log.i("*** streamer ***", String.format("dbg: %s ==> %s", url, String.format("%s/%s", localPath, filename)));
        	AtomicBoolean downloaded = new AtomicBoolean();
            CommandResult cr = Command.SendCommandWithAuth(mMainContext, url, ip, String.format("%s/%s", localPath, filename), true, downloaded, null);
            if ((cr != null) && (cr.HttpCode == HttpURLConnection.HTTP_NOT_FOUND)) {
           		return(false);
           	}
            if ((cr != null) && (cr.response != null)) {
            	Log.i("*** streamer ***", String.format("dbg: download returned: %s",  cr.response));
            	if (downloaded.get() == true)
            		return(true);
            }
            
            throw new IOException();
        }

        /**
         * Reads localPath/stream.m3u8 byte by byte and collects, in file order, each line starting
         * with "stream-" as a segment name. It returns true only if the text holds #EXT-X-ENDLIST,
         * the marker that the playlist is final. A missing or unreadable file returns false.
         */
        private boolean ParseM3U8File(String localPath, ArrayList<String> tsArray) {
        	tsArray.clear();
        	FileInputStream in;
        	String filename = String.format("%s/%s", localPath, "stream.m3u8");
        	try {
        		in = new FileInputStream(filename);

        		ByteArrayBuffer baf = new ByteArrayBuffer(20);

    			int current = 0;
    		    while(( current = in.read()) != -1){
    		        baf.append((byte)current);
    		    }
    		    in.close();
    		    String str = new String(baf.toByteArray());
                String[] lines = str.split("\\r?\\n");
                for (String line : lines) {
                	if (line.startsWith("stream-")) {
                		tsArray.add(line);
                	}
                }
                    
        	    return(str.contains("#EXT-X-ENDLIST"));
        	} catch (Exception e) {
        		return(false);
        	}
        }

        /**
         * Each segment is taken as 10 seconds, and the label marks the end of that segment. For
         * example, "stream-7.ts" gives 7 × 10 = 70 s, so mins is 1 and secs is 10, giving "01:10".
         * "stream-3.ts" gives 30 s, shown as "00:30". Seconds are always multiples of 10, so only
         * zero needs padding. A number of zero, or a name without the prefix and suffix, gives
         * "00:00". A non-numeric middle makes Integer.valueOf throw.
         */
        private String TranslateTsFilenameToTime(String tsFilename) {
        	int st;
        	if (tsFilename.startsWith("stream-") && tsFilename.endsWith(".ts")) {
            		// Index 7 skips "stream-" and length minus 3 drops ".ts", leaving only the
            		// number.
            		st = Integer.valueOf(tsFilename.substring(7, tsFilename.length() - 3));
            		if (st > 0) {
            			st = st * 10;
            			if (st < 60) {
            				return(String.format("00:%d", st));
            			} else {
            				int mins = st / 60;
            				int secs = st % 60;
            				if (mins < 10) {
            					if (secs == 0) {
            						return(String.format("0%d:00", mins));
	            				} else {
	            					return(String.format("0%d:%d", mins, secs));
	            				}
            				} else {
                				if (secs == 0) {
                					return(String.format("%d:00", mins));
	            				} else {
	            					return(String.format("%d:%d", mins, secs));
	            				}
            				}
            			}
            		}
        	}
        	
    		return("00:00");
        }
        
        /**
         * Returns "longDelay" when there is no remote main context or no pending rows. Otherwise
         * it acts on the first pending row whose error flag is clear, in this order: fetch the
         * playlist if it is missing; otherwise fetch the first missing segment; otherwise re-fetch
         * a playlist that is not final; otherwise mark the row complete and move to the next row.
         * Every file transfer returns at once with a delay hint.
         */
        private String HandleMoviesDownload() {
        	ArrayList<sMoviesListEntry> recs = new ArrayList<sMoviesListEntry>();
        		if (remote_main.remoteMainContext == null) {
    				return("longDelay");
        		} else {
        			DownloadedMoviesDB db = new DownloadedMoviesDB(mMainContext);
        			db.open();
        			
        			Cursor cur = db.fetchAllDownloads();
        			if (cur != null) {
        				if (cur.getCount() > 0) {
        					if (cur.moveToFirst()) {
        						do {
        							sMoviesListEntry current = new sMoviesListEntry();
        							try {
        								// The column order is type, name, status, params JSON,
        								// local path, ip, row id, error flag, and last-error time
        								// in milliseconds (0 for none). A row with bad JSON is
        								// skipped by the catch below.
        								current.params = new JSONObject(cur.getString(3));
        								current.type = Integer.valueOf(cur.getString(0));
        								current.name = cur.getString(1);
        								current.status = cur.getString(2);
        								current.localPath = cur.getString(4);
        								current.ip = cur.getString(5);
        								current.rowId = cur.getLong(6);
        								current.error = cur.getInt(7) == 1;
        								long dt = cur.getLong(8);
        								if (dt != 0) {
        									current.lastError = new Date(dt);        								
        								} else {
        									current.lastError = null;
        								}
        								
        								// Rows already marked complete are left out, so they are
        								// never fetched again.
        								if (current.status.equalsIgnoreCase("complete") == false) { 
            								recs.add(current);    								
            							} 
        							} catch(JSONException je) {
        								
        							}
        						}
        						while (cur.moveToNext());
        					}
        				}
        				cur.close();
        			}
        			db.close();
        			
        			if (recs.size() > 0) {
        				for (sMoviesListEntry aRec : recs) {
        					// Rows flagged as errored by HandleDownloadError are skipped in every
        					// run.
        					if (aRec.error == false) {
        						if (main.isStreamFileExist(aRec) == false) { // no m3u8 -- try to download it ...
        							Log.i("*** streamer ***", String.format("dbg: try to download m3u8 for %s...", aRec.name));
                    				try {
                    					// A 404 for the playlist means the host no longer has the
                    					// movie, so the row is deleted from the downloads table.
                    					if (GetFileFromServer(aRec.localPath, aRec.ip, aRec.name, "stream.m3u8") == false) { // 404 Not Found
                    						main.DeleteMovieEntryFromDownloads(mMainContext, aRec);  // remove this record from downloads table
                    						return("shortDelay");
                    					} else {
                    						aRec.status = "downloading - 00:00";
                    						remote_main.remoteMainContext.UpdateMovieEntryInDownloads(aRec, aRec.ip);
                    						return("shortDelay");
                    					}
                    				} catch(IOException e) {
                    					HandleDownloadError(aRec);
                    					return("shortDelay");	
                    				}
                    			}
        						else {
        							ArrayList<String> tsArray = new ArrayList<String>();
				        			boolean complete = ParseM3U8File(aRec.localPath, tsArray);
				        			
                    				// Only the first missing segment is fetched before returning,
                    				// so one task run moves at most one file.
                    				for (String tfile : tsArray) {
                    					if (!(new File(aRec.localPath + "/" + tfile)).exists()) {
                    						String timePos = TranslateTsFilenameToTime(tfile);
                        					Log.i("*** streamer ***", String.format("dbg: movie(%s) has no '%s' - try to download...", aRec.name, tfile));
                        					
                        					try {
                        						// A 404 here means the segment has not been produced
                        						// yet, so the status says the movie is waiting, the
                        						// miss counts toward the one-minute error rule, and
                        						// the next poll is slowed to 2000 ms.
                        						if (GetFileFromServer(aRec.localPath, aRec.ip, aRec.name, tfile) == false) {
                        							aRec.status = "waiting for conversion - " + timePos;
                        							remote_main.remoteMainContext.UpdateMovieEntryInDownloads(aRec, aRec.ip);
                        							HandleDownloadError(aRec);
                        							return("longDelay");
                        						} else {
                        							aRec.status = "downloading - " + timePos;
                        							remote_main.remoteMainContext.UpdateMovieEntryInDownloads(aRec, aRec.ip);
                        						
                        							return("shortDelay");
	                        					}
                        					} catch(IOException e) {
                        						HandleDownloadError(aRec);
                        						return("shortDelay");
                        					}
                        				}
                    				}
                    				
			        				// Every listed segment is present, but the playlist has no end
			        				// marker, so it is fetched again to learn of newer segments.
			        				if (complete == false) {
			        					Log.i("*** streamer ***", String.format("dbg: movie(%s) m3u8 not finished - try to re-download...", aRec.name));
					        			try {
					        				if (GetFileFromServer(aRec.localPath, aRec.ip, aRec.name, "stream.m3u8") == false) {
					        					HandleDownloadError(aRec);
					        				}
					        				return("shortDelay");        					
					        			}
					        			catch(IOException e1) {
					        				HandleDownloadError(aRec);
					        				return("shortDelay");
					        			}
				        			} else {
				        				// Marking the row complete does not return, so the loop
				        				// goes on to the next row in the same run.
				        				Log.i("*** streamer ***", String.format("dbg: movie(%s) COMPLETE !", aRec.name));
				        				aRec.status = "complete";
				        				remote_main.remoteMainContext.UpdateMovieEntryInDownloads(aRec, aRec.ip);
				        			}
        						}
        					}
        				}
        				
        				// Reached when every pending row was either skipped as errored or finished
        				// in this run.
        				return("shortDelay");
        			} else {
        				return("longDelay");
        			}
    			}
        }

        @Override
        protected String doInBackground(String... params) {
        	return HandleMoviesDownload();
        }

        @Override
        protected void onPostExecute(String result) {
            // A cancelled task does not re-arm the timer; StopPollingTimer cancels the current
            // task for this reason.
            if (isCancelled() || mCanceled)
                return;

            if (result.equalsIgnoreCase("longDelay")) {
            	mMainContext.ScheduleNextScanAndOrPolling(2000);
            } else {
            	mMainContext.ScheduleNextScanAndOrPolling(100);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }
    }
    
    /**
     * The first failure only stamps lastError. A later failure sets the error flag and restamps,
     * but only if at least 60 s have passed since the stamp. For example, failures at 0 s, 30 s
     * and 75 s stamp at 0, change nothing at 30, and flag the row at 75. The row is written back
     * only when something changed.
     */
    private void HandleDownloadError(sMoviesListEntry aRec) {
    	boolean commit = false;
		if (aRec.lastError == null) {
			aRec.lastError = new Date(); 
			commit = true;
		} else {
			Date cdt = new Date();
			long durationInMillis = cdt.getTime() - aRec.lastError.getTime();
			long second = TimeUnit.MILLISECONDS.toSeconds(durationInMillis);
			if (second >= 60) {
				aRec.lastError = new Date(); 
				aRec.error = true;
				commit = true;
			}
		}
		if (commit == true) {
			remote_main.remoteMainContext.UpdateMovieEntryInDownloads(aRec, aRec.ip);
		}
    }
    
    /**
     * Without Wi-Fi no task is started and the check is retried in 5 s.
     */
    private void HandlePolling() {
        if (!MyIsWifiConnected()) {
            Log.i("*** streamer ***", "dbg: ### MoviesDownloadService - no WiFi... ###");
            ScheduleNextScanAndOrPolling(5 * 1000L);
            return;
        }
        if (UI_UPDATE_LISTENER != null)
        	UI_UPDATE_LISTENER.updateUI(0);
        mDownloadMoviesTask = new DownloadMoviesTask();
        mDownloadMoviesTask.mMainContext = this;
        mDownloadMoviesTask.mCanceled = false;
        mDownloadMoviesTask.execute("??");
    }

    /**
     * Does nothing once g_bActive is false. StopPollingTimer leaves mPollingTimerStartTime at 0,
     * so a new post always follows, and removing callbacks first keeps at most one timer pending.
     */
    private void ScheduleNextScanAndOrPolling(long nTimeMS) {
        if (g_bActive) {
            StopPollingTimer();
            if (mPollingTimerStartTime == 0) {
                mPollingTimerStartTime = System.currentTimeMillis();
                mPollingTimerHandler.removeCallbacks(mPollingTimerTask);
                mPollingTimerHandler.postDelayed(mPollingTimerTask, nTimeMS);
            }
        }
    }

    // Runs in UI thread
    private Runnable mPollingTimerTask = new Runnable() {
        @Override
        public void run() {
            // Clears the pending marker first so the task can schedule the next poll.
            StopPollingTimer();
            HandlePolling();
        }
    };

    private void StopPendingAsyncTasks() {
    	if (mDownloadMoviesTask != null)
    		mDownloadMoviesTask.cancel(true);
    }

    private void StopPollingTimer() {
        StopPendingAsyncTasks();
        if (mPollingTimerStartTime != 0) {
            mPollingTimerHandler.removeCallbacks(mPollingTimerTask);
            mPollingTimerStartTime = 0;
        }
    }

    /**
     * g_bActive is cleared first, so a task finishing afterwards cannot post another timer.
     */
    private void _shutdownService() {
        g_bActive = false;
        StopPendingAsyncTasks();
        StopPollingTimer();
    }

    private void _startService() {
        g_bActive = true;
        // The first poll runs one second after the service starts.
        ScheduleNextScanAndOrPolling(1 * 1000L);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.i("*** streamer ***", "dbg: ### MoviesDownloadService - onCreate ###");
        super.onCreate();
        g_bActive = true;

        _startService();
    }

    @Override
    public void onDestroy() {
        Log.i("*** streamer ***", "dbg: ### MoviesDownloadService - onDestroy ###");
        g_bActive = false;
        _shutdownService();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("*** streamer ***", "dbg: ### MoviesDownloadService - onStartCommand ###");
        // START_STICKY asks the system to recreate the service if it is killed; the polling itself
        // is started from onCreate, not here.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    public static boolean isRunning() {
        return (g_bActive);
    }

    /**
     * On emulator builds, a connected mobile network counts as Wi-Fi. On a device it requires the
     * adapter to be on, connection info to exist, the Wi-Fi network to be connected, and a
     * non-empty SSID.
     */
    private boolean MyIsWifiConnected() {
        if ("google_sdk".equals(Build.PRODUCT) || "sdk".equals(Build.PRODUCT)) {
            // emulator: check the mobile network instead
            ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

            if (connManager != null) {
                NetworkInfo mMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                if (mMobile != null) {
                    NetworkInfo.State mMobileState = mMobile.getState();

                    if (mMobileState == NetworkInfo.State.CONNECTED)
                        return (true);
                }
            }
            return (false);
        } else {
            WifiManager wifiMgr = (WifiManager) getSystemService(WIFI_SERVICE);
            if (wifiMgr.isWifiEnabled()) { // Wi-Fi adapter is ON
                WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
                if (wifiInfo == null)
                    return (false);
                ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                boolean connected = mWifi.isConnected();
                if (!connected)
                    return (false);
                String ssid = wifiInfo.getSSID();
                return (ssid != null && ssid.length() > 0);
            } else {
                return (false);
            }
        }
    }
	
	/**
	 * Static, so the listener is shared by any service instance.
	 */
	public static void setUpdateListener(ServiceUpdateUIListener listener){
		UI_UPDATE_LISTENER = listener;
	}

}
