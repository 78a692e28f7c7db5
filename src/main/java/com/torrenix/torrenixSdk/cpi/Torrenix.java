/*
 * Static entry points that run install and conversion tracking on new background threads, each
 * with a new Tracker. trackApplication reads the click ID from the referrer's content parameter
 * and sends the install only when it is not yet recorded. sendClickId sends an install with a
 * given click ID every time it is called, and trackConversion reports a named event along with
 * extra parameters.
 */
package com.torrenix.torrenixSdk.cpi;

import android.content.Context;

import java.util.HashMap;

/**
 * Implements method to track conversions
 */
public class Torrenix {
	
	protected Context context;
	protected static String clickId; 
	
	/**
	 * Used when normal install event
	 * @param adswiftAppId
	 * @param context
	 */
	public static void trackApplication(final int adswiftAppId, final Context context ) {
		new Thread(new Runnable() {
			public void run() {
				Tracker tracker = new Tracker(context);
				String clickId = null;
				
				clickId = ReferrerHelper.getContent(); 
				if( clickId != null && !clickId.equals("")) {
					System.out.println("Sending tracking with Click ID: "+ReferrerHelper.getContent());
					tracker.setClickId(clickId);
				}else{
					System.out.println("Sending tracking without Click ID");
				}
				
				// track application if not already tracked
				tracker.setFirstExecution();
				// The install is sent when it was never recorded, or when a click ID is known but
				// its click was never recorded. For example, an install tracked earlier without a
				// click ID is sent again once a referrer supplies one.
				if( !tracker.isTracked() || !(tracker.getClickId().equals("") || tracker.isClickTracked()) ) {
					tracker.sendFirstExecutionData(adswiftAppId, Tracker.INSTALL_CONVERSION);
				}else{
					System.out.println("Torrenix SDK: application is already tracked.");
				}
			}
		}).start();
	}
	
	public static void sendClickId(final String clickId, final int adswiftAppId, final Context context) {
		new Thread(new Runnable() {
			public void run() {
				Tracker tracker = new Tracker(context);
				
				System.out.println("Sending click ID: "+ clickId);
				tracker.setClickId(clickId);
				tracker.setFirstExecution();
				// Unlike trackApplication, nothing stored is checked here, so every call sends
				// another install request.
				tracker.sendFirstExecutionData(adswiftAppId, Tracker.INSTALL_CONVERSION);
			}
		}).start();
	}
	
	public static void trackConversion(final String conversion, final int adswiftAppId, final HashMap<String, String> data, final Context context) {
		new Thread(new Runnable() {
			public void run() {
				Tracker tracker = new Tracker(context);
				// Tracker.trackConversion starts its own thread for the request, so this thread
				// ends right after the query is built.
				tracker.trackConversion(adswiftAppId, conversion, data);
			}
		}).start();
	}
	
}
