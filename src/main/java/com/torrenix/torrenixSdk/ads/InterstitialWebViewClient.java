/*
 * WebViewClient for interstitial content that hides the WebView whenever a page starts loading and
 * shows it once loading finishes. Partly loaded content therefore stays hidden. Navigation is
 * never intercepted; each URL is only logged.
 */
package com.torrenix.torrenixSdk.ads;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class InterstitialWebViewClient extends WebViewClient {

    protected final String TAG = "TorrenixSDK";
    protected TorrenixView torrenixView;

    public InterstitialWebViewClient(TorrenixView av) {
        torrenixView = av;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        view.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.i(TAG, "ShouldOverrideUrlLoading: "+url);
        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {

        view.setVisibility(View.VISIBLE);
    }

}
