/*
 * Shows a page in a web view with JavaScript on. The page is either the URL stored in the
 * urlToOpen pref or, when that pref holds the feed marker, a small page built from the stored feed
 * item.
 */
package com.garvenor.android.vlcrstreamer;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * In-app browser. It opens the "urlToOpen" pref; the marker @feed@ shows the news item kept in
 * the prefs feedTitle, feedBody and feedURL instead.
 */
public class web_screen extends Activity {
	static final String FEED_MARKER = "@feed@";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_screen);

		WebView webView = (WebView) findViewById(R.id.webView);
		// A plain WebViewClient makes tapped links load inside this view.
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);

		String szURL = Prefs.getStringPref(this, "urlToOpen", "");
		if (FEED_MARKER.equals(szURL)) {
			String szTitle = Prefs.getStringPref(this, "feedTitle", "");
			String szBody = Prefs.getStringPref(this, "feedBody", "");
			String szLink = Prefs.getStringPref(this, "feedURL", "");
			// The title and the link are HTML-escaped, while the body goes in as HTML. The link is
			// also the base URL, so relative links in the body resolve against it.
			String szHtml = "<html><body><h2>" + TextUtils.htmlEncode(szTitle) + "</h2>"
					+ szBody
					+ "<p><a href=\"" + TextUtils.htmlEncode(szLink) + "\">" + TextUtils.htmlEncode(szLink) + "</a></p>"
					+ "</body></html>";
			webView.loadDataWithBaseURL(szLink, szHtml, "text/html", "utf-8", null);
		} else {
			webView.loadUrl(szURL);
		}
	}
}
