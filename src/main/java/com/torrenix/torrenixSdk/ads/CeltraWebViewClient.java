/*
 * Watches navigations from a banner's WebView for ad-command URLs. A collapse command fetches a
 * new ad, maximize opens the banner full-screen through expandBanner, and expandTo is only logged.
 * The WebView stays hidden until the page has finished loading.
 */
package com.torrenix.torrenixSdk.ads;

import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class CeltraWebViewClient extends WebViewClient {

    protected final String TAG = "TorrenixSDK";
    protected TorrenixView torrenixView;

    public CeltraWebViewClient(TorrenixView av) {
        torrenixView = av;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.i(TAG, "ShouldOverrideUrlLoading: "+url);
        // Matching is by substring anywhere in the URL, and collapse is tested first, so a URL
        // holding several commands acts on the first match only. Returning false lets the WebView
        // load the URL itself in every case.
        if (url.indexOf("admarveljavascript:collapse") != -1) {
            Log.i(TAG, "Collapse banner");
            torrenixView.refreshAd();
        } else if (url.indexOf("admarveljavascript:expandTo") != -1) {
            Log.i(TAG, "Expand banner");
        } else if (url.indexOf("admarveljavascript:maximize") != -1) {
            Log.i(TAG, "Maximize banner");
            torrenixView.expandBanner();
        }
        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Shows the WebView that loadWebView hid before loading.
        view.setVisibility(View.VISIBLE);
    }

}
