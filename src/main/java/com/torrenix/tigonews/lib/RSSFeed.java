/*
 * Collects items in the order RSSReader meets them. The getter returns the list itself, not a
 * copy.
 */
package com.torrenix.tigonews.lib;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of one RSS 2.0 channel, in feed order.
 */
public class RSSFeed {
    protected final List<RSSItem> items = new ArrayList<RSSItem>();

    public List<RSSItem> getItems() {
        return items;
    }
}
