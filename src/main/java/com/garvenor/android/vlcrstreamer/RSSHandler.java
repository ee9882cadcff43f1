/*
 * Builds an RSSFeed from SAX events. startDocument creates the feed and a first item, and
 * startElement sets currentstate to say which item field the following text fills. characters
 * writes the text into that field, and endElement clears the state and appends the item to the
 * feed when an item element closes. Elements are matched on localName, so a prefixed element such
 * as content:encoded matches "encoded" only when the parser reports local names, as a
 * namespace-aware parser does.
 */
package com.garvenor.android.vlcrstreamer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RSSHandler extends DefaultHandler {
	RSSFeed _feed;
	RSSItem _item;
	String _lastElementName = "";
	boolean bFoundChannel = false;
	/**
	 * Field selectors stored in currentstate; 0 means the text belongs to no field.
	 */
	final int RSS_TITLE = 1;
	final int RSS_LINK = 2;
	final int RSS_DESCRIPTION = 3;
	final int RSS_CATEGORY = 4;
	final int RSS_PUBDATE = 5;
	int currentstate = 0;
	int depth = 0;
	String _text = "";

	RSSHandler() { }

	/**
	 * The parser may split an element's text into chunks (at entities, say), so each field gets all
	 * of its element's text read so far. Text outside a field's element is ignored.
	 */
	public void characters(char[] ch, int start, int length) {
		String theString = new String(ch, start, length);
		_text += theString;

		switch (currentstate) {
		case RSS_TITLE:
			_item.setTitle(_text);
			break;
		case RSS_LINK:
			_item.setLink(_text);
			break;
		case RSS_DESCRIPTION:
			// the description may arrive in several chunks
			if (_item.getDescription() == null)
				_item.setDescription(theString);
			else
				_item.setDescription(_item.getDescription() + theString);
			break;
		case RSS_CATEGORY:
			_item.setCategory(_text);
			break;
		case RSS_PUBDATE:
			_item.setPubDate(_text);
			break;
		default:
			return;
		}
	} 

	public void endDocument() throws SAXException {}

	public void endElement(String namespaceURI, String localName, String qName) throws SAXException { 
		depth--;
		// Cleared here so that text after a closing tag, such as whitespace between elements, is
		// not written into the field that just ended.
		currentstate = 0;

		if (localName.equals("item"))
			_feed.addItem(_item);
	}

	RSSFeed getFeed() {
		return _feed;
	}

	public void startDocument() throws SAXException {
		_feed = new RSSFeed();
		_item = new RSSItem();
	}

	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		depth++;
		// Reset at every element start so that a field collects only its own element's text.
		_text = "";

		if (localName.equals("channel")) {
			currentstate = 0;
			return;
		}
		
		// Before any item element, the title parsed so far sits in the item created by
		// startDocument. For example, with <channel><title>X</title><image>, the feed title
		// becomes "X".
		if (localName.equals("image"))
			_feed.setTitle(_item.getTitle());

		if (localName.equals("item")) {
			_item = new RSSItem();
			return;
		}
		
		if (localName.equals("title")) {
			currentstate = RSS_TITLE;
			return;
		}
		
		if (localName.equals("encoded")) {
			currentstate = RSS_DESCRIPTION;
			return;
		}
		
		if (localName.equals("link")) {
			currentstate = RSS_LINK;
			return;
		}
		
		if (localName.equals("category")) {
			currentstate = RSS_CATEGORY;
			return;
		}
		
		if (localName.equals("pubDate")) {
			currentstate = RSS_PUBDATE;
			return;
		}
		
		currentstate = 0;
	} // startElement
}
