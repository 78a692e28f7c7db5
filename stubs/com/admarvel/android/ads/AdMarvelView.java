/*
 * Stand-in for the AdMarvel SDK's banner view, an outside ad service that can't be had here. It
 * shows nothing: it logs each request (partner id, site id, targeting map) with android.util.Log
 * and tells its listener. Only the members that the app calls.
 */
package com.admarvel.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import java.util.Map;

public class AdMarvelView extends FrameLayout {

    public static final String TAG = "AdMarvelView";

    public interface AdMarvelViewListener {
        void onClickAd(AdMarvelView adMarvelView, String clickUrl);

        void onClose();

        void onExpand();

        void onFailedToReceiveAd(AdMarvelView adMarvelView, int errorCode, AdMarvelUtils.ErrorReason errorReason);

        void onReceiveAd(AdMarvelView adMarvelView);

        void onRequestAd(AdMarvelView adMarvelView);
    }

    protected AdMarvelViewListener listener;

    public AdMarvelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(AdMarvelViewListener listener) {
        this.listener = listener;
    }

    public void requestNewAd(Map<String, Object> targetParams, String partnerId, String siteId) {
        Log.i(TAG, "requestNewAd partnerId=" + partnerId + " siteId=" + siteId + " targeting=" + targetParams);
        // Every request fails at once with error code 0 and NO_AD_FOUND, unlike the AdMarvel SDK,
        // which fetches an ad from its server.
        if (listener != null) {
            listener.onRequestAd(this);
            listener.onFailedToReceiveAd(this, 0, AdMarvelUtils.ErrorReason.NO_AD_FOUND);
        }
    }

    public void destroy() {
        listener = null;
    }
}
