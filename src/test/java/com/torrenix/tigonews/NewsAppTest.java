/*
 * Drives the news app end to end in Robolectric against the local feed server. Each test starts
 * from the launched home screen with its feed bound, then checks the header, section menu, article
 * list, viewer, sharing, row images or location-targeted ads. Outcomes are read from views,
 * started intents, dialogs, and the log lines of the ad view and analytics. Background work runs
 * only in waitFor or AppHost.background.runAll, so tests that leave an activity early can check
 * that late results are dropped.
 */
package com.torrenix.tigonews;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;

import com.torrenix.tigonews.model.Article;
import com.torrenix.tigonews.model.MainSystem;
import com.torrenix.tigonews.lib.RSSReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import static com.torrenix.tigonews.AppHost.text;
import static com.torrenix.tigonews.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewsAppTest {

    /**
     * Recreated for every test by start, which leaves the home list loaded.
     */
    MainActivity main;

    @Before
    public void start() throws Exception {
        // Cleared first so lastLog sees only entries written during this test.
        ShadowLog.clear();
        main = (MainActivity) AppHost.launch();
        // A non-null adapter means the home feed has been fetched and bound before the test body
        // runs.
        waitFor(() -> main.adapter != null);
    }

    static String lastLog(String tag) {
        // Returns the newest message for the tag. With no entry, get(-1) throws and the test
        // fails.
        return ShadowLog.getLogsForTag(tag).get(ShadowLog.getLogsForTag(tag).size() - 1).msg;
    }

    View row(int position) {
        // No convert view is passed, so every call builds a fresh row from the adapter's current
        // state.
        return main.lstArticles.getAdapter().getView(position, null, main.lstArticles);
    }

    @Test
    public void homeShowsDatesAdAndHomeFeedBehindProgress() {
        // Both header dates use the default locale and are upper-cased. The left one joins day,
        // month and year with " - ", and the right one puts "DIA " before the weekday name.
        assertEquals(new SimpleDateFormat("dd - MMM - yyyy").format(new Date()).toUpperCase(), text(main, R.id.lblLeftDate));
        assertEquals("DIA " + new SimpleDateFormat("EEEE").format(new Date()).toUpperCase(), text(main, R.id.lblRightDate));
        assertTrue(lastLog("AdMarvelView").contains("siteId=91200"));
        // The progress dialog is still the latest dialog and was dismissed once the feed arrived,
        // so it exists but no longer shows.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Cargando...", shadowOf(progress).getMessage().toString());
        assertFalse(progress.isShowing());

        // Seven positions: the photo strip at 0 and six rows after it.
        assertEquals(7, main.lstArticles.getAdapter().getCount());
        View strip = row(0);
        assertEquals("Llega la nueva generación de teléfonos", ((Article) strip.findViewById(R.id.imgPhoto4).getTag()).getTitle());
        assertEquals("Nuevo satélite colombiano entra en órbita", text(row(1), R.id.lblTitle));
        assertEquals("El país lanza su segundo satélite de observación.", text(row(1), R.id.lblDescription));
        assertEquals("Publicado: 10/11/2014", text(row(1), R.id.lblPubDate));

        // Left while the feed loads: the dialog goes with the activity and the late feed is dropped.
        ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class).setup();
        // The activity dies before any held background work runs, so its feed task is still queued
        // at destroy.
        left.pause().stop().destroy();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The queued load now finishes after its activity is gone, and the null adapter below
        // shows the result was never bound.
        AppHost.background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(left.get().adapter);
    }

    @Test
    public void failedFeedAlertsAndKeepsTheList() throws Exception {
        ListAdapter shown = main.lstArticles.getAdapter();
        // The inner task class needs its activity instance, hence main.new. Loading section 9
        // fails here.
        main.new ArticleListAsyncTask(9).execute();
        // ProgressDialog is itself an AlertDialog, so the wait looks for "not a ProgressDialog" to
        // catch the error alert replacing it.
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertEquals("Ocurrio un error al obtener las noticias!", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // The same adapter object is still set, so a failed load leaves the shown list as it was.
        assertSame(shown, main.lstArticles.getAdapter());
    }

    @Test(expected = java.io.IOException.class)
    public void unknownFeedFailsToLoad() throws Exception {
        // load must end in IOException for this feed, whether from the status check or the
        // connection itself.
        new RSSReader().load("http://www.publimetro.co/rss.xml?c=unknown");
    }

    @Test
    public void menuSlidesInAndOut() {
        RelativeLayout.LayoutParams menu = (RelativeLayout.LayoutParams) main.sclMenu.getLayoutParams();
        // The closed margin is read rather than assumed. Opening must shift it right by the menu's
        // own width: a closed margin of -200 with width 200 opens to 0.
        int closed = menu.leftMargin;
        main.findViewById(R.id.btnMenu).performClick();
        // The check expects the slide to be over within 600 ms of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(closed + menu.width, ((RelativeLayout.LayoutParams) main.sclMenu.getLayoutParams()).leftMargin);
        main.findViewById(R.id.btnMenu).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(closed, ((RelativeLayout.LayoutParams) main.sclMenu.getLayoutParams()).leftMargin);
    }

    @Test
    public void pickingASectionShowsItsFeedIconAdAndEvent() throws Exception {
        // Menu entries are found by their tag, the section index as a string. Tag "3" is the
        // opinion section.
        View opinion = ((LinearLayout) main.findViewById(R.id.layMenu)).findViewWithTag("3");
        opinion.performClick();
        // atHome turns false once the section's list is bound, which marks the section feed as
        // loaded.
        waitFor(() -> !main.adapter.atHome);
        assertEquals("OPINION", text(main, R.id.lblTitle));
        // The picked entry takes the active background, and for section 3 the header icon is
        // ico_top_3.
        assertEquals(R.drawable.menu_active, shadowOf(opinion.getBackground()).getCreatedFromResId());
        assertEquals(View.VISIBLE, main.sectionImage.getVisibility());
        assertEquals(R.drawable.ico_top_3, shadowOf(main.sectionImage.getDrawable()).getCreatedFromResId());
        assertTrue(lastLog("AdMarvelView").contains("siteId=91203"));
        String event = lastLog("GoogleAnalytics");
        // The logged event is passed as the failure message, so a failed check shows what was
        // logged.
        assertTrue(event, event.contains("action=Navigate") && event.contains("label=Opinion"));
        View first = row(0);
        assertEquals("La ciudad que queremos", text(first, R.id.lblTitle));
        // Away from home, position 0 is an ordinary row with one imgPhoto, not the strip.
        assertTrue(first.findViewById(R.id.imgPhoto) instanceof ImageView);

        ((LinearLayout) main.findViewById(R.id.layMenu)).findViewWithTag("0").performClick();
        // Picking tag "0" hides the section icon at once, with no wait, and the ad goes back to
        // the home site id.
        assertEquals(View.INVISIBLE, main.sectionImage.getVisibility());
        assertTrue(lastLog("AdMarvelView").contains("siteId=91200"));
    }

    @Test
    public void readMoreAndPhotosOpenTheViewer() {
        // Position 2 is the second ordinary row. Read more starts ViewerActivity with the
        // article's link, its title and the current menu index, which is 0 at home.
        row(2).findViewById(R.id.btnReadMore).performClick();
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("http://www.publimetro.co/1323957708-9/articulo-2", viewer.getStringExtra("VIEWER_URL"));
        assertEquals("Bogotá estrena red de fibra óptica", viewer.getStringExtra("VIEWER_TITLE"));
        assertEquals(0, viewer.getIntExtra("VIEWER_ACTIVE_MENU", -1));

        // A strip photo opens the viewer the same way, titled with the article in its tag.
        row(0).findViewById(R.id.imgPhoto5).performClick();
        assertEquals("Universidades abren cursos de programación", shadowOf(main).getNextStartedActivity().getStringExtra("VIEWER_TITLE"));
    }

    @Test
    public void viewerShowsTheArticleWithCookieAdAndEvent() throws Exception {
        String url = "http://www.publimetro.co/1322572005-6/articulo-1";
        Intent intent = new Intent(main, ViewerActivity.class).putExtra("VIEWER_URL", url)
                .putExtra("VIEWER_TITLE", "Colombia gana en eliminatorias").putExtra("VIEWER_ACTIVE_MENU", 4);
        // Set before the viewer starts, so the assertion below shows the viewer replacing it with
        // device=smartphone for the article URL.
        CookieManager.getInstance().setCookie(url, "old=1");
        // Menu index 4 yields site id 91204 in the ad request and the Deportes label in the
        // analytics event.
        ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class, intent).setup().get();
        assertEquals("Colombia gana en eliminatorias", text(viewer, R.id.lblTitle));
        assertTrue(lastLog("AdMarvelView").contains("siteId=91204"));
        String event = lastLog("GoogleAnalytics");
        assertTrue(event, event.contains("action=ViewArticle") && event.contains("label=Deportes"));

        ShadowWebView web = shadowOf(viewer.webView);
        // The page loads after a delay run on the held background queue, so waitFor has to drive
        // it.
        waitFor(() -> web.getLastLoadedUrl() != null);
        assertEquals(url, web.getLastLoadedUrl());
        assertEquals("device=smartphone", CookieManager.getInstance().getCookie(url));
        assertTrue(viewer.webView.getSettings().getJavaScriptEnabled());
        assertTrue(viewer.webView.getSettings().getUserAgentString().contains("iPhone OS 7_1_2"));
        // Returning true after loading the link itself keeps navigation inside this WebView.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(viewer.webView, url + "?page=2"));
        assertEquals(url + "?page=2", web.getLastLoadedUrl());
        // A finished page dismisses the loading dialog.
        web.getWebViewClient().onPageFinished(viewer.webView, url);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        viewer.findViewById(R.id.btnBack).performClick();
        // Back only finishes the viewer, without starting another activity.
        assertTrue(viewer.isFinishing());

        // Back within the one-second wait: the page never loads; back while it loads: the dialog goes.
        ActivityController<ViewerActivity> waiting = Robolectric.buildActivity(ViewerActivity.class, intent).setup();
        waiting.pause().stop().destroy();
        AppHost.background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing was loaded because destroy came before the delayed load ran.
        assertNull(shadowOf(waiting.get().webView).getLastLoadedUrl());
        ActivityController<ViewerActivity> loading = Robolectric.buildActivity(ViewerActivity.class, intent).setup();
        waitFor(() -> shadowOf(loading.get().webView).getLastLoadedUrl() != null);
        loading.pause().stop().destroy();
        // Destroyed after the load began, the viewer has dismissed its loading dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void shareGoesToTheInstalledAppOrAlerts() {
        ResolveInfo twitter = new ResolveInfo();
        twitter.activityInfo = new ActivityInfo();
        twitter.activityInfo.name = "com.twitter.composer.twitterComposer";
        twitter.activityInfo.packageName = "com.twitter.android";
        twitter.activityInfo.applicationInfo = new ApplicationInfo();
        twitter.activityInfo.applicationInfo.packageName = "com.twitter.android";
        // Registers one installed app for a text/plain ACTION_SEND, under the package that
        // btnTwitter looks for.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), twitter);

        row(1).findViewById(R.id.btnTwitter).performClick();
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The share intent names the matched component directly, with the title as subject and the
        // link as text.
        assertEquals(new ComponentName("com.twitter.android", twitter.activityInfo.name), sent.getComponent());
        assertEquals("Nuevo satélite colombiano entra en órbita", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("http://www.publimetro.co/1323957708-9/articulo-1", sent.getStringExtra(Intent.EXTRA_TEXT));

        row(1).findViewById(R.id.btnFacebook).performClick();
        // No app is registered for btnFacebook's package, so nothing starts and an alert explains
        // what must be installed.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("Para poder compartir con esta red,  debes tener instalada la aplicación Facebook",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void rowImagesLoadAndRoundShapeIsFiftyPixels() throws Exception {
        // The strip's first photo arrives through the held background queue, hence the wait.
        ImageView photo = row(0).findViewById(R.id.imgPhoto1);
        waitFor(() -> photo.getDrawable() != null);
        Bitmap image = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        // The served image is 48 pixels wide and has this color at pixel (10, 10).
        assertEquals(48, image.getWidth());
        assertEquals(Color.rgb(0xC6, 0x28, 0x28), image.getPixel(10, 10));

        // For this 48-pixel input the result is 50 by 50, so the shape does not take the input's
        // size.
        Bitmap round = main.adapter.getRoundedShape(image);
        assertEquals(50, round.getWidth());
        assertEquals(50, round.getHeight());

        // A row rebound to another article shows that article's image, not the earlier one arriving late.
        main.adapter.setAtHome(false);
        // With home mode off, positions 1 and 2 are plain rows, each with one imgPhoto.
        View recycled = row(1);
        // Rebinding the same row view to position 2 starts a second image load for the same
        // ImageView.
        main.lstArticles.getAdapter().getView(2, recycled, main.lstArticles);
        ImageView rebound = recycled.findViewById(R.id.imgPhoto);
        AppHost.background.runAll();
        // After the queued loads run, a single main-thread task is delivered. The rebound view
        // stays empty, so a result for the earlier article is not applied.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertNull(rebound.getDrawable());
        waitFor(() -> rebound.getDrawable() != null);
        // The final image differs in color from the strip's first photo, so it belongs to the
        // rebound article.
        assertNotEquals(image.getPixel(10, 10), ((BitmapDrawable) rebound.getDrawable()).getBitmap().getPixel(10, 10));
    }

    @Test
    public void bestLocationIsTheNewerFixAndTargetsTheAd() throws Exception {
        LocationManager locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // With no last-known fix from any provider, the best location is null.
        assertNull(MainSystem.getInstance().getBestLocation(main));
        Location gps = fix(LocationManager.GPS_PROVIDER, 2000);
        Location network = fix(LocationManager.NETWORK_PROVIDER, 1000);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network);
        // GPS at time 2000 beats network at 1000, so the newer fix wins.
        assertEquals(2000, MainSystem.getInstance().getBestLocation(main).getTime());
        network.setTime(2000);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network);
        // At equal times, 2000 and 2000, the network fix is returned, so a tie goes to network.
        assertEquals(LocationManager.NETWORK_PROVIDER, MainSystem.getInstance().getBestLocation(main).getProvider());

        main.showAd();
        // The ad request carries the best fix's latitude and longitude as GEOLOCATION.
        assertTrue(lastLog("AdMarvelView").contains("GEOLOCATION=4.6,-74.08"));
    }

    /**
     * Both fixes share coordinates, so only provider and time tell them apart.
     */
    static Location fix(String provider, long time) {
        Location location = new Location(provider);
        location.setLatitude(4.6);
        location.setLongitude(-74.08);
        location.setTime(time);
        return location;
    }
}
