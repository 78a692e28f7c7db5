/*
 * Carries one parsed item. RSSReader writes the protected fields directly from the same package,
 * so there are no setters, and any field whose element is absent stays null.
 */
package com.torrenix.tigonews.lib;

import android.net.Uri;

import java.util.Date;

/**
 * One item of an RSS 2.0 channel. RSSReader fills it.
 */
public class RSSItem {
    protected String title;
    protected String description;
    protected Uri link;
    protected Date pubDate;
    protected RSSEnclosure enclosure;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public Uri getLink() {
        return link;
    }

    public Date getPubDate() {
        return pubDate;
    }

    public RSSEnclosure getEnclosure() {
        return enclosure;
    }
}
