/*
 * Shows one movie's settings as a read-only list, with the movie name in a header. Both come from
 * the static fields settingsDict and movieName, which the opener must fill before starting the
 * activity. onCreate sets the header. Each onResume rebuilds the rows from a fixed list of JSON
 * keys, adds a row only for keys present in the JSON, and turns the "date" value into a readable
 * form. A static ctx points to the live instance between onCreate and onDestroy.
 */
package com.garvenor.android.vlcrstreamer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class movie_settings_display extends Activity {

	/**
	 * One row: a caption, the value read from the JSON, and whether to show a ">" marker.
	 */
	static class sSettingsListEntry {
		String title;
		String desc;
		boolean bHasMore;
	}
	public ArrayList<sSettingsListEntry> mSettingsListItems = new ArrayList<sSettingsListEntry>();
	
	
	/**
	 * Filled by the opening screen before launch; when null, the list stays empty.
	 */
	public static JSONObject settingsDict = null;
	public static String movieName;
	
	/**
	 * Shows each entry's caption, value and marker in a news_list_item row, reusing recycled views
	 * through the holder stored in the tag.
	 */
	private static class SettingsListAdapter extends BaseAdapter {


		private LayoutInflater mInflater;
		public ArrayList<sSettingsListEntry> appLogStrings;

		public SettingsListAdapter(Context context, ArrayList<sSettingsListEntry> records) {
			mInflater = LayoutInflater.from(context);
			this.appLogStrings = records;
		}

		public int getCount() {
			return appLogStrings.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent){
			SettingsListViewHolder holder;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.news_list_item, null);
				holder = new SettingsListViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.title);
				// The value text goes into the layout's "date" view, since this screen reuses the
				// news row layout.
				holder.desc = (TextView) convertView.findViewById(R.id.date);
				holder.arrow = (TextView) convertView.findViewById(R.id.arrow);
				convertView.setTag(holder);

				// rows are display-only, swallow all touches
				convertView.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
		                case MotionEvent.ACTION_DOWN:
		                break;
		                case MotionEvent.ACTION_UP:
		                break;
		                }
						return(true);
					}

				});
			}
			else
			{
				holder = (SettingsListViewHolder) convertView.getTag();
			}
			
			holder.title.setText(appLogStrings.get(position).title);
			holder.desc.setText(appLogStrings.get(position).desc);
			// Every entry added here has bHasMore false, so this always writes a blank in place of
			// the marker.
			holder.arrow.setText((appLogStrings.get(position).bHasMore?">":" "));
			
			return convertView;
		}
	}

	static class SettingsListViewHolder {
		TextView title;
		TextView desc;
		TextView arrow;
	}

	
	/**
	 * Adds a row only when attrName exists in settingsDict as a string-convertible value.
	 * getString throws JSONException for a missing key, and the catch skips it, so the list can
	 * hold anywhere from zero to ten rows.
	 */
	private void AddSettingsListEntry(String title, String attrName, boolean bHasMore)
	{
		if (settingsDict == null) return;
		
		try {
			sSettingsListEntry record = new sSettingsListEntry();
			// Only the "date" key goes through TranslateDate; all other values are shown as
			// stored.
			if (attrName.equalsIgnoreCase("date"))
				record.desc = TranslateDate(settingsDict.getString(attrName));
			else
				record.desc = settingsDict.getString(attrName);
			record.title = title;
			record.bHasMore = bHasMore;
			mSettingsListItems.add(record);
		} catch (JSONException e) {
			// ignore
		}
	}
	
	private void UpdateSettingsList()
	{
		// Clears first so repeated resumes don't stack duplicate rows. The calls below fix the
		// display order.
		mSettingsListItems.clear();
    	
		AddSettingsListEntry(getString(R.string.settings), "set", false);
		AddSettingsListEntry(getString(R.string.title_good), "good", false);
		AddSettingsListEntry(getString(R.string.title_keyframe), "keyframe", false);
		AddSettingsListEntry(getString(R.string.title_vb), "vb", false);
		AddSettingsListEntry(getString(R.string.title_ab), "ab", false);
		AddSettingsListEntry(getString(R.string.title_date), "date", false);
		AddSettingsListEntry(getString(R.string.title_width), "width", false);
		AddSettingsListEntry(getString(R.string.title_type), "type", false);
		AddSettingsListEntry(getString(R.string.title_serverid), "serverid", false);
		AddSettingsListEntry(getString(R.string.title_file), "file", false);

    	ListView lv = (ListView) findViewById(R.id.SettingsList);
    	lv.setAdapter(new SettingsListAdapter(this, mSettingsListItems));
	}
	
	
	public void MyAlert(String errMessage, String errTitle)
	{
		MyRealAlert(this, errMessage, errTitle);
	}

	public void MyRealAlert(Context context, String errMessage, String errTitle)
	{
		Dialog dialog = new AlertDialog.Builder(context)
		.setTitle(errTitle)
		.setMessage(errMessage)
		.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
			}
		}).create();
		// Showing a dialog for a window that is no longer attached throws BadTokenException; that
		// case drops the alert silently.
		try {
			dialog.show();
		} catch (WindowManager.BadTokenException e) {
			return;
		}
	}
	
	
	/**
	 * Parses a timestamp made of a four-digit year, month, day, 24-hour time and a numeric zone
	 * offset, and returns Date.toString() in the device's default zone. If the start of the text
	 * doesn't match the pattern, ParseException leaves the input returned unchanged.
	 */
	public String TranslateDate(String s)
	{
		String v = s;
		
		 Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
		 
		 try {
			 Date date = (Date) formatter.parseObject(s);
			 v = date.toString();
		} catch (ParseException e) {
		}
		 
		 return(v);
	}
	
	public static movie_settings_display ctx;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Stored before anything else so other code can reach this instance while it exists;
		// onDestroy clears it.
		ctx = this;
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.movie_settings_display);
		
		TextView txtMovieName = (TextView)findViewById(R.id.txtMovieName);
		txtMovieName.setText(movieName);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		ctx = null;
	}

	@Override
	public void onPause() {
		super.onPause();
	}	

	@Override
	public void onResume() {
		super.onResume();
		
		UpdateSettingsList();
	}
}
