/*
 * Lists a fixed set of sample HLS stream links and plays the one the user taps. onCreate fills
 * arrOptions with entries stored as a label and a link joined by a newline. onResume attaches a
 * MenuListAdapter that shows only the label part of each entry. A tap starts VideoActivitySupport
 * with the link as the "path" extra and the label as "name", both split out of the same stored
 * string by list position.
 */
package com.garvenor.android.vlcrstreamer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvenor.android.vlcrstreamer.activities.VideoActivitySupport;

import java.util.ArrayList;

public class test_streams_page extends Activity
{
	private ArrayList<String>	arrOptions	= new ArrayList<>();
	/**
	 * Labels and links must not contain a newline, since the getters split on newlines and take
	 * parts 0 and 1.
	 */
	private void AddOptionToList(String szLabel, String szLink)
	{
		arrOptions.add(String.format("%s\n%s", szLabel, szLink));
	}
	private String GetLinkForOption(int nItem)
	{
		String szLine = arrOptions.get(nItem);
		return szLine.split("\n")[1];
	}
	private String GetTitleForOption(int nItem)
	{
		String szLine = arrOptions.get(nItem);
		return szLine.split("\n")[0];
	}
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.movie_details_menu);
		
		// Cleared before adding, so the list holds exactly these ten options in the order their
		// numbers show, and list positions index into it directly.
		arrOptions.clear();
		AddOptionToList("1. Low Bandwidth, MP3 audio"
				, "http://www.streamer-samples.example/Downloads/VLCStreamer/Beta/CreativityLowMp3/stream.m3u8");
		AddOptionToList("2. Normal Bandwidth, MP3 audio"
				, "http://www.streamer-samples.example/Downloads/VLCStreamer/Beta/CreativityNormMp3/stream.m3u8");
		AddOptionToList("3. High Bandwidth, MP3 audio"
				, "http://www.streamer-samples.example/Downloads/VLCStreamer/Beta/CreativityHighMp3/stream.m3u8");

		AddOptionToList("4. Low Bandwidth, AAC audio"
				, "http://www.streamer-samples.example/Downloads/VLCStreamer/Beta/CreativityLowAac/stream.m3u8");
		AddOptionToList("5. Normal Bandwidth, AAC audio"
				, "http://www.streamer-samples.example/Downloads/VLCStreamer/Beta/CreativityNormAac/stream.m3u8");
		AddOptionToList("6. High Bandwidth, AAC audio"
				, "http://www.streamer-samples.example/Downloads/VLCStreamer/Beta/CreativityHighAac/stream.m3u8");

		AddOptionToList("7. BipBop 200k"
				, "http://devimages.apple.com/iphone/samples/bipbop/gear1/prog_index.m3u8");
		AddOptionToList("8. BipBop 311k"
				, "http://devimages.apple.com/iphone/samples/bipbop/gear2/prog_index.m3u8");
		AddOptionToList("9. BipBop 484k"
				, "http://devimages.apple.com/iphone/samples/bipbop/gear3/prog_index.m3u8");
		AddOptionToList("10. BipBop 738k"
				, "http://devimages.apple.com/iphone/samples/bipbop/gear4/prog_index.m3u8");
			
			
		ListView itemList = ((ListView)findViewById(R.id.menuList));
		// position is an index into arrOptions, which holds because the adapter shows arrOptions
		// in order with no extra rows.
		itemList.setOnItemClickListener((adapterView, view, position, l) -> 
		{
			Intent i = new Intent(getBaseContext(), VideoActivitySupport.class);
			i.putExtra("path", GetLinkForOption(position));
			i.putExtra("name", GetTitleForOption(position));
			startActivity(i);
		});
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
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
		ListView itemList = ((ListView)findViewById(R.id.menuList));
		// A new adapter over the same list is set on each resume, so the rows are rebuilt every
		// time the page returns to the foreground.
		itemList.setAdapter(new MenuListAdapter(this, arrOptions));
	}

	// *** Custom adapter for the test streams list
	static class MenuListViewHolder 
	{
		ImageView icon;
		TextView text;
	}
	
	/**
	 * Renders each option's label with a movie icon; it reads titles back through the activity, so
	 * it works only when constructed with a test_streams_page context, otherwise the cast in
	 * getView throws.
	 */
	private static class MenuListAdapter extends BaseAdapter 
	{
		private LayoutInflater mInflater;
		private Context mContext;
		private ArrayList<String> mArrOptions;
		
		public MenuListAdapter(Context context, ArrayList<String> theOptions) 
		{
			mInflater = LayoutInflater.from(context);
			mContext = context;
			mArrOptions = theOptions;
		}
		/**
		 * The number of items in the list is determined by the number of options in our array.
		 *
		 * @see android.widget.ListAdapter#getCount()
		 */
		public int getCount() 
		{
			return mArrOptions.size();
		}
		/**
		 * Returns the position itself rather than the option string.
		 */
		public Object getItem(int position) 
		{
			return position;
		}
		public long getItemId(int position) 
		{
			return position;
		}
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View rowView = mInflater.inflate(R.layout.menu_list_item, null);
			MenuListViewHolder holder = new MenuListViewHolder();
			// icon
			holder.icon = (ImageView) rowView.findViewById(R.id.icon);
			holder.text = (TextView) rowView.findViewById(R.id.text);
			rowView.setTag(holder);
			// The cast makes the activity's private GetTitleForOption reachable, since a nested
			// class may call its outer class's private methods.
			test_streams_page pg = ((test_streams_page)mContext);
			String szItemName = pg.GetTitleForOption(position);
			holder.text.setText(szItemName);
			holder.icon.setBackgroundResource(R.drawable.browse_movie);
			return rowView;
		}
	}
}
