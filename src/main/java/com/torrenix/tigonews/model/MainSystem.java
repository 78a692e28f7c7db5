/*
 * Central model object that downloads one of nine RSS feeds by index and turns its items into
 * Article objects, and also names the feed sections, keeps one globally selected article, picks
 * the better last known device location and formats dates. Callers reach it through the lazily
 * created static instance. The selected article is static state shared by all callers. The reader
 * field is replaced on every feed fetch.
 */
package com.torrenix.tigonews.model;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.torrenix.tigonews.lib.RSSFeed;
import com.torrenix.tigonews.lib.RSSItem;
import com.torrenix.tigonews.lib.RSSReader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MainSystem {
    protected static MainSystem instance = null;
    /**
     * Static, so it is shared even by objects not obtained through getInstance.
     */
    protected static Article selected = null;

    protected RSSReader reader;

   /**
    * Position in this array is the index used by getArticlesFromFeedAtIndex and matches the labels
    * in getFeedName.
    */
   protected String[] feeds ={
                "http://www.publimetro.co/rss.xml?c=1323957708-9",
                "http://www.publimetro.co/rss.xml?c=1322572005-5",
                "http://www.publimetro.co/rss.xml?c=1391241638-0",
                "http://www.publimetro.co/rss.xml?c=1322572005-10",
                "http://www.publimetro.co/rss.xml?c=1322572005-6",
                "http://www.publimetro.co/rss.xml?c=1322572005-7",
                "http://www.publimetro.co/rss.xml?c=1323957708-11",
                "http://www.publimetro.co/rss.xml?c=1323957708-18",
                "http://www.publimetro.co/rss.xml?c=1377068421-1"};

    /**
     * Labels follow the order of feeds, so index 4 gives "Deportes"; any index outside 0 to 8
     * returns the empty string.
     */
    public static String getFeedName(int index){
        String name  = "";
        switch (index){
            case 0:
                name = "Tecnologia";
                break;
            case 1:
                name = "Actualidad";
                break;
            case 2:
                name = "Politica";
                break;
            case 3:
                name = "Opinion";
                break;
            case 4:
                name = "Deportes";
                break;
            case 5:
                name = "Mundo";
                break;
            case 6:
                name = "Entreteminiento";
                break;
            case 7:
                name = "Vida 2.0";
                break;
            case 8:
                name = "Mujeres";
                break;
        }
        return name;
    }

    /**
     * Creates the object on the first call and returns that same object on every later call.
     */
    public static MainSystem getInstance(){
        if(instance == null){
            instance = new MainSystem();
        }
        return instance;
    }

    /**
     * A new formatter is built on each call from the given pattern, using the default locale.
     */
    public static String getFormatedPubDate(Date pubDate, String format){
        return new SimpleDateFormat(format).format(pubDate);
    }

    public static Article getSelected() {
        return selected;
    }

    public static void setSelected(Article article) {
        selected = article;
    }

    /**
     * Only reads cached fixes from the GPS and network providers without requesting fresh ones, so
     * the result is null when neither has a fix.
     */
    public Location getBestLocation(Context ctx){
        LocationManager locM = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        Location GPSLocation =
                locM.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location NetLocation =
                locM.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        // An absent fix keeps time 0, but that value is only compared when both fixes exist.
        long GPSLocationTime = 0;
        if (null != GPSLocation) {
            GPSLocationTime = GPSLocation.getTime(); }

        long NetLocationTime = 0;

        if (null != NetLocation) {
            NetLocationTime = NetLocation.getTime();
        }

        // Prefer the GPS fix when it is the only one or the more recent one
        if (null != GPSLocation) {
            if (null == NetLocation) {
                return GPSLocation;
            }
            else if (0 < GPSLocationTime - NetLocationTime) {
                return GPSLocation;
            }
        }
        return NetLocation;
    }

    /**
     * Any load failure returns null instead of a list, and an index outside the array also ends
     * there because the array access sits inside the try.
     */
    public ArrayList<Article> getArticlesFromFeedAtIndex(int index){
        RSSFeed feed;

        try{
            reader = new RSSReader();
            feed = this.reader.load(feeds[index]);
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }

        List<RSSItem> rssItems = feed.getItems();
        ArrayList<Article> articles = new ArrayList<Article>();

        // Feed 0 gets a blank Article at the head, so its real items start at position 1.
        if(index == 0){
            articles.add(new Article());
        }

        for(RSSItem rssItem: rssItems){
            Article article = new Article();
            article.setTitle(rssItem.getTitle());
            article.setShortDescription(rssItem.getDescription());
            article.setImageUrl(rssItem.getEnclosure().getUrl().toString());
            article.setPubDate(rssItem.getPubDate());
            article.setLink(rssItem.getLink().toString());
            articles.add(article);
        }
        return articles;
    }
}
