/*
 * Browses the directories of a remote computer through HTTP commands and lists the entries in a
 * pull-to-refresh list that also has a name filter. A Handler-posted Runnable starts a
 * PollStateTask. The task resolves and caches the home and drives paths, fetches the current
 * directory, and keeps only folder-like and video entries. On the UI thread, onPostExecute adds
 * the DVD and "Up.." rows and schedules the next poll. Navigation, favourites and login all go
 * through ChangeDirTo and StartAsyncGetFiles, which cancel the pending poll before starting a new
 * one. The address, computer ID and parent contexts live in static fields filled by
 * InitComputerValues, InitContexts and InitBrowseDir.
 */
package com.garvenor.android.vlcrstreamer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class remote_browse extends Activity {
	/**
	 * Delay in milliseconds between the end of one successful, failed or timed-out directory fetch
	 * and the start of the next.
	 */
	private static final long POLLING_INTERVAL = 2500;

	/**
	 * Static references set by InitContexts. mainContext is handed to the favourites and movie
	 * screens, and remoteMainContext is finished when login returns result 0.
	 */
	public static main mainContext;
	public static remote_main remoteMainContext;
	private static String g_szAddress = "";
	private static String g_szComputerID = "";
	/**
	 * Cached server paths from the getpath command. They are persisted per computer and reloaded
	 * by InitBrowseDir, and an empty or null value makes the next poll ask the server again.
	 */
	public static String g_szRootDir;
	public static String g_szDrivesDir;
	private int clickXpos = 0;
	/**
	 * Latest poll result, including the synthetic "Up.." row and any DVD row.
	 * myPrevFoundBrowseItems is a deep-copied snapshot used only by MovieListChanged to skip
	 * redraws when nothing differs.
	 */
	private ArrayList<sBrowseListEntry> myFoundBrowseItems = new ArrayList<sBrowseListEntry>(); 
	private ArrayList<sBrowseListEntry> myPrevFoundBrowseItems = new ArrayList<sBrowseListEntry>(); 
	public remote_browse mThis = null;
	private String g_szCurrentDir = "";
	private boolean bSearchModeOn = false;
	private PollStateTask mPollStateTask = null;
    private Handler mHandler = new Handler();
    
    /**
     * Each run builds a fresh PollStateTask, because an AsyncTask can execute only once.
     * doInBackground ignores the parameter array.
     */
    private Runnable runnable = new Runnable() {
        @Override 
        public void run() {
        	final String[] params = new String[]{ "??" };
        	mPollStateTask = new PollStateTask();
        	mPollStateTask.mMainContext = mThis;
        	mPollStateTask.execute(params);
        }
    };
	private String mAsyncGotoFavDirTimerPath;
	private Handler mAsyncGotoFavDirTimerHandler = new Handler();
	private long mAsyncGotoFavDirTimerStartTime = 0L;
    /**
     * One list row. type holds the server's type string ("dir", "directory", "network", "library"
     * and so on) or "dvd" for the synthetic DVD row. ext is the text after the last dot in path,
     * or "" when there is none.
     */
    static class sBrowseListEntry
    {
    	String path;
    	String name;
    	String type; // directory, file, dvd
    	String ext; // extension
    	
    	
    }
	public void onCreate(Bundle savedInstanceState) 
	{
		mThis = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remote_browse);
		
		// Starts in the directory last saved for this computer. An empty value makes
		// doInBackground fall back to the root directory.
		g_szCurrentDir = Prefs.getStringPref(this, GetLastDirParamName(), "");
		
		Button btnStart;
		ImageButton btnStop;
		ImageButton btnSetDefault;
		ImageButton btnDrive;
		ImageButton btnHome;
		ImageButton btnUpDir;
		
		btnStart = (Button) findViewById(R.id.btnStartSearch);
		btnStop = (ImageButton) findViewById(R.id.btnStopSearch);
		// The stop button gets only the press halo, while the four small buttons also get the blue
		// tint.
		InitHugeImageButton(R.id.btnStopSearch);
		
		btnSetDefault= (ImageButton) findViewById(R.id.btnSetDefault);
		InitSmallImageButton(R.id.btnSetDefault);
		
		btnDrive= (ImageButton) findViewById(R.id.btnDrive);
		InitSmallImageButton(R.id.btnDrive);
		btnHome= (ImageButton) findViewById(R.id.btnHome);
		InitSmallImageButton(R.id.btnHome);
		btnUpDir= (ImageButton) findViewById(R.id.btnUpDir);
		InitSmallImageButton(R.id.btnUpDir);

		btnStart.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view)
			{
				HandleSearchMode(true);
			}
		});
		btnStop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view)
			{
				HandleSearchMode(false);
			}
		});
		btnSetDefault.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view)
			{
				HandleSetDefault();
			}
		});
		btnDrive.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view)
			{
				HandleDrive();
			}
		});
		btnHome.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view)
			{
				HandleHome();
			}
		});
		btnUpDir.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view)
			{
				HandleUpDir();
			}
		});
		
		final PullToRefreshListView pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.PlaylistList);
		ListView actualListView = pullToRefreshListView.getRefreshableView();
		actualListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					// Records the x position of each touch release. Returning false lets the list
					// still deliver the item click.
					clickXpos = (int) event.getX(); 
				}
				return false;
			}
		});
		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row 0 of the refreshable list is never an entry, so rows are shifted by one:
				// list row 1 maps to mBrowseListItems[0]. The size check ignores taps past the end
				// of the list.
				int defaultPosition = position - 1;
				if (position != 0 && defaultPosition < mBrowseListItems.size())
				{
					HandlePressOnBrowse(defaultPosition);
				}
			}
		});
		pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				StartAsyncGetFiles(10);
			}
		});
		
		EditText edSearch = (EditText) findViewById(R.id.EditSearch);
		edSearch.addTextChangedListener(new TextWatcher()
		{
		    public void afterTextChanged(Editable s) {}
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		        // Every keystroke re-filters the current list with a forced rebuild, without
		        // waiting for the next poll.
		        UpdateBrowse(true);
		    }
		});

		// bSearchModeOn already starts false, so this call only sets the bar visibility and does
		// not rebuild the list.
		HandleSearchMode(false);
	}
	/**
	 * Compares all four fields case-insensitively. MovieListChanged uses it, so an entry that
	 * differs only by letter case does not trigger a redraw.
	 */
	private boolean shave(sBrowseListEntry left, sBrowseListEntry right)
	{
		if (!left.ext.equalsIgnoreCase(right.ext)) return false;
		if (!left.name.equalsIgnoreCase(right.name)) return false;
		if (!left.path.equalsIgnoreCase(right.path)) return false;
		if (!left.type.equalsIgnoreCase(right.type)) return false;
		return true;
	}
	/**
	 * Replaces the contents of dst with new entries holding the same field values, so later
	 * clearing or inserting into src does not change dst. Nothing happens if either list is null.
	 */
	private void CopyFilesList(ArrayList<sBrowseListEntry> dst, ArrayList<sBrowseListEntry> src)
	{
		if (dst == null) return;
		if (src == null) return;
		
		dst.clear();
		int iMax = src.size();
		for (int ixList = 0; ixList < iMax; ixList++)
		{
			sBrowseListEntry entry = new sBrowseListEntry();
			
			entry.ext = src.get(ixList).ext;
			entry.name = src.get(ixList).name;
			entry.path = src.get(ixList).path;
			entry.type = src.get(ixList).type;
			
			dst.add(entry);
		}
	}
	/**
	 * Preference keys carry the computer ID as a suffix, so each computer keeps its own paths. For
	 * example, ID "42" gives "lastDir42".
	 */
	private static String GetLastDirParamName()
	{
		return String.format("lastDir%s", g_szComputerID);
	}
	private static String GetDefaultDirParamName()
	{
		return String.format("defaultDir%s", g_szComputerID);
	}
	private static String GetRootDirParamName()
	{
		return String.format("rootDir%s", g_szComputerID);
	}
	private static String GetDrivesDirParamName()
	{
		return String.format("drivesDir%s", g_szComputerID);
	}
	/**
	 * Cancels any queued run and any running task first, so at most one poll loop is active after
	 * each call.
	 */
	private void StartAsyncGetFiles(long delayMillis)
	{
		StopGetStateLoop();
		mHandler.postDelayed(runnable, delayMillis);
	}
	public class PollStateTask extends AsyncTask<String, Integer, String> 
	{
		public remote_browse mMainContext;
		private ArrayList<sBrowseListEntry> mReadFiles = new ArrayList<sBrowseListEntry>();
		
		/**
		 * Sends the getpath command with a name such as "...home..." and returns the JSON "root"
		 * string. It returns null on cancellation, on no response, or on a JSON error.
		 */
		private String GetPath(String szAddress, String name)
		{
			final String command = String.format("%ssecure?command=getpath&dir=%s",
					main.baseAddress(szAddress), 
					name);

			CommandResult resp = Command.SendCommandWithAuth(mMainContext, 
					command, szAddress, null, false, new AtomicBoolean(), null);

			if (isCancelled()) return null;

			if (resp != null)
			{
				if (resp.response != null)
				{
					Log.i("*** streamer ***", String.format("resp=%s", resp));
					try 
					{
						JSONObject reader = new JSONObject(resp.response);
						String szPath = reader.getString("root");

						if (szPath != null)
						{
							Log.i("*** streamer ***", String.format("result=%s", szPath));
							return szPath;
						}
					} catch (JSONException e) {
					}
				}
			}     	
			return null;
		}
		/**
		 * Fetches one directory into mReadFiles and returns a status string. mReadFiles is cleared
		 * first, so a failed fetch leaves it empty.
		 */
		private String GetVLCBrowse(String szAddress, String path)
		{
			final String command = String.format("%ssecure?command=browse&dir=%s",
					main.baseAddress(szAddress), 
					Uri.encode(path));

			// The "files" array is read only when no non-empty "errorMessage" is present. A JSON
			// error in either step falls through to "error".
			mReadFiles.clear();
			CommandResult resp = Command.SendCommandWithAuth(mMainContext, 
					command, szAddress, null, true, new AtomicBoolean(), null);

			if (isCancelled()) return null;

			if (resp != null)
			{
				if (resp.HttpCode == 401)
				{
					return "not authorized";
				}
				if (resp.response != null)
				{
					// A plain-text "timeout" body is passed through before JSON parsing, so
					// onPostExecute treats it like "error" and retries.
					if (resp.response.equalsIgnoreCase("timeout")) return resp.response;
					try 
					{
						JSONObject reader = new JSONObject(resp.response);
						String szErrorMsg = "";
						try 
						{
							szErrorMsg = reader.getString("errorMessage");
							if (!(szErrorMsg == null || szErrorMsg.length() == 0))
							{
								// return error message
								return "errorMessage:" + szErrorMsg;
							}
						} catch (JSONException e) {
						}
						
						JSONArray files = reader.getJSONArray("files");
						
						if (files != null)
						{
						   int iNumFiles = files.length();
						   
						   for (int ix = 0; ix < iNumFiles; ix++)
						   {
							   JSONObject entry = files.getJSONObject(ix);
							   if (entry != null)
							   {
								   sBrowseListEntry newEntry = new sBrowseListEntry();
								   newEntry.name = entry.getString("name");
								   newEntry.path = entry.getString("path");
								   newEntry.type = entry.getString("type");
								   
								   // For example, "/films/a.mkv" gives ext "mkv", and a path with
								   // no dot gives "".
								   int point = newEntry.path.lastIndexOf(".");
								   if (point != -1)
								       newEntry.ext = newEntry.path.substring(point + 1);
								   else
									   newEntry.ext = "";
								   
								   String ft = GetFileType(newEntry.type, newEntry.ext);
								   // Only directory, library, network, disk and video types are
								   // kept. Music, photo, playlist, dvd, networkStatus and plain
								   // files are dropped. For example, ext "iso" maps to "disk" and
								   // is kept.
								   boolean bFilter = !(ft.equalsIgnoreCase("directory") ||
										   ft.equalsIgnoreCase("library") ||
										   ft.equalsIgnoreCase("network") ||
										   ft.equalsIgnoreCase("disk") ||
										   ft.equalsIgnoreCase("video"));
								   if (!bFilter)
								       mReadFiles.add(newEntry);
							   }
							   
						   }
						   return "ok";
						}
					} catch (JSONException e) {
					}
				}
			}     	
			// Results are "ok", "error", "timeout", "errorMessage:<text>", "not authorized" for a 401
			// reply, or null when cancelled; onPostExecute dispatches on exactly these.
			return "error";
		}
		@Override
		protected String doInBackground(String... params) {
			
			// GetFiles
			if (g_szRootDir == null || g_szRootDir.length() == 0)
			{
				// The first poll after the cache is emptied resolves and persists both special
				// paths. Later polls skip these calls while the values are non-empty.
				g_szRootDir = GetPath(g_szAddress, "...home...");
				SaveRootDir();
			}
			if (g_szDrivesDir == null || g_szDrivesDir.length() == 0)
			{
				g_szDrivesDir = GetPath(g_szAddress, "...drives...");
				SaveDrivesDir();
			}

			if (g_szCurrentDir == null || g_szCurrentDir.length() == 0)
			{
				// With no saved directory, browsing starts at the resolved home path.
				g_szCurrentDir = g_szRootDir;
			}
			return GetVLCBrowse(g_szAddress, g_szCurrentDir);
		}
		private void addDVDItemIfNeeded(ArrayList<sBrowseListEntry> listEntries)
		{
			boolean bAudioTS = false;
			boolean bVideoTS = false;

			for (sBrowseListEntry entry: listEntries)
			{
				if (entry.name.equalsIgnoreCase("audio_ts")) bAudioTS = true;
				if (entry.name.equalsIgnoreCase("video_ts")) bVideoTS = true;
			}
			if (bAudioTS || bVideoTS)
			{
				String szDvdStreamAddress = String.format("dvdsimple:///%s", g_szCurrentDir);
				sBrowseListEntry entry = new sBrowseListEntry();
				entry.name = getString(R.string.play_dvd);
				entry.path = szDvdStreamAddress;
				entry.ext = "dvd";
				entry.type = "dvd";
				listEntries.add(0, entry);
			}
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			
		}

		@Override
		protected void onPostExecute(String result) {
			// A null result means the task was cancelled or its request was abandoned. The
			// pull-to-refresh spinner is left as is, and no new poll is scheduled here.
			if (result == null) return;
			if (isCancelled()) return;
			final PullToRefreshListView pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.PlaylistList);
			
			pullToRefreshListView.onRefreshComplete();
			
			if (result.equalsIgnoreCase("ok"))
			{
				// Deep-copies the task's list so the activity's list no longer depends on the task
				// object after it finishes.
				mMainContext.CopyFilesList(mMainContext.myFoundBrowseItems, mReadFiles);
				addDVDItemIfNeeded(myFoundBrowseItems);
				
				sBrowseListEntry entry = new sBrowseListEntry();
				entry.ext = "";
				entry.name = "Up..";
				// The "Up.." row's path is computed with the same rule as the up button, from the
				// directory this poll listed.
				entry.path = winStringByDeletingLastPathComponent();
				entry.type = "dir";
				mMainContext.myFoundBrowseItems.add(0, entry);
					
				// The call passes false, so the list is rebuilt only when MovieListChanged finds a
				// difference from the previous snapshot. This keeps a steady 2.5-second poll from
				// resetting the list view on every cycle.
				mMainContext.UpdateBrowse(false);
				
				mMainContext.StartAsyncGetFiles(POLLING_INTERVAL);
			}
			else if (result.startsWith("errorMessage:") && 
					result.contains("not found"))
			{
				Toast toast = Toast.makeText(mMainContext,
						mMainContext.getString(R.string.dir_dont_exist_going_to_home), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				// If the missing directory was also the saved default, the default is reset to the
				// root so the next session does not land on it again.
				String szDefaultDir = Prefs.getStringPref(mMainContext,GetDefaultDirParamName(), "");
				
				if (szDefaultDir.equalsIgnoreCase(g_szCurrentDir))
				{
					SaveDefaultDir(g_szRootDir);
				}
				// invalid dir
				ChangeDirTo(g_szRootDir);
			}
			else if (result.equalsIgnoreCase("error") ||
					result.equalsIgnoreCase("timeout"))
			{
				mMainContext.StartAsyncGetFiles(POLLING_INTERVAL);
			}
			else
			{
				// Any other result, including "not authorized" for a 401 reply, is taken as an
				// authentication failure.
				mMainContext.OpenLoginScreen();
			}
		}

	}
	/**
	 * Switching is case-insensitive, and passing the current path does nothing. A real switch
	 * persists the path, clears both the displayed list and the snapshot, binds an empty adapter,
	 * and polls in 10 ms. Because the snapshot is cleared, the next result always differs in size
	 * (it holds at least "Up..") and is drawn.
	 */
	private void ChangeDirTo(String path)
	{
		if (path == null) return;
		if (g_szCurrentDir == null || !g_szCurrentDir.equalsIgnoreCase(path))
		{
			g_szCurrentDir = path;
			SaveCurrentDir();
			
			TextView txtView = (TextView) findViewById(R.id.textFolder);
			txtView.setText(g_szCurrentDir);
			
			mBrowseListItems.clear();
			myPrevFoundBrowseItems.clear();
			
			final PullToRefreshListView pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.PlaylistList);
			BrowseListAdapter adapter = new BrowseListAdapter(this, mBrowseListItems);
			pullToRefreshListView.getRefreshableView().setAdapter(adapter);
			
			StartAsyncGetFiles(10); // quickly
		}
	}
	private void HandleDrive()
	{
		// The literal "...drives..." is used as the path, and the server is asked to browse it
		// directly. UpdateBrowse shows it as "Drives".
		ChangeDirTo("...drives...");
	}
	private void HandleHome()
	{
		ChangeDirTo(g_szRootDir);
	}
	/**
	 * Takes the last path component as the favourite's display name. It tries '/' first and falls
	 * back to backslash when fewer than two parts result. For example, "C:\Movies\Kids" gives
	 * "Kids", and "/home/u/v" gives "v". For "/", both splits give fewer than two parts, so the
	 * name stays "/".
	 */
	private void HandleSetDefault()
	{
		if (g_szCurrentDir != null)
		{
	        String[] dirParts =	g_szCurrentDir.split("/");
	        if (dirParts.length < 2)
	        {
	        	dirParts = g_szCurrentDir.split("\\\\");
	        }
	        String szDirName = g_szCurrentDir;
	        if (dirParts.length >= 2)
	        {
	        	szDirName = dirParts[dirParts.length - 1];
	        }
	        
			if (g_szCurrentDir != null && g_szCurrentDir.length() > 0)
			{
				remote_favorites.InitFavoritesScreenValues(mainContext, 
						g_szCurrentDir, szDirName, g_szComputerID);
				startActivityForResult(new Intent(this, remote_favorites.class), 1);
			}
		}
	}
	/**
	 * Drops one trailing slash, then everything from the last '/'. For example, "/a/b/" becomes
	 * "/a/b" and then "/a", "/a" becomes "/", and "C:" (no slash) becomes "".
	 */
	private String stringByDeletingLastPathComponent(String szPath)
	{
		if (szPath == null) return "";
		if (szPath.length() == 0) return "";
		if (szPath.equalsIgnoreCase("/")) return "/";
		if (szPath.endsWith("/"))
				szPath = szPath.substring(0, szPath.length() - 1);
		
		int lastPos = szPath.lastIndexOf("/");
		if (lastPos == -1) return "";
		if (lastPos == 0) return "/";
		return szPath.substring(0, lastPos);
	}
	/**
	 * Computes the parent of the current directory. An empty parent becomes "/" unless the current
	 * directory is "/" itself. When the current directory starts with "//" and the parent is not
	 * "/", an extra leading '/' is added to the result.
	 */
	private String winStringByDeletingLastPathComponent()
	{
		if (g_szCurrentDir == null) return "";
		boolean bRoot = g_szCurrentDir.startsWith("//");
		String parentDir = stringByDeletingLastPathComponent(g_szCurrentDir);

		if (parentDir.length() == 0 && !g_szCurrentDir.equalsIgnoreCase("/")) parentDir = "/";
		if (bRoot && !parentDir.equalsIgnoreCase("/"))
		{
			parentDir = String.format("/%s", parentDir);
		}

		return parentDir;
	}	
	private void HandleUpDir()
	{
		String szUpDir = winStringByDeletingLastPathComponent();
		ChangeDirTo(szUpDir);
	}
	/**
	 * The list actually shown, after search filtering. The adapter holds this same list object, so
	 * clearing it empties the view on the next redraw.
	 */
	public ArrayList<sBrowseListEntry> mBrowseListItems = new ArrayList<sBrowseListEntry>();
	private void AddBrowseListEntry(String type, String path, String name, String ext)
	{
		sBrowseListEntry newEntry = new sBrowseListEntry();
		newEntry.type = type;
		newEntry.path = path;
		newEntry.name = name;
		newEntry.ext = ext;
		
		mBrowseListItems.add(newEntry);
	}
	/**
	 * Rebuilds the shown list from myFoundBrowseItems and binds a new adapter. Without bForce, the
	 * rebuild runs only when MovieListChanged reports a difference, and that call also refreshes
	 * the snapshot.
	 */
	private void UpdateBrowse(boolean bForce)
	{
		if (bForce || MovieListChanged())
		{
	    	TextView txtFolder = (TextView) findViewById(R.id.textFolder);
	    	if (g_szCurrentDir.equals("...drives..."))
	    		txtFolder.setText("Drives");
	    	else
	    	   txtFolder.setText(g_szCurrentDir);
	    	
	    	mBrowseListItems.clear();
	    	
	    	int iMax;
	    	if (bSearchModeOn)
	    	{
	        	EditText ed = (EditText) findViewById(R.id.EditSearch);
	    		// The match is case-insensitive. For example, filter "STAR" is lowercased and
	    		// matches an entry named "Star Wars". An empty filter shows every entry.
	    		String szFilter = ed.getText().toString().toLowerCase();
	    		iMax = myFoundBrowseItems.size();
	    		for (int ix = 0; ix < iMax; ix++)
	    		{
	    			sBrowseListEntry entry = myFoundBrowseItems.get(ix);
	    			if (szFilter.length() == 0 || entry.name.toLowerCase().contains(szFilter))
	    			{
	    				AddBrowseListEntry(entry.type, entry.path,
	    					entry.name, entry.ext);
	    			}
	    		}
	    	}
	    	else
	    	{
	    		iMax = myFoundBrowseItems.size();
	    		for (int ix = 0; ix < iMax; ix++)
	    		{
					AddBrowseListEntry(myFoundBrowseItems.get(ix).type, myFoundBrowseItems.get(ix).path,
						myFoundBrowseItems.get(ix).name, myFoundBrowseItems.get(ix).ext);
	    		}
	    	}

	    	final PullToRefreshListView pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.PlaylistList);
	    	BrowseListAdapter adapter = new BrowseListAdapter(this, mBrowseListItems);
	    	pullToRefreshListView.getRefreshableView().setAdapter(adapter);
		}
	}
	/**
	 * Returns true when the size or any entry differs from the snapshot, stopping at the first
	 * difference, and then copies the current list into the snapshot. This call changes state, so
	 * calling it twice in a row returns false the second time.
	 */
	private boolean MovieListChanged()
	{
		int iMax;
		boolean bResult = false; // not changed
		
		if (myFoundBrowseItems.size() != myPrevFoundBrowseItems.size())
		{
			bResult = true;
		}
		else
		{
			iMax = myFoundBrowseItems.size();
			
			if (iMax != 0)
				for (int ix = 0; ix < iMax && !bResult; ix++)
				{
					bResult = !shave(myFoundBrowseItems.get(ix), myPrevFoundBrowseItems.get(ix));
				}
		}
		if (bResult)
		{
			CopyFilesList(myPrevFoundBrowseItems, myFoundBrowseItems);
		}
		return bResult;
	}
	/**
	 * Only an actual mode change rebuilds the list and moves the keyboard. Entering search clears
	 * the text, which also fires onTextChanged and a forced rebuild, so every entry is shown.
	 */
	private void HandleSearchMode(boolean bMode)
	{
	    boolean bChanged = (bSearchModeOn != bMode);
	    
	    bSearchModeOn = bMode;
	    UpdateSearchBar(bChanged);
	    
	    if (bChanged)
	    {
		    if (bMode)
		    {
		    	EditText ed = (EditText) findViewById(R.id.EditSearch);
				ed.setText("");
				ed.requestFocus();
				takeKeyboardUp();
		    }
		    else
		    {
		    	takeKeyboardDown();
		    }
	    }
	}
	private void UpdateSearchBar(boolean bRefresh)
	{
	    RelativeLayout rlSearchOff;
	    RelativeLayout rlSearchOn;

	    rlSearchOff = (RelativeLayout) findViewById(R.id.searchOff);
	    rlSearchOn = (RelativeLayout) findViewById(R.id.searchOn);
	    rlSearchOff.setVisibility(bSearchModeOn ? View.INVISIBLE : View.VISIBLE);
	    rlSearchOn.setVisibility(bSearchModeOn ? View.VISIBLE : View.INVISIBLE);
	    if (bRefresh)
	    {
	    	UpdateBrowse(true);
	    }
	}
	
	/**
	 * While searching, Back leaves search mode instead of closing the screen.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	    if(keyCode == KeyEvent.KEYCODE_BACK && bSearchModeOn)
	    {
	    	HandleSearchMode(false);
	        return true;
	    }
	    else 
	    {
	        return super.onKeyDown(keyCode, event);
	    }
	}
	/**
	 * Server types dvd, library, network and networkStatus pass through unchanged, and "dir" is
	 * normalised to "directory". Other entries are classified by extension in the order music,
	 * video, photo, playlist, then iso to "disk", with anything else being "file". An extension
	 * listed twice, such as "rm", takes the first list's type. For example, ext "MKV" gives
	 * "video".
	 */
	public static String GetFileType(String szOrigTypeStr, String szExt)
	{
		if (szOrigTypeStr.equalsIgnoreCase("dvd") ||
				szOrigTypeStr.equalsIgnoreCase("library") ||
				szOrigTypeStr.equalsIgnoreCase("network") ||
				szOrigTypeStr.equalsIgnoreCase("networkStatus")
				) 
		{
			return szOrigTypeStr;
		}
		if (szOrigTypeStr.equalsIgnoreCase("directory") ||
			szOrigTypeStr.equalsIgnoreCase("dir"))
		{
			return "directory";
		}
		String[] audioExt = {"aa", "aac", "amr", "cue", "flac", "ogg", "midi", "m4a", "mka", "mp3", "mp2",
		                     "ra", "ram", "rm", "tta", "wav", "wma", null};
		
		// Each extension array ends with null, and the loop stops at that sentinel.
		for (int ixExts = 0; audioExt[ixExts] != null; ixExts++)
		{
			if (audioExt[ixExts].equalsIgnoreCase(szExt)) return "music";
		}
		
		String[] videoExt = {"3gp", "asx", "avi", "bsf", "divx", "dmg", "dvr-ms", "enc", "flv",
				"m2t", "m2ts", "m2v", "m4b", "m4v", "mp4", "mkv", "mov", "mpg", "mpeg", "mts",
				"ogm", "rar", "rec", "rm", "rmvb", "trp", "ts", "vdr", "vob", "webm",
				"wmv", "wtv", "xvid", null};
				
				for (int ixExts = 0; videoExt[ixExts] != null; ixExts++)
				{
					if (videoExt[ixExts].equalsIgnoreCase(szExt)) return "video";
				}
				String[] photoExt = {"png", "jpg", "jpeg", "tiff", "bmp", null};
				
				for (int ixExts = 0; photoExt[ixExts] != null; ixExts++)
				{
					if (photoExt[ixExts].equalsIgnoreCase(szExt)) return "photo";
				}
				String[] playlistExt = {"m3u", "xspf", null};
				
				for (int ixExts = 0; playlistExt[ixExts] != null; ixExts++)
				{
					if (playlistExt[ixExts].equalsIgnoreCase(szExt)) return "playlist";
				}
				if ("iso".equalsIgnoreCase(szExt))
					return "disk";

	
		return "file";
	}
	
	private static class BrowseListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		public ArrayList<sBrowseListEntry> browseItems;
		private Context ctx;

		public BrowseListAdapter (Context context, ArrayList<sBrowseListEntry> items) {
			// Cache the LayoutInflate to avoid asking for a new one each
			// time.
			mInflater = LayoutInflater.from(context);
			browseItems = items;
			ctx = context;
		}

		/**
		 * The number of items in the list is the number of entries in our
		 * array.
		 * 
		 * @see android.widget.ListAdapter#getCount()
		 */
		public int getCount() {
			// Reads the shared mBrowseListItems by reference, so the count follows later changes
			// to that list.
			return browseItems.size();
		}

		/**
		 * Since the data comes from an array, just returning the index is
		 * sufficient to get at the data.
		 * 
		 * @see android.widget.ListAdapter#getItem(int)
		 */
		public Object getItem(int position) {
			return position;
		}

		/**
		 * Use the array index as a unique id.
		 * 
		 * @see android.widget.ListAdapter#getItemId(int)
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Make a view to hold each row.
		 * 
		 * @see android.widget.ListAdapter#getView(int, android.view.View,
		 *      android.view.ViewGroup)
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			BrowseListViewHolder holder;

			// A new row view is inflated every time; convertView is not reused.
			convertView = mInflater.inflate(R.layout.browse_list_item, null);
			// Store references to the child views we bind data to.
			holder = new BrowseListViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);	
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.otherAction = (ImageView) convertView.findViewById(R.id.OtherAction);
			
			holder.icon.setColorFilter(ctx.getResources().getColor(R.color.blue_vlc_streamer));

			convertView.setTag(holder);

			holder.text.setText(browseItems.get(position).name);
			// The same classification that filtered the listing here picks the icon and the play
			// marker. Only video rows get the play image on the right.
			String ft = GetFileType(browseItems.get(position).type, browseItems.get(position).ext);
			
			if (ft.equalsIgnoreCase("video"))
				holder.otherAction.setImageResource(R.drawable.browse_play);
			else
				holder.otherAction.setImageResource(0);
			
			if (ft.equalsIgnoreCase("unknown")) ft = "file";
			if (ft.equalsIgnoreCase("file"))
				holder.icon.setImageResource(R.drawable.browse_unknown);
			if (ft.equalsIgnoreCase("directory"))
				holder.icon.setImageResource(R.drawable.browse_folder);
			if (ft.equalsIgnoreCase("dir"))
				holder.icon.setImageResource(R.drawable.browse_folder);
			if (ft.equalsIgnoreCase("dvd"))
				holder.icon.setImageResource(R.drawable.browse_dvd);
			if (ft.equalsIgnoreCase("library"))
				holder.icon.setImageResource(R.drawable.browse_folder_library);
			if (ft.equalsIgnoreCase("network"))
				holder.icon.setImageResource(R.drawable.browse_folder_network);
			if (ft.equalsIgnoreCase("networkStatus"))
				holder.icon.setImageResource(R.drawable.browse_folder_network);
			if (ft.equalsIgnoreCase("video"))
				holder.icon.setImageResource(R.drawable.browse_movie);
			if (ft.equalsIgnoreCase("disk"))
				holder.icon.setImageResource(R.drawable.browse_diskimage);

			return convertView;
		}

	}

	static class BrowseListViewHolder 
	{
		ImageView icon;
		TextView text;
		ImageView otherAction;
	}
	private void HandlePressOnBrowse(int position)
	{
    	// The entry is read before leaving search mode. Leaving triggers a rebuild of the
    	// unfiltered mBrowseListItems, after which the position could point to a different row.
    	sBrowseListEntry entry = mBrowseListItems.get(position);
		HandleSearchMode(false);

    	if (entry != null)
    	{
			// Folder-like types navigate in place. Anything else, including the DVD row, opens the
			// movie screen with request code 99998.
			if (entry.type.equalsIgnoreCase("dir") ||
					entry.type.equalsIgnoreCase("directory") ||
					entry.type.equalsIgnoreCase("network") ||
					entry.type.equalsIgnoreCase("library"))
			{
				ChangeDirTo(entry.path);
			}
			else
			{
				create_movie_screen.InitValues(mainContext, 
						entry.path, entry.type, g_szAddress);
				startActivityForResult(new Intent(this, create_movie_screen.class), 99998);
			}
    	}
	}
    /**
     * toggleSoftInput flips the keyboard state, so both helpers first check the current state to
     * avoid opening it when closing was meant.
     */
    public void takeKeyboardDown(){
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
        {
        	if (IsSoftKeyboardOpen())
        	{
             	imm.toggleSoftInput(0,0);
        	}
        }
      };
      public void takeKeyboardUp(){
          InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
          if (imm != null)
          {
         	if (!IsSoftKeyboardOpen())
           	  imm.toggleSoftInput(0,0);
          }
        };
    public boolean IsSoftKeyboardOpen()
    {
        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.footer);
        if (mainLayout == null)
        	return false;

        int screenHeight = this.getResources().getDisplayMetrics().heightPixels;
        // For example, on a 1920-pixel screen, a footer bottom of 1900 gives 30, which counts as
        // closed. A footer bottom of 1100 gives -770, which counts as open.
        int heightDiff = mainLayout.getBottom() +50 - screenHeight;


        // the footer sitting well above the screen bottom means the keyboard pushed it up
        if (heightDiff<0) 
        	return true;
        return false;
    }
    public void InitHugeImageButton(int res)
    {
		ImageButton myButton = (ImageButton) findViewById(res);
        // Shows a halo background while the button is pressed and clears it on release. Returning
        // false leaves the click handling to the button's own listener.
        myButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	
            	if (event.getAction() == MotionEvent.ACTION_DOWN)
            	{
            		v.setBackgroundResource(R.drawable.button_halo);
            	}
            	if (event.getAction() == MotionEvent.ACTION_UP)
            	{
            		v.setBackgroundResource(0);
            	}
            	
	            return false;
            }
        });
    }
    public void InitSmallImageButton(int res)
    {
		ImageButton myButton = (ImageButton) findViewById(res);
		myButton.setColorFilter(getResources().getColor(R.color.blue_vlc_streamer));
        myButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	
            	if (event.getAction() == MotionEvent.ACTION_DOWN)
            	{
            		v.setBackgroundResource(R.drawable.button_halo);
            	}
            	if (event.getAction() == MotionEvent.ACTION_UP)
            	{
            		v.setBackgroundResource(0);
            	}
	            return false;
            }
        });
    }	
    @Override
    public void onPause()
    {
    	super.onPause();
		// Leaving the screen exits search, drops any pending favourite jump, and stops polling.
		// onResume restarts the poll.
		HandleSearchMode(false);
		StopAsyncGotoFavDirTimer();
    	StopGetStateLoop();
    }
	@Override
	public void onResume() 
	{
		super.onResume();
		
		// Rebinds the current list and polls in 10 ms, so returning to the screen shows the cached
		// rows at once and then refreshes them.
		mThis = this;
    	final PullToRefreshListView pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.PlaylistList);
    	BrowseListAdapter adapter = new BrowseListAdapter(this, mBrowseListItems);
    	pullToRefreshListView.getRefreshableView().setAdapter(adapter);
		StartAsyncGetFiles(10); // quickly
	}
	private void StopGetStateLoop()
	{
		mHandler.removeCallbacks(runnable);
		if (mPollStateTask != null)
		{
			// cancel(true) may interrupt the background request. The isCancelled checks then make
			// the task return null so its result is ignored.
			mPollStateTask.cancel(true);
		}
	}
	public void MyAlert(String szMessage, String szTitle)
	{
		MyRealAlert(this, szMessage, szTitle);
	}
	public void MyRealAlert(Context thisContext, String szMessage, String title)
	{
		Dialog myAlertDialog = new AlertDialog.Builder(thisContext)
		.setTitle(title)
		.setMessage(szMessage)
		.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{

			}
		})
		.create();
		try 
		{
			myAlertDialog.show();
		} 
		catch (WindowManager.BadTokenException e) 
		{

		}
	}
	/**
	 * Records the favourite path and posts the jump 20 ms later. The start time being non-zero
	 * marks a pending jump, and StopAsyncGotoFavDirTimer uses it to remove the jump.
	 */
	private void StartAsyncGotoFavDirTimer(String szDir)
	{
		StopAsyncGotoFavDirTimer();
		mAsyncGotoFavDirTimerPath = szDir;
		mAsyncGotoFavDirTimerStartTime = System.currentTimeMillis();
		mAsyncGotoFavDirTimerHandler.removeCallbacks(mAsyncGotoFavDirTimerTask);
		mAsyncGotoFavDirTimerHandler.postDelayed(mAsyncGotoFavDirTimerTask, 20);
	}
	private void StopAsyncGotoFavDirTimer()
	{
		if (mAsyncGotoFavDirTimerStartTime != 0L)
		{
			mAsyncGotoFavDirTimerHandler.removeCallbacks(mAsyncGotoFavDirTimerTask);
			mAsyncGotoFavDirTimerStartTime = 0L;
		}
	}
	/**
	 * Runs once: it clears the pending mark, navigates to the chosen favourite, and stores it as
	 * this computer's default directory.
	 */
	private Runnable mAsyncGotoFavDirTimerTask = new Runnable() {
		public void run() {
			StopAsyncGotoFavDirTimer();
			ChangeDirTo(mAsyncGotoFavDirTimerPath);
			SaveDefaultDir(mAsyncGotoFavDirTimerPath);
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		switch (requestCode)
		{
		// Request 1 is the favourites screen, and result 1 there means a favourite was chosen.
		case 1:
			if (resultCode == 1)
			{
				StartAsyncGotoFavDirTimer(remote_favorites.getSelectedFavDir());
			}
			break;
		// Request 99998 is the movie screen. Its results 1 and 2 are passed back to this screen's
		// caller, and this screen closes.
		case 99998:
			if (resultCode == 1)
			{
				setResult(1);
				finish();
			}
			else if (resultCode == 2)
			{
				setResult(2);
				finish();
			}
			break;
		// Request 99999 is the login screen. Result 0 closes both this screen and the remote main
		// screen.
		case 99999:
			if (resultCode == 0)
			{
				finish();
				remoteMainContext.finish();
			}
			break;
		}
	}
    private Handler mLoginHandler = new Handler();
    private Runnable loginRunnable = new Runnable()
    {
        @Override
        public void run()
        {
        	login_screen.InitValues(mThis, g_szAddress);
        	startActivityForResult(new Intent(mThis, login_screen.class), 99999);
        }
    };
    /**
     * Opens the login screen after 500 ms with request code 99999.
     */
    private void OpenLoginScreen()
    {
    	final long postLoginTime = 500;
        mLoginHandler.postDelayed(loginRunnable, postLoginTime);
    }	
    /**
     * Sets the target address and the ID that suffixes every preference key read or written here.
     */
    public static void InitComputerValues(String szAddress, 
    		String szComputerId)
    {
    	g_szAddress = szAddress;
    	g_szComputerID = szComputerId;

    }
    public static void InitContexts(Context context, Context remote_main_context)
    {
    	// The casts require the passed contexts to actually be a main and a remote_main, or they
    	// throw ClassCastException.
    	mainContext = (main) context;
    	remoteMainContext = (remote_main) remote_main_context;
    }
    
    private void SaveCurrentDir()
    {
    	Prefs.setStringPref(this, GetLastDirParamName(), g_szCurrentDir);
    }
    private void SaveDefaultDir(String szDir) {
    	Prefs.setStringPref(this, GetDefaultDirParamName(), szDir);
	}    
    private void SaveRootDir()
    {
    	Prefs.setStringPref(this, GetRootDirParamName(), g_szRootDir);
    }
    private void SaveDrivesDir()
    {
    	Prefs.setStringPref(this, GetDrivesDirParamName(), g_szDrivesDir);
    }
    /**
     * Copies the saved default directory into the last-directory key, so the next onCreate starts
     * at the default. It also loads the cached root and drives paths for the current computer ID.
     */
    public static void InitBrowseDir(Context context)
    {
    	// reset LastDir to default dir
    	final String szDefaultDir = Prefs.getStringPref(context, GetDefaultDirParamName(), "");
    	Prefs.setStringPref(context, GetLastDirParamName(), szDefaultDir);
    	g_szRootDir = Prefs.getStringPref(context, GetRootDirParamName(), "");
    	g_szDrivesDir = Prefs.getStringPref(context, GetDrivesDirParamName(), "");
    }

}
