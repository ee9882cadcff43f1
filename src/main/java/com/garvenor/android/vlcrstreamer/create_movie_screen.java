/*
 * Lets the user choose how a file on a remote streaming server is transcoded, then saves the
 * resulting create request in preferences. Four modes switch between wheel panels: preset
 * profiles, separate width, video and audio bitrate wheels, a subtitle wheel and an audio track
 * wheel, each filled by one of the inner adapters. On create, a background task asks the server
 * for the file's info and, once it answers with JSON, rebuilds the subtitle and audio track wheels
 * from its track lists. The Watch and Copy buttons call SaveWheels before ComposeCreateCommand,
 * because the command is built from the saved preferences rather than from the wheels themselves.
 */
package com.garvenor.android.vlcrstreamer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.garvenor.android.vlcrstreamer.utils.Prefsx;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity ends with result 1 after Watch, or with result 2 once the queued-copy alert is
 * confirmed; in both cases the command is left in the lastWheelCommand preference.
 */
public class create_movie_screen extends Activity {
    /**
     * Holds one of the four WHEEL_MODE values and picks the panel UpdateMode shows. It is static,
     * but onCreate resets it from lastWheelMode, so a new screen always starts in normal or
     * advanced mode.
     */
    private static int mCurrentMode;
    private static final int WHEEL_MODE_NORMAL = 0;
    private static final int WHEEL_MODE_ADVANCED = 1;
    private static final int WHEEL_MODE_SUBTITLES = 2;
    private static final int WHEEL_MODE_AUDIO_TRACK = 3;

    /**
     * Tracks the last of normal or advanced mode chosen. The subtitle and audio modes leave it
     * alone, so SaveWheels records the preset style even when the user leaves the screen on
     * another panel.
     */
    private static boolean mNormalMode = true;
    /**
     * Set only by InitValues and read by the info request and the create command. Because they are
     * static, they keep the values of the last InitValues call across activity instances.
     */
    private static String mPath;
    private static String mType;
    private static String g_szAddress = "";

    /**
     * These lists back the subtitle and audio wheels. InitWheels seeds them with fixed rows:
     * disable (track "0") and defaults (track "1") for subtitles, and defaults (track "1") for
     * audio. A successful info request replaces them with those rows plus the server's tracks, and
     * ComposeCreateCommand looks rows up by the saved wheel position.
     */
    private ArrayList<sWheelRec> mSubTitles = new ArrayList<sWheelRec>();
    private ArrayList<sWheelRec> mAudioTracks = new ArrayList<sWheelRec>();

    /**
     * Video bitrate wheel. Its four rows show the values ComposeCreateCommand maps positions 0 to
     * 3 to in advanced mode, so position 2 shows 1800 Kbps and sends vb=1800.
     */
    private class VBAdapter extends AbstractWheelTextAdapter {
        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            // The base class inflates wheel_text_item or reuses cachedView, and this override then
            // writes both text fields itself. That is why getItemText only has to return an empty
            // string.
            View view = super.getItem(index, cachedView, parent);
            String title = "";
            String subtitle = "";

            switch(index)
            {
                case 0:
                {
                    title = mCtx.getString(R.string.wheel_low);
                    subtitle = "200 Kbps";
                    break;
                }

                case 1:
                {
                    title = mCtx.getString(R.string.wheel_medium);
                    subtitle = "600 Kbps";
                    break;
                }

                case 2:
                {
                    title = mCtx.getString(R.string.wheel_high);
                    subtitle = "1800 Kbps";
                    break;
                }

                case 3:
                {
                    title = mCtx.getString(R.string.wheel_higher);
                    subtitle = "2500 Kbps";
                    break;
                }

                // An index beyond the four rows leaves both fields blank.
                default:
                {
                    break;
                }
            }

            TextView textItem = (TextView) view.findViewById(R.id.title);
            TextView textSubItem = (TextView) view.findViewById(R.id.subTitle);

            textItem.setText(title);
            textSubItem.setText(subtitle);

            return view;
        }

        Context mCtx;

        /**
         * maxVal becomes the row count; InitWheels passes 4 to match the switch cases above.
         */
        protected VBAdapter (Context cx, int maxVal) {
            super(cx, R.layout.wheel_text_item, NO_RESOURCE);
            mCtx = cx;
            maxValue = maxVal;
            setItemTextResource(R.id.subTitle);
        }

        int maxValue;

        protected CharSequence getItemText(int index) {
            return "";
        }

        public int getItemsCount() {
            return maxValue;
        }
    }

    /**
     * Audio bitrate wheel. Positions 0 to 3 become ab 40, 60, 100 and 200 in ComposeCreateCommand,
     * matching the labels shown here.
     */
    private class ABAdapter extends AbstractWheelTextAdapter {
        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            View view = super.getItem(index, cachedView, parent);
            String title = "";
            String subtitle = "";

            switch(index)
            {
                case 0:
                {
                    title = mCtx.getString(R.string.wheel_low);
                    subtitle = "40 Kbps";
                    break;
                }

                case 1:
                {
                    title = mCtx.getString(R.string.wheel_normal);
                    subtitle = "60 Kbps";
                    break;
                }

                case 2:
                {
                    title = mCtx.getString(R.string.wheel_high);
                    subtitle = "100 Kbps";
                    break;
                }

                case 3:
                {
                    title = mCtx.getString(R.string.wheel_higher);
                    subtitle = "200 Kbps";
                    break;
                }

                default:
                {
                    break;
                }
            }

            TextView textItem = (TextView) view.findViewById(R.id.title);
            TextView textSubItem = (TextView) view.findViewById(R.id.subTitle);

            textItem.setText(title);
            textSubItem.setText(subtitle);

            return view;
        }

        Context mCtx;

        protected ABAdapter (Context cx, int maxVal) {
            super(cx, R.layout.wheel_text_item, NO_RESOURCE);
            mCtx = cx;
            maxValue = maxVal;
            setItemTextResource(R.id.subTitle);
        }

        int maxValue;

        protected CharSequence getItemText(int index) {
            return "";
        }

        public int getItemsCount() {
            return maxValue;
        }
    }

    /**
     * Width wheel with five rows. Positions 0 to 3 send 480, 640, 960 and 1280; the last row,
     * shown without a pixel count, sends width=0.
     */
    private class WidthAdapter extends AbstractWheelTextAdapter {
        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            View view = super.getItem(index, cachedView, parent);
            String title = "";
            String subtitle = "";

            switch(index)
            {
                case 0:
                {
                    title = mCtx.getString(R.string.wheel_normal);
                    subtitle = "480 pixels";
                    break;
                }

                case 1:
                {
                    title = mCtx.getString(R.string.wheel_high);
                    subtitle = "640 pixels";
                    break;
                }

                case 2:
                {
                    title = mCtx.getString(R.string.wheel_higher);
                    subtitle = "960 pixels";
                    break;
                }

                case 3:
                {
                    title = mCtx.getString(R.string.wheel_hd);
                    subtitle = "1280 pixels";
                    break;
                }

                case 4:
                {
                    title = mCtx.getString(R.string.wheel_as_original);
                    subtitle = "";
                    break;
                }

                default:
                {
                    break;
                }
            }

            TextView textItem = (TextView) view.findViewById(R.id.title);
            TextView textSubItem = (TextView) view.findViewById(R.id.subTitle);

            textItem.setText(title);
            textSubItem.setText(subtitle);

            return view;
        }

        Context mCtx;

        protected WidthAdapter (Context cx, int maxVal) {
            super(cx, R.layout.wheel_text_item, NO_RESOURCE);
            mCtx = cx;
            maxValue = maxVal;
            setItemTextResource(R.id.subTitle);
        }

        int maxValue;

        protected CharSequence getItemText(int index) {
            return "";
        }

        public int getItemsCount() {
            return maxValue;
        }
    }

    /**
     * Shows mSubTitles rows by index. The row count is fixed when the adapter is built, so each
     * time the list changes a new adapter must be set, as InitWheels and onPostExecute do.
     */
    private class SubtitlesAdapter extends AbstractWheelTextAdapter {
        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            View view = super.getItem(index, cachedView, parent);
            String title = "";
            String subtitle = "";

            // Rows past the end of the list, which appear if the count is larger than the list,
            // stay blank.
            if (index < mSubTitles.size()) {
                title = mSubTitles.get(index).title;
                subtitle = mSubTitles.get(index).subtitle;
            }

            TextView textItem = (TextView) view.findViewById(R.id.title);
            TextView textSubItem = (TextView) view.findViewById(R.id.subTitle);

            textItem.setText(title);
            textSubItem.setText(subtitle);

            return view;
        }

        int maxValue;

        protected SubtitlesAdapter (Context cx, int maxVal) {
            super(cx, R.layout.wheel_text_item, NO_RESOURCE);
            maxValue = maxVal;
            setItemTextResource(R.id.subTitle);
        }

        protected CharSequence getItemText(int index) {
            return "";
        }

        public int getItemsCount() {
            return maxValue;
        }
    }

    /**
     * Works like the subtitle adapter but reads mAudioTracks, with the same fixed row count.
     */
    private class AudioTrackAdapter extends AbstractWheelTextAdapter {
        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            View view = super.getItem(index, cachedView, parent);
            String title = "";
            String subtitle = "";

            if (index < mAudioTracks.size()) {
                title = mAudioTracks.get(index).title;
                subtitle = mAudioTracks.get(index).subtitle;
            }

            TextView textItem = (TextView) view.findViewById(R.id.title);
            TextView textSubItem = (TextView) view.findViewById(R.id.subTitle);

            textItem.setText(title);
            textSubItem.setText(subtitle);

            return view;
        }

        int maxValue;

        protected AudioTrackAdapter (Context cx, int maxVal) {
            super(cx, R.layout.wheel_text_item, NO_RESOURCE);
            maxValue = maxVal;
            setItemTextResource(R.id.subTitle);
        }

        protected CharSequence getItemText(int index) {
            return "";
        }

        public int getItemsCount() {
            return maxValue;
        }
    }

    /**
     * Preset profile wheel. The row index is saved as lastWheelNormalState, and
     * ComposeCreateCommand turns it into width, bitrates and keyframe; for example, row 3 gives
     * 1280 pixels, 2500 video, 100 audio and keyframe 90.
     */
    private class NormalAdapter extends AbstractWheelTextAdapter {
        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            View view = super.getItem(index, cachedView, parent);
            String title = "";
            String subtitle = "";

            switch (index) {
                case 0: {
                    title = mCtx.getString(R.string.normal_low_bandwidth);
                    subtitle = mCtx.getString(R.string.normal_low_bandwidth_tip);
                    break;
                }

                case 1: {
                    title = mCtx.getString(R.string.normal_normal_resolution);
                    subtitle = mCtx.getString(R.string.normal_normal_resolution_tip);
                    break;
                }

                case 2: {
                    title = mCtx.getString(R.string.normal_high_resolution);
                    subtitle = mCtx.getString(R.string.normal_high_resolution_tip);
                    break;
                }

                case 3: {
                    title = mCtx.getString(R.string.normal_very_high_resolution);
                    subtitle = mCtx.getString(R.string.normal_very_high_resolution_tip);
                    break;
                }

                default: {
                    break;
                }
            }

            TextView textItem = (TextView) view.findViewById(R.id.title);
            TextView textSubItem = (TextView) view.findViewById(R.id.subTitle);

            textItem.setText(title);
            textSubItem.setText(subtitle);

            return view;
        }

        Context mCtx;

        protected NormalAdapter(Context cx, int maxVal) {
            super(cx, R.layout.wheel_text_item, NO_RESOURCE);
            mCtx = cx;
            maxValue = maxVal;
            setItemTextResource(R.id.subTitle);
        }

        int maxValue;

        protected CharSequence getItemText(int index) {
            return "";
        }

        public int getItemsCount() {
            return maxValue;
        }
    }

    /**
     * Returns the value under key, or null when the key is missing or the lookup throws for any
     * other reason. This lets callers fall back to another key instead of failing.
     */
    private String GetStringFromDict(JSONObject o, String key)
    {
        String retVal = null;

        try
        {
            retVal = o.getString(key);
        }
        catch(Exception ignore)
        {
        }

        return retVal;
    }

    /**
     * One wheel row: two display strings, plus the server's track number kept as text.
     */
    static class sWheelRec implements Comparable<sWheelRec> {
        String title;
        String subtitle;
        String track;

        public int compareTo(sWheelRec o) {
            // Orders rows numerically by track, so "10" sorts after "2", which a string comparison
            // would not do. Each track must parse as an integer.
            return Integer.valueOf(track) - Integer.valueOf(o.track);
        }
    };

    /**
     * Sets the statics this screen reads. The info request and the create command both use
     * whatever was set last.
     */
    public static void InitValues(Context cx, String path, String type, String address) {
        mPath = path;
        mType = type;
        g_szAddress = address;
    }

    /**
     * Fetches the file's track info off the UI thread. doInBackground fills only the task's own
     * copies of the lists, and onPostExecute, running on the UI thread, moves them into the wheel
     * lists. As a result, the adapters never see a list while the worker is changing it.
     */
    public class GetFileInfoTask extends AsyncTask<String, Integer, String> {
        /**
         * StartGetFileInfo sets mMainContext before execute; StopGetFileInfo sets mCanceled. Both
         * checks below read mCanceled.
         */
        public Context mMainContext;
        public boolean mCanceled;
        // Copies that the worker thread fills; onPostExecute hands them to the wheels' lists.
        private final ArrayList<sWheelRec> mFoundSubTitles = new ArrayList<sWheelRec>(mSubTitles);
        private final ArrayList<sWheelRec> mFoundAudioTracks = new ArrayList<sWheelRec>(mAudioTracks);

        @Override
        protected String doInBackground(String... params) {
            CommandResult resp = null;
            // Builds the info URL from the server base plus the percent-encoded path in the file
            // parameter.
            String cmd = String.format("%ssecure?command=info&file=%s", main.baseAddress(g_szAddress), Uri.encode(mPath));
            resp = Command.SendCommandWithAuth(mMainContext, cmd, g_szAddress, null, false, new AtomicBoolean(), null);

            // After a stop in onPause, the response is dropped here instead of being parsed.
            if (isCancelled() || mCanceled)
                return null;

            // A missing response or body returns null, which onPostExecute treats as a failure.
            if (resp != null && resp.response != null) {
                try {
                    JSONObject j = new JSONObject(resp.response);
                    // getJSONObject throws when info is absent; the outer catch turns that into a
                    // null result.
                    JSONObject i = j.getJSONObject("info");

                    if (i != null) {
                        // Each track array has its own catch, so a missing or malformed subtitle
                        // array does not stop the audio array from being read. A record without a
                        // track field ends its own loop but keeps the rows already added.
                        try {
                            JSONArray a = i.getJSONArray("tracks-subtitle");

                            if (a != null && a.length() > 0) {
                                Log.i("*** streamer ***", String.format("dbg: ### subtitles=%s ###", a.toString()));
                                int count = a.length();
                                for (int index = 0; index < count; index++) {
                                    JSONObject tr = a.getJSONObject(index);
                                    if (tr != null) {
                                        sWheelRec wheelRec = new sWheelRec();
                                        // The label is the track's Language, or its Description
                                        // when Language is absent.
                                        wheelRec.title = GetStringFromDict(tr, "Language");
                                        if (wheelRec.title == null)
                                            wheelRec.title = GetStringFromDict(tr, "Description");
                                        wheelRec.track = tr.getString("track");
                                        // The second line reads like "Track 3" for track 3.
                                        wheelRec.subtitle = String.format("Track %s",wheelRec.track);
                                        mFoundSubTitles.add(wheelRec);
                                    }
                                }
                            }
                        } catch (JSONException ignore) {
                        }
                        
                        // The list already starts with the fixed rows copied from mSubTitles
                        // (tracks 0 and 1), so sorting by track keeps them ahead of any server
                        // track numbered above 1.
                        Collections.sort(mFoundSubTitles);

                        try {
                            // The audio list starts with the fixed defaults row (track 1) and
                            // follows the same parsing steps as the subtitle array above.
                            JSONArray a = i.getJSONArray("tracks-audio");

                            if (a != null && a.length() > 0) {
                                Log.i("*** streamer ***", String.format("dbg: ### audio-tracks=%s ###", a.toString()));
                                int count = a.length();
                                for (int index = 0; index < count; index++) {
                                    JSONObject tr = a.getJSONObject(index);
                                    if (tr != null) {
                                        sWheelRec wheelRec = new sWheelRec();
                                        wheelRec.title = GetStringFromDict(tr, "Language");
                                        if (wheelRec.title == null)
                                            wheelRec.title = GetStringFromDict(tr, "Description");
                                        wheelRec.track = tr.getString("track");
                                        wheelRec.subtitle = String.format("Track %s",wheelRec.track);
                                        mFoundAudioTracks.add(wheelRec);
                                    }
                                }
                            }
                        } catch (JSONException ignore) {
                        }

                        Collections.sort(mFoundAudioTracks);
                    }
                } catch (JSONException e) {
                    Log.i("*** streamer ***", String.format("dbg: ### not JSON, resp=%s ###", resp));
                    return null;
                }
            } else
                return null;

            // "ok" means both copies were rebuilt, even if the server listed no tracks at all.
            return "ok";
        }

        @Override
        protected void onPostExecute(String result) {
            // A task stopped in onPause must not touch the screen's views.
            if (isCancelled() || mCanceled)
                return;

            // Fresh adapters are set because an adapter's row count is fixed when it is built. A
            // null result falls to the else branch and starts a new task right away, so requests
            // repeat until one succeeds or onPause stops the current one.
            if (result != null) {
                mSubTitles.clear();
                mSubTitles.addAll(mFoundSubTitles);
                mAudioTracks.clear();
                mAudioTracks.addAll(mFoundAudioTracks);
                WheelView wheelTracks = (WheelView) findViewById(R.id.wheelSubtitles);
                WheelView wheelAudio = (WheelView) findViewById(R.id.wheelAudioTrack);

                wheelTracks.setVisibleItems(mSubTitles.size());
                wheelTracks.setViewAdapter(new SubtitlesAdapter(mMainContext, mSubTitles.size()));

                wheelAudio.setVisibleItems(mAudioTracks.size());
                wheelAudio.setViewAdapter(new AudioTrackAdapter(mMainContext, mAudioTracks.size()));

                TextView badgeSubtitles = (TextView) findViewById(R.id.badgeSubtitles);

                // The badges count only server tracks, since the subtitle list has two fixed rows
                // and the audio list one. For example, 5 subtitle rows show badge 3, and a single
                // audio row hides the audio badge.
                if (mSubTitles.size()>2) {
                    badgeSubtitles.setText(String.format("%d", mSubTitles.size() - 2));
                    badgeSubtitles.setVisibility(View.VISIBLE);
                } else
                    badgeSubtitles.setVisibility(View.INVISIBLE);

                TextView badgeAudio = (TextView) findViewById(R.id.badgeAudioTracks);

                if (mAudioTracks.size()>1) {
                    badgeAudio.setText(String.format("%d", mAudioTracks.size() - 1));
                    badgeAudio.setVisibility(View.VISIBLE);
                } else
                    badgeAudio.setVisibility(View.INVISIBLE);
            }
            else
                // no usable info yet, ask again
                StartGetFileInfo();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

    }

    /**
     * Each call builds a new task, whose list copies are taken from the current mSubTitles and
     * mAudioTracks as it is constructed. doInBackground ignores the parameter passed to execute.
     */
    private void StartGetFileInfo() {
        mGetFileInfoTask = new GetFileInfoTask();
        mGetFileInfoTask.mMainContext = this;
        mGetFileInfoTask.mCanceled = false;
        mGetFileInfoTask.execute(new String[]{"??"});
    }

    /**
     * Both the flag and cancel are set, so the task checks stay false even after cancel has taken
     * effect. A request that has already finished is kept, so onResume does not send it again.
     */
    private void StopGetFileInfo() {
        // Clearing the field lets onResume start a fresh request for a task stopped before it
        // finished.
        if (mGetFileInfoTask != null && mGetFileInfoTask.getStatus() != AsyncTask.Status.FINISHED) {
            mGetFileInfoTask.mCanceled = true;
            mGetFileInfoTask.cancel(true);
            mGetFileInfoTask = null;
        }
    }

    /**
     * Null before the first request and after an unfinished request is stopped. onResume starts a
     * request only while it is null.
     */
    private GetFileInfoTask mGetFileInfoTask = null;

    /**
     * Shows mCurrentMode on screen: the current mode's button is disabled and only its panel is
     * shown, with advanced showing both its wheels and their titles. Hidden panels use INVISIBLE,
     * so they keep their space in the layout.
     */
    private void UpdateMode()
    {
        // Only normal and advanced update mNormalMode; switching to subtitles or audio keeps the
        // preset style last chosen.
        if (mCurrentMode==WHEEL_MODE_NORMAL)
            mNormalMode = true;

        if (mCurrentMode==WHEEL_MODE_ADVANCED)
            mNormalMode = false;

        ((Button)findViewById(R.id.btnSelectNormal)).setEnabled(mCurrentMode != WHEEL_MODE_NORMAL);
        ((Button)findViewById(R.id.btnSelectAdvanced)).setEnabled(mCurrentMode != WHEEL_MODE_ADVANCED);
        ((Button)findViewById(R.id.btnSelectSubtitles)).setEnabled(mCurrentMode != WHEEL_MODE_SUBTITLES);
        ((Button)findViewById(R.id.btnSelectAudioTrack)).setEnabled(mCurrentMode != WHEEL_MODE_AUDIO_TRACK);
        ((LinearLayout)findViewById(R.id.relWheelNormal)).setVisibility(mCurrentMode == WHEEL_MODE_NORMAL ? View.VISIBLE : View.INVISIBLE);
        ((LinearLayout)findViewById(R.id.relWheelAdvanced)).setVisibility(mCurrentMode == WHEEL_MODE_ADVANCED ? View.VISIBLE : View.INVISIBLE);
        ((LinearLayout)findViewById(R.id.relTitlesAdvanced)).setVisibility(mCurrentMode == WHEEL_MODE_ADVANCED ? View.VISIBLE : View.INVISIBLE);
        ((LinearLayout)findViewById(R.id.relWheelSubtitles)).setVisibility(mCurrentMode == WHEEL_MODE_SUBTITLES ? View.VISIBLE : View.INVISIBLE);
        ((LinearLayout)findViewById(R.id.relWheelAudioTrack)).setVisibility(mCurrentMode == WHEEL_MODE_AUDIO_TRACK ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both layouts must carry the same view ids, because every later lookup uses them.
        if (main.ScreenIsLarge(this))
            setContentView(R.layout.create_movie_screen_large);
        else
            setContentView(R.layout.create_movie_screen);

        // The listeners below call UpdateMode through this reference.
        final create_movie_screen screen = this;

        ((Button)findViewById(R.id.btnSelectNormal)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mCurrentMode = WHEEL_MODE_NORMAL;
                screen.UpdateMode();
            }
        });

        ((Button)findViewById(R.id.btnSelectAdvanced)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mCurrentMode = WHEEL_MODE_ADVANCED;
                screen.UpdateMode();
            }
        });

        ((Button)findViewById(R.id.btnSelectSubtitles)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mCurrentMode = WHEEL_MODE_SUBTITLES;
                screen.UpdateMode();
            }
        });

        ((Button)findViewById(R.id.btnSelectAudioTrack)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mCurrentMode = WHEEL_MODE_AUDIO_TRACK;
                screen.UpdateMode();
            }
        });

        ImageButton btnWatch = (ImageButton) findViewById(R.id.btnWatch);
        InitHugeImageButton(R.id.btnWatch);

        btnWatch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // SaveWheels must run before ComposeCreateCommand, which reads the wheel positions
                // back from preferences. Result 1 then ends the screen.
                SaveWheels();
                ComposeCreateCommand();
                setResult(1);
                finish();
            }
        });

        ImageButton btnCopyToDevice = (ImageButton) findViewById(R.id.btnCopyToDevice);
        InitHugeImageButton(R.id.btnCopyToDevice);

        btnCopyToDevice.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The command is composed and saved before the paid check, so it is stored even
                // when the blocking alert is shown and the copy is not queued.
                SaveWheels();
                ComposeCreateCommand();

                if (!main.isPaidVersion()) {
                    main.MyBlockingAlert(screen);
                    return;
                }

                // Each copy gets its own folder under the download folder, named by a random UUID.
                MoviesDownloadService.customLocalPath = new Prefsx(create_movie_screen.this).getDownloadFolder() + "/" + UUID.randomUUID().toString();

                ShowMovieQueuedAlert();
            }
        });

        // The starting mode follows the last saved preset style and defaults to normal.
        if (Prefs.getBooleanPref(create_movie_screen.this, "lastWheelMode", true))
            mCurrentMode = WHEEL_MODE_NORMAL;
        else
            mCurrentMode = WHEEL_MODE_ADVANCED;

        // Wheels must be set up before UpdateMode and before the info task, because the task
        // copies the fixed rows that InitWheels adds.
        InitWheels();

        UpdateMode();

        // onResume runs after onCreate and finds this task already set, so it does not start a
        // second request.
        StartGetFileInfo();
    }

    /**
     * Confirming the alert ends the screen with result 2, the result used for a queued copy.
     */
    public void ShowMovieQueuedAlert() {

        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.movie_queued_title))
                .setMessage(getString(R.string.movie_queued_tip))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(2);
                        finish();
                    }
                })
                .create();

        dialog.show();
    }

    /**
     * Shows a halo while the button is held down and clears it on release. Returning false leaves
     * the event unconsumed, so the click listener still runs.
     */
    public void InitHugeImageButton(int id) {
        ImageButton ib = (ImageButton) findViewById(id);

        ib.setOnTouchListener(new ImageButton.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    v.setBackgroundResource(R.drawable.button_halo);

                if (event.getAction() == MotionEvent.ACTION_UP)
                    v.setBackgroundResource(0);
                return false;
            }
        });
    }

    public void InitWheels() {
        WheelView wheelNormal = (WheelView) findViewById(R.id.wheelNormal);
        WheelView wheelWidth = (WheelView) findViewById(R.id.wheelWidth);
        WheelView wheelVB = (WheelView) findViewById(R.id.wheelVB);
        WheelView wheelAB = (WheelView) findViewById(R.id.wheelAB);
        WheelView wheelSubtitles = (WheelView) findViewById(R.id.wheelSubtitles);
        WheelView wheelAudioTrack = (WheelView) findViewById(R.id.wheelAudioTrack);

        // If any wheel is missing from the layout, setup stops here and the badges keep whatever
        // state the layout gives them.
        if (wheelNormal == null) return;
        if (wheelAB == null) return;
        if (wheelVB == null) return;
        if (wheelWidth == null) return;
        if (wheelSubtitles == null) return;
        if (wheelAudioTrack == null) return;

        // Each visible item count equals the row count, so the whole list shows at once.
        wheelNormal.setVisibleItems(4);
        wheelNormal.setViewAdapter(new NormalAdapter(create_movie_screen.this, 4));

        wheelWidth.setVisibleItems(5);
        wheelWidth.setViewAdapter(new WidthAdapter(create_movie_screen.this, 5));

        wheelVB.setVisibleItems(4);
        wheelVB.setViewAdapter(new VBAdapter(create_movie_screen.this, 4));

        wheelAB.setVisibleItems(4);
        wheelAB.setViewAdapter(new ABAdapter(create_movie_screen.this, 4));

        // Restores the last saved positions; the preset wheel defaults to row 2 and the others to
        // row 0.
        wheelNormal.setCurrentItem(Prefs.getIntPref(create_movie_screen.this, "lastWheelNormalState", 2));
        wheelWidth.setCurrentItem(Prefs.getIntPref(create_movie_screen.this, "lastWheelWidthState", 0));
        wheelVB.setCurrentItem(Prefs.getIntPref(create_movie_screen.this, "lastWheelVBState", 0));
        wheelAB.setCurrentItem(Prefs.getIntPref(create_movie_screen.this, "lastWheelABState", 0));

        // The fixed rows are rebuilt from scratch so the lists start at known indices: for
        // subtitles 0 is disable and 1 is defaults, and for audio 0 is defaults.
        mSubTitles.clear();

        addWheelLine(mSubTitles, getString(R.string.subtitles_disable), getString(R.string.subtitles_disable_tip), "0");
        addWheelLine(mSubTitles, getString(R.string.subtitles_defaults), getString(R.string.subtitles_defaults_tip), "1");

        mAudioTracks.clear();

        addWheelLine(mAudioTracks, getString(R.string.subtitles_defaults), getString(R.string.subtitles_defaults_tip), "1");

        wheelSubtitles.setVisibleItems(mSubTitles.size());
        wheelSubtitles.setViewAdapter(new SubtitlesAdapter(create_movie_screen.this, mSubTitles.size()));

        wheelAudioTrack.setVisibleItems(mAudioTracks.size());
        wheelAudioTrack.setViewAdapter(new AudioTrackAdapter(create_movie_screen.this, mAudioTracks.size()));

        // The subtitle wheel starts on its defaults row and the audio wheel on its only row.
        Prefs.getIntPref(create_movie_screen.this, "lastWheelSubtitleState", 1);
        wheelSubtitles.setCurrentItem(1);

        Prefs.getIntPref(create_movie_screen.this, "lastWheelAudioTrackState", 0);
        wheelAudioTrack.setCurrentItem(0);

        // Both badges stay hidden until the info request finds extra tracks.
        TextView badgeSubtitles = (TextView) findViewById(R.id.badgeSubtitles);

        badgeSubtitles.setVisibility(View.INVISIBLE);

        TextView badgeAudio = (TextView) findViewById(R.id.badgeAudioTracks);

        badgeAudio.setVisibility(View.INVISIBLE);
    }

    /**
     * Appends one row with the given texts, keeping the track number as a string.
     */
    private void addWheelLine(ArrayList<sWheelRec> array, String title, String subtitle, String track) {
        sWheelRec wr = new sWheelRec();

        wr.title = title;
        wr.subtitle = subtitle;
        wr.track = track;

        array.add(wr);
    }

    /**
     * Builds 8 characters, each drawn from 62 choices: picks 0 to 9 give digits, 10 to 35
     * uppercase letters and 36 to 61 lowercase letters. For example, pick 12 gives 'C' and pick 37
     * gives 'b'.
     */
    public static String createClientId() {
        Random rand = new Random();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            int pick = rand.nextInt(62);
            char character;
            if (pick < 10) {
                character = (char) ('0' + pick);
            } else if (pick < 36) {
                character = (char) ('A' + (pick - 10));
            } else {
                character = (char) ('a' + (pick - 36));
            }

            sb.append(character);
        }
        return sb.toString();
    }

    /**
     * Builds the create2 request from saved preferences, not from the wheels. It stores the
     * request under lastWheelCommand and its client id under lastWheelClientId, then returns it.
     */
    public String ComposeCreateCommand() {
        int vb;
        String good = "";
        int width;

        int keyframe;
        int ab;

        String forSetMessage = "";
        String forSetMessageTip = "";

        // The mode and every position come from preferences, so SaveWheels must have run first.
        boolean normalMode = Prefs.getBooleanPref(create_movie_screen.this, "lastWheelMode", true);

        if (normalMode)
        {
            // Default preset 2 matches the default position InitWheels restores for the preset
            // wheel.
            switch (Prefs.getIntPref(create_movie_screen.this, "lastWheelNormalState", 2)) {
                case 3:
                {
                    width = 1280;
                    vb = 2500;
                    ab = 100;
                    keyframe = 90;
                    forSetMessage = getString(R.string.normal_very_high_resolution);
                    forSetMessageTip = getString(R.string.normal_very_high_resolution_tip);
                    break;
                }

                case 2:
                {
                    width = 960;
                    vb = 1800;
                    ab = 100;
                    keyframe = 90;
                    forSetMessage = getString(R.string.normal_high_resolution);
                    forSetMessageTip = getString(R.string.normal_high_resolution_tip);
                    break;
                }

                case 1:
                {
                    width = 640;
                    vb = 600;
                    ab = 40;
                    keyframe = 90;
                    forSetMessage = getString(R.string.normal_normal_resolution);
                    forSetMessageTip = getString(R.string.normal_normal_resolution_tip);
                    break;
                }

                case 0:
                {
                    width = 480;
                    vb = 200;
                    ab = 40;
                    keyframe = 45;
                    forSetMessage = getString(R.string.normal_low_bandwidth);
                    forSetMessageTip = getString(R.string.normal_low_bandwidth_tip);
                    break;
                }

                // An unknown preset uses the row 1 numbers with a placeholder label and an empty
                // tip.
                default:
                {
                    width = 640;
                    vb = 600;
                    ab = 40;
                    keyframe = 90;
                    forSetMessage = "???";
                    forSetMessageTip = "";
                    break;
                }
            }

            // Only the tip's first line is sent, trimmed; a tip with no newline is sent whole.
            int pos = forSetMessageTip.indexOf("\n");
            if (pos!=-1)
                forSetMessageTip = forSetMessageTip.substring(0,pos).trim();

            // Only normal mode sends the good parameter; in advanced mode it stays empty.
            good = "&good=" + Uri.encode(forSetMessageTip);
        }
        else
        {
            // a stored value outside the wheel positions is used as the value itself
            int abState = Prefs.getIntPref(create_movie_screen.this, "lastWheelABState", 0);
            switch (abState) {
                case 0:
                {
                    ab = 40;
                    break;
                }

                case 1:
                {
                    ab = 60;
                    break;
                }

                case 2:
                {
                    ab = 100;
                    break;
                }

                case 3:
                {
                    ab = 200;
                    break;
                }

                default:
                {
                    ab = abState;
                    break;
                }
            }

            int vbState = Prefs.getIntPref(create_movie_screen.this, "lastWheelVBState", 0);
            switch (vbState) {
                case 0:
                {
                    vb = 200;
                    break;
                }

                case 1:
                {
                    vb = 600;
                    break;
                }

                case 2:
                {
                    vb = 1800;
                    break;
                }

                case 3:
                {
                    vb = 2500;
                    break;
                }

                default:
                {
                    vb = vbState;
                    break;
                }
            }

            int widthState = Prefs.getIntPref(create_movie_screen.this, "lastWheelWidthState", 0);
            switch (widthState) {
                case 0:
                {
                    width = 480;
                    break;
                }

                case 1:
                {
                    width = 640;
                    break;
                }

                case 2:
                {
                    width = 960;
                    break;
                }

                case 3:
                {
                    width = 1280;
                    break;
                }

                case 4:
                {
                    width = 0;
                    break;
                }

                default:
                {
                    width = widthState;
                    break;
                }
            }

            // The keyframe follows the video bitrate: below 240 gives 30, 440 or more (or zero or
            // less) gives 90, and anything else gives 45. The wheel values 200, 600, 1800 and 2500
            // give 30, 90, 90 and 90, so 45 needs a stored non-wheel value such as 300.
            if ( vb>0 && vb<240 )
                keyframe = 30;
            else
                if ( vb>=440 || vb<=0 )
                    keyframe = 90;
                else
                    keyframe = 45;

            // The set label lists the chosen width, video and audio values after their localized
            // titles.
            forSetMessage = String.format("%s:%d, %s:%d, %s:%d", getString(R.string.advanced_width_title), width, getString(R.string.advanced_video_title), vb, getString(R.string.advanced_audio_title), ab);
        }

        // Audio format 1 adds acodec=mp3 and 2 adds acodec=aac; 0 or any other value adds nothing.
        int type = new Prefsx(create_movie_screen.this).getAudioFormat();
        String formatName = "";

        switch (type) {
            case 1:
            {
                formatName = "&acodec=mp3";
                break;
            }

            case 2:
            {
                formatName = "&acodec=aac";
                break;
            }

            case 0:
            default:
            {
                formatName = "";
                break;
            }
        }

        String subtitlesCommand = null;

        // Positions 0 and 1 are the fixed disable and defaults rows. Any higher position picks a
        // server track, so position 2 sends subtitles=1 with that row's track number.
        switch (Prefs.getIntPref(create_movie_screen.this, "lastWheelSubtitleState", 1)) {
            case 0:
            {
                subtitlesCommand = "&subtitles=0";
                break;
            }

            case 1:
            {
                subtitlesCommand = "&subtitles=1";
                break;
            }

            default:
            {
                // The saved position indexes mSubTitles as it is now, so the list must still be
                // the one the wheel showed when the position was saved.
                subtitlesCommand = String.format("&subtitles=1&subtitletrack=%s", mSubTitles.get(Prefs.getIntPref(create_movie_screen.this, "lastWheelSubtitleState", 1)).track);
                break;
            }
        }

        String audioTrackCommand = "";

        int audioTrackIndex = Prefs.getIntPref(create_movie_screen.this, "lastWheelAudioTrackState", 0);

        // Position 0 is the fixed defaults row and adds nothing.
        if (audioTrackIndex > 0)
            audioTrackCommand = String.format("&audiotrack=%s", mAudioTracks.get(audioTrackIndex).track);

        String clientId = createClientId();
        // The date is local time with a numeric zone offset, for example "+0100".
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").format(new Date());

        String cmd = "";
        // Set, client id, file and date are percent-encoded, while type is inserted as is. The
        // last three slots take the codec, audio track and subtitle parts, each either empty or
        // starting with &.
        cmd = String.format("secure?command=create2&set=%s&keyframe=%d%s&type=%s&clientid=%s&vb=%d&file=%s&date=%s&ab=%d&width=%d&usehelpersettings=1%s%s%s",
                Uri.encode(forSetMessage), keyframe, good, mType, Uri.encode(clientId), vb,
                Uri.encode(mPath),
                Uri.encode(date), ab, width, formatName, audioTrackCommand, subtitlesCommand);

        // Stored so the command and its id are still available after this activity finishes.
        Prefs.setStringPref(create_movie_screen.this, "lastWheelCommand", cmd);
        Prefs.setStringPref(create_movie_screen.this, "lastWheelClientId", clientId);

        return cmd;
    }

    /**
     * Saves every wheel's current position plus the preset style. ComposeCreateCommand reads these
     * keys, so both buttons call this first.
     */
    public void SaveWheels() {
        WheelView wheelNormal = (WheelView) findViewById(R.id.wheelNormal);
        WheelView wheelWidth = (WheelView) findViewById(R.id.wheelWidth);
        WheelView wheelVB = (WheelView) findViewById(R.id.wheelVB);
        WheelView wheelAB = (WheelView) findViewById(R.id.wheelAB);
        WheelView wheelSubtitles = (WheelView) findViewById(R.id.wheelSubtitles);
        WheelView wheelAudioTrack = (WheelView) findViewById(R.id.wheelAudioTrack);

        // mNormalMode is saved rather than mCurrentMode, so leaving on the subtitle or audio panel
        // keeps the last preset style.
        Prefs.setBooleanPref(create_movie_screen.this, "lastWheelMode", mNormalMode);
        Prefs.setIntPref(create_movie_screen.this, "lastWheelNormalState", wheelNormal.getCurrentItem());
        Prefs.setIntPref(create_movie_screen.this, "lastWheelWidthState", wheelWidth.getCurrentItem());
        Prefs.setIntPref(create_movie_screen.this, "lastWheelVBState", wheelVB.getCurrentItem());
        Prefs.setIntPref(create_movie_screen.this, "lastWheelABState", wheelAB.getCurrentItem());
        Prefs.setIntPref(create_movie_screen.this, "lastWheelSubtitleState", wheelSubtitles.getCurrentItem());
        Prefs.setIntPref(create_movie_screen.this, "lastWheelAudioTrackState", wheelAudioTrack.getCurrentItem());
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops an unfinished info request so it cannot update the views of a paused screen.
        StopGetFileInfo();
    }

    @Override
    public void onResume() {
        super.onResume();

        // An info request stopped in onPause before its answer came is sent again.
        if (mGetFileInfoTask == null)
            StartGetFileInfo();
    }


    /**
     * Shows an alert with a single OK button that does nothing beyond closing it, using this
     * activity as context.
     */
    public void MyAlert(String title, String message) {
        MyRealAlert(this, title, message);
    }

    public void MyRealAlert(Context cx, String title, String message) {
        Dialog dlg = new AlertDialog.Builder(cx).setTitle(message)
                .setMessage(title)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create();

        try {
            dlg.show();
        } catch (WindowManager.BadTokenException e) {
            // WindowManager$BadTokenException will be caught and the app
            // would not display
            // the 'Force Close' message
        }
    }

}
