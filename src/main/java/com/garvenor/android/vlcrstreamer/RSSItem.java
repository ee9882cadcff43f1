/*
 * Holds one news item's title, description, link, category and publication date, each as the raw
 * string it was set with. Every field stays null until its setter is called.
 */
package com.garvenor.android.vlcrstreamer;

/**
 * One item of the news feed, filled field by field by RSSHandler.
 */
public class RSSItem {
	private String _title = null;
	private String _description = null;
	private String _link = null;
	private String _category = null;
	private String _pubdate = null;

	RSSItem() { }

	void setTitle(String title) { _title = title; }
	void setDescription(String description) { _description = description; }
	void setLink(String link) { _link = link; }
	void setCategory(String category) { _category = category; }
	void setPubDate(String pubdate) { _pubdate = pubdate; }

	String getTitle() { return _title; }
	String getDescription() { return _description; }
	String getLink() { return _link; }
	String getCategory() { return _category; }
	String getPubDate() { return _pubdate; }
}
