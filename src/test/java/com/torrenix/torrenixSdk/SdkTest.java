/*
 * Exercises the ad and install-tracking SDK apart from the news app. Each test hosts a
 * TorrenixView in a bare Activity and drives it against the local server, whose recorded request
 * lines are the main evidence. Banner tests follow a WebView from the banner into TorrenixActivity
 * and back. Tracking tests check which requests the Torrenix calls send and which flags they leave
 * in the default shared preferences.
 */
package com.torrenix.torrenixSdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.torrenix.tigonews.AppHost;
import com.torrenix.torrenixSdk.ads.CeltraWebViewClient;
import com.torrenix.torrenixSdk.ads.TorrenixActivity;
import com.torrenix.torrenixSdk.ads.TorrenixView;
import com.torrenix.torrenixSdk.cpi.ReferrerHelper;
import com.torrenix.torrenixSdk.cpi.Torrenix;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.function.Predicate;

import server.StandInServer;

import static com.torrenix.tigonews.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SdkTest {

    ActivityController<Activity> hostController;
    Activity host;
    TorrenixView banner;

    @Before
    public void start() throws Exception {
        // Only the server and the held executor are set up here. The news app's activity is never
        // launched.
        AppHost.serve();
        hostController = Robolectric.buildActivity(Activity.class).setup();
        host = hostController.get();
        RelativeLayout layout = new RelativeLayout(host);
        banner = new TorrenixView(host);
        layout.addView(banner);
        host.setContentView(layout);
    }

    static long count(Predicate<String> request) {
        // Tests take a count before an action and wait for it to grow by one, so requests made
        // earlier do not matter.
        return StandInServer.REQUESTS.stream().filter(request).count();
    }

    WebView getWebView() {
        // While the banner holds its WebView, the WebView is the banner's first child. After
        // expandBanner the banner has no children.
        return (WebView) banner.getChildAt(0);
    }

    void showAd(String siteId) throws Exception {
        banner.requestAd("pub1", siteId);
        // The ad request runs on the held queue, so waitFor drives it until the content names the
        // site.
        waitFor(() -> banner.getBannerContent().contains("Anuncio del sitio " + siteId));
    }

    @Test
    public void bannerShowsTheServersAdForTheSite() throws Exception {
        // A wifi-only device with its wifi off has no mobile network info.
        shadowOf((ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        // The wifi-only case comes first so the request below shows how a missing network info is
        // sent.
        showAd("site7");
        String request = StandInServer.REQUESTS.get(StandInServer.REQUESTS.size() - 1);
        // Publisher, site and timeout lead the query in that order.
        assertTrue(request, request.startsWith("/tagcontainer/s2s-sdk-android.php?publisherId=pub1&siteId=site7&timeout=5000"));
        assertTrue(request, request.contains("&format=android") && request.contains("&device_model=") && request.contains("&app_identifier="));
        // With no mobile network info, the connectivity value is sent empty instead of the request
        // failing.
        assertTrue(request, request.contains("&device_connectivity=&"));
        assertTrue(shadowOf(getWebView()).getLastLoadDataWithBaseURL().data.contains("torrenix-ad"));
    }

    @Test
    public void celtraCollapseRefreshesAndMaximizeExpands() throws Exception {
        showAd("celtra");
        CeltraWebViewClient celtra = (CeltraWebViewClient) shadowOf(getWebView()).getWebViewClient();
        // A collapse link from the creative makes the banner ask again for the same site, so the
        // count grows by exactly one.
        long asked = count(r -> r.contains("siteId=celtra"));
        celtra.shouldOverrideUrlLoading(getWebView(), "admarveljavascript:collapse");
        waitFor(() -> count(r -> r.contains("siteId=celtra")) == asked + 1);

        // maximize starts TorrenixActivity with an index that maps back to this banner.
        celtra.shouldOverrideUrlLoading(getWebView(), "admarveljavascript:maximize");
        Intent expand = shadowOf(host).getNextStartedActivity();
        assertEquals(TorrenixActivity.class.getName(), expand.getComponent().getClassName());
        assertEquals(TorrenixView.getAdAtIndex(expand.getIntExtra(TorrenixView.TORRENIX_AD_INDEX, -1)), banner);
    }

    @Test
    public void expandedBannerIsShownFullScreenAndGivenBack() throws Exception {
        showAd("site8");
        WebView web = getWebView();
        banner.expandBanner();
        Intent expand = shadowOf(host).getNextStartedActivity();
        // The banner's own intent is replayed so TorrenixActivity reads the same index.
        ActivityController<TorrenixActivity> expanded = Robolectric.buildActivity(TorrenixActivity.class, expand).setup();
        // The WebView now sits in the expanded activity's window, and the banner is left empty.
        assertSame(expanded.get().getWindow().getDecorView(), web.getRootView());
        assertEquals(0, banner.getChildCount());

        long asked = count(r -> r.contains("siteId=site8"));
        // Destroying the expanded activity hands the WebView back, and the banner then reloads
        // once.
        expanded.pause().stop().destroy();
        assertSame(banner, web.getParent());
        waitFor(() -> count(r -> r.contains("siteId=site8")) == asked + 1);

        // The banner's activity gone, the list of ads holds it no more.
        hostController.pause().stop().destroy();
        assertNull(TorrenixView.getAdAtIndex(expand.getIntExtra(TorrenixView.TORRENIX_AD_INDEX, -1)));
        // Started for a banner that was let go, TorrenixActivity finishes itself in onCreate.
        assertTrue(Robolectric.buildActivity(TorrenixActivity.class, expand).setup().destroy().get().isFinishing());
    }

    @Test
    public void interstitialOpensInTorrenixActivity() throws Exception {
        banner.requestInterstitial("pub1", "site9");
        waitFor(() -> banner.getBannerContent() != null && banner.getBannerContent().contains("site9"));
        // An interstitial starts TorrenixActivity by itself once its content arrives, flagged as
        // interstitial.
        Intent interstitial = shadowOf(host).getNextStartedActivity();
        assertEquals(TorrenixActivity.class.getName(), interstitial.getComponent().getClassName());
        assertTrue(interstitial.getBooleanExtra(TorrenixView.TORRENIX_IS_INTERSTITIAL, false));

        ActivityController<TorrenixActivity> shown = Robolectric.buildActivity(TorrenixActivity.class, interstitial).setup();
        // Closing the interstitial makes the banner ask once more, but now as a banner, so no
        // further activity starts.
        shown.pause().stop().destroy();
        long asked = count(r -> r.contains("siteId=site9"));
        waitFor(() -> count(r -> r.contains("siteId=site9")) == asked + 1);
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void installIsTrackedOnceWithTheReferrersClickId() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host);
        // The referrer's utm_content is what the install request sends as clickId.
        ReferrerHelper.setReferrer("utm_source=google&utm_content=click42");
        long started = System.currentTimeMillis();
        Torrenix.trackApplication(11, host);
        // Waiting on clickTracked means the install request has been answered, after which tracked
        // and firstExecutionTime are checked too.
        waitFor(() -> prefs.getBoolean("com.torrenix.torrenixSdk.clickTracked", false));
        assertTrue(prefs.getBoolean("com.torrenix.torrenixSdk.tracked", false));
        assertTrue("first execution is a timestamp", prefs.getLong("com.torrenix.torrenixSdk.firstExecutionTime", 0) >= started);
        assertEquals(1, count(r -> r.startsWith("/md.cpi.php?appId=11&") && r.contains("&clickId=click42")));

        // A second trackApplication for the same app sends no new click42 request, while
        // sendClickId still sends its own id.
        Torrenix.trackApplication(11, host);
        Torrenix.sendClickId("click43", 11, host);
        waitFor(() -> count(r -> r.contains("clickId=click43")) == 1);
        // Half a second gives any unwanted repeat time to arrive before counting.
        Thread.sleep(500);
        assertEquals(1, count(r -> r.contains("clickId=click42")));

        // Clearing the preferences forgets the install, so the next trackApplication sends click42
        // a second time.
        prefs.edit().clear().commit();
        Torrenix.trackApplication(11, host);
        waitFor(() -> count(r -> r.contains("clickId=click42")) == 2);
        Thread.sleep(500);
        assertFalse("a repeat answered 200 is not marked tracked", prefs.getBoolean("com.torrenix.torrenixSdk.tracked", false));
    }

    @Test
    public void conversionIsSentWithItsData() throws Exception {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("amount", "25");
        data.put("note", "dos & tres");
        // Extra data is appended as name=value pairs with URL encoding: "dos & tres" becomes
        // dos%20%26%20tres.
        Torrenix.trackConversion("purchase", 11, data, host);
        // The map's order is not fixed, so each pair is matched on its own.
        waitFor(() -> count(r -> r.startsWith("/md.cpi.php?tracking=cpi_conversion&appId=11&conversion=purchase&")
                && r.contains("&amount=25") && r.contains("&note=dos%20%26%20tres")) == 1);
    }

    @Test
    public void referrerParametersAreRead() {
        // Each getter returns the value of its own key in the referrer string.
        ReferrerHelper.setReferrer("utm_source=google&utm_medium=cpc&utm_term=news&utm_content=c1&utm_campaign=launch&torrenix_clickid=t9");
        assertEquals("google", ReferrerHelper.getSource());
        assertEquals("cpc", ReferrerHelper.getMedium());
        assertEquals("news", ReferrerHelper.getTerm());
        assertEquals("c1", ReferrerHelper.getContent());
        assertEquals("launch", ReferrerHelper.getCampaign());
        assertEquals("t9", ReferrerHelper.getTorrenixClickId());
        ReferrerHelper.setReferrer("utm_source=google");
        // A key missing from the referrer reads as an empty string, not null.
        assertEquals("", ReferrerHelper.getCampaign());
    }
}
