/*
 * Shows one article page in a WebView, with a title, a banner ad and an analytics event. onCreate
 * reads the URL, section index and title from the intent extras, requests an ad, sends a
 * "ViewArticle" event through MainActivity's static tracker and starts WebViewTask. The task
 * clears session cookies, waits one second off the UI thread, then sets the device cookie for the
 * URL and calls loadWebView. loadWebView shows a progress dialog until the page finishes loading.
 */
package com.torrenix.tigonews;

import android.app.Activity;
import android.app.ProgressDialog;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.admarvel.android.ads.AdMarvelView;
import com.torrenix.tigonews.model.MainSystem;
import com.google.android.gms.analytics.HitBuilders;

import java.util.HashMap;
import java.util.Map;

public class ViewerActivity extends Activity
{
	protected String url;
	protected WebView webView;
	protected int activeMenu;
	protected AdMarvelView ad;
	protected ProgressDialog progress;
	/**
	 * Kept so onDestroy can cancel the wait before loadWebView runs.
	 */
	protected AsyncTask<Void, Void, Boolean> webViewTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_viewer);
		// The extras must be present, or this throws NullPointerException; a missing section index
		// reads as 0.
		url = getIntent().getExtras().getString("VIEWER_URL");
		activeMenu = getIntent().getExtras().getInt("VIEWER_ACTIVE_MENU");
		
		TextView title = (TextView)findViewById(R.id.lblTitle);
		title.setText(getIntent().getExtras().getString("VIEWER_TITLE"));
		
		webView = (WebView)findViewById(R.id.webView);
		ad = (AdMarvelView)findViewById(R.id.ad);
		
		// Mostrar anuncio
		showAd();

		// Track the article view
		MainActivity.getTracker().send(new HitBuilders.EventBuilder().setCategory("UserAction").setAction("ViewArticle").setLabel(MainSystem.getFeedName(activeMenu)).build());

		
		webViewTask = new WebViewTask().execute();
	}

	protected void showAd()
	{
		Location loc = MainSystem.getInstance().getBestLocation(this);
		Map<String, Object> h = new HashMap<String, Object>();
		h.put("KEYWORDS", "News");
		h.put("APP_VERSION", "1.0.0");
		if(loc != null)
			h.put("GEOLOCATION", loc.getLatitude() + "," + loc.getLongitude());
		
		String secId = "91200";
		// The same index-to-section mapping as MainActivity.showAd; unmatched indexes keep the
		// default.
		switch(activeMenu)
		{
			case 0:
				secId = "91200";
				break;
			case 1:
				secId = "91201";
				break;
			case 2:
				secId = "91202";
				break;
			case 3:
				secId = "91203";
				break;
			case 4:
				secId = "91204";
				break;
			case 5:
				secId = "91205";
				break;
			case 6:
				secId = "91206";
				break;
			case 7:
				secId = "91207";
				break;
			case 8:
				secId = "91208";
				break;
		}
		ad.requestNewAd(h, "YOUR_ADMARVEL_PARTNER_ID", secId);

	}
	
	protected void loadWebView()
	{
		// JavaScript and the user agent are set before loadUrl, so the first request already uses
		// them.
		webView.getSettings().setJavaScriptEnabled(true);
		
		webView.getSettings().setUserAgentString("Mozilla/5.0 (iPhone; CPU iPhone OS 7_1_2 like Mac OS X) AppleWebKit/537.51.2 (KHTML, like Gecko) Mobile/11D257");
		progress = ActivityUtils.getProgressDialog("Cargando", this);
		progress.show();
		// Keeps link navigation inside this WebView rather than handing it to another app, and
		// closes the dialog once a page finishes.
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				progress.dismiss();
			}
		});
		webView.loadUrl(url);
		
	}
	
	public void backPressed(View v)
	{
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ad.destroy();
		// A page still waiting is not loaded, and the dialog goes with the window
		webViewTask.cancel(false);
		if(progress != null)
			progress.dismiss();
	}
	
	
	
	// Sets the device cookie, waits a moment, then loads the page
	private class WebViewTask extends AsyncTask<Void, Void, Boolean> 
	{
		CookieManager cookieManager;
		String sessionCookie;

        @Override
        protected void onPreExecute() 
        {
        	// createInstance must run before CookieSyncManager.getInstance is called in
        	// onPostExecute.
        	CookieSyncManager.createInstance(ViewerActivity.this);
        	cookieManager = CookieManager.getInstance(); 	   		
    		sessionCookie = "device=smartphone";
    		if (sessionCookie != null)
    			cookieManager.removeSessionCookie();

        }

        @Override
        protected Boolean doInBackground(Void... param) 
        {
        	// The pause runs on a background thread so the UI stays responsive; the returned false
        	// is ignored.
        	SystemClock.sleep(1000);
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) 
        {  	
        	if (sessionCookie != null)
    		{
        		// Every cookie is cleared before the device cookie is set for the page URL; sync
        		// then pushes it to storage before the load.
        		cookieManager.removeAllCookie();
    			cookieManager.setCookie(url, "device=smartphone");
    			 
    			CookieSyncManager.getInstance().sync(); 
    		}
        	loadWebView();
        }

	}
}
