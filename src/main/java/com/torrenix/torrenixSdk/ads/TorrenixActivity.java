/*
 * Borrows a banner's WebView for as long as this activity lives. onCreate looks up the banner by
 * the index in its intent, takes its WebView from TorrenixView and lays it full screen on black,
 * with a close button on top. onDestroy detaches the WebView and returns it through
 * setWebViewForIndex. Both steps go through TorrenixView's static lookups by index.
 */
package com.torrenix.torrenixSdk.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

/**
 * Shows the WebView of the TorrenixView at TORRENIX_AD_INDEX full screen, for an expanded banner
 * or, with TORRENIX_IS_INTERSTITIAL, an interstitial. Closing hands the WebView back to its banner.
 */
public class TorrenixActivity extends Activity {

    protected int adIndex;
    protected boolean isInterstitial;
    protected RelativeLayout layout;
    protected WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing index extra becomes 0, so the activity then works on whatever ad sits at index
        // 0.
        adIndex = getIntent().getIntExtra(TorrenixView.TORRENIX_AD_INDEX, 0);
        isInterstitial = getIntent().getBooleanExtra(TorrenixView.TORRENIX_IS_INTERSTITIAL, false);
        // A banner whose own activity has gone has been let go, and has nothing to show or take back.
        if (TorrenixView.getAdAtIndex(adIndex) == null) {
            finish();
            return;
        }

        layout = new RelativeLayout(this);
        layout.setBackgroundColor(Color.BLACK);
        webView = TorrenixView.getWebViewForIndex(adIndex);
        webView.setVisibility(View.VISIBLE);
        // The WebView fills the layout. The close button is added after it, so it draws on top,
        // pinned to the top right corner.
        layout.addView(webView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Button close = new Button(this);
        close.setText("Cerrar");
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        RelativeLayout.LayoutParams closeLay = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        closeLay.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layout.addView(close, closeLay);

        setContentView(layout);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The banner is looked up again rather than held, because it may have been let go while
        // this activity was showing. In that case the WebView stays with this activity.
        TorrenixView banner = TorrenixView.getAdAtIndex(adIndex);
        if (banner == null) {
            return;
        }
        // A view can have only one parent, so the WebView leaves this layout before it is handed
        // back to the banner.
        layout.removeView(webView);
        // The banner reloads when it gets its WebView back; an interstitial, already shown, comes
        // back as a banner so that the reload does not open it again.
        if (isInterstitial) {
            banner.isInterstitial = false;
        }
        TorrenixView.setWebViewForIndex(adIndex, webView);
    }
}
