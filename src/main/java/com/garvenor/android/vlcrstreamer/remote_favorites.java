/*
 * Shows the saved favorite folders for one computer and lets the user add, delete or pick one. A
 * caller first passes the current folder, its name and the computer's ID to
 * InitFavoritesScreenValues, which keeps them in static fields. onResume then rebuilds the list
 * from FavoritePathsDB, placing a fixed add row first and keeping only rows whose address matches
 * that ID. The touch listener records where a tap was released, so the item click handler can tell
 * a tap near the right edge from one elsewhere. A right-edge tap deletes the favorite; any other
 * tap stores the chosen path and name back into the static fields and finishes with result 1,
 * which getSelectedFavDir then reports.
 */
package com.garvenor.android.vlcrstreamer;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class remote_favorites extends Activity
{
	/**
	 * Placeholder path and name for the entry at index 0, so mBrowseListItems lines up one to one
	 * with adapter positions, where position 0 is the add row.
	 */
	static final String TITLE_LINE_NAME	= "firstLine";
	
	/**
	 * X of the last finger release on the list, in pixels, written by the touch listener and read
	 * by the click handler.
	 */
	private int clickXpos = 0;
	
	static class sBrowseListEntry
	{
    	long rowId;
    	String path;
    	String name;
	}
	public ArrayList<sBrowseListEntry> 			mBrowseListItems	= new ArrayList<sBrowseListEntry>();
	/**
	 * Static, so values set by InitFavoritesScreenValues before the activity starts reach it, and
	 * a selection made here can still be read after it finishes.
	 */
	private static boolean g_bPlayAddModeIsPlay = true;
	private static String g_szCurrDir = "", g_szCurrName = "", g_szComputerID = "";
	/**
	 * Set from the context passed to InitFavoritesScreenValues, which must be a main instance or
	 * the cast throws.
	 */
	public static main mainContext;
	
	static class BrowseListViewHolder 
	{
		ImageView icon;
		TextView text;
		ImageView otherAction;
		TextView path;
	}
	
	private static class BrowseListAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
		public ArrayList<sBrowseListEntry> items;
		public BrowseListAdapter(Context mContext, ArrayList<sBrowseListEntry> theseItems, boolean bPlayMode) 
		{
			mInflater = LayoutInflater.from(mContext);
			items = theseItems;
		}
		/**
		 * The number of items in the list is determined by the number of entries in our array.
		 *
		 * @see android.widget.ListAdapter#getCount()
		 */
		public int getCount() 
		{
			return items.size();
		}
		public Object getItem(int position) 
		{
			return position;
		}
		public long getItemId(int position) 
		{
			return position;
		}
		/**
		 * Make a view to hold each row.
		 *
		 * @see android.widget.ListAdapter#getView(int, android.view.View,
		 *  android.view.ViewGroup)
		 */
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			BrowseListViewHolder holder;
			View rowView;
			// Position 0 uses the add-row layout, which has an OtherAction image but no path view;
			// other rows use the favorites layout with a path view, so each branch fills only the
			// holder fields its layout has.
			boolean bIsTitleRow = (position == 0);
	    	if(bIsTitleRow) 
	    	{
	    		rowView = mInflater.inflate(R.layout.browse_list_item, null);
	            holder = new BrowseListViewHolder();
		        holder.icon = (ImageView) rowView.findViewById(R.id.icon);
		        holder.text = (TextView) rowView.findViewById(R.id.text);
		        holder.otherAction = (ImageView) rowView.findViewById(R.id.OtherAction);
			}
	    	else
	    	{
    			rowView = mInflater.inflate(R.layout.favorites_list_item, null);
	    		holder = new BrowseListViewHolder();
			    holder.icon = (ImageView) rowView.findViewById(R.id.icon);
			    holder.text = (TextView) rowView.findViewById(R.id.text);
		        holder.path = (TextView) rowView.findViewById(R.id.path);
	    	}
			
			rowView.setTag(holder);
			if(bIsTitleRow)
    		{
				holder.text.setText("Add current directory");
	    		holder.icon.setImageResource(R.drawable.browse_add1);
		        holder.otherAction.setImageResource(0);
    		}
	    	else
	    	{
	    		holder.text.setText(items.get(position).name);
	    		holder.icon.setImageResource(R.drawable.browse_folder);
	    		holder.path.setText(items.get(position).path);
	    	}
			return rowView;
		}
	}
	private void AddBrowseListEntry(String szPath, String szName, long dbRowId)
	{
		sBrowseListEntry newItem = new sBrowseListEntry();
		newItem.rowId = dbRowId;
		newItem.path = szPath;
		newItem.name = szName;
		mBrowseListItems.add(newItem);
	}
	public static void InitFavoritesScreenValues(Context mContext, String szCurrDir, String szCurrName, String szComputerID)
	{
		mainContext = (main)mContext;
		g_szCurrDir = szCurrDir;
		g_szCurrName = szCurrName;
		g_szComputerID = szComputerID;		
		Log.i("*** streamer ***", String.format("dbg: name=%s, path=%s, id=%s", g_szCurrName, g_szCurrDir, g_szComputerID));
	}
	private void UpdateFavPathsList()
	{
		// Rebuilt from scratch on each resume and after each successful add or delete, so the
		// shown list follows the database after every change.
		mBrowseListItems.clear();
		AddBrowseListEntry(TITLE_LINE_NAME, TITLE_LINE_NAME, 0);
		FavoritePathsDB favPathsDB = new FavoritePathsDB(this);
		favPathsDB.open();
		Cursor c = favPathsDB.fetchAllFavorites();
		if(c != null)
		{
    		if((c.getCount() > 0) && c.moveToFirst())
    		{
    			do 
    			{
    				String szAddress = c.getString(c.getColumnIndex("fav_addr"));
    				// The table holds favorites for every computer; only rows saved for the
    				// current computer ID, compared without case, are added.
    				if(g_szComputerID.equalsIgnoreCase(szAddress)) 
    				{
	    				String szPath = c.getString(c.getColumnIndex("fav_path"));
	    				String szName = c.getString(c.getColumnIndex("fav_name"));
	    				long dbRowId = c.getLong(c.getColumnIndex("_id"));
	    				AddBrowseListEntry(szPath, szName, dbRowId);
    				}
    			}while(c.moveToNext());
    		}
    		c.close();
		}
		favPathsDB.close();
	    ListView playlistView = (ListView)findViewById(R.id.PlaylistList);
	    // A new adapter over the same list is set each time, which makes the ListView redraw with
	    // the refreshed entries.
	    playlistView.setAdapter(new BrowseListAdapter(this, mBrowseListItems, g_bPlayAddModeIsPlay));
	}
	public static String getSelectedFavDir() { return g_szCurrDir; }
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.remote_favorites);
		ListView playlistView = (ListView)findViewById(R.id.PlaylistList);
		playlistView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
            public boolean onTouch(View v, MotionEvent event) 
			{
                // The listener returns false so the list still handles the event; the list fires
                // item clicks on release, so clickXpos already holds this tap's x when onItemClick
                // runs.
                if(event.getAction() == MotionEvent.ACTION_UP) 
                {
                    clickXpos = (int) event.getX();
                }
                return false;
            }
		});
	    playlistView.setOnItemClickListener(
				new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent,
							View v, int position, long id) 
					{
						if(position == 0)
						{
							FavoritePathsDB favPathsDB = new FavoritePathsDB(getApplicationContext());
							favPathsDB.open();
							// Saves the folder passed to InitFavoritesScreenValues; the list is
							// refreshed only when the insert returns a row ID other than -1.
							long newID = favPathsDB.createFavorite(g_szCurrName, g_szCurrDir, g_szComputerID); 
							if (newID != -1) UpdateFavPathsList();
							favPathsDB.close();
						}
						else if(position < mBrowseListItems.size())
						{
							int width = v.getWidth();
							// Distance from the tap to the row's right edge, e.g. a 1080 px row
							// tapped at x 1000 gives 80 px, which main.CalcRealToDPI converts
							// before the comparison with 48.
							int rightSideSize = width - clickXpos;
							rightSideSize = main.CalcRealToDPI(remote_favorites.this, rightSideSize);
							// a tap near the right edge deletes the favorite
							if(rightSideSize < 48)
							{
								FavoritePathsDB favPathsDB = new FavoritePathsDB(getApplicationContext());
								favPathsDB.open();
								long rowId = mBrowseListItems.get(position).rowId;
								if(favPathsDB.deleteFavorite(rowId)) UpdateFavPathsList();
								favPathsDB.close();
							}
							else
							{
								// Overwrites the static current folder and name, so
								// getSelectedFavDir returns the picked favorite once result 1
								// reaches the caller.
								g_szCurrDir = mBrowseListItems.get(position).path;
								g_szCurrName = mBrowseListItems.get(position).name;
								setResult(1);
								finish();
							}
						}
		            }
				});
    }

	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
	    super.onResume();
		UpdateFavPathsList();
	}
}
