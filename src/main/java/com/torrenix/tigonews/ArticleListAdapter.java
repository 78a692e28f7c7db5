/*
 * Builds the rows of an article list in one of three layouts and connects each row's buttons to
 * reading or sharing its article. getView picks the layout: home mode shows a strip of up to five
 * photos at position 0 and dated rows after it, and other screens show rows with one photo. Each
 * layout keeps its own holder in the row's tag, so a recycled row is reused only when its holder
 * type matches. Images are fetched off the main thread by LoadImageAsyncTask through
 * getBitmapFromUrl. readMore opens the viewer screen, and shareArticle sends the article to a
 * matching installed app.
 */
package com.torrenix.tigonews;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrenix.tigonews.model.Article;
import com.torrenix.tigonews.model.MainSystem;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

/**
 * Holds a plain Article array alongside the base adapter, and every row is built by indexing that
 * array by position.
 */
public class ArticleListAdapter extends ArrayAdapter<Object>{

	
	/**
	 * Each value is matched as a substring of the class names of activities that accept plain-text
	 * sends, and is also mapped back to the app name shown when no match is found.
	 */
	static final String SHARE_WITH_FACEBOOK = "facebook"; 
	static final String SHARE_WITH_TWITTER = "twitter"; 
	static final String SHARE_WITH_GMAIL = "email"; 
	
	Context context;
	int layoutResourceId;
	/**
	 * Read by position in every row builder; getFirstRowForHome also reads entries 1 to 5 no
	 * matter which position it is building.
	 */
	Article data[] = null;
	/**
	 * Chooses between the home layouts and the internal layout on every getView call, so a change
	 * takes effect on the next redraw.
	 */
	boolean atHome;

	public ArticleListAdapter(Context context, int layoutResourceId, Article[] data, boolean atHome) {
		super(context, layoutResourceId, data);
		this.context = context;
		this.atHome = atHome;
		this.data = data;
		this.layoutResourceId = layoutResourceId;
	}
	
	/**
	 * Later getView calls index this array by the positions the adapter reports, so it needs at
	 * least as many entries as there are rows.
	 */
	public void setData(Article[] data) {
		this.data = data;
	}

	public void setAtHome(boolean value) {
		this.atHome = value;
	}
	
	/**
	 * In home mode position 0 is always the photo strip and every later position is a dated row;
	 * atHome false uses the internal row for every position, including 0.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View row;
		
		if(atHome) {
			if( position == 0 ) {
				row = getFirstRowForHome(position, convertView, parent);
			}else{
				row = getRowForHome(position, convertView, parent);
			}
		}else{
			row = getRowForInternal(position, convertView, parent);
		}
		
		return row;
	}

	protected View getRowForHome(int position, View convertView, ViewGroup parent) {
		View row = convertView;
        HomeRowHolder holder = null;
        
        // Rows of all three layouts pass through this adapter, so a recycled view is reused only
        // when its tag holds this holder type; any other view is replaced by a fresh inflation.
        if(row != null && row.getTag().getClass().equals(HomeRowHolder.class) ){
            holder = (HomeRowHolder)row.getTag();
        } else {
        	// Inflation goes through the Activity's inflater, so the context given to the
        	// constructor must be an Activity.
        	LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(R.layout.row_article_home, parent, false);
            
            holder = new HomeRowHolder();
            holder.lblTitle = (TextView) row.findViewById(R.id.lblTitle);
            holder.lblDescription = (TextView) row.findViewById(R.id.lblDescription);
            holder.lblPubDate = (TextView) row.findViewById(R.id.lblPubDate);
            holder.btnFacebook = (ImageButton) row.findViewById(R.id.btnFacebook);
            holder.btnTwitter = (ImageButton) row.findViewById(R.id.btnTwitter);
            holder.btnMail = (ImageButton) row.findViewById(R.id.btnMail);
            holder.btnReadMore = (Button) row.findViewById(R.id.btnReadMore);
            row.setTag(holder);
        }
        
        // The listeners are set again on every bind and capture this final article, so a recycled
        // row never keeps acting on the article it showed before.
        final Article article = data[position];
        holder.lblTitle.setText(article.getTitle());
        holder.lblDescription.setText(article.getShortDescription());
        // The publication date is shown as day/month/year after the Spanish label for "published".
        holder.lblPubDate.setText("Publicado: "+MainSystem.getFormatedPubDate(article.getPubDate(), "dd/MM/yyyy"));
        holder.btnReadMore.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				readMore(article);
			}
		});
        holder.btnFacebook.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				shareArticle(article, SHARE_WITH_FACEBOOK);
			}
		});
        holder.btnTwitter.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				shareArticle(article, SHARE_WITH_TWITTER);
			}
		});
        holder.btnMail.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				shareArticle(article, SHARE_WITH_GMAIL);
			}
		});
        
        return row;
	}
	
	
	/**
	 * The photo strip shows images for articles 1 to 5 rather than for the article at its own
	 * position; touching a photo opens that photo's article.
	 */
	protected View getFirstRowForHome(int position, View convertView, ViewGroup parent) {
		View row = convertView;
        FirstRowHolder holder = null;
        
        if(row != null && row.getTag().getClass().equals(FirstRowHolder.class) ){
            holder = (FirstRowHolder)row.getTag();
        } else {
        	LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(R.layout.row_first_article_home, parent, false);
            
            holder = new FirstRowHolder();
            holder.imgPhoto1 = (ImageView) row.findViewById(R.id.imgPhoto1);
            holder.imgPhoto2 = (ImageView) row.findViewById(R.id.imgPhoto2);
            holder.imgPhoto3 = (ImageView) row.findViewById(R.id.imgPhoto3);
            holder.imgPhoto4 = (ImageView) row.findViewById(R.id.imgPhoto4);
            holder.imgPhoto5 = (ImageView) row.findViewById(R.id.imgPhoto5);
            row.setTag(holder);
        }
        
        // load available images till the size of photos that we have in the current row
        ImageView [] imgPhoto = { holder.imgPhoto1,holder.imgPhoto2,holder.imgPhoto3,holder.imgPhoto4,holder.imgPhoto5 };
        
        // The loop stops at the end of the data or after the fifth photo, whichever comes first.
        // For example, with 3 articles only i = 1 and 2 run, filling imgPhoto1 and imgPhoto2 with
        // articles 1 and 2, and the other photo views are left as they are.
        for(int i=1; i<data.length && i-1<imgPhoto.length; i++) {
        	
        	// assign article to image
        	imgPhoto[i-1].setTag(data[i]);
        	imgPhoto[i-1].setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// The article is read from the tag when the click happens instead of being
					// captured, so the listener follows whatever article the view was last given.
					Article article = (Article) v.getTag();
					readMore(article);
				}
			});
        	
        	// execute asynchronously the task to change the image
        	new LoadImageAsyncTask(data[i].getImageUrl(), imgPhoto[i-1]).execute();
        }
		
        return row;
	}
	
	/**
	 * Used for every position outside home mode; it is the home row without the date but with a
	 * photo loaded for the row's own article.
	 */
	protected View getRowForInternal(int position, View convertView, ViewGroup parent) {
		View row = convertView;
        RowHolder holder = null;
        
        if(row != null && row.getTag().getClass().equals(RowHolder.class) ){
            holder = (RowHolder)row.getTag();
        } else {
        	LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(R.layout.row_article, parent, false);
            
            holder = new RowHolder();
            holder.lblTitle = (TextView) row.findViewById(R.id.lblTitle);
            holder.lblDescription = (TextView) row.findViewById(R.id.lblDescription);
            holder.imgPhoto = (ImageView) row.findViewById(R.id.imgPhoto);
            holder.btnFacebook = (ImageButton) row.findViewById(R.id.btnFacebook);
            holder.btnTwitter = (ImageButton) row.findViewById(R.id.btnTwitter);
            holder.btnMail = (ImageButton) row.findViewById(R.id.btnMail);
            holder.btnReadMore = (Button) row.findViewById(R.id.btnReadMore);
            row.setTag(holder);
        }
        
        final Article article = data[position];
        holder.lblTitle.setText(article.getTitle());
        holder.lblDescription.setText(article.getShortDescription());
        holder.btnReadMore.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				readMore(article);
			}
		});
        holder.btnFacebook.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				shareArticle(article, SHARE_WITH_FACEBOOK);
			}
		});
        holder.btnTwitter.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				shareArticle(article, SHARE_WITH_TWITTER);
			}
		});
        holder.btnMail.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				shareArticle(article, SHARE_WITH_GMAIL);
			}
		});

    	// A download starts on every bind, including a bind of a recycled row, and the keyed tag
    	// makes sure only the newest download for this view is shown.
    	new LoadImageAsyncTask(article.getImageUrl(), holder.imgPhoto).execute();
        return row;
	}
	
    /**
     * Blocking network read, called only from doInBackground. It returns null when the URL is
     * malformed, the connection fails or the stream cannot be decoded as an image.
     */
    protected Bitmap getBitmapFromUrl(String strUrl) {
    	
    	InputStream in;
    	Bitmap bmp =null;
    	
    	try{
	    	URL url = new URL(strUrl); 
    	    URLConnection conn = url.openConnection();
    	    in = conn.getInputStream();
    	    bmp = BitmapFactory.decodeStream(in);
    	    in.close();
    	}catch(MalformedURLException ex) {
    		System.out.println("MalformedURLException "+ex.getLocalizedMessage());
    	}catch(IOException ex) {
    		System.out.println("IOException "+ex.getLocalizedMessage());
    	}
    	
    	return bmp;
    }
	
	/** if you want Bitmap in round shape,which you can use as "profile picture" or others, then call the below method  **/

	public Bitmap getRoundedShape(Bitmap scaleBitmapImage) { 
		Bitmap targetBitmap;
		// The output is always a 50 by 50 square whatever the source size; pixels outside the
		// circle stay transparent because the ARGB_8888 bitmap starts empty.
		int targetWidth = 50;
		int targetHeight = 50;
		    
		targetBitmap = Bitmap.createBitmap(targetWidth, targetHeight,Bitmap.Config.ARGB_8888);
		           
		Canvas canvas = new Canvas(targetBitmap);
		    
		Path path = new Path();
		// With 50 by 50 the circle is centred at (24.5, 24.5) with radius 25, so it touches all
		// four edges of the square.
		path.addCircle(((float) targetWidth - 1) / 2,
		((float) targetHeight - 1) / 2,
		(Math.min(((float) targetWidth),((float) targetHeight)) / 2),
		Path.Direction.CCW);
		    
		canvas.clipPath(path); 
		    
		// The whole source rectangle is scaled into the 50 by 50 target, so a source that is not
		// square is stretched before it is clipped.
		canvas.drawBitmap(scaleBitmapImage, 
		new Rect(0, 0, scaleBitmapImage.getWidth(), scaleBitmapImage.getHeight()),
		new Rect(0, 0, targetWidth, targetHeight), null);
		return targetBitmap; 
	}
	
	/**
	 * Sends the link, title and the current menu to ViewerActivity; the cast means this works only
	 * when the context is MainActivity.
	 */
	protected void readMore(Article article) {
		Intent intent = new Intent(context, ViewerActivity.class);
		intent.putExtra("VIEWER_URL", article.getLink());
		intent.putExtra("VIEWER_TITLE", article.getTitle());
		intent.putExtra("VIEWER_ACTIVE_MENU", ((MainActivity)context).activeMenu);
		context.startActivity(intent);
	}
	
	/**
	 * Asks the package manager for every activity that accepts a plain-text ACTION_SEND, then
	 * launches the first one whose class name contains shareWith, sending the title as subject and
	 * the link as text.
	 */
	protected void shareArticle(Article article, String shareWith) {
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);  
		shareIntent.setType("text/plain");

		shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, article.getTitle());  
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, article.getLink());  

		// Getting list of apps that handles this intent
		List<ResolveInfo> matches = context.getPackageManager().  
		queryIntentActivities(shareIntent, 0);                  

		for (ResolveInfo info : matches){  
			// The match is a case-sensitive substring test on the activity class name, and only
			// the first match in the returned order is used.
			if (info.activityInfo.name.contains(shareWith) ){  
				ActivityInfo activity = info.activityInfo;  
				ComponentName name=new ComponentName(activity.applicationInfo.packageName, activity.name);   
				shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);  
				shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);                                              
				shareIntent.setComponent(name);  
				context.startActivity(shareIntent);    
				return;
			}
		}  
		
		// Reached only when no activity matched. The identity comparisons work because callers
		// pass the constants themselves; any other string leaves the app name empty in the Spanish
		// message telling the user to install the app.
		String appName = "";
		if( shareWith == SHARE_WITH_FACEBOOK ){ appName = "Facebook";}
		else if( shareWith == SHARE_WITH_TWITTER ){ appName = "Twitter";}
		else if( shareWith == SHARE_WITH_GMAIL ) { appName = "Mail"; }
		
		ActivityUtils.getAlertDialog(context.getResources().getString(R.string.app_name), 
				"Para poder compartir con esta red,  debes tener instalada la aplicaci\u00f3n "+appName, context).show();
	}
	
	/**
	 * Each holder caches the child views of one layout, so rebinding a recycled row skips
	 * findViewById.
	 */
	static class RowHolder {
        TextView lblTitle;
        TextView lblDescription;
        ImageView imgPhoto;
        ImageButton btnFacebook;
        ImageButton btnTwitter;
        ImageButton btnMail;
        Button btnReadMore;
    }
	
	static class HomeRowHolder {
        TextView lblTitle;
        TextView lblDescription;
        TextView lblPubDate;
        ImageButton btnFacebook;
        ImageButton btnTwitter;
        ImageButton btnMail;
        Button btnReadMore;
    }

	static class FirstRowHolder {
        ImageView imgPhoto1;
        ImageView imgPhoto2;
        ImageView imgPhoto3;
        ImageView imgPhoto4;
        ImageView imgPhoto5;
    }

	
	/**
	 * Downloads an image on a background thread and sets it on the view on the main thread. A null
	 * result from a failed download clears the image.
	 */
	public class LoadImageAsyncTask extends AsyncTask<Void, Void, Bitmap> {

		protected ImageView view; 
		protected String url;
		
		public LoadImageAsyncTask(String url, ImageView v) {
			this.url = url;
			view = v;
			// A recycled row's view shows only the image of the last task started for it
			view.setTag(R.id.imgPhoto, this);
		}
		
		protected Bitmap doInBackground(Void... params) {
			return getBitmapFromUrl(url);
		}

		protected void onPostExecute(Bitmap image) {
			// Example: row A starts task T1, the row is recycled and starts T2, so the tag now
			// holds T2. When T1 finishes it fails this check and is dropped, and only T2's image
			// is set.
			if( view.getTag(R.id.imgPhoto) == this ) {
				view.setImageBitmap(image);
			}
		}
	}
	
}
