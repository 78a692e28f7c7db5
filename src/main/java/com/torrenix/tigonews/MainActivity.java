/*
 * Shows a news screen with an article list for one feed section, a slide-out section menu, a
 * banner ad and two date labels. onCreate wires the views, takes the shared MainSystem, requests
 * an ad and starts loading feed 0 on a background task. Tapping a menu button restyles the menu,
 * slides it shut, stores the button's tag in activeMenu, logs an analytics event, swaps the
 * section icon, requests a new ad and loads that feed. The task hands its result to setArticles,
 * which rebuilds the list adapter. trackEvent and showAd both read activeMenu, so it must be set
 * before they run.
 */
package com.torrenix.tigonews;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelView;
import com.torrenix.tigonews.model.Article;
import com.torrenix.tigonews.model.MainSystem;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends Activity implements AdMarvelView.AdMarvelViewListener
{
	protected MainSystem system;

	protected LinearLayout layMenu;
	protected ScrollView sclMenu;
	protected TextView lblTitle;
	protected ListView lstArticles;
	protected ArticleListAdapter adapter;
	protected ImageView sectionImage;
	protected ImageView sectionImageContainer;
	protected AdMarvelView ad;
	protected ArticleListAsyncTask articleListTask;

	protected Article[] articles;
	/**
	 * Flipped at the start of each mainMenuSelected call, so it holds the state the menu is
	 * sliding toward, even while the animation runs.
	 */
	protected boolean menuVisible;
	/**
	 * Index of the selected section, with 0 for home. It is parsed from the tapped button's tag
	 * and picks the icon, the ad section and the analytics label.
	 */
	protected int activeMenu;
	/**
	 * Static, so ViewerActivity can reach it through getTracker; it stays null until a
	 * MainActivity has run onCreate.
	 */
	public static Tracker tracker;

	public static Tracker getTracker()
	{
		return tracker;
	}
	
	/**
	 * Indexed by activeMenu; slot 0 is never read because home hides the icon, and any index above
	 * 8 would throw ArrayIndexOutOfBoundsException.
	 */
	protected int[] icons = { 0, 
							R.drawable.ico_top_1, R.drawable.ico_top_2, R.drawable.ico_top_3,
							R.drawable.ico_top_4, R.drawable.ico_top_5, R.drawable.ico_top_6,
							R.drawable.ico_top_7, R.drawable.ico_top_8};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		tracker = GoogleAnalytics.getInstance(this).newTracker("UA-00000000-0");

		sclMenu = (ScrollView)findViewById(R.id.sclMenu);
		layMenu = (LinearLayout)findViewById(R.id.layMenu);
		lblTitle = (TextView)findViewById(R.id.lblTitle);
		lstArticles = (ListView)findViewById(R.id.lstArticles);
		sectionImage = (ImageView)findViewById(R.id.imgTopBar);
		sectionImageContainer = (ImageView)findViewById(R.id.imgTop);
		system = MainSystem.getInstance();
		
		TextView lblLeftDate = (TextView)findViewById(R.id.lblLeftDate);
		TextView lblRightDate = (TextView)findViewById(R.id.lblRightDate);
		// Both labels are filled once, at creation, from the current date and are not refreshed
		// afterwards.
		lblLeftDate.setText(MainSystem.getFormatedPubDate(new Date(), "dd - MMM - yyyy").toUpperCase());
		lblRightDate.setText("DIA " + MainSystem.getFormatedPubDate(new Date(), "EEEE").toUpperCase());

		ad = (AdMarvelView)findViewById(R.id.ad);
		// The listener is set before the first showAd call so that request's callbacks reach this
		// activity.
		ad.setListener(this);
		
		// Must be 0 before showAd so the home ad section is chosen.
		activeMenu = 0;
		
		// Mostrar anuncio
		showAd();
		
		new ArticleListAsyncTask(0).execute();
	}
	
	/**
	 * A null list, as a failed load delivers, returns early and keeps the previous list on screen;
	 * otherwise a new adapter replaces the old one, and the list moves to the first item after its
	 * header.
	 */
	public void setArticles(ArrayList<Article> alArticles, boolean mainHeader)
	{
		if(alArticles == null)return;
		Article[] articles = new Article[alArticles.size()];
		alArticles.toArray(articles);
		adapter = new ArticleListAdapter(this, R.layout.row_article_home, articles, mainHeader);
		lstArticles.setAdapter(adapter);
		lstArticles.setSelectionAfterHeaderView();
	}
	
	public void mainMenuSelected(View v)
	{
		// Trace for a menu 240 wide and hidden: menuVisible becomes true and offset is +240;
		// hiding gives -240. The animation only moves the drawn pixels, so onAnimationEnd moves
		// leftMargin by the same offset to keep the menu where it ended and let it take touches
		// there.
		RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams)sclMenu.getLayoutParams();
		menuVisible = !menuVisible;
		final int offset = (menuVisible ? rp.width : -rp.width);
		TranslateAnimation ta = new TranslateAnimation(0, offset, 0, 0);
		ta.setDuration(500);
		ta.setAnimationListener(new TranslateAnimation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation a) {
			}
			
			@Override
			public void onAnimationRepeat(Animation a) {
			}
			
			@Override
			public void onAnimationEnd(Animation a) {
				RelativeLayout.LayoutParams prp = (RelativeLayout.LayoutParams)sclMenu.getLayoutParams();
				prp.leftMargin += offset;
				// abs(offset) equals the width read when the slide began, so the width stays
				// positive in both directions.
				prp.width = Math.abs(offset);
				sclMenu.setLayoutParams(prp);
			}
		});
		
		sclMenu.startAnimation(ta);
		
	}
	
	public void menuSelected(View v)
	{
		// Only views whose class is exactly Button are reset; subclasses and other children are
		// left as they are.
		for(int i=0; i<layMenu.getChildCount(); ++i)
		{
			View item = layMenu.getChildAt(i);
			if(item.getClass().equals(Button.class))
			{
				((Button)item).setBackgroundColor(Color.parseColor("#00000000"));
				((Button)item).setTextColor(Color.parseColor("#F0F0F0"));
			}
		}
		
		((Button)v).setBackgroundResource(R.drawable.menu_active);
		((Button)v).setTextColor(Color.parseColor("#FFFFFF"));
		lblTitle.setText(((Button)v).getText().toString().toUpperCase());
		// This toggles menuVisible, so with the menu open it slides the menu shut.
		mainMenuSelected(null);

		// Track the activeMenu for event logging
		activeMenu = Integer.valueOf(v.getTag().toString());
		trackEvent();
		
		// Show the section icon, none for the home section
		if(activeMenu == 0)
		{
			sectionImageContainer.setVisibility(View.INVISIBLE);
			sectionImage.setVisibility(View.INVISIBLE);
		}
		else
		{
			sectionImageContainer.setVisibility(View.VISIBLE);
			sectionImage.setVisibility(View.VISIBLE);
			sectionImage.setImageResource(icons[activeMenu]);
		}
		
		showAd();
		// The tag is parsed again here, giving the same value as activeMenu.
		new ArticleListAsyncTask(Integer.valueOf(v.getTag().toString())).execute();
	}
	
	protected void trackEvent()
	{
		// build and send an Event.
		getTracker().send(new HitBuilders.EventBuilder().setCategory("UserAction").setAction("Navigate").setLabel(MainSystem.getFeedName(activeMenu)).build());
	}
	
	protected void showAd()
	{
		// The geolocation entry is added only when a location is known, as a "latitude,longitude"
		// string.
		Location loc = MainSystem.getInstance().getBestLocation(this);
		Map<String, Object> h = new HashMap<String, Object>();
		h.put("KEYWORDS", "News");
		h.put("APP_VERSION", "1.0.0");
		if(loc != null)
			h.put("GEOLOCATION", loc.getLatitude() + "," + loc.getLongitude());
		
		String secId = "91200";
		// Indexes 0 to 8 each get their own section id; any other index keeps the default, which
		// is the same as case 0.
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
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ad.destroy();
		// A feed still loading is dropped, and its dialog goes with the window
		if(articleListTask != null)
		{
			// cancel(false) does not interrupt the fetch in progress, but onPostExecute then never
			// runs. The dialog therefore has to be dismissed here.
			articleListTask.cancel(false);
			articleListTask.progress.dismiss();
		}
	}

	@Override
	public void onClickAd(AdMarvelView adMarvelView, String clickUrl) {
	}

	/**
	 * These ad callbacks only print their status to standard output.
	 */
	@Override
	public void onClose() {
		System.out.println("Banner Cerrado");
	}

	@Override
	public void onExpand() {
		System.out.println("Banner Expandido");
	}

	@Override
	public void onFailedToReceiveAd(AdMarvelView adMarvelView, int errorCode,
			AdMarvelUtils.ErrorReason errorReason) {
		System.out.println("Error al obtener banner: " + errorReason.toString());
	}

	@Override
	public void onReceiveAd(AdMarvelView adMarvelView) {
		System.out.println("Banner obtenido exitosamente.");
	}

	@Override
	public void onRequestAd(AdMarvelView adMarvelView) {
		System.out.println("Obteniendo banner");
	}
	
	public class ArticleListAsyncTask extends AsyncTask<Void, Void, ArrayList<Article>>
	{
		ProgressDialog progress;
		int index;

		public ArticleListAsyncTask(int index) {
			this.index = index;
		}

		@Override
		protected ArrayList<Article> doInBackground(Void... params) {
			// Runs off the main thread; a null result is how a failed fetch reaches onPostExecute.
			return MainActivity.this.system.getArticlesFromFeedAtIndex(index);
		}

		@Override
		protected void onPreExecute() {
			// Registers itself so onDestroy can cancel it. A task started earlier and still
			// running is no longer referenced.
			MainActivity.this.articleListTask = this;
			progress = ActivityUtils.getProgressDialog("Cargando...", MainActivity.this);
			progress.show();
		}
		
		@Override
		protected void onPostExecute(ArrayList<Article> result) {
			progress.dismiss();
			
			// The alert shows first, then setArticles ignores the null, so the previous list
			// stays.
			if(result == null)
				ActivityUtils.getAlertDialog("Tigo News", "Ocurrio un error al obtener las noticias!", MainActivity.this).show();
			
			// The header row is used only for the home feed, index 0.
			MainActivity.this.setArticles(result, (index==0));
		}

	}
}
