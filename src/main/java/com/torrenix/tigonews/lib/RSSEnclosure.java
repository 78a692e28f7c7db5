/*
 * Holds the URL from an enclosure element's url attribute, set once at construction.
 */
package com.torrenix.tigonews.lib;

import android.net.Uri;

/**
 * The media file attached to an RSS item, such as its image.
 */
public class RSSEnclosure {
    protected final Uri url;

    public RSSEnclosure(Uri url) {
        this.url = url;
    }

    public Uri getUrl() {
        return url;
    }
}
