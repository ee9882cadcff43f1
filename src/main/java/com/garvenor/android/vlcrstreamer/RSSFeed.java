/*
 * Holds a parsed feed: an optional title and an ordered list of items, which RSSHandler appends to
 * as each item element closes.
 */
package com.garvenor.android.vlcrstreamer;

import java.util.List;
import java.util.Vector;

public class RSSFeed {
	private String _title = null;
	private List<RSSItem> _itemlist;

	RSSFeed() {
		_itemlist = new Vector<RSSItem>(0);
	}

	/**
	 * Returns the new count, which is one more than the index of the appended item.
	 */
	int addItem(RSSItem item) {
		_itemlist.add(item);
		return _itemlist.size();
	}

	RSSItem getItem(int location) {
		return _itemlist.get(location);
	}

	int getItemCount() {
		return _itemlist.size();
	}

	String getTitle() {
		return _title;
	}

	void setTitle(String value) {
		_title = value;
	}
}
