/*
 * Keeps a local copy of an RSS news feed and shows it in a pull-to-refresh list. ReadNews runs off
 * the UI thread in GetNewsTask. It picks the feed by main.isPaidVersion(), parses it with
 * RSSHandler, replaces every NewsDB row with the new items marked "unread", and records dates in
 * Prefs. onPostExecute then reloads the list from NewsDB on the UI thread. Tapping an item
 * rewrites its row as "read", reloads the list, and hands its title, body and link to web_screen
 * through Prefs. The static ctx gives the background task a Context.
 */
package com.garvenor.android.vlcrstreamer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Calendar;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.XMLReader;

public class news_main extends Activity {

	static class sNewsListEntry {
		String title;
		String date;
		String url;
		String desc;
		String cat;
		/**
		 * Read state as stored in the database: "unread" or "read". The adapter checks only its
		 * first character.
		 */
		String unread;
		long rowId;
	}
	public ArrayList<sNewsListEntry> mNewsListItems = new ArrayList<>();

	public final static String RSSFEEDOFCHOICE_FREE = "https://blog.example/category/android/vlc-free-android/feed";
	public final static String RSSFEEDOFCHOICE_FULL = "https://blog.example/category/android/vlc-android/feed";

	/**
	 * Last parsed feed, written by ReadNews; null after a failed fetch.
	 */
	private static RSSFeed feed;

	private static class NewsListAdapter extends BaseAdapter {


		private LayoutInflater mInflater;
		public ArrayList<sNewsListEntry> newsItems;

		public NewsListAdapter(Context context, ArrayList<sNewsListEntry> records) {
			mInflater = LayoutInflater.from(context);
			this.newsItems = records;
		}

		public int getCount() {
			return newsItems.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent){
			NewsListViewHolder holder;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.news_list_item, null);
				holder = new NewsListViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.titleRead = (TextView) convertView.findViewById(R.id.titleRead);
				holder.date = (TextView) convertView.findViewById(R.id.date);
				convertView.setTag(holder);

			}
			else
			{
				holder = (NewsListViewHolder) convertView.getTag();
			}

			// A value starting with 'u' puts the title in the unread-styled view and blanks the
			// read one; any other value does the reverse, so only one of the two views shows text.
			if (newsItems.get(position).unread.charAt(0)=='u') {
				holder.titleRead.setText("");
				holder.title.setText(newsItems.get(position).title);
			}
			else {
				holder.title.setText("");
				holder.titleRead.setText(newsItems.get(position).title);
			}
			holder.date.setText(newsItems.get(position).date);

			return convertView;
		}
	}

	static class NewsListViewHolder {
		TextView title;
		TextView titleRead;
		TextView date;
	}

	private void AddNewsListEntry(String title, String desc, String url, String cat, String date, String unread, long rowId)
	{
		sNewsListEntry record = new sNewsListEntry();
		record.title = title;
		record.date = date;
		record.desc =desc;
		record.url = url;
		record.cat = cat;
		record.unread = unread;
		record.rowId = rowId;
		mNewsListItems.add(record);

	}

	/**
	 * Maps a three-letter English month abbreviation, ignoring case, to Calendar's zero-based
	 * month constant. Anything unrecognised becomes January.
	 */
	private static int MonthToInt(String monthAsStr) {
		if (monthAsStr.equalsIgnoreCase("Jan")) return Calendar.JANUARY;
		if (monthAsStr.equalsIgnoreCase("Feb")) return Calendar.FEBRUARY;
		if (monthAsStr.equalsIgnoreCase("Mar")) return Calendar.MARCH;
		if (monthAsStr.equalsIgnoreCase("Apr")) return Calendar.APRIL;
		if (monthAsStr.equalsIgnoreCase("May")) return Calendar.MAY;
		if (monthAsStr.equalsIgnoreCase("Jun")) return Calendar.JUNE;
		if (monthAsStr.equalsIgnoreCase("Jul")) return Calendar.JULY;
		if (monthAsStr.equalsIgnoreCase("Aug")) return Calendar.AUGUST;
		if (monthAsStr.equalsIgnoreCase("Sep")) return Calendar.SEPTEMBER;
		if (monthAsStr.equalsIgnoreCase("Oct")) return Calendar.OCTOBER;
		if (monthAsStr.equalsIgnoreCase("Nov")) return Calendar.NOVEMBER;
		if (monthAsStr.equalsIgnoreCase("Dec")) return Calendar.DECEMBER;
		return Calendar.JANUARY;
	}

	private static long DateStringToLong(String dateStr)
	{
		// date comes like this:
		// Thu, 04 Jul 2013 09:52:35 +0000

		int iDay;
		// The fixed offsets assume a two-digit day at index 5, the month abbreviation at 8–10, and
		// a four-digit year at 12–15. Strings of 16 characters or fewer fall back to 1 for day,
		// month and year.
		int iMonth;
		int iYear;
		if (dateStr.length()>16) {
			iDay = main.MyParseInt(dateStr.substring(5,7));
			iMonth = MonthToInt(dateStr.substring(8,11));
			iYear = main.MyParseInt(dateStr.substring(12,16));
		}
		else {
			iDay = 1;
			iMonth = 1;
			iYear = 1;
		}

		int iHour;
		int iMinute;
		int iSecond;
		// Time fields sit at 17–18, 20–21 and 23–24 and need a string longer than 25 characters;
		// the zone offset after them is ignored, and the fields are read in the device's default
		// zone.
		if (dateStr.length()>25) {
			iHour = main.MyParseInt(dateStr.substring(17,19));
			iMinute = main.MyParseInt(dateStr.substring(20,22));
			iSecond = main.MyParseInt(dateStr.substring(23,25));
		}
		else {
			iHour = 1;
			iMinute = 1;
			iSecond = 1;
		}

		java.util.Calendar cal = java.util.Calendar.getInstance();
		// Zeroing the instant first clears the milliseconds, which set() leaves alone, so equal
		// date strings always give equal values.
		cal.setTimeInMillis(0);
		cal.set(iYear, iMonth, iDay, iHour, iMinute, iSecond);
		return cal.getTimeInMillis();
	}

	public static void ReadNews(Context c)
	{
		if (c==null) return;

		// The feed address depends on main.isPaidVersion().
		if (main.isPaidVersion()) {
			feed = getFeed(RSSFEEDOFCHOICE_FULL);
		}
		else {
			feed = getFeed(RSSFEEDOFCHOICE_FREE);
		}
		// Stored news is deleted only after a feed has parsed, so a failed fetch keeps the old
		// items.
		if (feed!=null) {
			// flush existing news, only once the feed has come
			NewsDB db = new NewsDB(c);
			db.open();
			try {db.deleteAllNews();} catch (IllegalStateException e) {Log.i("*** streamer ***", "*** News DB is not null but closed ! ***");}
			db.close();

			int msgCount = feed.getItemCount();
			long mostRecentDate = 0;
			long msgDate;
			// Each item gets its own NewsDB open and close. The newest publication time seen
			// across the feed is kept for the "newsLatestNewsRead2" preference; an empty feed
			// stores 0.
			for (int i=0; i<msgCount; i++)
			{
				RSSItem m = feed.getItem(i);
				msgDate = DateStringToLong(m.getPubDate());
				if (msgDate>mostRecentDate) mostRecentDate=msgDate;

				NewsDB newsdb = new NewsDB(c);
				newsdb.open();
				newsdb.createNewsItem(m.getTitle(), m.getDescription(), m.getLink(), m.getCategory(), m.getPubDate(), "unread");
				newsdb.close();
			}
			Prefs.setLongPref(c, "newsLatestNewsRead2", mostRecentDate);
			Prefs.setLongPref(c, "newsLastTimeChecked2", System.currentTimeMillis());
		}
	}

	/**
	 * Parses the RSS response from main.GetXMLResponse with a namespace-aware SAX parser. Any
	 * exception, from networking or parsing, is logged and turned into a null result.
	 */
	private static RSSFeed getFeed(String urlToRssFeed)
	{
		try
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			SAXParser parser = factory.newSAXParser();
			XMLReader xmlreader = parser.getXMLReader();
			RSSHandler theRssHandler = new RSSHandler();
			xmlreader.setContentHandler(theRssHandler);
			xmlreader.parse(main.GetXMLResponse(urlToRssFeed));

			return theRssHandler.getFeed();
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("*** streamer ***", "dbg: ### error "+e.getMessage());
			return null;
		}
	}

	/**
	 * Shows a single "updating" row while a fetch runs. Its empty URL makes the click handler
	 * ignore it.
	 */
	private void AboutToFeed() {
		mNewsListItems.clear();
		AddNewsListEntry(getString(R.string.updating_feeds),"","","","","unread", 0);
		PullToRefreshListView lv = (PullToRefreshListView) findViewById(R.id.NewsList);
		lv.getRefreshableView().setAdapter(new NewsListAdapter(this, mNewsListItems));
	}

	private void UpdateNewsList() {
		mNewsListItems.clear();

		NewsDB newsdb = new NewsDB(this);
		newsdb.open();
		Cursor c = newsdb.fetchAllNewsItems();
		long latestNewsShown = 0;
		long newsDate = 0;
		if (c!=null) {
			if (c.getCount()>0 && c.moveToFirst()) {
				do {
					// Cursor columns 0–6 are read in the same order as AddNewsListEntry's
					// parameters: title, description, link, category, date, read state, row id.
					AddNewsListEntry(c.getString(0),c.getString(1),c.getString(2),c.getString(3),c.getString(4),c.getString(5),c.getLong(6));
					newsDate = DateStringToLong(c.getString(4));
					if (newsDate>latestNewsShown) latestNewsShown = newsDate;
				} while (c.moveToNext());
			}

			c.close();
		}
		newsdb.close();

		// Records the newest date currently shown; 0 when the table is empty.
		Prefs.setLongPref(this, "newsLatestNewsShown2", latestNewsShown);

		PullToRefreshListView lv = (PullToRefreshListView) findViewById(R.id.NewsList);
		lv.getRefreshableView().setAdapter(new NewsListAdapter(this, mNewsListItems));
	}


	public void StartAsyncGetNews()
	{
		new GetNewsTask().execute();
	}



	/**
	 * Fetches and stores the feed on a background thread, then reloads the list from NewsDB and
	 * ends the pull-to-refresh animation on the UI thread.
	 */
	private class GetNewsTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... arg0) {
			// Uses the static ctx; if it is null, ReadNews returns at once and the list just
			// reloads what is already stored.
			ReadNews(news_main.ctx);

			return(null);
		}

		@Override
		protected void onPostExecute(String last) {
			if (isCancelled()) return;

			UpdateNewsList();
			PullToRefreshListView lv = (PullToRefreshListView) findViewById(R.id.NewsList);
			lv.onRefreshComplete();
			super.onPostExecute(last);
		}
	}

	public static news_main ctx;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ctx = this;
		super.onCreate(savedInstanceState);

		setContentView(R.layout.news);

		PullToRefreshListView lv = (PullToRefreshListView) findViewById(R.id.NewsList);
		lv.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position 0 is the pull-to-refresh header
				int pos = position-1;
				if (position!=0 && pos<mNewsListItems.size() &&
					mNewsListItems.get(pos).url.length()>0) {
					String feedTitle = mNewsListItems.get(pos).title;
					String feedBody = mNewsListItems.get(pos).desc;
					String feedURL = mNewsListItems.get(pos).url;

					NewsDB newsdb = new NewsDB(ctx);
					newsdb.open();
					// Rewrites the whole row with state "read", then reloads the list so the title
					// moves to its read-styled view before the article opens.
					newsdb.updateNewsItem(mNewsListItems.get(pos).rowId, mNewsListItems.get(pos).title, mNewsListItems.get(pos).desc, mNewsListItems.get(pos).url, mNewsListItems.get(pos).cat, mNewsListItems.get(pos).date, "read");
					newsdb.close();

					UpdateNewsList();

					// web_screen takes its input from these preferences; "urlToOpen" set to
					// "@feed@" goes with the stored title, body and link.
					Prefs.setStringPref(news_main.this, "urlToOpen", "@feed@");
					Prefs.setStringPref(news_main.this, "feedTitle", feedTitle);
					Prefs.setStringPref(news_main.this, "feedBody", feedBody);
					Prefs.setStringPref(news_main.this, "feedURL", feedURL);
					startActivity(new Intent(ctx, web_screen.class));					
				}
			}});

		lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            	AboutToFeed();

            	StartAsyncGetNews();
            }
        });
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Shows stored news at once, then starts a fetch only when main.HaveNewNews reports new
		// items.
		UpdateNewsList();

		boolean bHaveNewNews = main.HaveNewNews(this);
		if (bHaveNewNews)
		{
			AboutToFeed();
			StartAsyncGetNews();
		}
	}
}
