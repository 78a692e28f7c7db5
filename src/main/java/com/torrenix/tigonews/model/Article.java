/*
 * Plain mutable holder for one article in the list. Unlike RSSItem, it keeps the link and image as
 * strings and the description under shortDescription. Every field is null until its setter runs.
 */
package com.torrenix.tigonews.model;

import java.util.Date;

/**
 * One news item of a feed, as MainSystem builds it from an RSSItem.
 */
public class Article {
    protected String title;
    protected String shortDescription;
    protected String imageUrl;
    protected Date pubDate;
    protected String link;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public Date getPubDate() {
        return pubDate;
    }

    public void setPubDate(Date pubDate) {
        this.pubDate = pubDate;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
