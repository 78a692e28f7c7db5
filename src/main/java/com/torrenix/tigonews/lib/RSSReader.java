/*
 * Turns a feed URL into an RSSFeed in two steps. load opens the HTTP connection and checks the
 * status. parse then walks the XML as pull events and copies each item's child elements into a
 * fresh RSSItem. The reader has no fields, so nothing carries over between calls.
 */
package com.torrenix.tigonews.lib;

import android.net.Uri;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Fetches an RSS 2.0 feed over HTTP and parses its items. A failed fetch, a status other than
 * 200, malformed XML or a pubDate that is not RFC 822 is thrown to the caller.
 */
public class RSSReader {

    public RSSFeed load(String url) throws IOException, XmlPullParserException, ParseException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int status = connection.getResponseCode();
            // Any status but 200 stops here, before the body is parsed. An unknown feed URL
            // therefore reaches the caller as IOException.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " for " + url);
            }
            return parse(connection.getInputStream());
        } finally {
            // Runs after parse has consumed the whole stream, and also when the status check
            // throws, so the connection is released on every path.
            connection.disconnect();
        }
    }

    protected RSSFeed parse(InputStream in) throws IOException, XmlPullParserException, ParseException {
        // Locale.US makes day and month names parse in English whatever the device locale. A new
        // formatter is made on each call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the parser take the encoding from the XML declaration.
        parser.setInput(in, null);

        RSSFeed feed = new RSSFeed();
        RSSItem item = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("item")) {
                item = new RSSItem();
                feed.items.add(item);
            } else if (item == null) {
                // Elements before the first item, such as the channel's own title, are skipped so
                // they never land in an item.
                continue;
            } else if (name.equals("title")) {
                // nextText returns the element's text and leaves the parser on its end tag, which
                // the loop's next() then passes.
                item.title = parser.nextText().trim();
            } else if (name.equals("description")) {
                item.description = parser.nextText().trim();
            } else if (name.equals("link")) {
                item.link = Uri.parse(parser.nextText().trim());
            } else if (name.equals("pubDate")) {
                // A date that does not match the pattern throws ParseException, and the whole load
                // fails with it.
                item.pubDate = rfc822.parse(parser.nextText().trim());
            } else if (name.equals("enclosure")) {
                item.enclosure = new RSSEnclosure(Uri.parse(parser.getAttributeValue(null, "url")));
            }
        }
        return feed;
    }
}
