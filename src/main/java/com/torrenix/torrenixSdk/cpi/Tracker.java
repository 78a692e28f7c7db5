/*
 * Reports installs and named conversions to a tracking server as HTTP GET query strings built from
 * device identifiers. The first run time, the click ID and the tracked flags are stored in the
 * default SharedPreferences, so they carry over between runs and across Tracker instances.
 * setFirstExecution has to run before sendFirstExecutionData, because the query sends the stored
 * time. A 201 response marks the install, and the click if there is one, as tracked, and those
 * flags decide whether Torrenix sends the install again.
 */
package com.torrenix.torrenixSdk.cpi;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.torrenix.torrenixSdk.ads.Utils;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Tracker {
	
	protected static final String APP_FIRST_EXECUTION = "com.torrenix.torrenixSdk.firstExecutionTime"; 
	protected static final String INSTALL_TRACKED = "com.torrenix.torrenixSdk.tracked";
	protected static final String CLICK_TRACKED = "com.torrenix.torrenixSdk.clickTracked";
	protected static final String APP_CLICK_ID = "com.torrenix.torrenixSdk.clickId";
	
	protected static final String SERVER_URL = "https://tracker.example/md.cpi.php";
	protected static final String APP_PREFERENCES_KEY = "com.torrenix.torrenixSdk"; 
	public static final String INSTALL_CLICK = "click";
	public static final String INSTALL_CONVERSION = "install";
	
	protected SharedPreferences prefs;
	protected Context context;
	protected long firstExecutionTime;
	protected String conversion;
	protected String clickId;
	protected String dataToSend;

	
	public Tracker(Context context) {
		this.context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context); 
		conversion = "";
		clickId = "";
	}
	
	public void setFirstExecution() {
		// A stored value of 0 means no run has been recorded yet, so the current time is saved
		// only once and later calls reuse it.
		firstExecutionTime = prefs.getLong(APP_FIRST_EXECUTION, 0);
		if( firstExecutionTime == 0 ) {
			Calendar calendar = Calendar.getInstance();
			Date now = new Date();  
			calendar.setTime(now);  
			firstExecutionTime = calendar.getTimeInMillis();
			// commit writes synchronously; these calls run on the background threads started by
			// Torrenix.
			prefs.edit().putLong(APP_FIRST_EXECUTION, firstExecutionTime).commit();
		}
	}
	
	public void setClickId(String clickId) {
		this.clickId = clickId;
		prefs.edit().putString(APP_CLICK_ID, this.clickId).commit();
	}
	
	public String getClickId() {
		// A missing or empty click ID is loaded lazily from preferences, so a value saved by an
		// earlier Tracker is found; the result is "" rather than null when nothing was saved.
		if( clickId == null || clickId.equals("") ) {
			clickId = prefs.getString(APP_CLICK_ID, "");
		}
		return clickId;
	}
	
	public boolean isTracked() {
		return prefs.getBoolean(INSTALL_TRACKED, false);
	}
	
	public boolean isClickTracked() {
		return prefs.getBoolean(CLICK_TRACKED, false);
	}
	
	@SuppressWarnings("deprecation")
	public void sendFirstExecutionData(int adswiftId, String conversion) {
		this.conversion = conversion;
		String mac = Utils.getMacAddress(context);
		String os = Utils.getOs();
		String osVersion = Utils.getOsVersion();
		String deviceName =Utils.getDeviceName();
		String androidID = Utils.getAndroidID(context);
		String isLAT = Utils.getIsLAT(context);
		String googleAdID = Utils.getGoogleAdID(context);
		String sdkVersion = Utils.getVersionName(context);
		String clickId = getClickId();
		
		try {
			dataToSend = "appId="+Integer.toString(adswiftId)+"&mac="+URLEncoder.encode(mac, "UTF-8")+
			"&os="+URLEncoder.encode(os, "UTF-8")+"&time="+firstExecutionTime+"&osVersion="+URLEncoder.encode(osVersion,  "UTF-8")+
			"&device="+URLEncoder.encode(deviceName,  "UTF-8")+"&androidId="+URLEncoder.encode(androidID,  "UTF-8")+
			"&googleAdId="+URLEncoder.encode(googleAdID,  "UTF-8")+"&isLat="+isLAT+
			"&sdkVersion="+URLEncoder.encode(sdkVersion,  "UTF-8");
			if( !clickId.equals("") ){
				dataToSend += "&clickId="+URLEncoder.encode(clickId,  "UTF-8");
			}
		} catch( Exception e ) {
			dataToSend = "appId="+Integer.toString(adswiftId)+"&mac="+mac+
			"&os="+os+"&time="+firstExecutionTime+"&osVersion="+osVersion+
			"&device="+""+"&androidId="+androidID+
			"&googleAdId="+googleAdID+"&isLat="+isLAT+
			"&sdkVersion="+sdkVersion;
			if( !clickId.equals("") ){
				dataToSend += "&clickId="+clickId;
			}
		}
		
		sendHttpRequest(dataToSend);
	}


	/**
	 * Consumes the torrenix webservice to track an event of the app
	 * @param conversion
	 * @param data
	 */
	public void trackConversion(int torrenixId, final String conversion, HashMap<String, String> data) {
		// Sets the conversion name that processStatusCode checks; only the install conversion
		// updates the stored flags.
		this.conversion = conversion;
		String mac = Utils.getMacAddress(context);
		String os = Utils.getOs();
		String osVersion = Utils.getOsVersion();
		String deviceName =Utils.getDeviceName();
		String androidID = Utils.getAndroidID(context);
		String isLAT = Utils.getIsLAT(context);
		String googleAdID = Utils.getGoogleAdID(context);
		String sdkVersion = Utils.getVersionName(context);
				
		try {
			dataToSend = "tracking=cpi_conversion&appId="+Integer.toString(torrenixId)+"&conversion="+URLEncoder.encode(conversion, "UTF-8")+
			"&mac="+URLEncoder.encode(mac, "UTF-8")+"&os="+URLEncoder.encode(os, "UTF-8")+
			"&osVersion="+URLEncoder.encode(osVersion,  "UTF-8")+"&device="+URLEncoder.encode(deviceName,  "UTF-8")+
			"&deviceId="+URLEncoder.encode(androidID,  "UTF-8")+"&googleAdId="+URLEncoder.encode(googleAdID,  "UTF-8")+
			"&isLat="+isLAT+"&sdkVersion="+URLEncoder.encode(sdkVersion,  "UTF-8");
		} catch( Exception e ) {
			dataToSend = "tracking=cpi_conversion"+
			"&appId="+Integer.toString(torrenixId)+"&conversion="+conversion+
			"&mac="+mac+"&os="+os+
			"&osVersion="+osVersion+"&device="+""+
			"&deviceId="+androidID+"&googleAdId="+googleAdID+
			"&isLat="+isLAT+"&sdkVersion="+sdkVersion;
		}
		
		// add other params
		String params = "";
		// The extra pairs are percent-encoded with Uri.encode and joined with &. data must not be
		// null, and an empty map leaves a trailing & on the query.
		for(Map.Entry<String,String> entry : data.entrySet()) {
			params += (params.equals("")?"":"&");
			params += Uri.encode(entry.getKey())+"="+Uri.encode(entry.getValue());
		}
		dataToSend += "&"+params;
		
		// asyn call
		new Thread(new Runnable() {
			public void run() {
				// The thread reads the dataToSend field when it runs, so it sends whatever that
				// field holds at that moment.
				sendHttpRequest(dataToSend);
			}
		}).start();
	}

	
	/**
	 * Send data via http
	 */
	protected void sendHttpRequest(String data) {
		HttpResponse response;
		try {
			// Every exception is swallowed, so a failed request leaves the flags unset and
			// trackApplication sends again on a later run.
			HttpGet httpRequest = new HttpGet(SERVER_URL+"?"+data);
			HttpClient httpclient = new DefaultHttpClient();
			response = httpclient.execute(httpRequest);
            processStatusCode(response.getStatusLine().getStatusCode());
            httpclient.getConnectionManager().shutdown();
		}catch( Exception e ){}
	}
	
	protected void processStatusCode(int statusCode) {
		// Only status 201 counts as success. The identity check on conversion matches because the
		// install paths pass the INSTALL_CONVERSION constant itself.
		if( statusCode == 201) {
			if( conversion == INSTALL_CONVERSION) {
				setAppTracked();
				if( !getClickId().equals("") ) {
					setClickTracked();
				}
			}
			
			System.out.println("Torrenix: conversion ("+conversion+") registered with success.");
		}
	}
	
	protected void setAppTracked() {
		prefs.edit().putBoolean(INSTALL_TRACKED, true).commit();
	}

	protected void setClickTracked() {
		prefs.edit().putBoolean(CLICK_TRACKED, true).commit();
	}
}
