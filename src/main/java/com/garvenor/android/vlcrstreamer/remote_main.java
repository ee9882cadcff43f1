/*
 * Shows one streaming server's movies next to the movies already downloaded to the device, and
 * starts playing, creating, renaming, deleting and copying them. A Handler posts a runnable that
 * starts a new PollStateTask; its result goes into myFoundMovies, is matched against pending
 * creation and download client ids, and UpdateMovieList rebuilds the displayed list before the
 * next poll is scheduled. Delete, create and rename tasks send their command off the UI thread and
 * then restart the poll. Static fields set by RemoteMainInitValues hold the server name and
 * address that every part reads.
 */
package com.garvenor.android.vlcrstreamer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.garvenor.android.vlcrstreamer.activities.SettingsActivity;
import com.garvenor.android.vlcrstreamer.activities.VideoActivitySupport;
import com.garvenor.android.vlcrstreamer.utils.Prefsx;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class remote_main extends Activity {

    // statics
    static final int NOW_CONNECTING = 1;
    /**
     * Row type codes kept in sMoviesListEntry.type; the adapter, the click handlers and the list
     * builder switch on them. Type 0, which has no constant, marks a section separator row, and
     * NOW_CONNECTING above is the spinner row shown until the first poll finishes.
     */
    static final int ADD_A_MOVIE = 2;
    static final int READ_ABOUT_FULL = 3;
    static final int MOVIE_ITEM = 4;
    static final int DELETE_ME = 5;
    static final int CONNECTION_LOST = 6;
    static final int DOWNLOADED_MOVIE_ITEM = 7;
    /**
     * Number of failed polls in a row after which the list is replaced by the connection-lost row;
     * the failure counter stops at this value.
     */
    static final int ERROR_RETRIES = 3;
    // end statics

    public class RenameMovieTask extends AsyncTask<String, Integer, String> {
        /**
         * Set to true together with cancel(true) so that a result arriving late is dropped; it is
         * checked after the blocking network call and again in onPostExecute.
         */
        public boolean mCanceled;
        public remote_main mMainContext;
        public sMoviesListEntry mRec;
        public String newName;

        /**
         * Sends a modify command carrying the new name as URL-encoded JSON. For newName "Trip" the
         * data is {"name":"Trip"} and is sent as value=%7B%22name%22%3A%22Trip%22%7D.
         */
        private String RenameMovie(String serverAddr, sMoviesListEntry rec, String newName) {
            try {
                // getString throws a JSONException when the entry has no "serverid"; the catch
                // below turns that into the "does not exist" message.
                String szId = rec.params.getString("serverid");
                String data = new JSONObject().put("name", newName).toString();
                String szCommand = String.format("%ssecure?command=modify&id=%s&value=%s",
                        main.baseAddress(serverAddr), szId, URLEncoder.encode(data));
                Command.SendCommandWithAuth(mMainContext
                        , szCommand
                        , serverAddr, null, false, new AtomicBoolean(), null);

                // The command call blocks, so cancellation is checked only once it returns.
                if (isCancelled() || mCanceled) // task was canceled; the result is no longer needed
                {
                    return null;
                }

                return "Error deleting movie";
            }
            catch (Exception e)
            {
                return "Movie does not exist on server";
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // The varargs passed to execute are ignored; the server comes from the static address
            // and the entry and name come from fields set before execute.
            return RenameMovie(g_szMyAddress, mRec, newName);
        }

        @Override
        protected void onPostExecute(String result) {
            if (isCancelled() || mCanceled) // task was canceled; the result is no longer needed
            {
                return;
            }

            // The returned string is not shown; the list is simply reloaded 200 ms later, and
            // StartAsyncGetMovies cancels any poll already running first.
            mMainContext.StartAsyncGetMovies(200); // refresh the movie list shortly
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }
    }

    /**
     * Sends a create command for a movie chosen in the browse screen, then either queues its
     * client id for copying to the device or leaves the foreground creation popup waiting for the
     * poll to report the movie.
     */
    public class CreateMovieTask extends AsyncTask<String, Integer, String> {
        public boolean mCanceled;
        public remote_main mMainContext;
        public String filePath;
        /**
         * Path and query appended to the server's base address; HandleCreateMovie fills it from
         * the "lastWheelCommand" preference.
         */
        public String mCommand;
        /**
         * Client id of the movie being created; when copying to the device it is queued in the
         * pending download list after the command succeeds.
         */
        public String mClientId;
        public boolean mCopyToDevice;

        /**
         * Returns null on success or when canceled, otherwise a message that onPostExecute shows
         * in an alert. The filePath parameter is the command path itself, not a file on the
         * device.
         */
        private String CreateMovie(String serverAddr, String filePath) {
            String szCommand = String.format("%s%s", main.baseAddress(serverAddr), filePath);
            CommandResult commandResult = Command.SendCommandWithAuth(mMainContext
                    , szCommand
                    , serverAddr, null, false, new AtomicBoolean(), null);

            if (isCancelled() || mCanceled) // task was canceled; the result is no longer needed
            {
                return null;
            }

            // A missing result or an empty response body counts as a failed creation.
            if (commandResult == null || commandResult.response == null) {
                return mMainContext.getString(R.string.error_creating_movie);
            }

            Log.i("*** streamer ***", String.format("dbg: create2 response=%s", commandResult));

            try {
                JSONObject json = new JSONObject(commandResult.response);

                // The "result" value is only logged; its presence is what counts, because a body
                // without it throws and is reported as an error.
                String result = json.getString("result");

                Log.i("*** streamer ***", String.format("dbg: create2 result=%s", result));

            } catch (JSONException e) {
                return mMainContext.getString(R.string.error_creating_movie);
            }

            return null;
        }

        @Override
        protected String doInBackground(String... params) {
            return CreateMovie(g_szMyAddress, mCommand);
        }

        @Override
        protected void onPostExecute(String result) {
            if (isCancelled() || mCanceled) // task was canceled; the result is no longer needed
            {
                return;
            }

            // On failure the alert is shown; on success a copy-to-device creation queues its
            // client id, so that a later poll that finds the movie ready copies it.
            if (result != null) {
                MyAlert(result, getString(R.string.app_name));
            } else {
                if (mCopyToDevice) {
                    mMainContext.AddClientIdToPendingDownloadList(mClientId);
                }
            }

            // Polling restarts after 10 ms whatever the outcome, so the list shows the new entry
            // as soon as the server lists it.
            StartAsyncGetMovies(10); // update now
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }
    }

    /**
     * Deletes a server movie through a command, or a downloaded movie locally, then refreshes the
     * list and restarts polling.
     */
    public class DeleteMovieTask extends AsyncTask<String, Integer, String> {
        public boolean mCanceled;
        public remote_main mMainContext;
        public sMoviesListEntry mRec;

        /**
         * Succeeds only when the server's "result" equals "movie deleted" ignoring case; any other
         * result returns the server's "errorMessage". Any exception, including a missing
         * "serverid" or a body that is not JSON, returns the "does not exist" message.
         */
        private String DeleteMovie(String serverAddr, sMoviesListEntry rec) {

            try {
                String szId = rec.params.getString("serverid");
                String szCommand = String.format("%ssecure?command=delete&id=%s", main.baseAddress(serverAddr), szId);
                // Runs on the background thread and blocks until the server answers or the call
                // gives up.
                CommandResult commandResult = Command.SendCommandWithAuth(mMainContext
                        , szCommand
                        , serverAddr, null, false, new AtomicBoolean(), null);

                if (isCancelled() || mCanceled) // task was canceled; the result is no longer needed
                {
                    return null;
                }

                // A null result or response means the command did not get through.
                if (commandResult == null || commandResult.response == null) {
                    return "Error deleting movie";
                }

                JSONObject json = new JSONObject(commandResult.response);

                String result = json.getString("result");

                if (result != null) {
                    if (result.equalsIgnoreCase("movie deleted")) {
                        return null;
                    }

                    // getString throws when "errorMessage" is missing, and the catch then reports
                    // the "does not exist" message.
                    return json.getString("errorMessage");
                }

                return "Error deleting movie";
            } catch (Exception e) {
                return "Movie does not exist on server";
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // Downloaded entries need no server call; DeleteDownloadedMovie removes the entry and
            // posts the reload to the UI thread, and null here means success.
            if (mRec.type == DOWNLOADED_MOVIE_ITEM) {
                mMainContext.DeleteDownloadedMovie(mRec);
                return null;
            }

            return DeleteMovie(g_szMyAddress, mRec);
        }

        @Override
        protected void onPostExecute(String result) {
            if (isCancelled() || mCanceled) // task was canceled; the result is no longer needed
            {
                return;
            }

            if (result != null) {
                MyAlert(result, getString(R.string.app_name));
            } else {
                // UpdateMovieList(false) rebuilds only if the server or downloaded lists differ
                // from their last snapshots.
                mMainContext.UpdateMovieList(false);
            }

            // Restarting the poll also cancels a poll already under way, so the next reading is
            // taken after the delete.
            mMainContext.StartAsyncGetMovies(10); // update now
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }
    }

    /**
     * Fetches the server's movie list in the background and, on the UI thread, applies it to the
     * screen state and schedules the next poll, which keeps the loop going.
     */
    public class PollStateTask extends AsyncTask<String, Integer, String> {

        public boolean mCanceled;
        public remote_main mMainContext;

        /**
         * Filled by GetMoviesList on the background thread and read by onPostExecute on the UI
         * thread once doInBackground has returned.
         */
        private ArrayList<sMoviesListEntry> mReadMovies = new ArrayList<sMoviesListEntry>();

        /**
         * Returns a status string that onPostExecute switches on: "ok" with mReadMovies filled,
         * "not modified", "not authorized", "error", the literal response "timeout", or null when
         * canceled.
         */
        private String GetMoviesList(String serverAddr) {

            // Without a server address there is nothing to ask for; an empty list reported as "ok"
            // makes the screen show only local rows.
            if (g_szMyAddress.length() == 0) {
                mReadMovies.clear();
                return "ok";
            }

            if (isCancelled() || mCanceled) // task was canceled; the result is no longer needed
            {
                mReadMovies.clear();
                Log.i("*** streamer ***", "dbg: ## GML ## canceled(1)");
                return null;
            }

            CommandResult commandResult;

            // Polling is started from the UI thread, but this call runs on the background thread
            // and can take as long as the connection allows.
            String szCommand = String.format("%ssecure?command=movies", main.baseAddress(serverAddr));
            // The last etag is passed along so the server can answer 304 when the list is
            // unchanged.
            commandResult = Command.SendCommandWithAuth(mMainContext
                    , szCommand
                    , serverAddr, null, true, new AtomicBoolean(), lastMovieListEtag);

            if (isCancelled() || mCanceled) // task was canceled; the result is no longer needed
            {
                Log.i("*** streamer ***", "dbg: ## GML ## canceled(2)");
                return null;
            }

            // Etag handling is skipped for 401 and for a null result, so a failed poll keeps the
            // previous etag.
            if (commandResult != null && commandResult.HttpCode != HttpURLConnection.HTTP_UNAUTHORIZED) {
                String etag = commandResult.etag;
                // A 304, or a 200 carrying the same etag as before, means nothing changed. With a
                // stored "abc", a reply with etag "abc" returns "not modified", while "abd" is
                // stored and the body is parsed.
                if (commandResult.HttpCode == HttpURLConnection.HTTP_NOT_MODIFIED ||
                        lastMovieListEtag != null && etag != null && lastMovieListEtag.equals(etag)) {
                    Log.i("*** streamer ***", "movie list unchanged at server - skipping update");
                    return "not modified";
                }

                lastMovieListEtag = etag;
            }

            // The buffer is cleared before the error checks, yet onPostExecute copies it only on
            // "ok", so errors leave myFoundMovies as it was.
            mReadMovies.clear();

            if (commandResult != null) {
                if (commandResult.HttpCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    Log.i("*** streamer ***", "dbg: ## GML ## err 401");
                    return "not authorized";
                }

                if (commandResult.response == null) {
                    return "error";
                }

                // The command layer reports a timeout as the response text "timeout", which is
                // returned as its own status.
                if (commandResult.response.equalsIgnoreCase("timeout")) {
                    Log.i("*** streamer ***", "dbg: ## GML ## err timeout");
                    return commandResult.response;
                }
            } else {
                Log.i("*** streamer ***", "dbg: ## GML ## got error for url: " + szCommand);
                return "error";
            }

            try {
                JSONObject json = new JSONObject(commandResult.response);

                // getJSONArray throws when "movies" is missing, which reports "error" like any
                // other parse failure.
                JSONArray movies = json.getJSONArray("movies");
                if (movies != null) {
                    int len = movies.length();
                    for (int i = 0; i < len; i++) {
                        // A cancel during a long list stops parsing at once; the partly filled
                        // buffer is never used because the result is null.
                        if (isCancelled() || mCanceled) // task was canceled; the result is no longer needed
                        {
                            return null;
                        }

                        JSONObject obj = movies.getJSONObject(i);

                        // A missing "name", "status" or "params" in any entry throws and turns the
                        // whole poll into "error", not just that entry.
                        sMoviesListEntry rec = new sMoviesListEntry();
                        rec.type = MOVIE_ITEM;
                        rec.name = obj.getString("name");
                        rec.status = obj.getString("status");
                        rec.params = obj.getJSONObject("params");
                        rec.localPath = "";
                        rec.rowId = 0;

                        mReadMovies.add(rec);
                    }
                }

            } catch (JSONException e) {
                Log.i("*** streamer ***", "dbg: ## GML ## JSONException: " + e.getMessage());
                return "error";
            }

            return "ok";
        }

        @Override
        protected String doInBackground(String... params) {
            // The execute argument is ignored; the address is read from the static field at the
            // moment the task runs.
            return GetMoviesList(g_szMyAddress);
        }

        @Override
        protected void onPostExecute(String result) {
            // Cleared even for canceled or failed polls, so the next rebuild replaces the
            // connecting row with real content.
            mFirstTimeConnecting = false;

            // Null comes only from a cancellation seen in the background, and nothing is
            // rescheduled, because whoever canceled it has scheduled or stopped polling.
            if (result == null) {
                return;
            }

            if (isCancelled() || mCanceled) // task was canceled; the result is no longer needed
            {
                return;
            }

            // Ends the pull-to-refresh spinner whatever the result, since a pull starts a poll
            // too.
            PullToRefreshListView lv = (PullToRefreshListView) findViewById(R.id.MoviesList);
            lv.onRefreshComplete();

            boolean bError = false;
            // The list is unchanged, so polling continues. As a successful read, it ends a run of
            // failures and brings the movies back in place of the connection-lost row.
            if (result.equals("not modified")) {
                if (nNoConnectionCounter > 0) {
                    nNoConnectionCounter = 0;
                    mMainContext.UpdateBrowseButton(true);
                    mMainContext.UpdateMovieList(true);
                }
                mMainContext.StartAsyncGetMovies(POLLING_INTERVAL);
                return;
            }

            // Only "not authorized" can get here. The login screen opens after a delay, and bError
            // stops rescheduling; onResume restarts polling when the login screen returns.
            if (!result.equalsIgnoreCase("ok") &&
                    !result.equalsIgnoreCase("error") &&
                    !result.equalsIgnoreCase("timeout")) {
                // not authorized: ask for the login again
                mMainContext.OpenLoginScreen();
                bError = true;
            } else if (result.equalsIgnoreCase("error") ||
                    result.equalsIgnoreCase("timeout")) {
                // The counter stops at ERROR_RETRIES. With the limit of 3, failures one and two
                // only count, the third shows the connection-lost row, and each later failure
                // rebuilds that row again.
                if (nNoConnectionCounter < ERROR_RETRIES)
                    nNoConnectionCounter++;

                if (nNoConnectionCounter == ERROR_RETRIES) {
                    mMainContext.UpdateBrowseButton(false);
                    mMainContext.DisplayConnectionLostInMovieList();
                }
            } else if (result.equalsIgnoreCase("ok")) {
                // The read entries are copied, not shared, so myFoundMovies does not change if the
                // buffer is cleared by a later poll.
                mMainContext.CopyMovieList(mMainContext.myFoundMovies, mReadMovies);

                // Pending creations and downloads are matched only when a server is set, since
                // without one the list is empty.
                if (g_szMyAddress.length() > 0) {
                    boolean bQueuedMoviePending = false;
                    boolean bDownloadPending = false;
                    int nSkippedDownloadPending = 0;

                    // A foreground creation is pending while its client id is set;
                    // StartStopCreatingPopup(false) clears it.
                    if (mCurrentlyCreatingMovieClientId != null &&
                            mCurrentlyCreatingMovieClientId.length() > 0)
                        bQueuedMoviePending = true;

                    if (mClientIdsWaitingForDownload.size() > 0)
                        bDownloadPending = true;

                    if (bQueuedMoviePending ||
                            bDownloadPending) {
                        // Each read movie is matched by its "clientid" parameter against the
                        // foreground creation and against the download queue.
                        for (sMoviesListEntry rec : mReadMovies) {
                            boolean bPending = false;
                            boolean bDownloadPendingOnThisOne = false;
                            // Can be null when the entry has no "clientid", in which case neither
                            // match is tried.
                            String szClientId = rec.GetStringFromDict(rec.params, "clientid");

                            if (szClientId != null &&
                                    mCurrentlyCreatingMovieClientId != null &&
                                    bQueuedMoviePending)
                                bPending = mCurrentlyCreatingMovieClientId.equalsIgnoreCase(szClientId);

                            if (szClientId != null &&
                                    bDownloadPending)
                                bDownloadPendingOnThisOne = ClientIdExistsInPendingDownloadList(szClientId);

                            // Counts read movies whose client id is queued; the prune step below
                            // uses this count to find queued ids that no longer match any movie.
                            if (bDownloadPendingOnThisOne)
                                nSkippedDownloadPending++;

                            // A matching movie that is neither ready nor failed is left alone and
                            // checked again on the next poll.
                            if (bPending ||
                                    bDownloadPendingOnThisOne) {
                                // wait until the movie is either ready or has failed
                                if (rec.ReadyToPlay() || rec.FailedToCreate()) {
                                    // Only the foreground creation closes the popup, which also
                                    // clears mCurrentlyCreatingMovieClientId and drops that id
                                    // from the download queue.
                                    if (bPending)
                                        mMainContext.StartStopCreatingPopup(false);

                                    // A failed creation only closes the popup; play and copy
                                    // happen only for a movie that is ready to play.
                                    if (rec.ReadyToPlay()) {
                                        if (bPending)
                                            PlayMovie(rec);

                                        // The id is taken off the queue before copying, so the
                                        // same movie is not copied again on the next poll.
                                        if (bDownloadPendingOnThisOne) {
                                            RemoveClientIdFromPendingDownloadList(szClientId);
                                            CopyMovieToDevice(rec);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Prunes queued ids whose movie the server no longer lists, so they do not
                    // wait forever.
                    if (bDownloadPending) {
                        // Fewer matching movies than queued ids means some ids have no movie. With
                        // the queue [A, B] and the server listing only A, the count is 1, which is
                        // less than 2, and the queue becomes [A].
                        if (nSkippedDownloadPending < mClientIdsWaitingForDownload.size()) {
                            Log.i("*** streamer ***", "### There are some entries in the \"pending\" array that no longer exist ###");

                            // The surviving ids are collected into a new list that replaces the
                            // queue, so the queue is not changed while it is being iterated.
                            ArrayList<String> keepers = new ArrayList<String>();
                            for (sMoviesListEntry rec : mReadMovies) {
                                try {
                                    // Unlike the lookup above, getString throws on a missing
                                    // "clientid"; the empty catch just skips that movie.
                                    String szClientId = rec.params.getString("clientid");
                                    if (szClientId != null) {
                                        for (String waitingClientId : mClientIdsWaitingForDownload) {
                                            if (waitingClientId.equalsIgnoreCase(szClientId)) {
                                                keepers.add(waitingClientId);
                                                break;
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                }
                            }

                            mClientIdsWaitingForDownload = keepers;
                        }
                    }
                }

                // A good read ends any run of failures, so the next rebuild shows the movies
                // instead of the connection-lost row.
                nNoConnectionCounter = 0;
                mMainContext.UpdateBrowseButton(true);

                // Rebuilds only when the found or downloaded lists differ from their snapshots,
                // which avoids redrawing the list every two seconds.
                mMainContext.UpdateMovieList(false);
            }

            // Every status except "not authorized" schedules the next poll.
            if (bError == false) {
                mMainContext.StartAsyncGetMovies(POLLING_INTERVAL);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }
    }

    // -------------- data class
    static class MoviesListViewHolder {
        /**
         * References to the views of one row; getView fills a new holder per call and never stores
         * it on the view.
         */
        ImageView icon;
        ImageView otherAction;
        TextView text;
        TextView text1;
    }

    // -------------- Movies List adapter
    private static class MoviesListAdapter extends BaseAdapter {
        /**
         * Adapter over the shared display list myMoviesList; it reads entries by position and adds
         * one extra footer row after them.
         */
        private LayoutInflater mInflater;
        public ArrayList<sMoviesListEntry> movieItems;
        private remote_main mContext;

        /**
         * The context is cast to remote_main, so this adapter works only inside this activity,
         * whose HandleOtherActionPress it calls.
         */
        public MoviesListAdapter(Context context, ArrayList<sMoviesListEntry> results) {
            mInflater = LayoutInflater.from(context);
            movieItems = results;
            mContext = (remote_main) context;
        }

        /**
         * Any image other than the spinner clears a running animation on the view first; the
         * spinner image is set without clearing or starting one.
         */
        private void SetMovieTypeImage(ImageView theImageView, int imageResource) {
            if (imageResource == R.drawable.xml_rotate_white) {
                theImageView.setImageResource(imageResource);
            } else {
                theImageView.clearAnimation();
                theImageView.setImageResource(imageResource);
            }
        }

        @Override
        public int getCount() {
            // One more than the entries, for the transparent footer row.
            return movieItems.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // The position stands in as both item and id; the click handlers index myMoviesList
            // directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View aView;
            // A new view is inflated on every call and convertView is not reused, so no row keeps
            // state from an earlier entry.
            MoviesListViewHolder holder = new MoviesListViewHolder();
            int albumImageResource;
            String szDetailsToUse = null;
            boolean bAlwaysTwoLines = false;
            boolean bUseTwoLines = false;

            // The footer has no entry behind it and must be handled before any
            // movieItems.get(position).
            if (position == getCount() - 1) {
                // it's the very last one in the list
                return mInflater.inflate(R.layout.transparent_list_footer, parent, false);
            }

            // Movies decide later whether they need two lines, from their details; the info rows
            // always use two lines, and the rest use one.
            switch (movieItems.get(position).type) {
                case MOVIE_ITEM:
                case DOWNLOADED_MOVIE_ITEM:
                    bAlwaysTwoLines = true;
                    break;
                case ADD_A_MOVIE:
                case DELETE_ME:
                case CONNECTION_LOST:
                    bUseTwoLines = true;
                    break;
                default:
                    bUseTwoLines = false;
            }

            // Separator rows fill only the title, leaving icon, text1 and otherAction null; none
            // of the type switches below has a case for 0.
            if (movieItems.get(position).type == 0) {
                // separator
                aView = mInflater.inflate(R.layout.main_list_seperator, parent, false);
                holder.text = (TextView) aView.findViewById(R.id.text); // title
            } else {
                // For movies, detailsAreImportant decides between the two-line layout with the
                // details text and the plain one-line layout.
                if (bAlwaysTwoLines) {
                    szDetailsToUse = movieItems.get(position).GetDetails(mContext);
                    bUseTwoLines = movieItems.get(position).detailsAreImportant;
                }

                if (bUseTwoLines) {
                    aView = mInflater.inflate(R.layout.main_list_two_lines_item, parent, false);
                } else {
                    aView = mInflater.inflate(R.layout.main_list_item, parent, false);
                }

                holder.icon = (ImageView) aView.findViewById(R.id.icon);        // icon
                holder.text = (TextView) aView.findViewById(R.id.text);        // title

                if (bUseTwoLines) {
                    holder.text1 = (TextView) aView.findViewById(R.id.text1);    // subtitle
                }

                holder.otherAction = (ImageView) aView.findViewById(R.id.OtherAction);
            }

            // The display name from the params is shown when present; otherwise the raw name is.
            if ((movieItems != null) && (movieItems.get(position) != null) &&
                    (movieItems.get(position).displayName != null) && (movieItems.get(position).displayName.length() > 0)) {
                holder.text.setText(movieItems.get(position).displayName);
            } else {
                holder.text.setText(movieItems.get(position).name);
            }

            switch (movieItems.get(position).type) {
                case NOW_CONNECTING:
                    SetMovieTypeImage(holder.icon, R.drawable.xml_rotate_white);
                    break;

                case MOVIE_ITEM:
                    SetMovieTypeImage(holder.icon, R.drawable.ic_remote_movie);
                    break;

                case DOWNLOADED_MOVIE_ITEM:
                    // A download counts as finished only when its status is "complete", ignoring
                    // case; any other status shows the download icon.
                    if (movieItems.get(position).status.equalsIgnoreCase("complete"))
                        albumImageResource = R.drawable.ic_local_movie;
                    else
                        albumImageResource = R.drawable.download;
                    SetMovieTypeImage(holder.icon, albumImageResource);
                    break;

                case ADD_A_MOVIE:
                    SetMovieTypeImage(holder.icon, R.drawable.ic_warning);
                    holder.otherAction.setImageResource(0);
                    holder.text1.setText(movieItems.get(position).status);
                    break;

                case DELETE_ME:
                    SetMovieTypeImage(holder.icon, R.drawable.delete);
                    holder.otherAction.setImageResource(0);
                    holder.text1.setText(movieItems.get(position).status);
                    break;

                case READ_ABOUT_FULL:
                    SetMovieTypeImage(holder.icon, R.drawable.icon_bubble);
                    holder.otherAction.setImageResource(0);
                    break;

                case CONNECTION_LOST:
                    SetMovieTypeImage(holder.icon, R.drawable.browse_alert);
                    holder.otherAction.setImageResource(0);
                    holder.text1.setText(mContext.getString(R.string.connection_lost2));
                    break;
            }

            switch (movieItems.get(position).type) {
                case MOVIE_ITEM:
                case DOWNLOADED_MOVIE_ITEM:
                    if (bUseTwoLines) {
                        holder.text1.setText(szDetailsToUse);
                    }
                    holder.otherAction.setImageResource(R.drawable.icon_details);
                    break;
            }

            // -------- start touch listener ---------
            aView.setTag(String.format("%d", position));

            // The row index comes from the view's tag, not from the position captured by this
            // closure, so the listener reads the index stored on the row.
            aView.setOnTouchListener(new View.OnTouchListener() {

                public boolean onTouch(View view, MotionEvent event) {
                    int x = (int) event.getX();
                    // A touch whose distance from the right edge, measured through
                    // main.CalcRealToDPI, is under 48 goes to the details icon; everything else
                    // falls through to the list's own click handling.
                    if (main.CalcRealToDPI(mContext, view.getWidth() - x) < 48) {
                        // Same as position in the adapter, which is also the index in
                        // myMoviesList.
                        int index = Integer.valueOf((String) view.getTag());
                        sMoviesListEntry rec = movieItems.get(index);
                        // Only movie rows have a details icon; for other rows the touch is
                        // returned unhandled so the normal click still works.
                        if (rec == null ||
                                (rec.type != MOVIE_ITEM &&
                                        rec.type != DOWNLOADED_MOVIE_ITEM))
                            return false;

                        ImageView theImageView = (ImageView) view.findViewById(R.id.OtherAction);

                        // Only down and up are handled; down shows the pressed icon, and up
                        // restores it and opens the details screen.
                        int action = event.getAction();

                        switch (action) {
                            case MotionEvent.ACTION_DOWN:
                                theImageView.setImageResource(R.drawable.icon_details_p);
                                break;
                            case MotionEvent.ACTION_UP:
                                theImageView.setImageResource(R.drawable.icon_details);
                                if (mContext != null) {
                                    mContext.HandleOtherActionPress(index, rec);
                                }
                                break;
                        }

                        // Consuming every touch in the icon area keeps the list from also firing a
                        // row click or long press there.
                        return true;
                    }
                    // Returning false lets the ListView handle clicks and long presses on the rest
                    // of the row.
                    return false;
                }
            });
            // ---------- end touch listener ----------

            return aView;
        }
    }

    // globals
    public remote_main mThis = null;
    /**
     * Set by RemoteMainInitValues; the main activity is reached through it for settings, browsing
     * and download bookkeeping.
     */
    public static main remoteMainContext;
    /**
     * Server name shown in the title; static so RemoteMainInitValues can set it before this
     * activity exists.
     */
    public static String g_szMyName = "";
    /**
     * Server address used by every command; empty means no server, which disables browsing and
     * pull-to-refresh and empties the server sections.
     */
    public static String g_szMyAddress = "";
    /**
     * True from onCreate until the first poll finishes, while the list shows only the connecting
     * row.
     */
    private boolean mFirstTimeConnecting = false;
    /**
     * Failed polls in a row, capped at ERROR_RETRIES; once it reaches the cap the list shows the
     * connection-lost row.
     */
    private int nNoConnectionCounter = 0;
    /**
     * In search mode the list is filtered by the search box and shows no info rows.
     */
    private boolean bSearchModeOn = false;
    private MoviesListAdapter mMovieListAdapter = null;
    /**
     * Bound to the adapter, so it is cleared and refilled in place rather than replaced.
     */
    private ArrayList<sMoviesListEntry> myMoviesList = new ArrayList<sMoviesListEntry>();    // this is used just for display purposes
    /**
     * Snapshot of myFoundMovies from the last rebuild, used by MovieListChanged to spot changes.
     */
    private ArrayList<sMoviesListEntry> myPrevFoundMoviesList = new ArrayList<sMoviesListEntry>();
    /**
     * Server movies from the last successful poll.
     */
    private ArrayList<sMoviesListEntry> myFoundMovies = new ArrayList<sMoviesListEntry>();
    /**
     * Client id of the movie whose creation the popup is waiting for; null or empty when none.
     */
    private String mCurrentlyCreatingMovieClientId = null;
    /**
     * Client ids of movies created for copying to the device, waiting for the poll to see them
     * ready; matched ignoring case.
     */
    private ArrayList<String> mClientIdsWaitingForDownload = new ArrayList<String>();
    /**
     * Snapshot of myDownloadedMovies from the last rebuild, used by DownloadedMovieListChanged.
     */
    private ArrayList<sMoviesListEntry> myPrevDownloadedMovies = new ArrayList<sMoviesListEntry>();
    /**
     * Downloaded movies, refilled by LoadDownloadedMoviesFromDB.
     */
    private ArrayList<sMoviesListEntry> myDownloadedMovies = new ArrayList<sMoviesListEntry>();

    // "Update UI" timer for the downloader
    private Handler mAsyncUpdateUITimerHandler = new Handler();
    /**
     * Zero means no refresh is scheduled; any other value marks one as pending, which lets
     * StartAsyncUpdateUITimer merge bursts of service updates into one reload.
     */
    private long mAsyncUpdateUITimerStartTime = 0;
    /**
     * Reloads the downloaded movies and rebuilds the list if they changed; it runs on the
     * Handler's thread.
     */
    private Runnable mAsyncUpdateUITimerTask = new Runnable() {
        public void run() {
            // Resetting the start time lets the next service update schedule a new refresh.
            if (mAsyncUpdateUITimerStartTime != 0) {
                mAsyncUpdateUITimerHandler.removeCallbacks(mAsyncUpdateUITimerTask);
                mAsyncUpdateUITimerStartTime = 0;
                LoadDownloadedMoviesFromDB(myDownloadedMovies);
                UpdateMovieList(false);
            }
        }
    };

    /**
     * Handler used only to delay opening the login screen.
     */
    private Handler mHandlerOpenLogin = new Handler();

    /**
     * Opens the login screen with request code 99999; onActivityResult closes this activity if the
     * login is canceled.
     */
    private Runnable runnableOpenLogin = new Runnable() {
        @Override
        public void run() {
            login_screen.InitValues(mThis, g_szMyAddress);
            Intent loginIntent = new Intent(mThis, login_screen.class);
            startActivityForResult(loginIntent, 99999);
        }
    };

    /**
     * Polling has stopped by now, so the login screen opens 500 ms later on top of this activity.
     */
    private void OpenLoginScreen() {
        // open the login screen after a short delay
        mHandlerOpenLogin.postDelayed(runnableOpenLogin, 500);
    }

    /**
     * Last poll started, kept so StopGetStateLoop can cancel it.
     */
    private PollStateTask mPollStateTask = null;
    private Handler mHandler = new Handler();
    /**
     * Each run builds a new PollStateTask, because an AsyncTask can be executed only once.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            mPollStateTask = new PollStateTask();
            mPollStateTask.mMainContext = mThis;
            mPollStateTask.mCanceled = false;
            mPollStateTask.execute("??");
        }
    };

    /**
     * Delay in milliseconds between the end of one poll and the start of the next.
     */
    private static final long POLLING_INTERVAL = 2000;

    /**
     * Etag of the last movie list read, sent with each poll; it changes only when the server sends
     * a different one.
     */
    private String lastMovieListEtag = "";

    /**
     * Current task objects; the delete and create ones are canceled and dropped in onPause.
     */
    private DeleteMovieTask mDeleteMovieTask = null;
    private RenameMovieTask mRenameMovieTask = null;
    private CreateMovieTask mCreateMovieTask = null;

    /**
     * Cancels a scheduled or running poll before posting the new one, so at most one poll loop
     * exists.
     */
    private void StartAsyncGetMovies(long milliseconds) {
        StopGetStateLoop();
        mHandler.postDelayed(runnable, milliseconds);
    }

    /**
     * The runnable is removed first, so a canceled task's onPostExecute cannot meet a second
     * scheduled poll.
     */
    private void StopGetStateLoop() {
        mHandler.removeCallbacks(runnable);
        if (mPollStateTask != null) {
            // cancel(true) alone may not stop a task blocked in the network call; the flag lets
            // the task's own checks drop the result.
            mPollStateTask.mCanceled = true;
            mPollStateTask.cancel(true);
        }
    }

    /**
     * Used from onPause; the reference is dropped so a later call does nothing.
     */
    private void StopAsyncDeleteMovie() {
        if (mDeleteMovieTask != null) {
            mDeleteMovieTask.mCanceled = true;
            mDeleteMovieTask.cancel(true);
            mDeleteMovieTask = null;
        }
    }

    private void StopAsyncCreateMovie() {
        if (mCreateMovieTask != null) {
            mCreateMovieTask.mCanceled = true;
            mCreateMovieTask.cancel(true);
            mCreateMovieTask = null;
        }
    }

    /**
     * Only one delete task is tracked; starting another replaces the reference without canceling
     * the first.
     */
    private void StartAsyncDeleteMovie(sMoviesListEntry rec) {
        mDeleteMovieTask = new DeleteMovieTask();
        mDeleteMovieTask.mMainContext = mThis;
        mDeleteMovieTask.mCanceled = false;
        // The task gets a copy, so rebuilding the display list while it runs does not change what
        // it deletes.
        mDeleteMovieTask.mRec = new sMoviesListEntry();
        mDeleteMovieTask.mRec.Copy(rec);

        mDeleteMovieTask.execute("??");
    }

    /**
     * Sets the task's fields before execute, because doInBackground reads them on the background
     * thread.
     */
    private void StartAsyncCreateMovie(String CreateCommand, String movieDesc, boolean bCopyToDevice) {
        mCreateMovieTask = new CreateMovieTask();
        mCreateMovieTask.mMainContext = mThis;
        mCreateMovieTask.mCanceled = false;
        mCreateMovieTask.mCommand = CreateCommand;
        // The movieDesc argument is the client id of the movie to create, later matched against
        // the server list.
        mCreateMovieTask.mClientId = movieDesc;
        mCreateMovieTask.mCopyToDevice = bCopyToDevice;

        mCreateMovieTask.execute("??");
    }

    /**
     * Stores the chosen server for this screen and for the browse screen, and records it as the
     * last one used.
     */
    public static void RemoteMainInitValues(Context context, String szMyName, String szMyAddress, Map<String, String> aMap) {
        // The cast throws ClassCastException if the context is not the main activity; a null
        // context passes and is caught by the check below.
        main mainContext = remoteMainContext = (main) context;

        g_szMyName = szMyName;
        g_szMyAddress = szMyAddress;

        // The name and address are stored even when the context check fails; only the browse setup
        // and preferences are skipped.
        if (ValidateMainContext(mainContext) == false) return;

        // Without service info the browse screen gets the name prefixed with "<saved>"; otherwise
        // the plain name.
        if ((aMap == null) || (aMap.size() == 0)) {
            remote_browse.InitComputerValues(g_szMyAddress, "<saved>" + g_szMyName);
        } else {
            remote_browse.InitComputerValues(g_szMyAddress, g_szMyName);
        }

        remote_browse.InitBrowseDir(remoteMainContext);

        // Saved whatever the service info is, so the next launch can offer the same server.
        Prefs.setStringPref(context, "lastUsedComputerName", g_szMyName);
        Prefs.setStringPref(context, "lastUsedComputerIP", g_szMyAddress);

        // A non-empty service-info string is saved with the current date and time, and
        // txtRecordUsedNow tells whether that info was used.
        String szInfo = Utility.infoToString(aMap);
        if (szInfo.length() > 0) {
            Prefs.setStringPref(context, "lastUsedComputerTXTRecord", szInfo);
            Prefs.setBooleanPref(context, "txtRecordUsedNow", true);
            String currentDateTimeString = DateFormat.getDateTimeInstance().format(new Date());
            Prefs.setStringPref(context, "lastConnectionDate", currentDateTimeString);
        } else {
            Prefs.setBooleanPref(context, "txtRecordUsedNow", false);
        }
    }

    /**
     * Logs and returns false for a null main activity, letting callers return early instead of
     * failing later.
     */
    private static boolean ValidateMainContext(main mainContext) {
        if (mainContext == null) {
            Log.e("*** streamer ***", "*** remote_main: mainContext is NULL !!! ***");
            return false;
        }

        return true;
    }

    /**
     * Appends the two newest server movies, chosen by dateSeconds, as a "recent" section.
     */
    private void updateRecentMovieDictionaries() {
        ArrayList<sMoviesListEntry> dicts = new ArrayList<sMoviesListEntry>();
        for (int i = 0; i < myFoundMovies.size(); i++) {
            dicts.add(i, (sMoviesListEntry) myFoundMovies.get(i));
        }

        // The sort only decides which of two equal dates comes first, since the scan below keeps
        // the first maximum it finds.
        Collections.sort(dicts);

        // show last two items
        for (int i = 0; i < 2; i++) {
            // Starts at 0, so entries whose dateSeconds is 0 or less are never picked; with fewer
            // than two such dates the section has fewer rows.
            long maxDate = 0;
            sMoviesListEntry lastDict = null;
            int index = 0;
            for (int x = 0; x < dicts.size(); x++) {
                sMoviesListEntry dict = (sMoviesListEntry) dicts.get(x);
                long dateInSeconds = dict.dateSeconds();
                // With dates 100, 300 and 200, the first pass takes 300 and removes it, and the
                // second takes 200.
                if (dateInSeconds > maxDate) {
                    maxDate = dateInSeconds;
                    lastDict = dict;
                    index = x;
                }
            }

            // The picked entry is removed so the second pass finds the next newest.
            if (lastDict != null) {
                AddMovieListEntry(lastDict.type, lastDict.name, lastDict.status, lastDict.params, lastDict.localPath, lastDict.rowId);
                dicts.remove(index);
            }
        }
    }

    /**
     * Appends a new display entry built from the given fields; the params object is shared, not
     * copied.
     */
    private void AddMovieListEntry(int type, String name, String status, JSONObject params, String localPath, long rowId) {
        sMoviesListEntry rec = new sMoviesListEntry();

        rec.type = type;
        rec.name = name;
        rec.status = status;
        rec.params = params;
        rec.displayName = rec.name;

        // A "name" in the params, such as a renamed title, replaces the raw name as the title
        // shown.
        if ((rec.params != null) && (rec.name != null)) {
            rec.displayName = rec.params.optString("name", rec.name);
        }

        rec.localPath = localPath;
        rec.rowId = rowId;

        myMoviesList.add(rec);
    }

    /**
     * Same as above plus the error flag and time, used for downloaded rows so the list can show
     * their error state.
     */
    private void AddMovieListEntry(int type, String name, String status, JSONObject params, String localPath, long rowId, boolean error, Date lastError) {
        sMoviesListEntry rec = new sMoviesListEntry();

        rec.type = type;
        rec.name = name;
        rec.status = status;
        rec.params = params;
        rec.displayName = rec.name;

        if ((rec.params != null) && (rec.name != null)) {
            rec.displayName = rec.params.optString("name", rec.name);
        }

        rec.localPath = localPath;
        rec.rowId = rowId;
        rec.error = error;
        rec.lastError = lastError;

        myMoviesList.add(rec);
    }

    /**
     * Fills results from the downloads database and from playlist folders found in the download
     * folder, removes database rows that are duplicates or outside that folder, and starts or
     * stops the download service.
     */
    public void LoadDownloadedMoviesFromDB(ArrayList<sMoviesListEntry> results) {
        results.clear();

        DownloadedMoviesDB downloadedMoviesDB = new DownloadedMoviesDB(this);
        downloadedMoviesDB.open();

        // Set when any database row is not "complete", even a row that is dropped below.
        boolean bDownloadingOrIncompleteItemsFound = false;

        // The cursor columns read below are: 0 type, 1 name, 2 status, 3 params JSON, 4 local
        // path, 6 row id, 7 error flag and 8 last error time.
        Cursor c = downloadedMoviesDB.fetchAllDownloads();

        if (c != null) {
            if (c.getCount() > 0) {
                List<Long> toDelete = new ArrayList<Long>();

                if (c.moveToFirst()) {
                    do {
                        sMoviesListEntry rec = new sMoviesListEntry();
                        try {
                            // Params are parsed first, so a row whose params are not JSON is
                            // skipped whole by the catch below and never deleted.
                            rec.params = new JSONObject(c.getString(3));

                            rec.type = Integer.valueOf(c.getString(0));
                            rec.name = c.getString(1);
                            rec.status = c.getString(2);
                            rec.localPath = c.getString(4);
                            // The row id is kept so later edits and deletions can reach the same
                            // database row.
                            rec.rowId = (long) c.getLong(6);
                            // Only the value 1 marks an error.
                            rec.error = (c.getInt(7) == 1);
                            // Zero means no error time, which leaves lastError null.
                            long epochSeconds = c.getLong(8);
                            if (epochSeconds != 0) {
                                rec.lastError = new Date(epochSeconds);
                            }

                            // Checked before the folder and file tests, so an incomplete row keeps
                            // the service running even if it is not listed.
                            if (!rec.status.equalsIgnoreCase("complete")) {
                                bDownloadingOrIncompleteItemsFound = true;
                            }

                            // A folder counts as a movie only if it holds stream.m3u8.
                            File fullPath = new File(String.format("%s/stream.m3u8", rec.localPath));

                            // The download folder is read again on each row because a new Prefsx
                            // is made for each.
                            Prefsx prefs = new Prefsx(this);
                            // Rows pointing outside the current download folder are deleted; rows
                            // inside it whose playlist is missing are neither listed nor deleted.
                            if (rec.localPath.startsWith(prefs.getDownloadFolder())) {
                                boolean bAlreadyListed = false;
                                for (sMoviesListEntry dict : results) {
                                    if (dict.localPath.equalsIgnoreCase(rec.localPath)) {
                                        bAlreadyListed = true;
                                        break;
                                    }
                                }

                                // Folder paths are compared ignoring case, so the first row listed
                                // for a folder wins and later ones are deleted.
                                if (bAlreadyListed) {
                                    // duplicate entry for the same folder
                                    toDelete.add(rec.rowId);
                                } else if (fullPath.exists()) {
                                    results.add(rec);
                                }
                            } else {
                                // Outside the download folder, for example after the folder
                                // setting changed.
                                toDelete.add(rec.rowId);
                            }
                        } catch (JSONException e1) {
                            // Something went wrong!
                        }
                    } while (c.moveToNext());
                }

                // Deleting after the loop keeps the open cursor's row set unchanged while it is
                // walked.
                for (Long rowId : toDelete) {
                    downloadedMoviesDB.deleteDownload(rowId);
                }
            }

            c.close();
        }

        // Then folders on disk that no row describes are added, so movies copied in without a
        // database row also show.
        File f = new File((new Prefsx(this).getDownloadFolder()));
        File[] files = f.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                // Plain files are ignored; each movie lives in its own folder.
                if (!files[i].isDirectory()) {
                    continue;
                }

                String theFileName = files[i].getName();
                String theFullPath = files[i].getAbsolutePath();

                // look for that same file in the results array
                boolean bFound = false;
                for (sMoviesListEntry dict : results) {
                    if (dict.localPath.equalsIgnoreCase(theFullPath)) {
                        bFound = true;
                        break;
                    }
                }

                // Folders already listed from the database are skipped.
                if (bFound) {
                    continue;
                }

                // Same playlist test as for database rows.
                f = new File(String.format("%s/stream.m3u8", (files[i])));
                if (f.exists() == false) {
                    continue;
                }

                Log.d("*** streamer ***", String.format("res(%d)=%s", i, files[i].getName()));

                sMoviesListEntry rec = new sMoviesListEntry();

                // params.txt is optional; without it the entry keeps the params of a new
                // sMoviesListEntry.
                String fileName = String.format("%s/params.txt", files[i].getAbsolutePath());
                try {
                    f = new File(fileName);
                    if (f.exists()) {
                        FileInputStream fis = new FileInputStream(fileName);
                        // The buffer starts at 20 bytes and grows as the file is read one byte at
                        // a time.
                        ByteArrayBuffer baf = new ByteArrayBuffer(20);
                        int current = 0;
                        while ((current = fis.read()) != -1) {
                            baf.append((byte) current);
                        }
                        fis.close();

                        // The bytes are decoded with the platform's default charset.
                        String fullFileContents = new String(baf.toByteArray());

                        rec.params = new JSONObject(fullFileContents.toString());
                    }

                    // Folder-only movies are listed as complete, take the folder name as their
                    // name, and have no database row id.
                    rec.type = DOWNLOADED_MOVIE_ITEM;
                    rec.name = theFileName;
                    rec.status = "complete";
                    rec.localPath = files[i].getAbsolutePath();

                    // An unreadable file or bad JSON leaves the folder out of the list.
                    results.add(rec);
                } catch (IOException e) {
                } catch (JSONException je) {
                }
            }
        }

        downloadedMoviesDB.close();

        // Only incomplete database rows keep the service running, because folder-only entries are
        // always complete.
        if (bDownloadingOrIncompleteItemsFound) {
            StartDownloadService();
        } else {
            StopDownloadService();
        }
    }

    /**
     * Starts the service only when it is not already running, going by
     * MoviesDownloadService.isRunning.
     */
    private void StartDownloadService() {
        if (MoviesDownloadService.isRunning() == false) {
            startService(new Intent(this, MoviesDownloadService.class));
        }
    }

    /**
     * Stops the service only when it reports itself running.
     */
    private void StopDownloadService() {
        if (MoviesDownloadService.isRunning() == true) {
            stopService(new Intent(this, MoviesDownloadService.class));
        }
    }

    /**
     * Rebuilds myMoviesList when forced or when either source list changed, then binds or
     * refreshes the adapter.
     */
    private void UpdateMovieList(boolean updateFlag) {
        // Because || stops early, a forced rebuild skips both snapshot checks, and a changed
        // server list skips the downloaded-list check until a later call.
        if (updateFlag || MovieListChanged() || DownloadedMovieListChanged()) {
            myMoviesList.clear();

            // While connecting, the only row is the spinner; downloaded movies wait for the first
            // poll.
            if (mFirstTimeConnecting) {
                AddMovieListEntry(NOW_CONNECTING, getString(R.string.connecting), "", null, "", 0);
            } else {
                // Search mode shows matching server movies, then a separator and matching
                // downloaded movies, with no info rows.
                if (bSearchModeOn) {
                    if (nNoConnectionCounter >= ERROR_RETRIES) {
                        AddMovieListEntry(CONNECTION_LOST, getString(R.string.connection_lost), "", null, "", 0);
                    } else {
                        EditText editBox = (EditText) findViewById(R.id.EditSearch);
                        // Matching is on the raw name in lower case, not on the display name;
                        // "cat" matches "Concatenate".
                        String szSearch = editBox.getText().toString().toLowerCase();

                        if (myFoundMovies.size() > 0) {
                            ArrayList<sMoviesListEntry> shallowCopy = new ArrayList<sMoviesListEntry>(myFoundMovies);
                            Collections.sort(shallowCopy);

                            for (int i = 0; i < shallowCopy.size(); i++) {
                                sMoviesListEntry rec = (sMoviesListEntry) shallowCopy.get(i);

                                // An empty search box matches every entry.
                                if (szSearch.length() == 0 ||
                                        rec.name.toLowerCase().contains(szSearch)) {
                                    AddMovieListEntry(rec.type, rec.name, rec.status, rec.params, rec.localPath, rec.rowId);
                                }
                            }
                        }

                        // The downloaded section is left out in search mode when the connection is
                        // lost, but shown in normal mode.
                        if (myDownloadedMovies.size() > 0) {
                            AddMovieListEntry(0, getString(R.string.movies_on_device), "", null, "", 0);
                            ArrayList<sMoviesListEntry> shallowCopy = new ArrayList<sMoviesListEntry>(myDownloadedMovies);
                            Collections.sort(shallowCopy);

                            for (int i = 0; i < shallowCopy.size(); i++) {
                                sMoviesListEntry rec = (sMoviesListEntry) shallowCopy.get(i);

                                if (szSearch.length() == 0 ||
                                        rec.name.toLowerCase().contains(szSearch)) {
                                    AddMovieListEntry(rec.type, rec.name, rec.status, rec.params, rec.localPath, rec.rowId, rec.error, rec.lastError);
                                }
                            }
                        }
                    }
                } else {
                    // After ERROR_RETRIES failures the server rows are replaced by one
                    // connection-lost row; downloaded movies still follow.
                    if (nNoConnectionCounter >= ERROR_RETRIES) {
                        AddMovieListEntry(CONNECTION_LOST, getString(R.string.connection_lost), "", null, "", 0);
                    } else {
                        // The empty server list row appears only when a server is set.
                        if ((g_szMyAddress.length() > 0) && (myFoundMovies.size() == 0)) {
                            AddMovieListEntry(ADD_A_MOVIE, getString(R.string.no_movies_yet), getString(R.string.tap_to_get_started), null, "", 0);
                        }

                        // Shown only in the unpaid version.
                        if (main.isPaidVersion() == false) {
                            AddMovieListEntry(READ_ABOUT_FULL, getString(R.string.read_about_the_full_version), "", null, "", 0);
                        }

                        // The recent section appears only with more than three movies in total and
                        // the preference on; with 2 server and 2 downloaded movies, 4 is more than
                        // 3.
                        if (((myFoundMovies.size() + myDownloadedMovies.size()) > 3) &&
                                (new Prefsx(this).getShowRecent())) {
                            AddMovieListEntry(0, getString(R.string.recent_movies), "", null, "", 0);
                            updateRecentMovieDictionaries();
                        }

                        // The movies section is shown only with a server, so a device without one
                        // lists only local rows.
                        if (g_szMyAddress.length() > 0) {
                            AddMovieListEntry(0, getString(R.string.movies), "", null, "", 0);

                            // Sorts myFoundMovies in place, which also changes the order that the
                            // next MovieListChanged compares by index.
                            Collections.sort(myFoundMovies);

                            for (int i = 0; i < myFoundMovies.size(); i++) {
                                try {
                                    sMoviesListEntry rec = myFoundMovies.get(i);
                                    AddMovieListEntry(rec.type, rec.name, rec.status, rec.params, rec.localPath, rec.rowId);
                                } catch (ArrayIndexOutOfBoundsException e) {
                                    break;
                                }
                            }

                            // The tip row stays until the user deletes it, which sets this
                            // preference.
                            if (Prefs.getBooleanPref(this, "hideDeleteMeLine1", false) == false) {
                                AddMovieListEntry(DELETE_ME, getString(R.string.delete_me), getString(R.string.tip_delete_me), null, "", 0);
                            }
                        }
                    }

                    // Downloaded movies come last, whether the server rows show movies or the
                    // connection-lost row.
                    if (myDownloadedMovies.size() > 0) {
                        AddMovieListEntry(0, getString(R.string.movies_on_device), "", null, "", 0);
                        ArrayList<sMoviesListEntry> shallowCopy = new ArrayList<sMoviesListEntry>(myDownloadedMovies);
                        Collections.sort(shallowCopy);

                        for (int i = 0; i < shallowCopy.size(); i++) {
                            sMoviesListEntry rec = shallowCopy.get(i);
                            AddMovieListEntry(rec.type, rec.name, rec.status, rec.params, rec.localPath, rec.rowId, rec.error, rec.lastError);
                        }
                    }
                }
            }

            // The ListView under the pull-to-refresh wrapper is the one that holds the adapter.
            PullToRefreshListView lv = (PullToRefreshListView) findViewById(R.id.MoviesList);
            // A null adapter, as after onResume, makes a new one bound to myMoviesList; otherwise
            // the existing one is told the list changed.
            if (mMovieListAdapter == null) {
                mMovieListAdapter = new MoviesListAdapter(this, myMoviesList);
                ListView listView = lv.getRefreshableView();
                listView.setAdapter(mMovieListAdapter);
            } else {
                mMovieListAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Returns true when the server list differs from its snapshot, and copies it into the snapshot
     * when it does.
     */
    private boolean MovieListChanged() {
        boolean bChanged = true;

        // Different sizes count as changed without comparing entries.
        int sizeA = myFoundMovies.size();
        int sizeB = myPrevFoundMoviesList.size();

        // Two empty lists also count as changed, so with no server movies each call reports a
        // change and the list is rebuilt.
        if (sizeA == sizeB) {
            int iLen = myFoundMovies.size();
            if (iLen != 0) {
                bChanged = false;
                for (int i = 0; i < iLen; i++) {
                    sMoviesListEntry dictA = myFoundMovies.get(i);
                    sMoviesListEntry dictB = myPrevFoundMoviesList.get(i);

                    if (dictA.shave(dictB) == false) {
                        bChanged = true;
                        break;
                    }
                }
            }
        }

        // Updating the snapshot here means the same change is reported only once.
        if (bChanged) {
            CopyMovieList(myPrevFoundMoviesList, myFoundMovies);
        }

        return bChanged;
    }

    /**
     * Same test as MovieListChanged, for the downloaded list and its snapshot.
     */
    private boolean DownloadedMovieListChanged() {
        boolean bChanged = true;

        int sizeA = myDownloadedMovies.size();
        int sizeB = myPrevDownloadedMovies.size();

        if (sizeA == sizeB) {
            int iLen = myDownloadedMovies.size();
            if (iLen != 0) {
                bChanged = false;
                for (int i = 0; i < iLen; i++) {
                    sMoviesListEntry dictA = myDownloadedMovies.get(i);
                    sMoviesListEntry dictB = myPrevDownloadedMovies.get(i);

                    if (dictA.shave(dictB) == false) {
                        bChanged = true;
                        break;
                    }
                }
            }
        }

        if (bChanged) {
            CopyMovieList(myPrevDownloadedMovies, myDownloadedMovies);
        }

        return bChanged;
    }

    /**
     * Replaces the destination's contents with copies of the source's entries; a null list on
     * either side leaves both as they are.
     */
    private void CopyMovieList(ArrayList<sMoviesListEntry> destinationList, ArrayList<sMoviesListEntry> sourceList) {
        if ((destinationList == null) || (sourceList == null))
            return;

        // The destination keeps its identity, so adapters or holders of it see the new contents.
        destinationList.clear();
        int iLen = sourceList.size();
        for (int i = 0; i < iLen; i++) {
            // Copies are made so later edits to source entries do not change the snapshot.
            sMoviesListEntry dictA = new sMoviesListEntry();
            try {
                dictA.Copy(sourceList.get(i));
            } catch (IndexOutOfBoundsException e) {
                break;
            }

            destinationList.add(dictA);
        }
    }

    /**
     * Empties the server and display lists and binds a new adapter to the empty display list; the
     * snapshots are left as they are.
     */
    private void InitMoviesList() {
        myFoundMovies.clear();
        myMoviesList.clear();

        PullToRefreshListView lv = (PullToRefreshListView) findViewById(R.id.MoviesList);
        ListView listView = lv.getRefreshableView();
        mMovieListAdapter = new MoviesListAdapter(this, myMoviesList);
        listView.setAdapter(mMovieListAdapter);
    }

    /**
     * Rebuilds the list, which shows the connection-lost row once the failure counter is at its
     * limit.
     */
    private void DisplayConnectionLostInMovieList() {
        UpdateMovieList(true);
    }

    private void UpdateBrowseButton(boolean bConnected) {
        // the browse button is set up once in onCreate
    }

    /**
     * Turns search mode on or off; the text box, keyboard and list refresh change only when the
     * mode really changes.
     */
    private void HandleSearchMode(boolean bOn) {
        boolean bChanged = (bSearchModeOn != bOn);
        bSearchModeOn = bOn;
        // Visibility is set even when the mode is unchanged, which also sets up both bars on the
        // first call from onCreate.
        UpdateSearchBar(bChanged);

        if (bChanged) {
            if (bSearchModeOn) {
                EditText editBox = (EditText) findViewById(R.id.EditSearch);
                // Clearing the text fires the TextWatcher, which rebuilds the list once more.
                editBox.setText("");
                editBox.requestFocus();
                takeKeyboardUp();
            } else {
                takeKeyboardDown();
            }
        }
    }

    /**
     * Shows one of the two search bars and, when asked, rebuilds the list to add or remove the
     * filter.
     */
    private void UpdateSearchBar(boolean bRefreshList) {
        RelativeLayout rel = (RelativeLayout) findViewById(R.id.searchOff);
        rel.setVisibility(bSearchModeOn ? View.INVISIBLE : View.VISIBLE);

        rel = (RelativeLayout) findViewById(R.id.searchOn);
        rel.setVisibility(bSearchModeOn ? View.VISIBLE : View.INVISIBLE);

        if (bRefreshList)
            UpdateMovieList(true);
    }

    /**
     * Shows the creation popup with a spinner, or hides it and stops waiting for the foreground
     * creation.
     */
    private void StartStopCreatingPopup(boolean bStart) {
        RelativeLayout rel = (RelativeLayout) findViewById(R.id.relCreatingPopup);
        ImageView theImageView = (ImageView) findViewById(R.id.actInd);

        if (bStart) {
            rel.setVisibility(View.VISIBLE);

            int imageResource = R.drawable.xml_rotate_white;
            theImageView.setImageResource(imageResource);

            Animation rotation = AnimationUtils.loadAnimation(this, imageResource);
            theImageView.startAnimation(rotation);
        } else {
            // Hiding takes the creation's id off the download queue and clears it, so the poll no
            // longer plays that movie when it becomes ready.
            RemoveClientIdFromPendingDownloadList(mCurrentlyCreatingMovieClientId);
            mCurrentlyCreatingMovieClientId = null;

            // The spinner is stopped and its image cleared before the popup is hidden.
            theImageView.clearAnimation();
            theImageView.setImageResource(0);
            rel.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Opens the news screen; the exclamation mark is refreshed when this screen resumes.
     */
    private void HandleNews() {
        Intent loginIntent = new Intent(this, news_main.class);
        startActivity(loginIntent);
    }
    
    private void HandleGetFullVersion()
    {
    	// Needs the main activity, because that screen is only opened when it is set.
    	if (ValidateMainContext(remoteMainContext) == false) return;
    	
        startActivity(new Intent(this, get_full_version.class));
    }

    private void HandleSettings() {
        if (ValidateMainContext(remoteMainContext) == false) return;

        Intent loginIntent = new Intent(remoteMainContext, SettingsActivity.class);
        startActivity(loginIntent);
    }

    /**
     * Opens the browse screen with request code 99998; its result code says whether to create a
     * movie, and how.
     */
    private void HandleBrowse() {
        if (ValidateMainContext(remoteMainContext) == false) return;


        // Passes the main activity and this one to the browse screen before it starts.
        remote_browse.InitContexts(remoteMainContext, this);
        Intent loginIntent = new Intent(this, remote_browse.class);
        startActivityForResult(loginIntent, 99998);
    }

    /**
     * Starts a creation from the command and client id that the browse screen saved in
     * preferences. Copy-to-device creations run without the popup; the others show it and wait for
     * the poll.
     */
    private void HandleCreateMovie(boolean bCopyToDevice) {
        // Logged before the command is sent.
        String lastWheelCommand = Prefs.getStringPref(this, "lastWheelCommand", "");
        Log.i("*** streamer ***", lastWheelCommand);
        StartAsyncCreateMovie(lastWheelCommand, Prefs.getStringPref(this, "lastWheelClientId", ""), bCopyToDevice);
        // For a foreground creation, any earlier one still pending keeps its popup and only its id
        // is replaced; otherwise the popup is reset first.
        if (bCopyToDevice == false) {
            if ((mCurrentlyCreatingMovieClientId != null) &&
                    (mCurrentlyCreatingMovieClientId.length() != 0)) {
                // guess it's a bit too late
            } else {
                StartStopCreatingPopup(false);
            }

            // The same preference is read again for the id the poll matches against.
            mCurrentlyCreatingMovieClientId = Prefs.getStringPref(this, "lastWheelClientId", "");
            StartStopCreatingPopup(true);
        }
    }

    /**
     * Sets up buttons and list listeners, loads the downloaded movies, and resets the popup,
     * search mode and list. The first poll is started later by onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before anything else, because the runnables and tasks reach the activity through
        // this field.
        mThis = this;

        // The connecting row is used only when there is a server to connect to.
        if (g_szMyAddress.length() > 0) {
            mFirstTimeConnecting = true;
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.remote_main);

        TextView theTextView = (TextView) findViewById(R.id.TextRemote);
        theTextView.setText(g_szMyName);

        Button btnStartSearch = (Button) findViewById(R.id.btnStartSearch);
        btnStartSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View aView) {
                HandleSearchMode(true);
            }
        });

        ImageButton btnStopSearch = (ImageButton) findViewById(R.id.btnStopSearch);
        InitHugeImageButton(R.id.btnStopSearch);
        btnStopSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View aView) {
                HandleSearchMode(false);
            }
        });

        ImageButton btnBrowse = (ImageButton) findViewById(R.id.btnBrowse);
        // Without a server, browsing is disabled and no click listener is set.
        if (g_szMyAddress.length() == 0) {
            btnBrowse.setEnabled(false);
        } else {
            btnBrowse.setEnabled(true);
            btnBrowse.setOnClickListener(new View.OnClickListener() {
                public void onClick(View aView) {
                    HandleBrowse();
                }
            });
        }

        ImageButton btnSettings = (ImageButton) findViewById(R.id.btnSettings);
        InitSmallImageButton(R.id.btnSettings);
        btnSettings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View aView) {
                HandleSettings();
            }
        });

        ImageButton btnGetFullVersion = (ImageButton) findViewById(R.id.btnGetFullVersion);
        // The paid version hides the full-version button's layout; the unpaid one gets the halo
        // effect and a click handler.
        if (main.isPaidVersion() == true) {
        	View vBtnGetFullVersionLayout = findViewById(R.id.btnGetFullVersionLayout);
        	vBtnGetFullVersionLayout.setVisibility(View.INVISIBLE);
        } else {
            InitHugeImageButton(R.id.btnGetFullVersion);
			btnGetFullVersion.setOnClickListener(new View.OnClickListener() {
				public void onClick(View aView) {
					HandleGetFullVersion();
				}
			});
        }

        ImageButton btnNews = (ImageButton) findViewById(R.id.btnNews);
        InitSmallImageButton(R.id.btnNews);

        boolean bHaveNewNews = false;

        // Without the main activity the news check is skipped and no exclamation mark is shown.
        if (ValidateMainContext(remoteMainContext))
            bHaveNewNews = main.HaveNewNews(this);

        btnNews.setImageResource(R.drawable.news);

        btnNews.setOnClickListener(new View.OnClickListener() {
            public void onClick(View aView) {
                HandleNews();
            }
        });

        ImageView imgExclamation = (ImageView) findViewById(R.id.imgExclamation);
        imgExclamation.setVisibility(bHaveNewNews ? View.VISIBLE : View.INVISIBLE);

        ImageButton btnClosePopup = (ImageButton) findViewById(R.id.btnClosePopup);
        btnClosePopup.setOnClickListener(new View.OnClickListener() {
            public void onClick(View aView) {
                StartStopCreatingPopup(false);
            }
        });

        PullToRefreshListView lv = (PullToRefreshListView) findViewById(R.id.MoviesList);
        ListView actualListView = lv.getRefreshableView();

        // Without a server, pulling would only reload an empty list, so it is disabled.
        if (g_szMyAddress.length() == 0) {
            // disable the pull to refresh if we have no server address
            lv.setPullToRefreshEnabled(false);
        }

        // Position 0 is the pull-to-refresh header, so positions are shifted by one; a tap at
        // position 3 opens myMoviesList[2], and the footer lands one past the end and is ignored.
        actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The header at position 0 is not a row of the display list.
                if (position != 0) {
                    position--; // the first one is not an item

                    if (position < myMoviesList.size()) {
                        HandlePressOnMovie(position);
                    }
                }
            }
        });

        // Long presses use the same shift; the header press is consumed, and the footer press is
        // returned unhandled.
        actualListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    return true; // the first one is not an item
                }

                // After the shift, the index matches myMoviesList, as for a short click.
                position--;

                if (position < myMoviesList.size()) {
                    HandleLongPressOnMovie(position);
                    return true;
                }

                return false;
            }
        });

        // A pull starts a poll after 10 ms; the poll's result ends the refresh spinner.
        lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                StartAsyncGetMovies(10); // update now
            }

        });

        EditText editBox = (EditText) findViewById(R.id.EditSearch);
        // Each keystroke rebuilds the filtered list; only onTextChanged does work.
        editBox.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Forced, because a new filter changes the rows even when no movie list changed.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                UpdateMovieList(true);
            }
        });

        // Filled before any adapter exists; the rows show up at the first rebuild after onResume.
        LoadDownloadedMoviesFromDB(myDownloadedMovies);

        // Starts with the popup hidden; with no creation pending, the queue cleanup inside does
        // nothing.
        StartStopCreatingPopup(false);

        // Search mode starts off, so the mode does not change and no keyboard or rebuild happens.
        HandleSearchMode(false);

        // Binds an empty adapter so the list exists before the first rebuild.
        InitMoviesList();
    }

    /**
     * Acts on a tapped row by its type.
     */
    private void HandlePressOnMovie(int movieIndex) {
        sMoviesListEntry rec = myMoviesList.get(movieIndex);

        switch (rec.type) {
            case ADD_A_MOVIE:
                HandleBrowse();
                break;

            case READ_ABOUT_FULL:
                HandleGetFullVersion();
                break;

            // Opens a help page inside the app about the lost connection.
            case CONNECTION_LOST:
                main.OpenURLInternally(this, "https://support.example/MobileHelp/noConnection.htm");
                break;

            case DELETE_ME:
                MyAlert(getString(R.string.delete_me_popup), getString(R.string.doh));
                break;

            case MOVIE_ITEM:
            case DOWNLOADED_MOVIE_ITEM:
                // A movie in the error state is not played on the first tap; the tap clears the
                // error, saves it through the main activity, reloads the downloads and rebuilds,
                // and the next tap plays it.
                if (rec.error) {
                    rec.error = false;
                    rec.lastError = null;
                    remoteMainContext.UpdateMovieEntryInDownloads(rec, null);
                    LoadDownloadedMoviesFromDB(myDownloadedMovies);
                    UpdateMovieList(true);
                } else {
                    PlayMovie(rec);
                }
        }

    }

    /**
     * Long press asks before deleting a movie or the delete-me tip row; other rows are ignored.
     */
    private void HandleLongPressOnMovie(int movieIndex) {
        sMoviesListEntry rec = myMoviesList.get(movieIndex);

        switch (rec.type) {
            case DOWNLOADED_MOVIE_ITEM:
            case MOVIE_ITEM:
                AskAboutDeletingMovie(rec);
                break;

            case DELETE_ME:
                AskAboutDeletingMovie(rec);
                break;
        }
    }

    /**
     * Opens the details menu for one movie; it passes data through static fields and uses the row
     * index as the request code, which onActivityResult maps back to the row.
     */
    private void HandleOtherActionPress(int itemNumber, sMoviesListEntry rec) {
        Intent editMovieIntent = new Intent(this, movie_details_menu.class);
        // Copying is offered only for server movies that no downloaded movie already matches by
        // serverid.
        movie_details_menu.mCanCopyToDevice = (rec.type == DOWNLOADED_MOVIE_ITEM) ? false : !RecExistsInDownloadList(rec);
        movie_details_menu.mMovieRec = new sMoviesListEntry();
        movie_details_menu.mMovieRec.Copy(rec);
        // The row index doubles as the request code, so it has to differ from 99998 and 99999.
        startActivityForResult(editMovieIntent, itemNumber);
    }

    /**
     * Returns true when a downloaded movie has the same "serverid" as rec, ignoring case; a rec
     * without one returns false.
     */
    private boolean RecExistsInDownloadList(sMoviesListEntry rec) {
        try {
            // getString throws on a missing "serverid", which the outer catch turns into false.
            String szMovieId = rec.params.getString("serverid");
            if (szMovieId != null) {
                for (sMoviesListEntry dict : myDownloadedMovies) {
                    // Downloaded entries without params, such as folder-only movies without
                    // params.txt, cannot match.
                    if (dict.params == null)
                        continue;

                    try {
                        String szExistingMovieId = dict.params.getString("serverid");
                        if ((szExistingMovieId != null) &&
                                (szMovieId.equalsIgnoreCase(szExistingMovieId)))
                            return true;
                    } catch (JSONException e) {
                    }
                }
            }
        } catch (JSONException e) {
        }

        return false;
    }

    /**
     * Adds an id only once; null, empty or already queued ids, compared ignoring case, are
     * ignored.
     */
    private void AddClientIdToPendingDownloadList(String theId) {
        if ((theId == null) || (theId.length() == 0) ||
                ClientIdExistsInPendingDownloadList(theId))
            return;

        mClientIdsWaitingForDownload.add(theId);
    }

    /**
     * Removes the first queued id that matches ignoring case; null or empty ids do nothing.
     */
    private void RemoveClientIdFromPendingDownloadList(String theId) {
        if ((theId == null) || (theId.length() == 0))
            return;

        for (String a : mClientIdsWaitingForDownload) {
            if (theId.equalsIgnoreCase(a)) {
                // Leaving the loop right after removing keeps the iterator from running on into a
                // ConcurrentModificationException.
                mClientIdsWaitingForDownload.remove(a);
                break;
            }
        }
    }

    /**
     * Case-insensitive lookup in the pending download queue.
     */
    private boolean ClientIdExistsInPendingDownloadList(String theId) {
        if ((theId == null) || (theId.length() == 0))
            return false;

        for (String a : mClientIdsWaitingForDownload) {
            if (theId.equalsIgnoreCase(a))
                return true;
        }

        return false;
    }

    /**
     * Shows a yes or no dialog; only yes deletes.
     */
    private void AskAboutDeletingMovie(final sMoviesListEntry theRec) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.are_you_sure));
        builder.setIcon(R.drawable.delete);

        // The entry is final so the listener can use it after this method returns.
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ActuallyDeleteMovie(theRec);
            }
        });

        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Deletes a movie through the delete task, or hides the delete-me tip row for good.
     */
    private void ActuallyDeleteMovie(sMoviesListEntry theRec) {
        if (theRec.type == DELETE_ME) {
            // The preference keeps the tip hidden in every later rebuild.
            Prefs.setBooleanPref(this, "hideDeleteMeLine1", true);

            String szPopupText = getString(R.string.after_deleting_delete_me);
            MyAlert(szPopupText, getString(R.string.thank_you));

            // recreate the list box without the delete me item
            UpdateMovieList(true);
        } else {
            StartAsyncDeleteMovie(theRec);
        }
    }

    /**
     * Handles results from the browse screen (99998), the login screen (99999) and the details
     * menu, whose request code is a row index.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        sMoviesListEntry rec;

        switch (requestCode) {
            case 99998:
                Log.i("*** streamer ***", String.format("dbg: remote_main: onActivityResult(%d, %d)", requestCode, resultCode));
                switch (resultCode) {
                    // Result 1 creates a movie and waits to play it; result 2 creates it and
                    // copies it to the device.
                    case 1:
                        HandleCreateMovie(false);
                        break;

                    case 2:
                        HandleCreateMovie(true);
                        break;
                }
                break;

            case 99999:
                // Backing out of the login screen leaves this activity too.
                if (resultCode == RESULT_CANCELED)
                {
                    // so leave our app
                    finish();
                }
                break;

            default:
                // The row is looked up by index in the current display list; only the bounds are
                // checked.
                if ((myMoviesList != null) && (requestCode < myMoviesList.size())) {
                    rec = myMoviesList.get(requestCode);

                    // result codes from movie_details_menu
                    switch (resultCode) {
                        case 1: // play
                            PlayMovie(rec);
                            break;
                        case 2: // copy to device
                            CopyMovieToDevice(rec);
                            break;

                        // The rename dialog starts with the display name and rejects names that
                        // are too short while staying open.
                        case 4: // rename
                            final EditText txtName = new EditText(this);

                            txtName.setText(rec.displayName);

                            // The positive button gets a null listener here; its real listener is
                            // set in onShow so a click can fail without closing the dialog.
                            final AlertDialog dialog = new AlertDialog.Builder(this)
                                    .setTitle(R.string.menu_rename)
                                    .setView(txtName)
                                    .setPositiveButton(R.string.menu_rename, null)
                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // ignore, just dismiss
                                        }
                                    }).create();

                            // keep the dialog open until a valid name is entered
                            dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                                @Override
                                public void onShow(DialogInterface dialogInterface) {

                                    // The button exists only once the dialog is shown, hence this
                                    // setup in onShow.
                                    Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                    button.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View view) {
                                            String szNewMovieName = txtName.getText().toString();

                                            // Names of two characters or fewer are rejected; "Ab"
                                            // shows the toast, and "Abc" is accepted.
                                            if (szNewMovieName.length() <= 2) {
                                                Toast toast = Toast.makeText(remote_main.this, getString(R.string.please_provide_a_longer_name), Toast.LENGTH_SHORT);
                                                toast.setGravity(Gravity.CENTER, 0, 0);
                                                toast.show();
                                                return;
                                            }

                                            // A new task per rename, since each AsyncTask runs
                                            // once; the previous one is not canceled.
                                            mRenameMovieTask = new RenameMovieTask();
                                            mRenameMovieTask.mMainContext = mThis;
                                            mRenameMovieTask.mCanceled = false;
                                            mRenameMovieTask.mRec = new sMoviesListEntry();
                                            // The task gets a copy of the row, safe from rebuilds
                                            // while it runs.
                                            mRenameMovieTask.mRec.Copy(rec);
                                            mRenameMovieTask.newName = szNewMovieName;

                                            mRenameMovieTask.execute("??");

                                            // Dismiss once everything is OK.
                                            dialog.dismiss();
                                        }
                                    });
                                }
                            });

                            // The listener above is set when the dialog appears, after this call.
                            dialog.show();

                            break;
                        case 6: // delete
                            ActuallyDeleteMovie(rec);
                            break;
                    }
                }
        }
    }

    /**
     * Adds a movie to the downloads through the main activity, then reloads and rebuilds the list.
     */
    private void CopyMovieToDevice(sMoviesListEntry rec) {
        if (ValidateMainContext(remoteMainContext) == false) return;

        // Copying records the movie as the last one played, as playing does.
        SaveLastPlayedMovie(rec.name);

        // A custom local path is used once and then reset, so later copies use the default.
        if (MoviesDownloadService.customLocalPath.length() > 0) {
            rec.localPath = MoviesDownloadService.customLocalPath;
            MoviesDownloadService.customLocalPath = "";
        }

        // The entry is added with the current server address, which the download service can use.
        remoteMainContext.AddMovieEntryToDownloads(rec, g_szMyAddress);
        LoadDownloadedMoviesFromDB(myDownloadedMovies);
        UpdateMovieList(true);
    }

    /**
     * Called on DeleteMovieTask's background thread.
     */
    private void DeleteDownloadedMovie(sMoviesListEntry rec) {
        // The entry is removed right away on the calling thread; only the reload is moved to the
        // UI thread.
        main.DeleteMovieEntryFromDownloads(this, rec);
        // Called from a background task; the list that the screen reads is rebuilt on its thread.
        runOnUiThread(() -> LoadDownloadedMoviesFromDB(myDownloadedMovies));
    }

    /**
     * Plays a movie or opens a help page, chosen by the image the entry reports from
     * ImageToDisplay.
     */
    private void PlayMovie(sMoviesListEntry rec) {
        if (ValidateMainContext(remoteMainContext) == false) return;

        SaveLastPlayedMovie(rec.name);
        // The image stands for the movie's state; images not listed below do nothing.
        int imageToDisplay = rec.ImageToDisplay();

        switch (imageToDisplay) {
            // The alert image opens a help page about movies not yet processed, instead of
            // playing.
            case R.drawable.browse_alert:
                main.OpenURLInternally(this, "https://support.example/MobileHelp/notProcessed.htm");
                break;

            // These states are all played; the playlist request is left to the player.
            case R.drawable.browse_movie:
            case R.drawable.browse_download:
            case R.drawable.browse_queue:
            case R.drawable.download:
            case R.drawable.xml_rotate_white:
                PlayFilename(rec);
                break;

            default:
                break;
        }
    }

    /**
     * Builds the playlist path and starts the video player with it and a title.
     */
    private void PlayFilename(sMoviesListEntry rec) {
        if (rec == null) {
            return;
        }

        // Slash, colon and backslash stay as they are and the rest is percent-encoded; "My Movie"
        // gives "My%20Movie/stream.m3u8".
        String path = Uri.encode(rec.name + "/stream.m3u8", "//:\\");

        if (path.startsWith("file:///")) {
            path = path.substring(8);
        }

        String szFilePath = "";

        // Downloaded movies play from the local folder; server movies from the server's base
        // address plus the encoded path.
        if (rec.type == DOWNLOADED_MOVIE_ITEM) {
            szFilePath = String.format("%s/stream.m3u8", rec.localPath);
        } else {
            szFilePath = String.format("%s%s", main.baseAddress(g_szMyAddress), path);
        }

        Intent intent = new Intent(getBaseContext(), VideoActivitySupport.class);
        // Server paths get the query "?finish=1&integer=1"; local paths get none.
        if (rec.type == DOWNLOADED_MOVIE_ITEM) {
            intent.putExtra("path", szFilePath);
        } else {
            intent.putExtra("path", szFilePath + "?finish=1&integer=1");
        }

        // With params, only a non-empty "name" is passed as the title; an entry without params
        // passes its raw name.
        if (rec.params != null) {
            String szName = rec.params.optString("name", "");
            if (szName.length() > 0) {
                intent.putExtra("name", szName);
            }
        } else {
            intent.putExtra("name", rec.name);
        }

        startActivity(intent);
    }

    private void SaveLastPlayedMovie(String movieName) {
        Prefs.setStringPref(this, "lastMoviePlayed", movieName);
    }

    /**
     * Shows a one-button alert on this activity.
     */
    public void MyAlert(String message, String title) {
        MyRealAlert(this, message, title);
    }

    /**
     * Builds the alert on the given context; the OK button only closes it.
     */
    public void MyRealAlert(Context context, String message, String title) {
        final Dialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int btnId) {
                    }
                })
                .create();

        // A task can finish after the activity has left, and showing the dialog then throws
        // BadTokenException, which is ignored.
        try {
            dialog.show(); // the window may no longer be valid
        } catch (WindowManager.BadTokenException e) {
            // do nothing
        }
    }

    /**
     * toggleSoftInput flips the keyboard, so the current state is checked first to only ever open
     * it here.
     */
    public void takeKeyboardUp() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            // only toggle if the keyboard is not already up
            if (IsSoftKeyboardOpen() == false)
                inputManager.toggleSoftInput(0, 0);
        }
    }

    /**
     * Same toggle, used here only to close the keyboard.
     */
    public void takeKeyboardDown() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            // only toggle if the keyboard is not already down
            if (IsSoftKeyboardOpen())
                inputManager.toggleSoftInput(0, 0);
        }
    }

    /**
     * Guesses whether the keyboard is up from the footer's position; a missing footer counts as
     * closed.
     */
    public boolean IsSoftKeyboardOpen() {
        RelativeLayout footer = (RelativeLayout) findViewById(R.id.footer);
        if (footer == null)
            return false;

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        final int displayHeightPixels = metrics.heightPixels;

        // The keyboard pushes the footer up; on a 1920 px screen a footer ending at 1100 gives
        // 1150, which is less, so it is open, while 1900 gives 1950, so it is closed.
        return ((footer.getBottom() + 50) < displayHeightPixels);
    }

    /**
     * In search mode, back only leaves search; otherwise the default handling closes the screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (bSearchModeOn) {
                    HandleSearchMode(false);
                    return true; // back only leaves search mode
                }
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Swaps the button's image on press and release; returning false lets its click listener still
     * run.
     */
    public void InitControlImageButton(int buttonId, int normalImage, int pressedImage) {
        ImageButton ib = (ImageButton) findViewById(buttonId);
        ib.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View aView, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ImageButton button = (ImageButton) aView;
                    button.setImageResource(pressedImage);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    ImageButton button = (ImageButton) aView;
                    button.setImageResource(normalImage);
                }
                // Leaves the event unhandled so the button's own click logic runs.
                return false;
            }
        });
    }

    /**
     * Shows a halo behind a large button while it is pressed, using the same logic as
     * InitSmallImageButton.
     */
    public void InitHugeImageButton(int buttonId) {
        ImageButton ib = (ImageButton) findViewById(buttonId);
        ib.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View aView, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    aView.setBackgroundResource(R.drawable.button_halo);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    aView.setBackgroundResource(0);
                }
                return false;
            }
        });
    }

    /**
     * Shows a halo behind a small button while pressed; returning false keeps its click listener
     * working.
     */
    public void InitSmallImageButton(int buttonId) {
        ImageButton ib = (ImageButton) findViewById(buttonId);
        ib.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View aView, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    aView.setBackgroundResource(R.drawable.button_halo);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    aView.setBackgroundResource(0);
                }
                return false;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Stops all background work and service updates while the screen is not visible; onResume
     * starts them again.
     */
    @Override
    public void onPause() {
        super.onPause();

        // The listener is removed so the service does not post refreshes to a paused screen.
        MoviesDownloadService.setUpdateListener(null);
        HandleSearchMode(false);

        // Polling and the delete and create tasks are canceled; a rename already sent is not.
        StopGetStateLoop();
        StopAsyncDeleteMovie();
        StopAsyncCreateMovie();
    }

    /**
     * Restarts polling and service updates and refreshes the news mark, and may show the
     * full-version screen after a movie.
     */
    @Override
    public void onResume() {
        Log.i("*** streamer ***", "dbg: remote_main: onResume");
        super.onResume();
        // Set again in case the runnables and tasks kept an older instance.
        mThis = this;

        // Dropping the adapter makes the next rebuild bind a new one to myMoviesList.
        mMovieListAdapter = null;

        ImageButton btnNews = (ImageButton) findViewById(R.id.btnNews);
        boolean bHaveNewNews = false;

        // The news mark can have changed while the news screen was open.
        if (ValidateMainContext(remoteMainContext))
            bHaveNewNews = main.HaveNewNews(this);

        btnNews.setImageResource(R.drawable.news);

        ImageView imgExclamation = (ImageView) findViewById(R.id.imgExclamation);
        imgExclamation.setVisibility(bHaveNewNews ? View.VISIBLE : View.INVISIBLE);

        // The first poll runs 10 ms later; polling was stopped in onPause.
        StartAsyncGetMovies(10);
        // Shows the connecting row right away rather than waiting for the first poll.
        if (mFirstTimeConnecting) {
            UpdateMovieList(true);
        }

        // Without a server, the local rows are built right away.
        if (g_szMyAddress.length() == 0) {
            UpdateMovieList(true);
        }

        // Service updates come in bursts; each one only asks for a refresh in 100 ms, and a
        // refresh already pending covers it.
        MoviesDownloadService.setUpdateListener(new ServiceUpdateUIListener() {
            public void updateUI(int state) {
                StartAsyncUpdateUITimer(100);
            }
        });

        Prefsx prefs = new Prefsx(this);

        // Runs only once after returning from playing a movie, because the flag is cleared here.
        if (prefs.getMovieJustShown()) {
            prefs.setMovieJustShown(false);

            if (!main.isPaidVersion()) {
                // Times are compared in seconds.
                long epochSeconds = System.currentTimeMillis() / 1000;
                long lastTime = prefs.getLastFullVersionInfo();
                long secondsSinceMovieStart = epochSeconds - prefs.getMovieStartTime();
                long passedSinceLastFullMessage = epochSeconds - lastTime;

                // The offer appears when the movie started at least 120 s ago and the last offer
                // is over 300 s old; with now 10000, start 9800 and last offer 9000, both hold and
                // the time is saved as 10000.
                if ((secondsSinceMovieStart >= (60 * 2)) && (passedSinceLastFullMessage > (60 * 5))) {
                	HandleGetFullVersion();
                    prefs.setLastFullVersionInfo(epochSeconds);
                }
            }
        }
    }

    /**
     * Schedules one downloads refresh after the given delay unless one is already pending.
     */
    private void StartAsyncUpdateUITimer(long milliseconds) {
        // Calls while a refresh is pending are dropped, since the pending one reloads everything.
        if (mAsyncUpdateUITimerStartTime == 0) {
            mAsyncUpdateUITimerStartTime = System.currentTimeMillis();
            mAsyncUpdateUITimerHandler.removeCallbacks(mAsyncUpdateUITimerTask);
            mAsyncUpdateUITimerHandler.postDelayed(mAsyncUpdateUITimerTask, milliseconds);
        }
    }

}
