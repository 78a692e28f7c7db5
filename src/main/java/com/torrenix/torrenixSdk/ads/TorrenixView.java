/*
 * Ad view that wraps one transparent, JavaScript-enabled WebView, fetches ad markup from
 * SERVER_URL on a background task and renders it inside a fixed HTML/CSS shell. Each constructed
 * view appends itself to the static ads list and keeps its position as adIndex. That index goes in
 * the Intent that starts TorrenixActivity, and getWebViewForIndex and setWebViewForIndex lend the
 * WebView out and take it back by index. requestAd or requestInterstitial must run first to set
 * partnerId and bannerId, which refreshAd reuses. Fetched content goes to loadWebView for banners,
 * or to showInterstitial, which also launches the activity.
 */
package com.torrenix.torrenixSdk.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class TorrenixView extends RelativeLayout {

    public static final String TAG = "TorrenixSDK";
    /**
     * Extra keys under which adIndex and the interstitial flag go into the Intent that starts
     * TorrenixActivity.
     */
    public static final String TORRENIX_AD_INDEX = "TorrenixViewIndex";
    public static final String TORRENIX_IS_INTERSTITIAL = "TorrenixInterstitial";

    public static final String SERVER_URL = "https://server.example/tagcontainer/s2s-sdk-android.php";

    protected String partnerId;
    protected String bannerId;

    /**
     * Set by requestInterstitial and never cleared, so later refreshAd results on the same view
     * also go to showInterstitial.
     */
    protected boolean isInterstitial;

    protected Context context;
    protected WebView webView;
    protected AdUtils adUtils;
    protected int adIndex;

    /**
     * Grows by one per constructed view and never shrinks, so an index keeps pointing at the same
     * slot for the life of the process.
     */
    protected static ArrayList<TorrenixView> ads = new ArrayList<TorrenixView>();
    /**
     * Full HTML document last passed to the WebView, readable by index through
     * getBannerContentForIndex.
     */
    protected String bannerContent;

    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    // Out of a window, the view is let go from ads; its index keeps its place for when it comes back.
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ads.set(adIndex, this);
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ads.set(adIndex, null);
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    public void setBannerId(String bannerId) {
        this.bannerId = bannerId;
    }

    public String getBannerContent() {
        return this.bannerContent;
    }

    /**
     * Reads through the static registry, so no reference to the view is needed; a detached view's
     * slot holds null.
     */
    public static String getBannerContentForIndex (int index) {
    	TorrenixView view = ads.get(index);
    	return view.getBannerContent();
    }
    
    public static TorrenixView getAdAtIndex (int index) {
    	return ads.get(index);
    }
    
    /**
     * Removes the WebView from this layout so it can be added to another parent, since a View has
     * only one parent. The webView field still points at it until setWebViewForIndex replaces it.
     */
    public static WebView getWebViewForIndex (int index) {
    	TorrenixView view = ads.get(index);
        WebView web = view.webView;
        view.removeView(view.webView);
        return web;
    }
    
    /**
     * Installs a WebView back into the view at index, blanks it with the empty shell, then
     * requests a new ad. Whatever the WebView showed elsewhere is then replaced by a fresh fetch.
     */
    public static void setWebViewForIndex (int index, WebView web) {
       TorrenixView view = ads.get(index);
       view.webView = web;
       view.webView.setVisibility(View.INVISIBLE);
       RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
       view.addView(web, lay);
       view.loadWebView("");
       view.refreshAd();
    }
    
    /**
     * The WebView must exist before loadWebView("") touches it. adIndex = size - 1 is the slot
     * just appended, so the third view built gets index 2.
     */
    @SuppressLint("SetJavaScriptEnabled") 
    public TorrenixView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        webView = new WebView(context);
        webView.setBackgroundColor(Color.parseColor("#00000000"));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setVisibility(View.INVISIBLE);

        adUtils = AdUtils.getInstance(context);
        // Loading the empty shell makes the view and its WebView visible before any ad arrives,
        // because "" never contains the marker loadWebView checks for.
        loadWebView("");

        ads.add(this);
        adIndex = ads.size() - 1;
        Log.i(TAG, "Banner index is "+ adIndex);

        RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        addView(webView, lay);

    }

    /**
     * Same setup as the attribute constructor, for views created in code.
     */
    public TorrenixView(Context c) {
        super(c);

        this.context = c;

        webView = new WebView(c);
        webView.setBackgroundColor(Color.parseColor("#00000000"));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setVisibility(View.INVISIBLE);

        adUtils = AdUtils.getInstance(c);
        loadWebView("");

        ads.add(this);
        adIndex = ads.size() - 1;
        Log.i(TAG, "Banner index is "+ adIndex);

        RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        addView(webView, lay);

    }

    public static TorrenixView getTorrenixViewAtIndex(int adIndex) {
        return ads.get(adIndex);
    }

    /**
     * Inner, non-static task, so it can reach adUtils, isInterstitial and the loading methods of
     * its view. The request runs in doInBackground, and onPostExecute applies the result on the
     * main thread.
     */
    public class RequestAsyncTask extends AsyncTask<Void, Void, String> {

        protected String url;

        public RequestAsyncTask(String url) {
            this.url = url;
        }

        @Override
        protected String doInBackground(Void... params) {
            return adUtils.doRequest(this.url, "GET");
        }

        @Override
        protected void onPostExecute(String content) {
            // A null result from any request failure leaves the current content untouched.
            if (content != null) {

                if (isInterstitial) {
                    showInterstitial(content);
                } else {
                    loadWebView(content);
                }
            }
        }
    }

    public void requestAd (String partnerId, String bannerId) {

        setPartnerId(partnerId);
        setBannerId(bannerId);

        // Ids are concatenated into the query without URL encoding.
        String params = "?publisherId="+partnerId+"&siteId="+bannerId+adUtils.getCommonParams();
        Log.i(TAG, params);

        String url = SERVER_URL+params;
        Log.i(TAG, url);
        new RequestAsyncTask(url).execute();
    }

    public void requestInterstitial (String partnerId, String bannerId) {
        // Set before the task starts so onPostExecute routes the result to showInterstitial.
        isInterstitial = true;
        setPartnerId(partnerId);
        setBannerId(bannerId);

        String params = "?publisherId="+partnerId+"&siteId="+bannerId+adUtils.getCommonParams();

        String url = SERVER_URL+params;
        new RequestAsyncTask(url).execute();
    }

    /**
     * Loads the content into this view's own WebView and switches it to InterstitialWebViewClient.
     * It then starts TorrenixActivity with this view's index and the interstitial flag.
     */
    protected void showInterstitial(String content) {
        String css = "* { -webkit-touch-callout: none; "+
                "-webkit-user-select: none; "+
                "-webkit-tap-highlight-color: rgba(0,0,0,0); }"+
                "body { text-align:center;margin:0px;padding:0px;background-color:transparent }"+
                "#torrenix-banner-container { position:absolute; width:100%; top:0px; background-color:transparent; text-align:center }";
        bannerContent = "<html><head><style tyle'text/css'>"+css+"</style></head><body><div id='torrenix-banner-container'>"+content+"</div></body></html>";

        webView.setVisibility(View.INVISIBLE);
        webView.loadDataWithBaseURL(null, bannerContent, "text/html", "utf-8",null);

        Log.d(TAG, "Config webview for interstitial...");
        webView.setWebViewClient(new InterstitialWebViewClient(this));

        Log.i(TAG, "Starting TorrenixActivity");
   
        Intent activityIntent = new Intent(this.context, TorrenixActivity.class);
        activityIntent.putExtra(TORRENIX_AD_INDEX, adIndex);
        activityIntent.putExtra(TORRENIX_IS_INTERSTITIAL, true);
        this.context.startActivity(activityIntent);
    }

    /**
     * Repeats the last request with the stored ids and a new cache buster. Before any requestAd or
     * requestInterstitial both ids are null and appear as the text "null" in the URL.
     */
    public void refreshAd() {

        String params = "?publisherId="+partnerId+"&siteId="+bannerId+adUtils.getCommonParams();

        String url = SERVER_URL+params;
        new RequestAsyncTask(url).execute();

    }

    /**
     * Wraps content in a shell whose container div sits absolutely at the top and is centered, and
     * loads it with a null base URL. It also resets this view to full width and wrapped height,
     * brings it to the front and makes it visible.
     */
    @SuppressLint("SetJavaScriptEnabled") 
    protected void loadWebView(String content) {

        String css = "* { -webkit-touch-callout: none; "+
                "-webkit-user-select: none; "+
                "-webkit-tap-highlight-color: rgba(0,0,0,0); }"+
                "body { text-align:center;margin:0px;padding:0px;background-color:transparent }"+
                "#torrenix-banner-container { position:absolute; width:100%; top:0px; background-color:transparent; text-align:center }";
        bannerContent = "<html><head><style type='text/css'>"+css+"</style></head><body><div id='torrenix-banner-container' style='text-align:center'>"+content+"</div></body></html>";

        // Hidden before loading so the previous ad is not shown while the new markup loads; the
        // branch at the end decides when it shows again.
        webView.setVisibility(View.INVISIBLE);
        webView.loadDataWithBaseURL(null, bannerContent, "text/html", "utf-8",null);

        invalidate();
        RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Replacing the layout params here overrides any size the host layout gave this view.
        setLayoutParams(lay);
        bringToFront();
        requestLayout();

        setVisibility(View.VISIBLE);

        Log.d(TAG, bannerContent);
        
        // A plain substring test, so the marker anywhere in the markup selects
        // CeltraWebViewClient, which reveals the WebView only when the page finishes. Any other
        // content is shown at once.
        if (content.indexOf("celtra-ad") != -1) {
            Log.d(TAG, "Config webview for celtra...");
            webView.setWebViewClient(new CeltraWebViewClient(this));
        } else {

            // Clearing the client also drops one left from an earlier ad, including the
            // interstitial client.
            webView.setWebViewClient(null);
            webView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unlike showInterstitial, the Intent carries only the index and no interstitial flag.
     */
    public void expandBanner() {
        Log.i(TAG, "Starting TorrenixActivity");
        Intent activityIntent = new Intent(context, TorrenixActivity.class);
        activityIntent.putExtra(TORRENIX_AD_INDEX, adIndex);
        context.startActivity(activityIntent);
    }
	
}
