/*
 * Drives the app's start screen: a pull-to-refresh list of computers found by a background scan,
 * computers saved in a favorites database, movies already downloaded to the device, and fixed
 * setup, settings and help rows. The activity binds to BackgroundService in onResume and releases
 * it in onPause. Scan events from the service arrive through an update listener and are batched by
 * a handler timer, which either patches the found-computer rows in place or just refreshes the
 * adapter. Each row carries an integer type whose range decides what a tap does: 1 to 100 index
 * the scanned list, 101 to 200 the saved list, and fixed codes open other screens. Tapping a
 * computer either probes it over HTTP first or, when it advertised a TXT record, checks the helper
 * version and opens the remote screen. The class also holds static helpers for screen metrics,
 * preferences, advert JSON, playback positions and download records.
 */
package com.garvenor.android.vlcrstreamer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.garvenor.android.vlcrstreamer.activities.SettingsActivity;
import com.garvenor.android.vlcrstreamer.utils.Prefsx;
import com.tjeannin.apprate.AppRate;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;

//
// main activity
//
public class main extends Activity {
    final static String TAG = "*** streamer ***";
    final static String BONJOUR_TAG = "*** bonjour_strm ***";


    /**
     * Update modes the service listener passes to StartAsyncUpdateUITimer. Modes 2 and 3 make the
     * timer task rebuild the found-computer rows. Mode 1 only ends a pull-to-refresh once scanning
     * has stopped. Mode 0 just refreshes the adapter.
     */
    static final int UPDATE_UI_ON_COMPUTER_STATE = 0;
    static final int UPDATE_UI_ON_FOUND_COMPUTER = 1;
    static final int UPDATE_UI_REFRESH_SCANNED_LIST = 2;
    static final int UPDATE_UI_ON_SECOND_SCAN = 3;        // means still trying to find some computers...

    /**
     * Results of CheckIfVLCConnected, also read as a row's nConnectionState in getView. Because
     * NO_IP is 4, a found row's state of 1 matches VLC_OK and keeps its icon in colour, while 0
     * and 4 gray it.
     */
    static final int NO_VLC = 0;
    static final int VLC_OK = 1;
    static final int VLC_FORBIDDEN = 2;
    static final int NO_IP = 4;
    /**
     * Row type ranges. Found computers take types 1 to 100, where type k is index k-1 in
     * mScannedComputers. Saved computers take 101 to 200, where type 101+i is index i in
     * mSavedComputers. Each range therefore holds 100 rows.
     */
    static final int FIRST_FOUND_COMPUTER = 1;
    static final int LAST_FOUND_COMPUTER = 100;
    static final int FIRST_SAVED_COMPUTER = 101;
    static final int LAST_SAVED_COMPUTER = 200;
    /**
     * Fixed row types above both computer ranges. EDIT_COMPUTER and NEW_COMPUTER also serve as
     * request codes for add_computer, and being above 200 they never collide with the
     * saved-computer indexes used as request codes.
     */
    static final int MOVIES_ON_DEVICE = 291;
    static final int SETUP_INSTRUCTIONS = 292;
    static final int CANT_SEE = 293;
    static final int EDIT_COMPUTER = 294;
    public static final int NEW_COMPUTER = 295;
    static final int SHOW_NEWS = 296;
    static final int SHOW_HELP = 298;
    static final int SHOW_SETTINGS = 299;

    /**
     * Shorter screen side over 320, and the pixel width of the details hot zone. Both are set by
     * CalcScreenRatio in onCreate; the 48.0 start value is only in effect before that runs.
     */
    private static double g_fScreenRatio = 1.0;
    private static double g_fDetailsButtonWidth = 48.0;

    /**
     * Set in onResume and cleared in onPause, so it is non-null only while this activity is in the
     * foreground.
     */
    public static main Instance = null;

    /**
     * Cached tablet check for ScreenIsLarge: 0 not yet checked, 1 phone, 2 tablet. Because it is
     * static, the first answer holds for the rest of the process.
     */
    private static int mDeviceIsTablet = 0;        // 0 = auto detect
    /**
     * UpdateMainList shows the spinning header only when this is true, Wi-Fi is up and nothing has
     * been found yet. UpdateMainListFromFoundComputersList refreshes it from
     * Command.IsWiFiConnected.
     */
    public boolean mNowScanning = true; // init with true to show "scanning"
    private MainListAdapter mMainListAdapter = null;

    /**
     * Parsed advert JSON with an "adverts" array and optional "defaultUrl" and "adUrl" keys.
     * Because it is static, it survives activity re-creation and every static ad getter reads the
     * same object.
     */
    static private JSONObject mMyAdsDict = null;

    /**
     * One row of the main list. type is 0 for separator rows and otherwise a row-type code. icon
     * is a drawable id, or 0 for none. nConnectionState starts at 0 and is set to 1 for rows built
     * from found computers.
     */
    static class sMainListEntry {
        boolean bSeperator;
        int icon;
        String text;
        int type;
        int nConnectionState;        // 0 = not found, 1 = found
        String confirmedIP;
        ArrayList<String> allIPs;
        Map<String, String> txtRecord;
        public boolean bOldHelper;
    }

    /**
     * View references for one inflated row. subtitle and otherAction exist only in the item layout
     * and stay null for separators.
     */
    static class MainListViewHolder {
        boolean bSeperator;
        ImageView icon;
        TextView text;
        ImageView otherAction;
        TextView subtitle;
    }

    /**
     * Renders mMainListItems directly, so changes to that list show after notifyDataSetChanged or
     * after a new adapter is set. The context passed in must be this activity, because it is cast
     * to main for the details callback.
     */
    private static class MainListAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        public ArrayList<main.sMainListEntry> listItems;
        private main pMainClass;

        public MainListAdapter(Context context, ArrayList<main.sMainListEntry> arr) {
            mInflater = LayoutInflater.from(context);
            this.listItems = arr;
            pMainClass = (main) context;
        }

        @Override
        public int getCount() {
            return listItems.size();
        }

        /**
         * Returns the position, not the entry; the click handlers look the entry up in
         * mMainListItems themselves.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            main.MainListViewHolder holder = new main.MainListViewHolder();

            View newView = convertView;
            // Type 0 picks the separator layout. Every other type uses the item layout, which has
            // a subtitle and a details icon.
            if (listItems.get(position).type == 0) {
                newView = mInflater.inflate(R.layout.main_list_seperator, null);
                holder.icon = (ImageView) newView.findViewById(R.id.separator_icon);
                holder.text = (TextView) newView.findViewById(R.id.text);
            } else {
                newView = mInflater.inflate(R.layout.main_list_item, null);
                holder.icon = (ImageView) newView.findViewById(R.id.icon);
                holder.text = (TextView) newView.findViewById(R.id.text);
                holder.subtitle = (TextView) newView.findViewById(R.id.subtitle);
                holder.otherAction = (ImageView) newView.findViewById(R.id.OtherAction);
            }

            newView.setTag(holder);
            holder.text.setText(listItems.get(position).text);

            // The subtitle is hidden by default and shown further down only for rows from an older
            // helper.
            if (holder.subtitle != null) {
                holder.subtitle.setVisibility(View.GONE);
            }

            int nResId = listItems.get(position).icon;
            int nSubIco = 0;
            if (listItems.get(position).type != 0) {
                int nConnectionState = listItems.get(position).nConnectionState;
                // Not found and no address gray out the computer icon. Found rows set 1.
                if ((nConnectionState == NO_VLC || nConnectionState == NO_IP) && nResId == R.drawable.computer) {
                    nResId = R.drawable.computer_gray;
                }

                if (listItems.get(position).bOldHelper) {
                    holder.subtitle.setVisibility(View.VISIBLE);
                }

                // Only saved computers (types 101 to 200) get the details icon. Others get
                // resource 0, which clears the image.
                if (listItems.get(position).type >= LAST_FOUND_COMPUTER + 1 &&
                        listItems.get(position).type <= LAST_SAVED_COMPUTER) {
                    nSubIco = R.drawable.icon_details;
                }

                holder.icon.setImageResource(nResId);
                holder.otherAction.setImageResource(nSubIco);
            } else {
                // A separator with a non-zero icon is the scanning header. The same resource id is
                // also loaded as an animation, which makes the icon spin. A zero icon leaves the
                // separator without an image.
                if (nResId != 0) {
                    holder.icon.setImageResource(nResId);

                    holder.icon.startAnimation(AnimationUtils.loadAnimation(pMainClass, nResId));
                }
            }

            // The tag is replaced by the entry so the touch handler below can read the row's type
            // from the view.
            newView.setTag(listItems.get(position));

            newView.setOnTouchListener((row, event) -> {
                boolean bActionWasTaken = false;
                int nXPos = (int) event.getX();
                int nRightWidth = row.getWidth() - nXPos;
                // Only a touch within the rightmost g_fDetailsButtonWidth pixels (48 dp, set in
                // CalcScreenRatio) counts as the details button. Returning true consumes the gesture, so the row
                // does not also handle it as a normal touch.
                if (nRightWidth < g_fDetailsButtonWidth) {
                    sMainListEntry sSelectedItem = (sMainListEntry) row.getTag();
                    if (sSelectedItem != null) {
                        if (sSelectedItem.type >= LAST_FOUND_COMPUTER + 1 &&
                                sSelectedItem.type <= LAST_SAVED_COMPUTER) {
                            ImageView img = (ImageView) row.findViewById(R.id.OtherAction);
                            int nAct = event.getAction();
                            // Down shows the pressed image. Up restores the normal image and opens
                            // the details screen, so the action fires once per tap.
                            if (nAct == MotionEvent.ACTION_DOWN) {
                                img.setImageResource(R.drawable.icon_details_p);
                            }
                            if (nAct == MotionEvent.ACTION_UP) {
                                img.setImageResource(R.drawable.icon_details);
                                // Converts the row type to a saved-list index; for example, type
                                // 103 gives index 2.
                                pMainClass.HandleOtherActionPress(sSelectedItem.type - FIRST_SAVED_COMPUTER);    // call parent...
                            }
                            bActionWasTaken = true;
                        }
                    }
                }
                return bActionWasTaken;
            });
            return newView;
        }
    }

    /**
     * mFoundComputers is the input list the found rows are built from. mScannedComputers is its
     * sorted copy in row order, so found type k maps to index k-1. mSavedComputers mirrors the
     * favorites database rows in list order.
     */
    public ArrayList<sComputerEntry> mSavedComputers = new ArrayList<>();
    public ArrayList<sComputerEntry> mScannedComputers = new ArrayList<>();
    public ArrayList<sComputerEntry> mFoundComputers = new ArrayList<>();
    /**
     * Set once the bind started in onResume completes, and cleared on disconnect. It stays null in
     * between, so callers check for null.
     */
    private IService engineInterface= null;
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  We are communicating with our
            // service through an IDL interface, so get a client-side
            // representation of that from the raw service object.
            engineInterface = IService.Stub.asInterface(service);
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected.
            engineInterface = null;
        }
    };
    /**
     * The handler is created with the activity on its thread, so the posted task runs there even
     * when the service listener fires from another thread.
     */
    private Handler mAsyncUpdateUITimerHandler = new Handler();
    /**
     * Non-zero while a UI update is queued. The task resets it to 0 before doing its work, so new
     * events can schedule another update.
     */
    private long mAsyncUpdateUITimerStartTime = 0;
    private int mAsyncUpdateUITimerUpdateMode = UPDATE_UI_ON_FOUND_COMPUTER;
    private Runnable mAsyncUpdateUITimerTask = new Runnable() {
        public void run() {
            // A zero start time means the update was already handled, so a stray run does nothing.
            if (mAsyncUpdateUITimerStartTime != 0) {
                mAsyncUpdateUITimerHandler.removeCallbacks(mAsyncUpdateUITimerTask);
                mAsyncUpdateUITimerStartTime = 0;

                PullToRefreshListView list = (PullToRefreshListView) findViewById(R.id.MainList);
                // Rebuild modes patch the found-computer rows in place. The pull-to-refresh
                // spinner stops only once mNowScanning, which is refreshed inside that rebuild, is
                // false.
                if (mAsyncUpdateUITimerUpdateMode == UPDATE_UI_REFRESH_SCANNED_LIST ||
                        mAsyncUpdateUITimerUpdateMode == UPDATE_UI_ON_SECOND_SCAN) {
                    UpdateMainListFromFoundComputersList();
                    if (mNowScanning == false) {
                        list.onRefreshComplete();
                    }
                }

                if (mAsyncUpdateUITimerUpdateMode == UPDATE_UI_ON_FOUND_COMPUTER) {
                    if (mNowScanning == false) {
                        list.onRefreshComplete();
                    }
                }

                // After onResume clears the adapter, a new one is made here; otherwise the
                // existing adapter is told its list changed.
                if (mMainListAdapter == null) {
                    ListView actuallist = list.getRefreshableView();
                    mMainListAdapter = new MainListAdapter(main.this, mMainListItems);
                    actuallist.setAdapter(mMainListAdapter);
                } else {
                    mMainListAdapter.notifyDataSetChanged();
                    mMainListAdapter.notifyDataSetInvalidated();
                }

                // finish refresh (reset pull state)
                ((PullToRefreshListView) findViewById(R.id.MainList)).onRefreshComplete();
            }
        }
    };
    /**
     * Rows in display order. UpdateMainList rebuilds them fully, and
     * UpdateMainListFromFoundComputersList patches them. Index 0 holds the found-computers header,
     * which scan() and the patch code update in place.
     */
    public ArrayList<sMainListEntry> mMainListItems = new ArrayList<>();

    //utility

    private static int GET_XML_RESPONSE_SOCKET_TIMEOUT = 4000;
    private static int GET_XML_RESPONSE_CONNECTION_TIMEOUT = 5000;

    /**
     * Performs a blocking HTTP GET with a 4 s read timeout and a 5 s connect timeout, and wraps
     * the body stream in a SAX InputSource. The stream is left open for the caller's parser to
     * read. Returns null when the response has no entity and lets IOException reach the caller, so
     * it must run off the UI thread.
     */
    public static InputSource GetXMLResponse(String szURL) throws IOException {
        // Create a new HttpClient
        HttpClient httpclient = new DefaultHttpClient();
        // The same limits are set on the client, on the request and on the wait for a pooled
        // connection.
        httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
                GET_XML_RESPONSE_SOCKET_TIMEOUT);   // Timeout Limit
        httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
                GET_XML_RESPONSE_CONNECTION_TIMEOUT);   // Timeout Limit
        httpclient.getParams().setParameter("http.connection-manager.timeout",
                GET_XML_RESPONSE_CONNECTION_TIMEOUT);   // Timeout Limit

        HttpGet httpGet = new HttpGet(szURL);
        httpGet.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
                GET_XML_RESPONSE_SOCKET_TIMEOUT);
        httpGet.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
                GET_XML_RESPONSE_CONNECTION_TIMEOUT);
        httpGet.getParams().setParameter("http.connection-manager.timeout",
                GET_XML_RESPONSE_CONNECTION_TIMEOUT);

        HttpResponse response = httpclient.execute(httpGet);

        // Get the response entity
        HttpEntity entity = response.getEntity();

        if (entity == null) {
            Log.i(TAG, "GetXMLResponse Error 4");
            return null;
        }

        InputStream xml = entity.getContent();
        BufferedReader reader = new BufferedReader(new InputStreamReader(xml));
        return new org.xml.sax.InputSource(reader);
    }

    // device name & type
    public static String getSDCardPath(Context context) {
        if (new Prefsx(context).getUseSDCard()) {
            return "/storage/extSdCard";
        }
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * True only when the SD-card preference is on and external storage reports MEDIA_MOUNTED. With
     * the preference off it is false without checking storage.
     */
    public static boolean hasSDCard(Context context) {
        boolean hasSDCard = false;
        if (new Prefsx(context).getUseSDCard()) {
            hasSDCard = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        }
        return hasSDCard;
    }

    /* Internet test */
    public static boolean IsInternetConnected(Context ppContext) {
        ConnectivityManager conMGR = (ConnectivityManager) ppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMGR != null) {
            NetworkInfo netInfo = conMGR.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                return true;
            }
        }
        return Command.IsWiFiConnected(ppContext, false);
    }

    /* pixel to DPI conversion */
    public static int CalcDPI2Real(Context ppContext, int nVal) {
        float fDPICalc, fDPINow;
        fDPICalc = ((float) ppContext.getResources().getDisplayMetrics().densityDpi / 160.0f);
        fDPINow = (float) nVal * fDPICalc;
        return (int) fDPINow;
    }

    /**
     * Inverse of CalcDPI2Real, converting pixels to dp with truncation. For example, 144 px at 480
     * dpi gives 48, and 100 px at 480 dpi gives 33.
     */
    public static int CalcRealToDPI(Context ppContext, int nVal) {
        float fDPICalc, fDPINow;
        fDPICalc = ((float) ppContext.getResources().getDisplayMetrics().densityDpi / 160.0f);
        fDPINow = (float) nVal / fDPICalc;
        return (int) fDPINow;
    }

    /* Screen density info */
    public static boolean ScreenIsLarge(Context ppContext) {
        boolean bRet = false;

        if (Build.MODEL.equalsIgnoreCase("KFTT")) {        // Fire...
            return bRet;
        }

        if (mDeviceIsTablet == 0) {
            bRet = ppContext.getResources().getBoolean(R.bool.isTablet);
            Log.i(TAG, String.format("dbg: ### device is %s ###", bRet ? "Tablet" : "Phone"));

            mDeviceIsTablet = (bRet ? 2 : 1);
        } else if (mDeviceIsTablet == 2) {
            bRet = true;
        } else if (mDeviceIsTablet == 1) {
            bRet = false;
        }

        return bRet;
    }

    /**
     * True only for landscape; square and portrait both give false.
     */
    public static boolean ScreenIsLandscape(Context ppContext) {
        boolean bRet = false;

        int orientation = main.getScreenOrientation(ppContext);

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            bRet = true;
        }

        return bRet;
    }

    /**
     * True when the density is below DisplayMetrics.DENSITY_MEDIUM (160 dpi); for example, 120 dpi
     * gives true.
     */
    public static boolean ScreenIsSmall(Context ppContext) {
        boolean bRet = false;

        if (ppContext.getResources().getDisplayMetrics().densityDpi < DisplayMetrics.DENSITY_MEDIUM) {
            return true;
        }

        return bRet;
    }

    /**
     * Compares the default display's current width and height, so the result follows rotation. The
     * context is cast to Activity and must be one.
     */
    public static int getScreenOrientation(Context context) {
        Display display = ((Activity) context).getWindow().getWindowManager().getDefaultDisplay();
        if (display.getWidth() == display.getHeight()) {
            return Configuration.ORIENTATION_SQUARE;
        }
        if (display.getWidth() < display.getHeight()) {
            return Configuration.ORIENTATION_PORTRAIT;
        }
        return Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Passwords are kept in the "passwords" preference as one JSON object keyed by host info. An
     * empty preference starts a new object, and an existing key is overwritten. If the stored text
     * is not valid JSON, the exception is swallowed and nothing is saved.
     */
    public static void SavePassword(Context ctx, String szHostInfo, String szPassword) {
        String szSavedPasswords = Prefs.getStringPref(ctx, "passwords", "");
        JSONObject jsonObj = null;

        try {
            if (szSavedPasswords.length() == 0) {
                jsonObj = new JSONObject();
            } else {
                jsonObj = new JSONObject(szSavedPasswords);
            }
            jsonObj.put(szHostInfo, szPassword);
            szSavedPasswords = jsonObj.toString();
            Prefs.setStringPref(ctx, "passwords", szSavedPasswords);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Clearing the preference to an empty string makes the next SavePassword call start a fresh
     * object.
     */
    public static void ResetAllPasswords(Context ctx) {
        Prefs.setStringPref(ctx, "passwords", "");
    }

    public static String baseAddress(String inAddress) {
        boolean bIPv6 = false;
        for (int nIndx = 0; nIndx < inAddress.length(); nIndx++) {
            if (inAddress.charAt(nIndx) == ']') {
                bIPv6 = false;
            } else {
                if (inAddress.charAt(nIndx) == ':') {
                    bIPv6 = true;
                }
            }
        }
        if (bIPv6) {
            return String.format("http://%s/", inAddress);
        } else {
            return String.format("http://%s:%s/", inAddress, "54340");
        }
    }

    /**
     * Returns true here, so the paid branches run: the full-version button is hidden and advert
     * updates are skipped.
     */
    public static boolean isPaidVersion() {
        return true;
    }

    /* helpers API */
    public static boolean isStreamFileExist(sMoviesListEntry item) {
        File f = new File(item.localPath + "/stream.m3u8");
        return f.exists();
    }

    /**
     * Deletes children depth-first so each directory is empty before its own delete. Returns the
     * result of deleting path itself, which is false if the path did not exist or a child was left
     * behind.
     */
    public static boolean deleteDirectory(File path) {
        if (path.exists()) {
            File[] files = path.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++)
                    if (files[i].isDirectory()) {
                        deleteDirectory(files[i]);
                    } else {
                        files[i].delete();
                    }
            } else {
                return true;
            }
        }
        return (path.delete());
    }

    /**
     * Writes an empty .nomedia file into the download folder, which tells Android's media scanner
     * to leave that folder's images out of the gallery. Any error, such as a missing folder, is
     * ignored.
     */
    public static void MakeImageFilesHiddenFromGallery(Context context) {
        String szPathKey = new File(new Prefsx(context).getDownloadFolder()).getAbsolutePath() + "/.nomedia";
        try {
            FileOutputStream keyFile = new java.io.FileOutputStream(szPathKey);
            keyFile.flush();
            keyFile.close();
        } catch (Exception ignored) {
        }
    }

    // download movies DB

    public static void DeleteMovieEntryFromDownloads(Context ctx, sMoviesListEntry itemToDel) {
        DownloadedMoviesDB db = new DownloadedMoviesDB(ctx);

        db.open();

        // first delete from the local file system
        File fPath = new File(itemToDel.localPath);    // delete the folder
        deleteDirectory(fPath);
        // now delete the record from the DB
        db.deleteDownload(itemToDel.rowId);

        db.close();
    }

    // utility shared by settings and main (restore last_pos field...)

    /**
     * Key of this app's analytics sessions (FlurryProxy).
     */
    public static String GetFlurryKey() {
        return BuildConfig.KeyAppName;
    }

    public static String UrlForShowMoreAppsByMe() {
        return "market://search?q=pub:Acme Apps";
    }

    public static String UrlForBuyFullVersion() {
        String szURL = "market://details?id=com.garvenor.android.vlcrstreamer";
        return szURL;
    }

    // show/TestShowN help options...

    public static void MainPurchaseFullApp(Context ctx) {

        try {
            Uri uri = Uri.parse(UrlForBuyFullVersion());
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(uri);
            ctx.startActivity(browserIntent);
        } catch (ActivityNotFoundException ignored) {
        }

    }

    /**
     * Shows a non-cancelable dialog, so the user must press a button. Back only closes it, while
     * the neutral button opens the store through MainPurchaseFullApp. show() returns at once, so
     * the caller's thread is not held.
     */
    public static void MyBlockingAlert(Context ctx) {
        final Context pctx = ctx;
        Dialog alertDialog;

        alertDialog = new AlertDialog.Builder(ctx)
                .setMessage("You need to purchase the full version to use this feature.\n\nIt is listed here just to show you what you are missing !")
                .setPositiveButton("Back",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ;
                            }
                        }
                )
                .setNeutralButton("Get full version...",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                main.MainPurchaseFullApp(pctx);
                            }
                        }
                )
                .create();

        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Case-insensitive indexOf. Both strings are upper-cased with Locale.US so the result does not
     * change with the device language. Returns -1 when the text is not found.
     */
    public static int MyIndexOf(String szSearchFor, String szSearchIn) {
        int nRetPos;

        String szSearchForUPPER = szSearchFor.toUpperCase(Locale.US);
        String szSearchInUPPER = szSearchIn.toUpperCase(Locale.US);
        nRetPos = szSearchInUPPER.indexOf(szSearchForUPPER);

        return nRetPos;
    }

    /**
     * Parses a number string that uses '.' or ',' as separator. A value starting with '0' returns
     * the first two fraction digits as an integer, padding a single digit with a zero: "0.5" gives
     * 50, "0,25" gives 25, "0.123" gives 12. Any other decimal keeps only its integer part, so
     * "3.7" gives 3. null or empty gives 0, and other non-numeric text throws
     * NumberFormatException.
     */
    public static int MyParseInt(String value) {
        String _value;
        String _fval;
        int nRet;
        int nPos;

        if (value == null || value.length() == 0) return 0;

        _value = value;

        // A '.' takes precedence over ','; a ',' is searched for only when there is no '.'.
        nPos = _value.indexOf(".");
        if (nPos == -1) {
            nPos = _value.indexOf(",");
        }

        if (nPos != -1) {

            if (_value.charAt(0) == '0') {
                _fval = _value.substring(nPos + 1);
                if (_fval.length() >= 2) {    // fill last digit with 0 to handle "." or ","
                    nRet = Integer.parseInt(_fval.substring(0, 2));
                } else {
                    nRet = Integer.parseInt(_fval) * 10;
                }
            } else {
                nRet = Integer.parseInt(_value.substring(0, nPos));
            }
        } else {
            nRet = Integer.parseInt(_value);
        }
        return nRet;
    }

    /**
     * Returns true when no read time is stored yet, or when newsLatestNewsRead2 is later than
     * newsLatestNewsShown2. Equal stamps give false.
     */
    public static boolean HaveNewNews(Context ctx) {
        long nTimeLast, nTimeLastRead;

        nTimeLastRead = Prefs.getLongPref(ctx, "newsLatestNewsRead2", 0);
        nTimeLast = Prefs.getLongPref(ctx, "newsLatestNewsShown2", 0);

        if (nTimeLastRead == 0) {
            return true;
        }
        if (nTimeLastRead > nTimeLast) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Updates the stored position when the movie already has a row and otherwise creates one, so
     * repeated calls update rather than add rows.
     */
    public static void UpdateShownMovieEntry(Context ctx, String szMovieId, long nCurLen, long nMovTotLen) {
        ShownMoviesDB db = new ShownMoviesDB(ctx);
        db.open();

        Cursor cursor = db.fetchShownByMovieId(szMovieId);
        if (cursor != null && cursor.getCount() > 0) {
            db.updateShownByMovieId(szMovieId, nCurLen, nMovTotLen);
        } else {
            db.createShown(szMovieId, nCurLen, nMovTotLen);
        }
        if (cursor != null) cursor.close();
        Log.i(TAG, String.format("dbg: Update MOVIE(%s) lastPos=%d, tot=%d", szMovieId, nCurLen, nMovTotLen));
        db.close();
    }

    /**
     * Returns the saved resume position, or 0 when the movie has no row. Positions within the last
     * 30 seconds of a movie at least five minutes long are reset to 0. For a 600000 ms movie,
     * 575000 restarts at 0 while 560000 is kept. Shorter movies keep their position.
     */
    public static int GetMovieLastPos(Context ctx, String szMovieId) {
        ShownMoviesDB db = new ShownMoviesDB(ctx);
        int nLastPos = 0;
        int nTotLength = 0;

        db.open();

        Cursor cursor = db.fetchShownByMovieId(szMovieId);
        if (cursor != null && cursor.getCount() > 0) {
            nLastPos = cursor.getInt(cursor.getColumnIndex("SHOWN_LAST_POS"));
            nTotLength = cursor.getInt(cursor.getColumnIndex("SHOWN_TOT_LENGTH"));

            if (nLastPos >= nTotLength - 30 * 1000 && nTotLength >= 5 * 60 * 1000) {
                // consider movies shown in last 30 seconds as fully shown...
                nLastPos = 0;
            }
        }
        if (cursor != null) cursor.close();

        db.close();

        Log.i(TAG, String.format("dbg: MOVIE(%s) lastPos=%d", szMovieId, nLastPos));
        return nLastPos;
    }

    // helpers

    public static ArrayList<String> CopyArrayList(ArrayList<String> src) {
        ArrayList<String> dest = null;
        if (src != null) {
            dest = new ArrayList<>(src);
        }
        return dest;
    }

    /**
     * The URL is written to the "urlToOpen" preference before web_screen is started; no extra is
     * put on the intent.
     */
    public static void OpenURLInternally(Context ctx, String szURL) {
        Prefs.setStringPref(ctx, "urlToOpen", szURL);
        Intent myIntent = new Intent(ctx, web_screen.class);
        ctx.startActivity(myIntent);
    }

    // ads...

    public static JSONObject GetMyAdsSingleAddDict(int iItemIndex) {
        JSONObject jsonAdObj = null;

        if (mMyAdsDict == null) {
            return jsonAdObj;
        }

        try {
            JSONArray jsonAdvertsArray = mMyAdsDict.getJSONArray("adverts");
            if (jsonAdvertsArray != null && jsonAdvertsArray.length() > 0) {
                if (iItemIndex < jsonAdvertsArray.length()) {
                    jsonAdObj = jsonAdvertsArray.getJSONObject(iItemIndex);
                    if (jsonAdObj != null && jsonAdObj.length() <= 0) {
                        jsonAdObj = null;
                    }
                }
            }
        } catch (JSONException ignored) {
        }
        return jsonAdObj;
    }

    /**
     * Advances the stored rotation counter and returns the new index, wrapping to 0 when it
     * reaches the array length; with 3 adverts and a stored 2, the result is 0. Returns -1 when
     * there is no advert data or the array is empty, and the counter is then left unchanged.
     */
    public static int GetMyAdsNextAddIndex(Context ctx) {
        int iNextAdIndex = -1;

        if (mMyAdsDict == null) {
            return iNextAdIndex;
        }

        try {
            JSONArray jsonAdvertsArray = mMyAdsDict.getJSONArray("adverts");
            if (jsonAdvertsArray != null && jsonAdvertsArray.length() > 0) {

                int adCountShown = Prefs.getIntPref(ctx, "adsLastAddShown", 0);
                adCountShown++;

                if(adCountShown == jsonAdvertsArray.length()) {
                    adCountShown = 0;
                }

                iNextAdIndex = adCountShown;
                Prefs.setIntPref(ctx, "adsLastAddShown", iNextAdIndex);
            }
        } catch (JSONException ignored) {
        }
        return iNextAdIndex;
    }

    /**
     * Prefers a non-empty "text" field and otherwise joins the "lines" array. The do-while(false)
     * exists only so break can skip the lines step. A missing "lines" key leaves null, and an
     * empty array sets null explicitly.
     */
    public static String GetMyAdsSingleAdText(int iIndex) {
        String szRet = null;
        JSONObject jsonItem = GetMyAdsSingleAddDict(iIndex);
        do {
            if (jsonItem != null) {
                try {
                    szRet = jsonItem.getString("text");
                    if (szRet != null && szRet.length() > 0) {
                        break;
                    } else {
                        szRet = null;
                    }
                } catch (JSONException ignored) {
                }
                try {
                    JSONArray jsonLines = jsonItem.getJSONArray("lines");
                    if (jsonLines != null && jsonLines.length() > 0) {
                        int nMaxItems = jsonLines.length();
                        String szText = "";
                        for (int nIndex = 0; nIndex < nMaxItems; nIndex++) {
                            String szCurLine = jsonLines.getString(nIndex);
                            if (szCurLine != null) {
                                // Newlines separate lines rather than end them, so ["a","b"] gives
                                // "a\nb".
                                if (nIndex > 0) {
                                    szText += "\n";
                                }
                                szText += szCurLine;
                            }
                        }
                        szRet = szText;
                    } else {
                        szRet = null;
                        break;
                    }
                } catch (JSONException ignored) {
                }
            }
        } while (false);

        return szRet;
    }

    public static String GetMyAdsDefaultUrl() {
        String szRet = null;
        if (mMyAdsDict != null) {
            try {
                szRet = mMyAdsDict.getString("defaultUrl");
            } catch (JSONException ignored) {
            }
        }
        return szRet;
    }

    /**
     * Returns the advert's non-empty "url", and otherwise the top-level defaultUrl, which may
     * itself be null.
     */
    public static String GetMyAdsSingleAdURL(int iIndex) {
        String szRet = null;
        JSONObject jsonItem = GetMyAdsSingleAddDict(iIndex);
        do {
            if (jsonItem != null) {
                try {
                    szRet = jsonItem.getString("url");
                    if (szRet != null && szRet.length() > 0) {
                        break;
                    } else {
                        szRet = null;
                    }
                } catch (JSONException ignored) {
                }
            }
        } while (false);

        if (szRet == null) {
            szRet = GetMyAdsDefaultUrl();
        }

        return szRet;
    }

    /**
     * Paid builds never refresh adverts. Otherwise a refresh is due when more than 24 hours
     * (86,400,000 ms) have passed since adsLastTimeChecked, and a missing stamp of 0 counts as
     * due.
     */
    private boolean NeedToUpdateAds() {
        boolean bRet = false;
        long mLastTimeChecked;

        if (isPaidVersion()) {
            return bRet;
        }

        mLastTimeChecked = Prefs.getLongPref(this, "adsLastTimeChecked", 0);
        long timeNow = System.currentTimeMillis();
        long timeDiff = timeNow - mLastTimeChecked;
        if (timeDiff > (24 * 60 * 60 * 1000)) {
            bRet = true;
        }

        return bRet;
    }

    /* **** */

    public int CheckIfVLCConnected(String thisAddress) {
        int retval = main.NO_VLC;

        if (thisAddress == null || thisAddress.length() == 0) {
            return NO_IP;
        }

        StringBuffer buffer = new StringBuffer("");
        String urlAddress = baseAddress(thisAddress);
        Log.i(TAG, String.format("dbg: posting to %s ???", urlAddress));
        try {
            URL obj = new URL(urlAddress);
            HttpURLConnection connection = (HttpURLConnection) obj.openConnection();

            //Reading response
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);

            InputStream response = connection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(response));
            for (String line; (line = reader.readLine()) != null; ) {
                buffer.append(line);
            }
            reader.close();

            String szResponse = buffer.toString();

            int nVLCStreamerIndex = MyIndexOf("VLC Streamer", szResponse);
            if (nVLCStreamerIndex != -1) {
                // The first VLC_OK sets the reportedSuccess flag before reporting, so the report
                // is sent once while the preference is kept, even if the send fails. The report
                // runs synchronously on this same worker thread.
                if (Prefs.getBooleanPref(this, "reportedSuccess", false) == false) {
                    Prefs.setBooleanPref(this, "reportedSuccess", true);
                    ReportConnectionSuccess();
                }
                retval = main.VLC_OK;
                Log.i(TAG, "dbg: VLC_OK");
            } else {
                int nForbiddenIndex = MyIndexOf("forbidden", szResponse);
                if (nForbiddenIndex != -1) {
                    retval = main.VLC_FORBIDDEN;
                    Log.i(TAG, "dbg: VLC_FORBIDDEN");
                }
            }
        } catch (Exception e2) {
            retval = main.NO_VLC;
        }

        return retval;
    }

    /**
     * Sends one GET carrying the application name and the value from
     * Utility.getAdressMacByInterface, and logs only the status line. Any failure is logged and
     * dropped, and the connection manager is shut down in both cases because the catch does not
     * return.
     */
    private void ReportConnectionSuccess() {
        String szMac = Utility.getAdressMacByInterface();

        String url = String.format("https://setuphelp.vendor.example/setup_request/connected_succesfully?application=%s&udid=%s",
                Uri.encode("vlcstream-android-free"),
                szMac);

        // Create a new HttpClient
        HttpParams httpParameters = new BasicHttpParams();
        // Set the timeout in milliseconds until a connection is established.
        int timeoutConnection = 2000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        int timeoutSocket = 3000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
        HttpGet httpget = new HttpGet(url);

        HttpParams httpRequestParameters = httpget.getParams();
        httpRequestParameters.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);

        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        httpRequestParameters.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);
        httpRequestParameters.setLongParameter(ConnManagerPNames.TIMEOUT, 10000);

        Log.i(TAG, String.format("dbg: URL=%s", url));
        try {
            // Execute HTTP Get Request
            HttpResponse response = httpclient.execute(httpget);
            Log.i(TAG, response.getStatusLine().toString());
        } catch (Exception e) {
            Log.i(TAG, "dbg: ClientProtocolException");
        }
        httpclient.getConnectionManager().shutdown();
    }

    /* **** UI **** */

    public void InitHugeImageButton(int nButtonId) {
        ((ImageButton) findViewById(nButtonId))
                .setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // show the halo while the button is pressed
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            v.setBackgroundResource(R.drawable.button_halo);
                        }
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            v.setBackgroundResource(0);
                        }

                        return false;
                    }
                });
    }

    public void MyAlert(String szMsg, String szTitle) {
        MyRealAlert(this, szMsg, szTitle);
    }

    /**
     * The OK button only closes the dialog. BadTokenException, thrown when the context's window is
     * no longer valid, is swallowed so a late alert does not crash.
     */
    public void MyRealAlert(Context ctx, String szMsg, String szTitle) {
        Dialog alertDialog = new AlertDialog.Builder(ctx)
                .setTitle(szTitle)
                .setMessage(szMsg)

                .setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }
                )
                .create();
        try {
            alertDialog.show();
        } catch (WindowManager.BadTokenException ignored) {
        }
    }

    /* **** background engine AIDL */

    public IService getEngineInterface() {
        return engineInterface;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_CANCELED) {
            if (requestCode == EDIT_COMPUTER) {
                FavoritesDB db = new FavoritesDB(this);
                db.open();
                long rowId = db.createFavorite(add_computer.getName(), add_computer.getAddress(), "0", "");
                db.close();

                // Only a valid row id adds the entry and rebuilds the list; -1 means the insert
                // failed. A scan is triggered after the rebuild.
                if (rowId != -1) {
                    sComputerEntry thisEntry = new sComputerEntry();
                    thisEntry.name = add_computer.getName();
                    thisEntry.confirmedAddress = add_computer.getAddress();
                    thisEntry.bUseAsDefault = false;
                    thisEntry.setTxtRecord(add_computer.getTextRecord());
                    thisEntry.allIPs = null;
                    thisEntry.rowId = rowId;
                    mSavedComputers.add(thisEntry);
                    // UpdateMainList reloads mSavedComputers from the database, so the list
                    // reflects the stored row.
                    UpdateMainList();
                    ScanForComputers(false);
                }
            } else if (requestCode == NEW_COMPUTER) {
                // Only the database is written here; onResume, which runs after this callback,
                // rebuilds the list from it.
                FavoritesDB db = new FavoritesDB(this);
                db.open();
                db.createFavorite(add_computer.getName(), add_computer.getAddress(), "0", "");
                db.close();
            } else if (requestCode <= LAST_SAVED_COMPUTER) {
                FavoritesDB db = new FavoritesDB(this);
                db.open();

                boolean bChanged = false;
                // The size check guards against an index that no longer exists in the rebuilt
                // list.
                if (mSavedComputers.size() > requestCode) {
                    long rowId = mSavedComputers.get(requestCode).rowId;
                    // resultCode 1 means edit. Any other non-cancel code, including RESULT_OK
                    // (-1), deletes the favorite.
                    if (resultCode == 1) {        // edit...
                        bChanged = db.updateFavorite(rowId, add_computer.getName(), add_computer.getAddress(), "0", add_computer.getTextRecord());
                        if (bChanged) {
                            mSavedComputers.get(requestCode).confirmedAddress = add_computer.getAddress();
                            mSavedComputers.get(requestCode).name = add_computer.getName();
                            UpdateMainList();
                        }
                    } else {                     // delete...
                        bChanged = db.deleteFavorite(rowId);
                        if (bChanged) {
                            UpdateMainList();
                        }
                    }
                }

                db.close();
            }
        }
    }

    /**
     * On emulator builds (PRODUCT google_sdk or sdk) the prompt is skipped. Otherwise, if Wi-Fi is
     * off, the user is asked, and Yes enables it through WifiManager; No does nothing.
     */
    private void OpenWiFiIfOff() {
        final WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if ("google_sdk".equals(Build.PRODUCT) ||
                "sdk".equals(Build.PRODUCT)) {
            Log.i(TAG, "dbg: ### Running on SIMULATOR ###");
        } else if (!wifiManager.isWifiEnabled()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            // set dialog message
            alertDialogBuilder
                    .setMessage(getString(R.string.wifi_off_ask_if_want_to_turn_on))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            wifiManager.setWifiEnabled(true);
                        }
                    })
                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });


            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i(TAG, "dbg: Orientation changed...");
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, String.format("onCreate\napp-ver: %s\ndevice: %s\nos-ver: %s\n", Utility.getAppVersion(this),
                Build.MODEL, Build.VERSION.RELEASE));
        CalcScreenRatio();

        MakeImageFilesHiddenFromGallery(this);

        // show that we are searching in the main screen
        Command.IsWiFiConnected(this, true);

        // now proceed as usual...
        super.onCreate(savedInstanceState);

        boolean trackingEnabled = new Prefsx(this).isTracking();
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(trackingEnabled);

        setContentView(R.layout.main);

        LoadMyAds();

        // clear passwords if needed
        if (!new Prefsx(this).getSavePasswords()) {
            // When the user has turned off password saving, stored passwords are wiped at every
            // launch.
            ResetAllPasswords(this);
        }

        if (isPaidVersion()) {
            findViewById(R.id.btnGetFullVersionLayout).setVisibility(View.INVISIBLE);
        } else {
            InitHugeImageButton(R.id.btnGetFullVersion);
            findViewById(R.id.btnGetFullVersion).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    main.this.startActivity(new Intent(main.this, get_full_version.class));
                }
            });
        }

        PullToRefreshListView list = (PullToRefreshListView) findViewById(R.id.MainList);
        ListView actuallist = list.getRefreshableView();
        // add list item click listener
        actuallist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int nPosition, long id) {
                // Positions are shifted by one because the pull-to-refresh header occupies
                // position 0 of the inner ListView; for example, a tap at 3 reads
                // mMainListItems[2].
                if (--nPosition >= 0) {
                    if (nPosition < mMainListItems.size()) {
                        sMainListEntry item = mMainListItems.get(nPosition);
                        HandlePressOnMainList(item.type);
                    }
                }
            }
        });

        actuallist.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            public boolean onItemLongClick(AdapterView<?> parent, final View view, int nPosition, long id) {
                // A long press on the header is consumed without any action.
                if (nPosition == 0) {    // we are using 1 based
                    return true;
                }
                nPosition--;        // we are using 1 based
                if (nPosition < mMainListItems.size()) {
                    sMainListEntry item = mMainListItems.get(nPosition);
                    HandleLongPressOnMainList(item.type);
                }
                // Always consumed, so a long press never also fires the item click.
                return true;
            }
        });

        list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Without Wi-Fi a toast warns the user, but the scan request is still sent.
                boolean bInWiFiNow;
                bInWiFiNow = Command.IsWiFiConnected(main.this, false);
                if (!bInWiFiNow) {
                    Toast toast = Toast.makeText(main.this, getString(R.string.no_wifi_toast), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                // triggerScan is a call across the service binder, so it runs in an AsyncTask
                // rather than on the UI thread.
                new GetDataTask().execute();
            }
        });

        UpdateMainList();

        OpenWiFiIfOff();

        // show setup instructions unless the user asked to skip them
        String szInstructionKey = "skipFirstPage";
        // The dialog shows at every launch until skipFirstPage is set. The tag check avoids a
        // second copy when the fragment manager has restored one after recreation.
        boolean bSkipLoadingThisPage = Prefs.getBooleanPref(this, szInstructionKey, false);
        if (bSkipLoadingThisPage == false) {
            // non lethal check here :-)
            FragmentManager fm = getFragmentManager();
            Fragment frag = fm.findFragmentByTag("SetupInstructionsFragment");
            if (frag == null) {            // just for sanity...
                DialogFragment newFragment = new SetupInstructionsFragment();
                newFragment.show(getFragmentManager(), "SetupInstructionsFragment");
            }
        }

        // rate it
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.rate_title))
                .setIcon(R.mipmap.ic_launcher)
                .setMessage(getString(R.string.rate_message))
                .setPositiveButton(getString(R.string.rate_rate_it), null)
                .setNeutralButton(getString(R.string.rate_remind_me), null)
                .setNegativeButton(getString(R.string.rate_no_thanks), null);
        // The rating prompt waits for at least 7 days and 10 launches, and is not shown after a
        // crash.
        AppRate appRate = new AppRate(this)
                .setCustomDialog(builder)
                .setMinDaysUntilPrompt(7)
                .setMinLaunchesUntilPrompt(10)
                .setShowIfAppHasCrashed(false);
        appRate.init();

        // end rate me
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
        Instance = null;

        unbindService(mConnection);
        this.stopService(new Intent(this, BackgroundService.class));
    }

    @Override
    public void onResume() { // on resume ...
        super.onResume();
        Log.i(TAG, "onResume");
        mMainListAdapter = null;
        Instance = this;

        Prefs.setBooleanPref(this, "txtRecordUsedNow", false);

        // give BackgroundService a reference to this activity for its ui callbacks
        BackgroundService.SetMainContext(this);
        BackgroundService.setUpdateListener(
                event -> {
                    if (event == UPDATE_UI_ON_SECOND_SCAN) {
                        Log.i(BONJOUR_TAG, "UpdateUI (2nd scan)");
                    }
                    // Every event goes through the 100 ms timer, which merges a burst of events
                    // into one UI update.
                    StartAsyncUpdateUITimer(100, event);
                }
        );

        bindService(new Intent(this, BackgroundService.class), mConnection, Context.BIND_AUTO_CREATE);

        UpdateMainList();
    }

    /**
     * Runs ScanForComputers on a worker thread so the blocking service call stays off the UI
     * thread. The task returns nothing; the list changes through service events.
     */
    private class GetDataTask extends AsyncTask<Void, Void, String[]> {
        @Override
        protected String[] doInBackground(Void... params) {
            if (isCancelled()) {
                return null;
            }
            ScanForComputers(true);
            return null;
        }

        @Override
        protected void onPostExecute(String[] result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Does nothing when the service is not yet bound. A RemoteException from the call is printed
     * and dropped.
     */
    private void ScanForComputers(boolean bShowProgressIcon) {
        IService service = getEngineInterface();
        if (service != null) {
            try {
                service.triggerScan();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds every row from scratch in this order: the found-computers header and rows (types 1
     * and up) or a CANT_SEE placeholder, a saved-computers section from the favorites database
     * (types 101 and up), a downloads section if any finished download exists, and a More section.
     * mScannedComputers and mSavedComputers are refilled in the same order as the rows, so a type
     * maps straight to an index.
     */
    private void UpdateMainList() {
        mMainListItems.clear();
        mSavedComputers.clear();
        mScannedComputers.clear();

        boolean bWasEmpty = false;
        String szTXTRecord;

        // The header shows the spinner only while scanning with Wi-Fi and no results yet;
        // otherwise it is a plain found-computers separator.
        if (mNowScanning && Command.IsWiFiConnected(this, false) && mFoundComputers.size() == 0) {
            AddMainListEntry(true, NO_VLC, R.drawable.xml_rotate_white, getString(R.string.scanning), "", null, new HashMap<String, String>());
        } else {
            AddMainListEntry(true, NO_VLC, 0, getString(R.string.found_computers), "", null, new HashMap<String, String>());
        }

        try {
            // Sorting needs sComputerEntry to be comparable. A runtime failure is ignored, and the
            // rows use whatever order the list then has.
            Collections.sort(mFoundComputers);
        } catch (java.lang.RuntimeException ignored) {
        }


        int nComputerIndex = 1;
        for (sComputerEntry pItem : mFoundComputers) {
            if (pItem == null) {
                continue;
            }

            mScannedComputers.add(pItem);
            // Found rows get types 1, 2, 3 and so on in sorted order, matching their index plus
            // one in mScannedComputers. Their state is set to 1 so the icon is not grayed.
            AddMainListEntry(false, nComputerIndex, R.drawable.computer, pItem.name, pItem.confirmedAddress, pItem.allIPs, pItem.getTxtRecord());
            nComputerIndex++;
            mMainListItems.get(mMainListItems.size() - 1).nConnectionState = 1;
            mMainListItems.get(mMainListItems.size() - 1).bOldHelper = pItem.bOldHelper;
        }

        // With nothing found, a help row takes the place of the computer rows;
        // UpdateMainListFromFoundComputersList later finds this row by its CANT_SEE type.
        if (mScannedComputers.size() == 0) {
            AddMainListEntry(false, CANT_SEE, R.drawable.icon_help, getString(R.string.cant_see_your_computer), "", null, new HashMap<String, String>());
        }

        int saved_type = FIRST_SAVED_COMPUTER;
        // bWasEmpty stays true only if the favorites table has no rows, and it decides whether the
        // setup-instructions row is shown.
        bWasEmpty = true;
        FavoritesDB db = new FavoritesDB(this);
        db.open();

        Cursor cursor = db.fetchAllFavorites();
        if (cursor != null && cursor.getCount() > 0) {
            AddMainListEntry(true, NO_VLC, 0, getString(R.string.saved_computers), "", null, new HashMap<String, String>());

            if (cursor.moveToFirst()) {
                do {
                    sComputerEntry thisEntry = new sComputerEntry();

                    // Cursor columns are read by position: 0 name, 1 address, 3 TXT record text, 4
                    // row id.
                    thisEntry.name = cursor.getString(0);
                    thisEntry.confirmedAddress = cursor.getString(1);
                    thisEntry.allIPs = null;                    // not a real computer...
                    thisEntry.bUseAsDefault = false;            // not relevant now
                    szTXTRecord = cursor.getString(3);

                    thisEntry.setTxtRecord(Utility.stringToInfo(szTXTRecord));
                    thisEntry.rowId = cursor.getLong(4);
                    mSavedComputers.add(thisEntry);

                    // Saved rows keep state 0, so getView draws them with the gray computer icon.
                    AddMainListEntry(false, saved_type, R.drawable.computer, thisEntry.name, thisEntry.confirmedAddress, thisEntry.allIPs, thisEntry.getTxtRecord());
                    saved_type++;
                    bWasEmpty = false;
                } while (cursor.moveToNext());
            }
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        db.close();

        // downloads...
        boolean bHaveDownloads = false;        // have some downloads
        DownloadedMoviesDB db_downloads = new DownloadedMoviesDB(this);
        db_downloads.open();

        // check if we have downloaded items
        Cursor cursor_downloads = db_downloads.fetchAllDownloads();
        // This whole check runs only when the downloads cursor is not null. A download counts only
        // if its path lies under the current download folder and its stream.m3u8 exists; one such
        // row ends the search.
        if (cursor_downloads != null) {
            if (cursor_downloads.getCount() > 0) {
                if (cursor_downloads.moveToFirst()) {
                    // if one item is valid, we have downloads...
                    do {
                        String szLocalPath = cursor_downloads.getString(4);
                        File log = new File(szLocalPath + "/stream.m3u8");
                        if (szLocalPath.startsWith(new Prefsx(this).getDownloadFolder()) && log.exists()) {
                            bHaveDownloads = true;
                            break;
                        }
                    } while (cursor_downloads.moveToNext());
                }
            }

            // Fallback: any direct subfolder of the download folder that holds stream.m3u8 also
            // counts, even without a database row.
            if (!bHaveDownloads) {
                // otherwise look for streams in the local download folder...
                File[] fileList = new File(new Prefsx(this).getDownloadFolder()).listFiles();
                if (fileList != null) {
                    for (int nVal = 0; nVal < fileList.length; nVal++) {
                        if (fileList[nVal].isDirectory()) {
                            File log = new File(fileList[nVal] + "/" + "stream" + ".m3u8");
                            if (log.exists()) {
                                bHaveDownloads = true;
                            }
                        }
                    }
                }
            }

            if (bHaveDownloads) {
                // add it...
                AddMainListEntry(true, NO_VLC, 0, getString(R.string.movies_on_device), "", null, new HashMap<String, String>());
                AddMainListEntry(false, MOVIES_ON_DEVICE, R.drawable.browse_movie, getString(R.string.movies_on_device), "", null, new HashMap<String, String>());
            }

            cursor_downloads.close();
        }


        db_downloads.close();


        // more options...

        AddMainListEntry(true, NO_VLC, 0, getString(R.string.more), "", null, new HashMap<String, String>());

        // The setup-instructions row is offered only when there are no saved computers.
        if (bWasEmpty) {
            AddMainListEntry(false, SETUP_INSTRUCTIONS, R.drawable.icon_bubble, getString(R.string.setup_instructions_v2), "", null, new HashMap<String, String>());
        }

        AddMainListEntry(false, SHOW_SETTINGS, R.drawable.icon_settings, getString(R.string.settings), "", null, new HashMap<String, String>());
        AddMainListEntry(false, SHOW_HELP, R.drawable.icon_help, getString(R.string.help), "", null, new HashMap<String, String>());

        // A new adapter is set on every rebuild rather than notifying the old one.
        PullToRefreshListView list = (PullToRefreshListView) findViewById(R.id.MainList);
        ListView actuallist = list.getRefreshableView();
        mMainListAdapter = new MainListAdapter(this, mMainListItems);
        actuallist.setAdapter(mMainListAdapter);
    }

    public void AddMovieEntryToDownloads(sMoviesListEntry theEntry, String szProgress) {
        DownloadedMoviesDB db = new DownloadedMoviesDB(this);
        db.open();

        // The stored row is built from dispCopy with type DOWNLOADED_MOVIE_ITEM and status
        // "queued", and the folder is created before the row is written.
        sMoviesListEntry dispCopy = new sMoviesListEntry();
        dispCopy.Copy(theEntry);
        dispCopy.type = remote_main.DOWNLOADED_MOVIE_ITEM;
        dispCopy.status = "queued";

        File path = new File(dispCopy.localPath);
        // mkdirs also creates missing parent folders and causes no error when the folder already
        // exists.
        path.mkdirs();
        Log.i(TAG, String.format("dbg: n=%s s=%s", dispCopy.localPath, dispCopy.status));

        db.createDownload(dispCopy, szProgress);

        db.close();
    }

    /**
     * Rewrites the row identified by theEntry.rowId with the entry's current fields and the
     * progress text.
     */
    public void UpdateMovieEntryInDownloads(sMoviesListEntry theEntry, String szProgress) {
        DownloadedMoviesDB db = new DownloadedMoviesDB(this);
        db.open();

        db.updateDownload(theEntry.rowId, theEntry, szProgress);

        db.close();
    }

    /**
     * Coalesces UI updates. While one update is pending, later calls are dropped, except that a
     * rebuild (mode 2 or 3) passes its mode on to the pending update. The run resets the start
     * time to 0 so the next event can post again.
     */
    private void StartAsyncUpdateUITimer(long nTimeout, int nUpdateMode) {
        // we don't want to do it a gain if we are already waiting...
        if (mAsyncUpdateUITimerStartTime == 0) {
            mAsyncUpdateUITimerUpdateMode = nUpdateMode;
            mAsyncUpdateUITimerStartTime = System.currentTimeMillis();
            // Removing the task before posting keeps at most one copy of it queued.
            mAsyncUpdateUITimerHandler.removeCallbacks(mAsyncUpdateUITimerTask);
            mAsyncUpdateUITimerHandler.postDelayed(mAsyncUpdateUITimerTask, nTimeout);
        } else if (nUpdateMode == UPDATE_UI_REFRESH_SCANNED_LIST || nUpdateMode == UPDATE_UI_ON_SECOND_SCAN) {
            mAsyncUpdateUITimerUpdateMode = nUpdateMode;
        }
    }

    /**
     * Dispatches a tap by row type. Separator rows have type NO_VLC (0) and are ignored. Types
     * without a case go to the default branch, which looks them up in mScannedComputers or
     * mSavedComputers by subtracting the start of the range.
     */
    private void HandlePressOnMainList(int nItemType) {
        if (nItemType == NO_VLC) {        // buttons ...
            return;
        }
        switch (nItemType) {
            case CANT_SEE:
                // CANT_SEE and SHOW_HELP open the same help page in the in-app browser.
                OpenURLInternally(this, "https://vendor.example/MobileHelp/VLCStreamer_Site/help.htm");
                break;
            case SHOW_NEWS:
                startActivity(new Intent(this, news_main.class));
                break;
            case SHOW_HELP:
                OpenURLInternally(this, "https://vendor.example/MobileHelp/VLCStreamer_Site/help.htm");
                break;
            case SHOW_SETTINGS:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case MOVIES_ON_DEVICE:
                ShowMoviesOnDevice();
                break;
            case NEW_COMPUTER:
                add_computer.InitValues("", "", false, new HashMap<String, String>());
                startActivityForResult(new Intent(this, add_computer.class), NEW_COMPUTER);
                break;
            case SETUP_INSTRUCTIONS:
                DialogFragment newFragment = new SetupInstructionsFragment();
                newFragment.show(getFragmentManager(), "SetupInstructionsFragment");
                break;
            default:
                // Type 3 connects to mScannedComputers[2], and type 102 connects to
                // mSavedComputers[1].
                if (nItemType >= FIRST_FOUND_COMPUTER && nItemType <= LAST_FOUND_COMPUTER) {
                    int nIndexInArray = nItemType - FIRST_FOUND_COMPUTER;
                    ConnectToComputer(mScannedComputers.get(nIndexInArray).name,
                            mScannedComputers.get(nIndexInArray).confirmedAddress,
                            mScannedComputers.get(nIndexInArray).getTxtRecord());
                } else {        // saved
                    int nIndexInArray = nItemType - FIRST_SAVED_COMPUTER;
                    ConnectToComputer(mSavedComputers.get(nIndexInArray).name,
                            mSavedComputers.get(nIndexInArray).confirmedAddress,
                            mSavedComputers.get(nIndexInArray).getTxtRecord());
                }
                break;
        }
    }

    /**
     * Opens add_computer in edit mode for a saved computer. The list index itself is the request
     * code, so onActivityResult can find the entry again. Indexes 0 to 99 stay below the fixed
     * codes, which start at 291.
     */
    private void HandleOtherActionPress(int nSavedComputersIndex) {
        // details for saved computer...
        sComputerEntry computerToDetailsPageFor = mSavedComputers.get(nSavedComputersIndex);
        add_computer.InitValues(computerToDetailsPageFor.name, computerToDetailsPageFor.confirmedAddress, true, computerToDetailsPageFor.getTxtRecord());
        startActivityForResult(new Intent(this, add_computer.class), nSavedComputersIndex);
    }

    /**
     * A long press on a found computer does nothing. On a saved computer it opens the same details
     * screen as the row's details button.
     */
    private void HandleLongPressOnMainList(int nItemType) {
        if (nItemType >= FIRST_FOUND_COMPUTER && nItemType <= LAST_FOUND_COMPUTER) {
        } else {        // saved
            if (nItemType >= FIRST_SAVED_COMPUTER && nItemType <= LAST_SAVED_COMPUTER) {
                int nIndexInArray = nItemType - FIRST_SAVED_COMPUTER;
                HandleOtherActionPress(nIndexInArray);
            }
        }
    }

    /**
     * Opens remote_main titled with the movies-on-device string, with an empty address and an
     * empty TXT record.
     */
    private void ShowMoviesOnDevice() {
        remote_main.RemoteMainInitValues(this, getString(R.string.movies_on_device), "", new HashMap<String, String>());
        Intent childActivity = new Intent(this, remote_main.class);
        startActivity(childActivity);
    }

    /**
     * A computer without a TXT record is probed over HTTP first by CheckForVLCTask, which opens
     * the remote screen only if a helper answers. With a TXT record, the helper version is checked
     * and the remote screen opens directly, without a probe.
     */
    private void ConnectToComputer(String szComputerName, String szAddress, Map<String, String> txtRecord) {
        if (txtRecord == null || txtRecord.size() == 0) {
            // no txt record try old method to connect remote...
            CheckForVLCTask connectAction = new CheckForVLCTask();
            connectAction.mName = szComputerName;
            connectAction.mAddress = szAddress;
            connectAction.mTxtRecord = txtRecord;
            connectAction.execute();
            return;
        }
        // connect...

        if (ValidateHelperVersion(txtRecord) == false) {
            // can't open remote...
            return;
        }

        remote_main.RemoteMainInitValues(this, szComputerName, szAddress, txtRecord);
        Intent childActivity = new Intent(this, remote_main.class);
        startActivity(childActivity);
    }

    /**
     * Returns false, after showing an alert, only when the TXT record has a version below 4: "3"
     * fails, while "4" and "12" pass. A missing record or a missing version passes. The
     * do-while(false) lets break skip to the return.
     */
    private boolean ValidateHelperVersion(Map<String, String> txtRecord) {
        boolean bRet = true;

        do {        // not a real do while...
            if (txtRecord == null || txtRecord.size() == 0) {
                break;
            }

            String szVer = Utility.GetFieldFromTXT(txtRecord, "version");
            if (szVer == null || szVer.length() == 0) {
                break;
            }
            int nVersion = Integer.valueOf(szVer);
            if (nVersion < 4) {
                MyAlert(getString(R.string.wrong_helper_version), getString(R.string.app_name));
                bRet = false;
            }
        } while (false);

        return bRet;
    }

    /**
     * Runs the HTTP probe on a worker thread behind a cancelable progress dialog. Cancelling the
     * dialog cancels the task, and a cancelled task opens nothing. Otherwise VLC_OK and
     * VLC_FORBIDDEN both open the remote screen, while NO_VLC and NO_IP show an error.
     */
    private class CheckForVLCTask extends AsyncTask<Void, Void, Integer> {
        /**
         * Set by ConnectToComputer before execute(), and passed on to remote_main on success.
         */
        public String mName;
        public String mAddress;
        public Map<String, String> mTxtRecord;
        private ProgressDialog progress;

        @Override
        protected Integer doInBackground(Void... params) {
            return CheckIfVLCConnected(mAddress);

        }

        @Override
        protected void onPostExecute(Integer vlcConnected) {
            super.onPostExecute(vlcConnected);
            if (!isCancelled()) {
                progress.dismiss();

                if (vlcConnected != null) {
                    if ((vlcConnected != main.NO_VLC) && (vlcConnected != main.NO_IP)) {
                        remote_main.RemoteMainInitValues(main.this, mName, mAddress, mTxtRecord);

                        startActivity(new Intent(main.this, remote_main.class));
                    } else {
                        MyAlert(getString(R.string.err_no_vlc_response), getString(R.string.cant_connect));
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // Created on the UI thread before the background work starts. Cancel-on-touch-outside
            // is off, so only Back cancels the dialog.
            progress = new ProgressDialog(main.this);
            progress.setIndeterminate(true);
            progress.setCancelable(true);
            progress.setCanceledOnTouchOutside(false);
            progress.setMessage(getString(R.string.connecting).concat("..."));
            progress.show();
            progress.setOnCancelListener(dialog -> {
                progress.dismiss();
                this.cancel(true);
            });
        }
    }

    /**
     * Appends one row. The IP list is copied, while the TXT record map is stored by reference. The
     * connection state starts at 0, and callers set it to 1 for found computers.
     */
    private void AddMainListEntry(boolean isSeperator, int nType, int nIcon, String text, String confirmedIP, ArrayList<String> allIPs, Map<String, String> szTxtRecord) {

        sMainListEntry item = new sMainListEntry();
        item.bSeperator = isSeperator;
        item.icon = nIcon;
        item.text = text;
        item.type = nType;
        item.confirmedIP = confirmedIP;
        item.allIPs = CopyArrayList(allIPs);
        item.nConnectionState = 0; // initial state...
        item.txtRecord = szTxtRecord;
        mMainListItems.add(item);
    }

    /**
     * Fetches fresh advert JSON from the adUrl in the current advert data, then replaces
     * mMyAdsDict and stores it with a new check time. Network or parse failures leave both the old
     * data and the old check time, so the next launch tries again.
     */
    private class GetUpdatedAdsTask extends AsyncTask<Void, Void, String> {
        /**
         * Reads the whole body byte by byte into a growing buffer and decodes it with the platform
         * default charset. Returns null on any exception or a null response.
         */
        public String GetUpdatedAds(String szURL) {
            // Create a new HttpClient
            HttpParams httpParameters = new BasicHttpParams();
            // Set the timeout in milliseconds until a connection is established.
            int timeoutConnection = 2000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = 3000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
            HttpGet httpget = new HttpGet(szURL);

            HttpParams httpRequestParameters = httpget.getParams();
            httpRequestParameters.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);

            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            httpRequestParameters.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);
            httpRequestParameters.setLongParameter(ConnManagerPNames.TIMEOUT, 10000);

            String szJSON = null;

            try {
                // Execute HTTP Get Request
                HttpResponse response = httpclient.execute(httpget);
                if (response == null) {
                    return null;
                }
                InputStream content = response.getEntity().getContent();

                BufferedInputStream buffer = new BufferedInputStream(content, 200);
                ByteArrayBuffer baf = new ByteArrayBuffer(20);

                int current = 0;
                while ((current = buffer.read()) != -1) {
                    baf.append((byte) current);
                }

                szJSON = new String(baf.toByteArray());
            } catch (Exception e) {
                szJSON = null;
            }
            return szJSON;
        }

        @Override
        protected String doInBackground(Void... params) {
            String szResp = null;
            try {
                // A null mMyAdsDict throws NullPointerException here. It is caught just like a
                // missing adUrl key, giving null and no update.
                String szURL = mMyAdsDict.getString("adUrl");
                szResp = GetUpdatedAds(szURL);
            } catch (JSONException e1) {
                szResp = null;
            } catch (NullPointerException e1) {
                szResp = null;
            }
            return szResp;
        }

        @Override
        protected void onPostExecute(String szJSON) {
            super.onPostExecute(szJSON);
            if (szJSON != null) {
                try {
                    JSONObject jsonObj = new JSONObject(szJSON);
                    if (jsonObj != null) {
                        // Replaces the shared dictionary at once, so ad getters called later see
                        // the new adverts.
                        mMyAdsDict = jsonObj;
                        // take time and save to prefs...
                        SaveMyAds();
                        SaveLastTimeAdsUpdated();
                    }
                } catch (JSONException e) {
                }
            }
        }
    }

    /**
     * Loads adverts from the "my_ads" preference, or from the bundled androidAdverts.txt asset
     * when nothing is stored yet. If parsing fails, mMyAdsDict keeps its earlier value, which is
     * null in a fresh process. An update is then started if NeedToUpdateAds says one is due.
     */
    private void LoadMyAds() {
        String szAdsContent = Prefs.getStringPref(this, "my_ads", "");
        if (szAdsContent == null || szAdsContent.length() == 0) {
            // nothing saved yet, take default...
            AssetManager assetManager = getAssets();
            try {
                InputStream fr = assetManager.open("androidAdverts.txt");

                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                // Reads one byte at a time; toString() then decodes the bytes with the default
                // charset.
                int i = fr.read();
                while (i != -1) {
                    bo.write(i);
                    i = fr.read();
                }

                fr.close();

                szAdsContent = bo.toString();
            } catch (IOException e) {
            }
        }

        try {
            mMyAdsDict = new JSONObject(szAdsContent);
        } catch (JSONException e) {
        }

        // kick off update if needed...
        if (NeedToUpdateAds()) {
            new GetUpdatedAdsTask().execute();
        }
    }

    /**
     * Empty or missing data is not saved, so an empty object never overwrites the stored copy.
     */
    private void SaveMyAds() {
        if (mMyAdsDict != null && mMyAdsDict.length() > 0) {
            String szAddContent = mMyAdsDict.toString();
            Prefs.setStringPref(this, "my_ads", szAddContent);
        }
    }

    /**
     * This is the stamp NeedToUpdateAds compares against; it is written only after a successful
     * update.
     */
    private void SaveLastTimeAdsUpdated() {
        long timeNow = System.currentTimeMillis();
        Prefs.setLongPref(this, "adsLastTimeChecked", timeNow);
    }

    /**
     * Patches only the found-computer block instead of rebuilding the list. It locates the block's
     * first row (CANT_SEE or type 1) and removes rows up to the next separator (type 0) or the
     * end. It then inserts either a CANT_SEE placeholder or one row per found computer in sorted
     * order at that spot, refilling mScannedComputers to match. The saved, download and More rows
     * keep their positions. The list must already hold the header built by UpdateMainList.
     */
    private void UpdateMainListFromFoundComputersList() {
        mNowScanning = Command.IsWiFiConnected(main.this, true);

        mScannedComputers.clear();

        int nInsertIndex = 0;
        boolean bEmptyPlaceHolderFound = false;
        for (nInsertIndex = 0; nInsertIndex < mMainListItems.size(); nInsertIndex++) {
            int nType = mMainListItems.get(nInsertIndex).type;
            if (nType == CANT_SEE || nType == FIRST_FOUND_COMPUTER) {
                bEmptyPlaceHolderFound = true;
                break;
            }
        }
        if (bEmptyPlaceHolderFound) {
            // For [header, 1, 2, saved header, 101], the loop removes types 1 and 2 and stops at
            // the saved header, leaving the insert index at 1.
            while (true) {
                int nType = mMainListItems.get(nInsertIndex).type;
                if (nType != 0) {
                    mMainListItems.remove(nInsertIndex);
                    if (nInsertIndex < mMainListItems.size()) {
                        nType = mMainListItems.get(nInsertIndex).type;
                        continue;
                    }
                    break;
                } else {
                    break;
                }
            }
        }

        if (mFoundComputers.size() == 0) {
            sMainListEntry item = new sMainListEntry();
            item.bSeperator = false;
            item.icon = R.drawable.icon_help;
            item.text = getString(R.string.cant_see_your_computer);
            item.type = CANT_SEE;
            item.confirmedIP = "";
            item.allIPs = null;
            item.nConnectionState = 1;
            item.txtRecord = new HashMap<>();

            // With nothing found, the header becomes the spinner while Wi-Fi is up, and a plain
            // separator otherwise.
            if (Command.IsWiFiConnected(this, false)) {
                mMainListItems.get(0).icon = R.drawable.xml_rotate_white;
                mMainListItems.get(0).text = getString(R.string.scanning);
            } else {
                mMainListItems.get(0).icon = 0;
                mMainListItems.get(0).text = getString(R.string.found_computers);
            }

            mMainListItems.add(nInsertIndex, item);
        } else {
            mMainListItems.get(0).icon = 0;
            mMainListItems.get(0).text = getString(R.string.found_computers);
            // If the block was not found, the new rows are inserted from index 0.
            if (!bEmptyPlaceHolderFound) {
                nInsertIndex = 0;
            }
            ArrayList<sComputerEntry> thisList = null;
            if (mFoundComputers != null) {
                thisList = new ArrayList<>(mFoundComputers);
                try {
                    Collections.sort(thisList);
                } catch (Exception ignored) {
                }
            }

            // Types restart at 1 in sorted order, matching each entry's index plus one in
            // mScannedComputers.
            int nFoundComputerIndex = 1;
            for (sComputerEntry thisCopy : thisList) {
                if (thisCopy == null) {
                    continue;
                }

                mScannedComputers.add(thisCopy);

                sMainListEntry item = new sMainListEntry();
                item.bSeperator = false;
                item.icon = R.drawable.computer;
                item.text = thisCopy.name;
                item.type = nFoundComputerIndex;
                item.confirmedIP = thisCopy.confirmedAddress;
                item.allIPs = CopyArrayList(thisCopy.allIPs);
                item.nConnectionState = 1;
                item.txtRecord = thisCopy.getTxtRecord();
                item.bOldHelper = thisCopy.bOldHelper;

                mMainListItems.add(nInsertIndex, item);
                nFoundComputerIndex++;
                nInsertIndex++;
            }
        }
    }

    /**
     * Can be called from any thread, because the work is posted to the UI thread. With Wi-Fi it
     * starts a scan and turns the header into the spinner; without Wi-Fi it only resets the
     * header. It needs mMainListAdapter and a non-empty list, both set by UpdateMainList.
     */
    public void scan() {
        main.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Command.IsWiFiConnected(main.this, false)) {
                    new GetDataTask().execute();
                    main.this.mMainListItems.get(0).icon = R.drawable.xml_rotate_white;
                    main.this.mMainListItems.get(0).text = getString(R.string.scanning);

                    mMainListAdapter.notifyDataSetChanged();
                    mMainListAdapter.notifyDataSetInvalidated();
                } else {
                    main.this.mMainListItems.get(0).icon = 0;
                    main.this.mMainListItems.get(0).text = getString(R.string.found_computers);

                    mMainListAdapter.notifyDataSetChanged();
                    mMainListAdapter.notifyDataSetInvalidated();
                }
            }
        });
    }

    private void CalcScreenRatio() {
        // The ratio is the shorter screen side over 320, so 1080x1920 gives 3.375.
        // g_fDetailsButtonWidth is 48 dp in pixels, e.g. 144 at 480 dpi.
        int nScreenWidth = getResources().getDisplayMetrics().widthPixels;
        int nScreenHeight = getResources().getDisplayMetrics().heightPixels;

        if (nScreenHeight > nScreenWidth) {
            g_fScreenRatio = (double) nScreenWidth / 320.0;
        } else {
            g_fScreenRatio = (double) nScreenHeight / 320.0;
        }
        Log.i(TAG, String.format("dbg: ### screen ratio=%f (w=%d, h=%d) ###", g_fScreenRatio, nScreenWidth, nScreenHeight));

        g_fDetailsButtonWidth = CalcDPI2Real(this, 48);
    }
}
