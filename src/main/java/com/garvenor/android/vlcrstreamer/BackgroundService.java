/*
 * Runs as an Android Service that browses DNS-SD for the _hs-vlcStream._tcp. service type and, on
 * a timer, asks each listed computer over HTTP whether VLC Streamer answers. _startService starts
 * discovery and posts the first polling tick 200 ms later. Each tick in HandlePolling starts a
 * SearchTask through mHandler and posts the next tick 5 s later while the service is active. Found
 * services are resolved one at a time, gated by the semaphore, then handleServiceAdded and
 * AddFoundComputer merge them into mainContext.mFoundComputers. All list state lives on the static
 * main instance set by SetMainContext, and UI refreshes go through the static UI_UPDATE_LISTENER,
 * so polling does nothing until both are set.
 */
package com.garvenor.android.vlcrstreamer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.garvenor.android.vlcrstreamer.utils.Prefsx;

import io.reactivex.functions.Consumer;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.ByteArrayBuffer;

// Discovers helper computers over DNS-SD and periodically polls the VLC state of listed computers.
public class BackgroundService extends Service {




    /**
     * Static, so it is shared by every instance and set through setUpdateListener. The binder,
     * AddFoundComputer and MarkAllComputersAsNotConnected call it without a null check, while
     * HandlePolling and StartDeviceStatePolling check it first.
     */
    public static ServiceUpdateUIListener UI_UPDATE_LISTENER;

    /**
     * Static reference to the activity whose lists mMainListItems and mFoundComputers this service
     * reads and writes from the main thread, the search task and NSD callbacks. It is assigned
     * only in SetMainContext.
     */
    private static main mainContext;

    /**
     * Index of the list row polled first in each SearchTask pass; doInBackground sets it back to 1
     * at the start of every pass.
     */
    private  int g_nFirstToCheck = 1;

    /**
     * True between _startService and _shutdownService. ScheduleNextScanAndOrPolling posts nothing
     * while it is false, which ends the polling loop.
     */
    private boolean g_bActive=false;
    /**
     * Counts HandlePolling ticks since _startService; only the second tick sends
     * UPDATE_UI_ON_SECOND_SCAN.
     */
    private int g_nScanCounter=0;

    // =========================== begin BONJOUR ====================================
    public static final String REG_TYPE_SEPARATOR = Pattern.quote(".");
    public static final String TCP_REG_TYPE_SUFFIX = "_tcp";
    public static final String UDP_REG_TYPE_SUFFIX = "_udp";
    public static final String BONJOUR_SERVICE = "_hs-vlcStream._tcp.";

    /**
     * These three are created by startBonjour and set to null by stopBonjour, so a null nsdManager
     * means discovery is not running.
     */
    private  NsdManager nsdManager;
    private  NsdManager.ResolveListener resolveListener;
    private  NsdManager.DiscoveryListener discoveryListener;
    // =========================== end BONJOUR ====================================


    private BackgroundService myCtx;
    /**
     * Last SearchTask started. mySearchForHelpers checks its status so that passes never overlap,
     * and StopPendingAsyncTasks cancels it.
     */
    private SearchTask mSearchTask = null;
    /**
     * Built when the service object is built, so runnable runs on that thread and the SearchTask
     * is executed from there.
     */
    private Handler mHandler = new Handler();
    private Runnable runnable = new Runnable() {
        @Override
        public void run()
        {
            mySearchForHelpers();
        }
    };

    /**
     * Allows only one resolve at a time. The thread that onServiceFound starts takes the permit,
     * and only a resolve callback gives it back, because one ResolveListener is shared by every
     * found service.
     */
    private  Semaphore semaphore = new Semaphore(1);


    private  final Consumer<Throwable> errorAction = e -> Log.e("DNSSD", "Error: ", e);


    /**
     * mPollingTimerStartTime is 0 when no tick is pending and holds the post time otherwise.
     * StopPollingTimer reads it to decide whether there is a callback to remove.
     */
    private Handler mPollingTimerHandler = new Handler();
    private long mPollingTimerStartTime=0;
    private Runnable mPollingTimerTask = () -> {
        // Clears the pending marker first, so the ScheduleNextScanAndOrPolling call at the end of
        // HandlePolling can post the next tick.
        StopPollingTimer();
        HandlePolling();
    };


    /**
     * Binder returned by onBind; triggerScan restarts discovery from an empty found list.
     */
    private final IService.Stub m_binder = new IService.Stub() {
        @Override
        public void triggerScan() {
            // Without WiFi no scan starts; instead every listed computer is marked NO_VLC and the
            // found list is emptied.
            if (!Utility.IsWifiConnected(BackgroundService.this)) {
                MarkAllComputersAsNotConnected();
                return;
            }
            mainContext.mNowScanning = false;
            mainContext.mFoundComputers.clear();
            // Clear / recreate UI
            UI_UPDATE_LISTENER.updateUI(main.UPDATE_UI_REFRESH_SCANNED_LIST);
            // trigger new scan
            stopBonjour();
            // Stopping first drops the old listeners and manager, so startBonjour registers fresh
            // ones; startBonjour does nothing while mainContext is null.
            startBonjour();
        }
    };

    public static void setUpdateListener(ServiceUpdateUIListener listener)
    {
        UI_UPDATE_LISTENER = listener;
    }

    /**
     * Only rows whose type lies in the saved-computer or found-computer range are set to NO_VLC;
     * other rows keep their state. The found list is cleared too, so the next discovery rebuilds
     * it.
     */
    private void MarkAllComputersAsNotConnected() {
        // mark all computers as notConnected (state 0)
        int size = mainContext.mMainListItems.size();
        for (int i = 0; i < size; i++) {
            int type = mainContext.mMainListItems.get(i).type;
            if (((main.FIRST_SAVED_COMPUTER <= type && type <= main.LAST_SAVED_COMPUTER)
                    ||
                    (main.FIRST_FOUND_COMPUTER <= type && type <= main.LAST_FOUND_COMPUTER))
                    &&
                    (mainContext.mMainListItems.get(i).nConnectionState != main.NO_VLC)) {
                mainContext.mMainListItems.get(i).nConnectionState = main.NO_VLC;
            }
        }
        mainContext.mFoundComputers.clear();
        // update screen
        UI_UPDATE_LISTENER.updateUI(main.UPDATE_UI_REFRESH_SCANNED_LIST);
    }

    /**
     * One polling pass over mainContext.mMainListItems on a worker thread: each distinct
     * confirmedIP is probed once through UpdateVLCState. Other threads may change the list during
     * the pass, so an index error either ends the pass or makes the row count as already
     * processed.
     */
    public class SearchTask extends AsyncTask<String, Integer, String>
    {
        // Reference to the owning service
        BackgroundService     mMainContext;




        @Override
        protected String doInBackground(String... command)
        {

            Log.i("*** bonjour_strm ***", "=====================  Start polling listed computers state ===================");

            if(mainContext.mMainListItems.size() > 0)
            {
                // Index 1 is polled first, when the list holds it, and skipped in the loop below.
                g_nFirstToCheck = 1;
                if (isCancelled()) return null;
                // With a single row there is no index 1, so this probe is skipped and the loop
                // below probes row 0 only if its type is in range. Row 1 itself is probed here
                // whatever its type is.
                if (mainContext.mMainListItems.size() > g_nFirstToCheck)
                    UpdateVLCState (mainContext.mMainListItems.get(g_nFirstToCheck).confirmedIP);
                if (isCancelled()) return null;
                for(int nIterate = 0; nIterate< mainContext.mMainListItems.size(); nIterate++)
                {
                    if (nIterate == g_nFirstToCheck) continue;
                    if (isCancelled()) return null;
                    String sConfirmedIP = "";
                    int nType=0;
                    try
                    {
                        sConfirmedIP = mainContext.mMainListItems.get(nIterate).confirmedIP;
                        nType = mainContext.mMainListItems.get(nIterate).type;
                    }
                    catch (IndexOutOfBoundsException e)
                    {
                        // A list that shrank during the pass ends it early; the next tick starts a
                        // new pass.
                        return null;                    }

                    // Only rows whose type falls in the saved-computer or found-computer ranges
                    // are probed; all other rows are skipped.
                    if( (main.FIRST_SAVED_COMPUTER <= nType && nType <= main.LAST_SAVED_COMPUTER)
                            ||
                            (main.FIRST_FOUND_COMPUTER <= nType && nType <= main.LAST_FOUND_COMPUTER)
                            )
                    {
                        // check if sConfirmedIP was already processed
                        int i=0;
                        // Searches the earlier rows for the same confirmedIP; i reaches nIterate
                        // only when none matches. Example: rows 1 and 3 share an address, row 1
                        // was probed first, so row 3 breaks at i=1 and is skipped. Row 3 already
                        // got row 1's result, because UpdateVLCState writes to every row with that
                        // address.
                        for(i=0; i<nIterate; i++)
                        {
                            if (isCancelled()) return null;
                            try
                            {
                                if( sConfirmedIP.equals( mainContext.mMainListItems.get(i).confirmedIP))
                                {
                                    break;
                                }
                            }
                            catch (IndexOutOfBoundsException e)
                            {
                                // list changed meanwhile; treat as already processed
                                break;
                            }
                        }
                        if (i==nIterate)
                        {
                            // it was not processed before
                            if (isCancelled()) return null;
                            UpdateVLCState (sConfirmedIP);
                        }
                        else
                        {
                            // it was processed before, so skip it
                        }
                    }
                }
            }
            return null;
        }

        protected void onPostExecute(String result)
        {
        }

        protected void onProgressUpdate(Integer... progress)
        {
        }



        /**
         * Probes the address once, then writes the result into every row whose confirmedIP equals
         * it, so rows sharing an address always share a state. The UI gets
         * UPDATE_UI_ON_COMPUTER_STATE only when at least one row actually changed.
         */
        private void UpdateVLCState(String sConfirmedIP)
        {
            boolean bSomethingHasChanged = false;
            int nState = CheckIfVLCConnected(sConfirmedIP);
            for(int nIterate=0; nIterate < mainContext.mMainListItems.size(); nIterate++)
            {
                if (mainContext.mMainListItems.get(nIterate).confirmedIP.equals(sConfirmedIP))
                {
                    if (mainContext.mMainListItems.get(nIterate).nConnectionState != nState)
                    {
                        mainContext.mMainListItems.get(nIterate).nConnectionState = nState;
                        bSomethingHasChanged = true;
                    }
                }

            }
            if (bSomethingHasChanged)
            {
                UI_UPDATE_LISTENER.updateUI(main.UPDATE_UI_ON_COMPUTER_STATE);
            }



        }




        // Returns 4 for no address, 1 when VLC Streamer answers, 2 when forbidden, 0 otherwise
        private int CheckIfVLCConnected (String sConfirmedIP)
        {
            // A null or empty address gives NO_IP without touching the network. A missing main
            // instance or lost WiFi gives NO_VLC.
            if (sConfirmedIP == null || sConfirmedIP.length() == 0)
            {
                return main.NO_IP;
            }
            else if (mainContext == null)
            {
                return main.NO_VLC;
            }
            else if (!Utility.IsWifiConnected(BackgroundService.this))
            {
                return main.NO_VLC;
            }
            String sURL = main.baseAddress(sConfirmedIP);

            // The client gets a 2 s connect timeout and a 3 s read timeout. The GET itself carries
            // 10 s values for connect, read and waiting on the connection manager.
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 2000);
            HttpConnectionParams.setSoTimeout(httpParams, 3000);

            InputStream content = null;
            HttpClient httpClient = new DefaultHttpClient(httpParams);
            HttpGet httpConnectionGet = new HttpGet(sURL);
            httpConnectionGet.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
            httpConnectionGet.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);
            httpConnectionGet.getParams().setLongParameter(ConnManagerPNames.TIMEOUT, 10000);

            try
            {
                HttpResponse response = httpClient.execute(httpConnectionGet);
                if (response==null)
                {
                    return main.NO_VLC;
                }
                content = response.getEntity().getContent();
                BufferedInputStream bufInputStream = new BufferedInputStream(content, 200);
                final ByteArrayBuffer baf = new ByteArrayBuffer(20);
                int current = 0;
                // Reads the whole body into a growing byte buffer; the 200-byte buffered stream
                // keeps each read() from going to the socket.
                while((current = bufInputStream.read()) != -1){
                    baf.append((byte)current);
                }
                // Decoded with the platform default charset. VLC STREAMER is checked before
                // FORBIDDEN, so a body that holds both counts as VLC_OK.
                String sResultString = new String(baf.toByteArray());
                if (main.MyIndexOf("VLC STREAMER", sResultString) != -1)
                {
                    // VLC Connected and OK
                    if ( !Prefs.getBooleanPref(BackgroundService.this, "reportedSuccess", false) )
                    {
                        // The flag is set before the report is sent, so ReportConnectionSuccess
                        // runs only while the preference is still false, and a failed report is
                        // not retried.
                        Prefs.setBooleanPref(BackgroundService.this, "reportedSuccess", true);
                        ReportConnectionSuccess();
                    }

                    return main.VLC_OK;

                }
                if (main.MyIndexOf("FORBIDDEN", sResultString) != -1)
                {
                    // VLC reachable but access forbidden
                    return main.VLC_FORBIDDEN;
                }


            }
            catch (IllegalArgumentException e)
            {
            }
            catch (IOException e) {
            }
            finally
            {
                // Runs on every path, including the early returns, so each probe releases its
                // connections.
                httpClient.getConnectionManager().shutdown();
            }
            // Reached after argument or I/O errors, and for bodies that hold neither marker.
            return main.NO_VLC;
        }


    }


    /**
     * Reads news on a worker thread through news_main.ReadNews, then on the main thread sends code
     * 1 to the UI listener unless the task was cancelled.
     */
    private class GetNewsTask extends AsyncTask<Void, Void, String>
    {

        // Context used to read the news
        public Context mCtx;




        @Override
        protected String doInBackground(Void... params)
        {
            news_main.ReadNews(mCtx);
            return null;
        }

        protected void onPostExecute(String result)
        {
            if (isCancelled()) return;

            UI_UPDATE_LISTENER.updateUI(1);

            super.onPostExecute(result);
        }
    }

    /**
     * Posted through mHandler as runnable, so it runs on the handler's thread, which is where
     * AsyncTask.execute has to be called.
     */
    private void mySearchForHelpers() {
        // A pass still waiting on a computer that does not answer goes on; the next one starts
        // after it.
        if (mSearchTask != null && mSearchTask.getStatus() != AsyncTask.Status.FINISHED) return;
        // A new task is made for each pass, because an AsyncTask instance can be executed only
        // once.
        mSearchTask = new SearchTask();
        mSearchTask.mMainContext = myCtx;
        // doInBackground ignores this argument.
        mSearchTask.execute("??");
    }



    /**
     * cancel(true) also interrupts the worker; doInBackground checks isCancelled between probes
     * and returns at the next check.
     */
    private void StopPendingAsyncTasks() {
        if(mSearchTask!=null)
        {
            mSearchTask.cancel(true);
        }
    }

    /**
     * Does nothing when mPollingTimerStartTime is 0, which means no tick is pending.
     */
    private void StopPollingTimer() {
        if (mPollingTimerStartTime != 0)
        {
            mPollingTimerHandler.removeCallbacks(mPollingTimerTask);
            mPollingTimerStartTime = 0;
        }
    }

    /**
     * True when more than 86,400,000 ms (one day) has passed since the stored newsLastTimeChecked2
     * time. A missing preference reads as 0, so the first check always returns true.
     */
    private boolean NeedToCheckNews() {
        long lastTimeChecked = Prefs.getLongPref(BackgroundService.this, "newsLastTimeChecked2", 0);
        if (System.currentTimeMillis() - lastTimeChecked > 86400*1000)
        {
            return true;
        }
        return false;
    }

    /**
     * Each call starts a new GetNewsTask on the given context; HandlePolling passes the main
     * instance.
     */
    private void StartAsyncGetNews(Context mCtx) {

        GetNewsTask task = new GetNewsTask();
        task.mCtx = mCtx;
        task.execute();

    }

    /**
     * One polling tick. Until mainContext and the UI listener are both set, it only retries every
     * 10 s. After that it runs every 5 s, marking everything NO_VLC while WiFi is down, and
     * otherwise starting a poll pass plus a news read when one is due.
     */
    private void HandlePolling() {
        if (mainContext!= null  &&  UI_UPDATE_LISTENER != null ) {

            g_nScanCounter++;
            // Compared with ==, so the second-scan signal fires once per service start even though
            // the counter keeps growing.
            if (g_nScanCounter == 2) {
                UI_UPDATE_LISTENER.updateUI(main.UPDATE_UI_ON_SECOND_SCAN);
            }

            if (!Utility.IsWifiConnected(this)) {
                Log.i("*** bonjour_strm ***", "*** no WiFi ***");
                MarkAllComputersAsNotConnected();
                ScheduleNextScanAndOrPolling(5000);

            } else {

                StartDeviceStatePolling();
                if (NeedToCheckNews()) {
                    Log.i("*** bonjour_strm ***", "Read news.");
                    StartAsyncGetNews(mainContext);
                }
                ScheduleNextScanAndOrPolling(5000);
            }
        }
        else
        {
            Log.i("*** bonjour_strm ***", "*** not ready yet ***");
            ScheduleNextScanAndOrPolling(10000);
        }
    }

    /**
     * Repeats the readiness and WiFi checks of HandlePolling, then hands the pass to
     * mySearchForHelpers through mHandler instead of calling it directly.
     */
    private void StartDeviceStatePolling() {

        if (mainContext != null)
        {
            if (UI_UPDATE_LISTENER != null)
            {
                if (Utility.IsWifiConnected(this)) {
                    myCtx = this;
                    mHandler.post(runnable);
                }
            }
        }
    }

    /**
     * Posts mPollingTimerTask after the given delay while g_bActive holds. Once _shutdownService
     * clears the flag, any tick that still runs posts nothing, and the loop stops.
     */
    private void ScheduleNextScanAndOrPolling(long nScheduledTimeToNextTime)
    {
        if (g_bActive)
        {
            // A search task that is still running goes on. Stopping the timer resets
            // mPollingTimerStartTime to 0, so the post below always happens while the service is
            // active.
            StopPollingTimer();
            if (mPollingTimerStartTime == 0) {
                mPollingTimerStartTime = System.currentTimeMillis();
                mPollingTimerHandler.removeCallbacks(mPollingTimerTask);
                mPollingTimerHandler.postDelayed(mPollingTimerTask, nScheduledTimeToNextTime);
            }

        }
    }


    /**
     * Casts to main, so any other Context type throws ClassCastException. startBonjour and
     * HandlePolling do nothing useful until this has been called.
     */
    public static void SetMainContext(Context context)
    {
        mainContext = (main) context;
    }

    private void _shutdownService() {
        // The flag is cleared first, so a tick that runs during shutdown schedules nothing more.
        g_bActive = false;
        StopPendingAsyncTasks();
        StopPollingTimer();
        stopBonjour();

    }

    private void _startService() {
        // Starts discovery, then posts the first tick after 200 ms. Resetting the counter makes
        // the second-scan signal fire again for this start.
        startBonjour();
        g_bActive=true;
        g_nScanCounter = 0;
        ScheduleNextScanAndOrPolling(200);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return m_binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();


        // All start-up happens here and onStart only logs, so repeated start requests do not
        // restart discovery or the timer.
        _startService();

        Log.i("*** bonjour_strm ***", "MyService created");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels the running pass, removes the pending tick and stops discovery, in that order
        // after clearing g_bActive.
        _shutdownService();
        Log.i("*** bonjour_strm ***", "MyService destroyed");

    }

    @Override
    public void onStart(Intent intent, int startid) {
        super.onStart(intent, startid);

        Log.i("*** bonjour_strm ***", "MyService started");
    }





    // =========================== begin BONJOUR ====================================

    private void handleServiceAdded( NsdServiceInfo serviceInfo)
    {
        // Only IPv4 hosts are kept. A null host is dropped too, because instanceof is false for
        // null.
        if(!(serviceInfo.getHost() instanceof Inet4Address))
            return;
        String ip = serviceInfo.getHost().toString();
        // Strips the leading slash that InetAddress.toString puts before the address when no host
        // name is set.
        if(ip.startsWith("/"))
        {
            ip= ip.substring(1);
        }
        int port = serviceInfo.getPort();
        Map<String, byte[]> attrs  = serviceInfo.getAttributes();
        Map<String, String> decodedMap = new HashMap<>();
        // TXT values are decoded as UTF-8. A value that fails to decode, such as the null value of
        // a key without a value, is left out of the map.
        for (String key :attrs.keySet()){
            byte[] val = attrs.get(key);
            try {
                decodedMap.put(key, new String(val, "UTF-8"));
            } catch (Exception e) {
            }
        }
        AddFoundComputer(serviceInfo.getServiceName(), ip, port, decodedMap);
    }





    /**
     * Needs mainContext for getSystemService, so nothing is discovered before SetMainContext has
     * run. Fresh listeners are built each time, because stopBonjour sets them to null.
     */
    private void startBonjour()
    {
        if ( mainContext != null )
        {
            initializeDiscoveryListener();
            initializeResolveListener();
            nsdManager = (NsdManager)mainContext.getSystemService(Context.NSD_SERVICE);
            nsdManager.discoverServices(BONJOUR_SERVICE, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
        }
    }

    private  void stopBonjour()
    {
        if(nsdManager != null)
        {
            // stopServiceResolution exists only from API 34, so an unfinished resolve is stopped
            // only on those devices. Errors from either stop call are ignored, and all three
            // fields are then cleared so that startBonjour starts clean.
            if(Build.VERSION.SDK_INT >= 34)
            {
                try
                {
                    if (resolveListener != null)
                    {
                        nsdManager.stopServiceResolution(resolveListener);
                    }
                }
                catch (Exception e)
                {
                }
            }
            try
            {
                if(discoveryListener!=null)
                    nsdManager.stopServiceDiscovery(discoveryListener);
            }
            catch (Exception e)
            {
            }
            resolveListener = null;
            discoveryListener = null;
            nsdManager = null;
        }
    }

    public void initializeResolveListener() {
        // Each of the three callbacks releases the permit taken in onServiceFound, which lets the
        // next waiting resolve start. onServiceResolved releases it before handling the result.
        resolveListener = new NsdManager.ResolveListener() {

            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                try {
                    semaphore.release();
                }
                catch (Exception e)
                {
                }
            }

            @Override
            public void onResolutionStopped(NsdServiceInfo serviceInfo) {
                semaphore.release();
            }

            @Override
            public void onServiceResolved(NsdServiceInfo nsdServiceInfo) {
                try {
                    semaphore.release();
                }
                catch (Exception e)
                {
                }
                handleServiceAdded(nsdServiceInfo);
            }
        };
    }

    public void initializeDiscoveryListener()
    {
        discoveryListener = new NsdManager.DiscoveryListener()
        {

            @Override
            public void onDiscoveryStarted(String s)
            {
            }

            @Override
            public void onDiscoveryStopped(String s)
            {
            }

            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo)
            {
                // Captured now, so a resolve that waits on the semaphore still uses the manager
                // and listener present when the service was found, even if stopBonjour clears the
                // fields in the meantime.
                NsdManager manager = nsdManager;
                NsdManager.ResolveListener listener = resolveListener;
                // Waits on a thread of its own until the previous resolve has reported success or
                // failure, since that report comes on this discovery thread.
                new Thread(() -> {
                    try
                    {
                        // Blocks until the previous resolve's callback releases the permit.
                        semaphore.acquire();
                        manager.resolveService(serviceInfo, listener);
                    }
                    catch (Exception e ) {
                    }
                }).start();
            }

            // Lost services stay in mFoundComputers. Entries leave only when a rescan or lost WiFi
            // clears the whole list.
            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo)
            {

            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode)
            {
                // The system has already dropped a listener whose start or stop failed.
                try
                {
                    nsdManager.stopServiceDiscovery(this);
                }
                catch (Exception e)
                {
                }
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode)
            {
                try
                {
                    nsdManager.stopServiceDiscovery(this);
                }
                catch (Exception e)
                {
                }
            }
        };
    }

    /**
     * Merges one resolved service into mainContext.mFoundComputers. The address is matched against
     * each entry's confirmedAddress and allIPs, and a new entry is appended when nothing matches.
     * Entries with the same name, ignoring case, are then merged. The scanned list is refreshed
     * only when something was added, renamed or merged.
     */
    private void AddFoundComputer(String sName, String sConfirmedIP, int nPort, Map<String, String> decodedMap) {
        if (sName == null) sName = "Unknown";

        boolean bOldHelperServer;
        // A numeric version below 6 marks the helper as old. A missing, empty or non-numeric
        // version counts as current, since parseVersion maps bad text to Integer.MAX_VALUE.
        // Example: "5" gives true, while "6" or "abc" gives false.
        String sInstalledVer = decodedMap.get("version");
        if (sInstalledVer != null && sInstalledVer.length() > 0 && parseVersion(sInstalledVer) < 6 )
        {
            bOldHelperServer = true;
        }
        else
        {
            bOldHelperServer = false;
        }

        // The address stays bare only for port 54340. On any other port, for example 8080, address
        // A becomes A:8080, and this string is the key used for matching below.
        if (nPort != 54340) sConfirmedIP += ":" + nPort;


        int nAdded = 0;

        ArrayList<Integer> alEntriesFound = new ArrayList<Integer>();

        // Collects every entry index whose address matches, ignoring case. An entry that matches
        // in allIPs more than once is listed more than once, which only repeats the rename below.
        for(int i = 0; i< mainContext.mFoundComputers.size(); i++)
        {
            sComputerEntry ce = mainContext.mFoundComputers.get(i);
            if (ce.confirmedAddress.equalsIgnoreCase(sConfirmedIP))
            {
                alEntriesFound.add(i);
            }

            else if (ce.allIPs != null && ce.allIPs.size() > 0)
            {
                for(String IP:ce.allIPs)
                {
                    if (IP.equalsIgnoreCase(sConfirmedIP))
                    {
                        alEntriesFound.add(i);
                    }
                }
            }
        }
        if(alEntriesFound.size()==0)
        {
            sComputerEntry ce = new sComputerEntry();
            ce.name = sName;
            ce.confirmedAddress = sConfirmedIP;// This is used to see if already added
            ce.allIPs = new ArrayList<String>();
            ce.allIPs.add(sConfirmedIP);
            ce.setTxtRecord(decodedMap);
            ce.bOldHelper = bOldHelperServer;
            mainContext.mFoundComputers.add(ce);
            nAdded++;
            Log.i("*** bonjour_strm ***", "dbg: *** Added Computer " + ce.toString());
        }
        else
        {
            // For an address already known, each matching entry is only offered the advertised
            // name; the address lists stay unchanged.
            for(int ndx =0; ndx< alEntriesFound.size(); ndx++)
            {
                int nEntryIndex = alEntriesFound.get(ndx);
                sComputerEntry ce = mainContext.mFoundComputers.get(nEntryIndex);
                String st0 = ce.name;
                ce.name = UpdateNameIfBetter (sName, ce.name);
                if (!st0.equals(ce.name))
                {
                    Log.i("*** bonjour_strm ***", "dbg: *** Improved name from [" + st0 + "] to [" + ce.name + "]");
                    nAdded++;
                }
            }
        }

        if (mainContext.mFoundComputers.size()>1)
        {
            // Merge entries that share the same name
            boolean bContinue = false;
            // Repeats until no two entries share a name. Each pass merges the first same-name pair
            // found: addresses of ce2 that ce1 lacks move to ce1, then ce2 is removed and the scan
            // restarts, because removal shifts the indexes. Example: entries A, B, a become A (now
            // holding a's addresses) and B after one merge pass and one clean pass.
            do
            {
                bContinue = false;
                int nSize = mainContext.mFoundComputers.size();
                for(int x1=0; x1 < nSize - 1; x1++)
                {
                    sComputerEntry ce1 = mainContext.mFoundComputers.get(x1);
                    for(int x2=x1+1; x2 < nSize; x2++)
                    {
                        sComputerEntry ce2 = mainContext.mFoundComputers.get(x2);
                        if (ce1.name.equalsIgnoreCase(ce2.name))
                        {
                            int ndx;
                            // let ce1 own all IPs
                            for(ndx=0; ndx< ce2.allIPs.size(); ndx++)
                            {
                                String sIP=ce2.allIPs.get(ndx);
                                if (!ce1.allIPs.contains(sIP))
                                {
                                    ce1.allIPs.add(sIP);
                                }
                            }

                            Log.i("*** bonjour_strm ***", "dbg: *** Merged computer " + ce1.toString());

                            mainContext.mFoundComputers.remove(x2);
                            nSize = 0; // to exit for len
                            bContinue = true;
                            nAdded++;
                            break;
                        }
                    }
                    if (bContinue) break;
                }
            }
            while (bContinue);

        }

        if (nAdded > 0)
        {
            UI_UPDATE_LISTENER.updateUI(main.UPDATE_UI_REFRESH_SCANNED_LIST);
        }
    }

    /**
     * Non-numeric text returns Integer.MAX_VALUE, so it never counts as below any version
     * threshold.
     */
    private int parseVersion(String sVersion) {
        try
        {
            return Integer.parseInt(sVersion.trim());
        }
        catch (NumberFormatException e)
        {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * True only for a non-empty string in which every character is 0-9, a-f or A-F; bHex is true
     * when the character is not a hex digit. Example: "00a1F" gives true and "Mac" gives false.
     */
    private boolean looksHexadecimal(String sName) {
        if (sName == null || sName.length() == 0)
        {
            return false;
        }
        for (int nIterate=0; nIterate< sName.length(); nIterate++)
        {
            char c = sName.charAt(nIterate);
            boolean bHex = true;
            if ((c >= '0') && (c <= '9')) bHex = false;
            if ((c >= 'a') && (c <= 'f')) bHex = false;
            if ((c >= 'A') && (c <= 'F')) bHex = false;
            if (bHex) return false;
        }
        return true;
    }


    private String ImprovedName (String sAdvertisedName)
    {
        // Remove anything after a "["
        int nIt = sAdvertisedName.indexOf("[");
        // Cuts at the first "[" only when it is at index 3 or later. "Den [2]" becomes "Den " with
        // the trailing space kept, while "ab[c" and "[x]name" stay whole.
        if (nIt > 2)
        {
            return sAdvertisedName.substring(0, nIt);
        }
        else
        {
            return sAdvertisedName;
        }
    }

    /**
     * Chooses between a newly advertised name and the stored one. An empty new name keeps the old
     * one. A missing old name takes the new one. The same name, ignoring case, keeps the old one.
     * An all-hex old name loses to a non-hex new one. Otherwise a new name of 3 characters or
     * fewer loses, and the shorter name wins, with ties going to the old. Example: old "Office-PC"
     * and new "Office" give "Office"; old "a1b2" and new "Den" give "Den".
     */
    private String UpdateNameIfBetter (String sInName, String sOldName)
    {
        String sNewName = ImprovedName (sInName);
        if (sNewName.length() == 0) return (sOldName);
        if (sOldName == null || sOldName.length() == 0) return (sNewName);
        if (sNewName.equalsIgnoreCase(sOldName)) return(sOldName);
        if (looksHexadecimal(sOldName))
        {
            if (!looksHexadecimal(sNewName))
            {
                return (sNewName);
            }
        }
        if (sNewName.length() <= 3) return(sOldName);
        if (sOldName.length() <= sNewName.length()) return(sOldName);
        return(sNewName);
    }

    // =========================== end BONJOUR ====================================

    private void ReportConnectionSuccess() {
        // Returns at once unless Prefsx reports tracking as on. Otherwise it sends one GET
        // carrying the app key name and the value from Utility.getAdressMacByInterface, with the
        // same timeouts as the VLC probe, and logs either the status line or a failure.
        if (! new Prefsx(mainContext).isTracking() )
        {
            return;
        }
        String sUDID = Utility.getAdressMacByInterface();
        // Uri.encode escapes the app name for the query; the interface value goes into the URL as
        // it is returned.
        String sApp = Uri.encode(BuildConfig.KeyAppName);
        String sURL=String.format("https://setuphelp.vendor.example/setup_request/connected_succesfully?application=%s&udid=%s",sApp,sUDID);
        Log.i("*** bonjour_strm ***", String.format("dbg: URL=%s", sURL));
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 2000);
        HttpConnectionParams.setSoTimeout(httpParams, 3000);

        HttpClient httpClient = new DefaultHttpClient(httpParams);
        HttpGet httpConnectionGet = new HttpGet(sURL);
        httpConnectionGet.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
        httpConnectionGet.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);
        httpConnectionGet.getParams().setLongParameter(ConnManagerPNames.TIMEOUT, 10000);
        try
        {
            HttpResponse res = httpClient.execute(httpConnectionGet);
            Log.i("*** bonjour_strm ***", res.getStatusLine().toString());



        }
        catch (Exception e) {
            Log.i("*** bonjour_strm ***", "dbg: ClientProtocolException");
        }
        // Placed after the try, so the connection manager shuts down whether or not the request
        // failed.
        httpClient.getConnectionManager().shutdown();

    }
}
