/*
 * Tests cover the news screen, the RSS parser and the two-page setup dialog. setUp writes the RSS
 * text as feed.xml into the folder named by the web.keys property and starts a local HTTPS host on
 * port 443 with that folder's key store. The news test runs the daily check through remote_main,
 * opens news_main, marks an item read, then stops the host to show stored items survive a failed
 * refresh. The setup tests drive main's setup fragments, and the host records the sign-up requests
 * it receives in signUps.
 */
package com.garvenor.android.vlcrstreamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.xml.sax.InputSource;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import web.WebHost;

/** News and the setup dialog, with the outside hosts played by the web-host stand-in. */
@RunWith(AppTestRunner.class)
public class NewsAndSetupTest {
    /**
     * Two items; the first title and link carry &amp; entities and the bodies sit in CDATA inside
     * content:encoded, so the parser must join text pieces and honour the content namespace.
     */
    static final String RSS = "<?xml version=\"1.0\"?>\n"
            + "<rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\"><channel>"
            + "<title>Streamer news</title><image><url>x</url></image>"
            + "<item><title>Subtitles &amp; audio tracks</title>\n  <link>https://blog.example/?p=88&amp;lang=en</link>\n  <category>Releases</category>"
            + "<pubDate>Wed, 16 Dec 2026 10:00:00 +0000</pubDate><content:encoded><![CDATA[<p>Faster <b>streams</b>.</p>]]></content:encoded></item>"
            + "<item><title>Tips</title><link>https://blog.example/tips</link><category>Help</category>"
            + "<pubDate>Mon, 14 Dec 2026 09:30:00 +0000</pubDate><content:encoded><![CDATA[<p>Use Wi-Fi.</p>]]></content:encoded></item>"
            + "</channel></rss>";
    private WebHost host;

    @Before
    public void setUp() throws Exception {
        Device.connectWifi();
        // The web.keys property must be set; new File(null) throws a NullPointerException.
        File keys = new File(System.getProperty("web.keys"));
        File rss = new File(keys, "feed.xml");
        Files.writeString(rss.toPath(), RSS);
        host = WebHost.start(new File(keys, "host.p12"), rss, 443);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Each row with a title view gives "title|titleRead": an unread item fills title and a read
     * one fills titleRead, e.g. "|Subtitles & audio tracks" after opening; rows without a title
     * view are skipped.
     */
    private static List<String> news(news_main screen) {
        ListView list = Device.list(screen, R.id.NewsList);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView title = row.findViewById(R.id.title);
            if (title != null) rows.add(title.getText() + "|" + ((TextView) row.findViewById(R.id.titleRead)).getText());
        }
        return rows;
    }

    @Test
    public void newsAreReadFromTheFeedListedAndMarkedReadWhenOpened() throws Exception {
        Device.provideBackgroundService();
        remote_main.RemoteMainInitValues(Device.launchMain(), "Desk", "127.0.0.1:54999", new java.util.HashMap<>());
        // A stored newsLastTimeChecked2 above zero shows the daily check has run.
        Device.waitFor("the daily news check", () -> Prefs.getLongPref(remote_main.remoteMainContext, "newsLastTimeChecked2", 0) > 0);
        remote_main remote = Robolectric.buildActivity(remote_main.class).setup().get();
        // The exclamation icon marks unread news on the remote screen.
        assertEquals(View.VISIBLE, remote.findViewById(R.id.imgExclamation).getVisibility());

        remote.findViewById(R.id.btnNews).performClick();
        news_main screen = Device.startedActivity(remote, news_main.class);
        Device.waitFor("the news listed", () -> news(screen).equals(List.of("Subtitles & audio tracks|", "Tips|")));

        ListView list = Device.list(screen, R.id.NewsList);
        // Position 1 opens the first news item, which the next assert shows moving to its read
        // form.
        list.performItemClick(null, 1, 1);
        assertEquals(List.of("|Subtitles & audio tracks", "Tips|"), news(screen));
        Intent web = shadowOf(screen).getNextStartedActivity();
        assertEquals(web_screen.class.getName(), web.getComponent().getClassName());
        // Opening the item stores the urlToOpen marker together with the item's HTML body and
        // decoded link.
        assertEquals("@feed@", Prefs.getStringPref(screen, "urlToOpen", ""));
        assertEquals("<p>Faster <b>streams</b>.</p>", Prefs.getStringPref(screen, "feedBody", ""));
        assertEquals("https://blog.example/?p=88&lang=en", Prefs.getStringPref(screen, "feedURL", ""));

        // A new remote_main after the item is read; HaveNewNews is then false.
        Robolectric.buildActivity(remote_main.class).setup();
        assertTrue(!main.HaveNewNews(screen));

        host.stop(); // a refresh that gets no feed keeps the stored news
        Device.pullToRefresh(screen, R.id.NewsList);
        String updating = screen.getString(R.string.updating_feeds);
        // The refresh is done once no row starts with the updating text.
        Device.waitFor("the refresh", () -> news(screen).stream().noneMatch(row -> row.startsWith(updating)));
        assertEquals(List.of("|Subtitles & audio tracks", "Tips|"), news(screen));
    }

    @Test
    public void rssHandlerReadsTheWholeTextOfEachElementWithEncodedContentCategoriesAndDates() throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Namespace awareness lets the handler match content:encoded by its namespace.
        factory.setNamespaceAware(true);
        RSSHandler handler = new RSSHandler();
        org.xml.sax.XMLReader reader = factory.newSAXParser().getXMLReader();
        reader.setContentHandler(handler);
        reader.parse(new InputSource(new StringReader(RSS)));

        RSSFeed feed = handler.getFeed();
        assertEquals(2, feed.getItemCount());
        assertEquals("Streamer news", feed.getTitle());
        RSSItem first = feed.getItem(0);
        assertEquals("Subtitles & audio tracks", first.getTitle());
        assertEquals("https://blog.example/?p=88&lang=en", first.getLink());
        assertEquals("Releases", first.getCategory());
        assertEquals("Wed, 16 Dec 2026 10:00:00 +0000", first.getPubDate());
        // The description comes from the CDATA body with its markup kept.
        assertEquals("<p>Faster <b>streams</b>.</p>", first.getDescription());
        assertEquals("Help", feed.getItem(1).getCategory());
    }

    private DialogFragment setupDialog(main activity) {
        // The fragment appears after launch, so it is polled for by tag.
        Device.waitFor("the setup dialog", () -> activity.getFragmentManager().findFragmentByTag("SetupInstructionsFragment") != null);
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag("SetupInstructionsFragment");
    }

    @Test
    public void setupSkipClosesAndIsNotShownAgain() {
        Device.provideBackgroundService();
        main activity = Device.launchMain();
        DialogFragment first = setupDialog(activity);
        // Skip stores skipFirstPage, so a second launch with a freshly provided service shows no
        // dialog.
        first.getDialog().findViewById(R.id.btnSkip).performClick();
        assertTrue(Prefs.getBooleanPref(activity, "skipFirstPage", false));

        Device.provideBackgroundService();
        main again = Device.launchMain();
        assertNull(again.getFragmentManager().findFragmentByTag("SetupInstructionsFragment"));
    }

    /**
     * Types the address, taps Send and returns the latest alert as "title: message".
     */
    private String send(SetupInstructionsFragmentPage2 page, String email) {
        ((EditText) page.getDialog().findViewById(R.id.EditEmail)).setText(email);
        page.getDialog().findViewById(R.id.btnSend).performClick();
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(alert).getTitle() + ": " + shadowOf(alert).getMessage();
    }

    @Test
    public void setupPageTwoRefusesBadAddressesAndSendsTheSignUp() {
        Device.provideBackgroundService();
        main activity = Device.launchMain();
        setupDialog(activity).getDialog().findViewById(R.id.btnSend).performClick();
        Device.waitFor("page 2", () -> activity.getFragmentManager().findFragmentByTag("SetupInstructionsFragmentPage2") != null);
        SetupInstructionsFragmentPage2 page = (SetupInstructionsFragmentPage2) activity.getFragmentManager().findFragmentByTag("SetupInstructionsFragmentPage2");

        String check = activity.getString(R.string.please_check_email) + ": ";
        // An empty address, a short one, one without "@" and one with "+" each get their own
        // warning, and none reaches the host.
        assertEquals(check + activity.getString(R.string.it_looks_like1), send(page, ""));
        assertEquals(check + activity.getString(R.string.it_doesnt), send(page, "a@b.c"));
        assertEquals(check + activity.getString(R.string.it_doesnt), send(page, "someone.example.org"));
        assertEquals(check + activity.getString(R.string.annoyingly), send(page, "me+tv@example.org"));
        assertTrue(host.signUps.isEmpty());

        ((EditText) page.getDialog().findViewById(R.id.EditEmail)).setText("me@example.org");
        page.getDialog().findViewById(R.id.btnSend).performClick();
        String sent = activity.getString(R.string.request_sent) + ": " + activity.getString(R.string.setup_details);
        Device.waitFor("the answer", () -> sent.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()
                + ": " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertEquals(1, host.signUps.size());
        // The request carries a udid and the address URL-encoded ("@" as %40), with subscribe=0.
        assertTrue(host.signUps.get(0), host.signUps.get(0).startsWith("/setup_request/create?application=vlcstream-android-free&udid=")
                && host.signUps.get(0).endsWith("&email=me%40example.org&subscribe=0"));

        // With the host stopped, the same send ends in the request_error dialog.
        host.stop();
        page.getDialog().findViewById(R.id.btnSend).performClick();
        String failed = activity.getString(R.string.request_error) + ": " + activity.getString(R.string.setup_details_not_sent);
        Device.waitFor("the failure", () -> failed.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()
                + ": " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }
}
