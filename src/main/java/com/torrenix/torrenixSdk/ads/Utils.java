/*
 * Static helpers that read device, display, network and app facts from Build and system services
 * and return them as strings or numbers for the ad query. Nothing is cached: each call queries the
 * system again. The advertising-ID helpers call Google Play services and return an empty string
 * when a listed failure occurs. The version helper falls back to "1.0".
 */
package com.torrenix.torrenixSdk.ads;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.Random;

public class Utils {

    /**
     * Avoids repeating the maker when the model already starts with it: MANUFACTURER "Maker" with
     * MODEL "Maker Z1" gives "Maker Z1", and with MODEL "Z1" gives "Maker Z1". The prefix check is
     * case-sensitive.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    public static String getMacAddress(Context c) {
        WifiManager wimanager = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
        String macAddress = wimanager.getConnectionInfo().getMacAddress();
        // Substitutes a fixed all-zero address when the Wi-Fi connection info reports none.
        if (macAddress == null) {
            macAddress = "00:00:00:00:00:00";
        }
        return macAddress;
    }

    public static String getOs() {
        return "android";
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static int getApiVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Reflects the configuration at the moment of the call; any value besides landscape and
     * portrait, such as ORIENTATION_UNDEFINED, maps to "undefined".
     */
    public static String getOrientation(Context context) {
        int orientation = context.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return "landscape";
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return "portrait";
        } else {
            return "undefined";
        }
    }

    /**
     * Wi-Fi wins when both networks report connected. With neither connected the empty string
     * comes back, leaving device_connectivity and radiotech empty in the query.
     */
    public static String getConnectivity(Context context) {
        ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo m3G = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        if (mWifi != null && mWifi.isConnected()) {
            return "wifi";
        } else if (m3G != null && m3G.isConnected()) {
            return "mobile";
        } else {
            return "";
        }
    }

    public static String getAppIdentifier(Context c) {
        return c.getApplicationContext().getPackageName();
    }

    /**
     * Size of the default display in pixels as currently reported; the width and height helpers
     * query it separately.
     */
    public static int getWidthResolution(Context context) {

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        return d.getWidth();
    }

    public static int getHeightResolution(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        return d.getHeight();
    }

    /**
     * Scale factor relative to 160 dpi, e.g. 2.0 on a 320 dpi screen.
     */
    public static float getDeviceDensity(Context c) {
        return c.getResources().getDisplayMetrics().density;
    }

    public static String getAndroidID(Context c) {
        return Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Masks the size bits of screenLayout and counts LARGE or anything above it as a tablet. It
     * returns text rather than a boolean because the value goes straight into the query.
     */
    public static String isTablet(Context c) {
        boolean xlarge = ((c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE);
        boolean large = ((c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        if (xlarge || large) {
            return "true";
        } else {
            return "false";
        }
    }

    public static String getCarrierName(Context c) {
        TelephonyManager manager = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getNetworkOperatorName();
    }

    /**
     * nextInt(bound) returns 0 to bound-1. With bound 300000 - 200000 + 1 = 100001, the result
     * runs from 200000 to 300000 inclusive.
     */
    public static String getCacheBuster() {
        Random randomGen = new Random();
        int minRandValue = 200000;
        int maxRandValue = 300000;
        int intRandomNumber = minRandValue + randomGen.nextInt(maxRandValue - minRandValue + 1);
        return String.valueOf(intRandomNumber);
    }
    
    /**
     * getAdvertisingIdInfo blocks and must not run on the main thread. Each of the three listed
     * failures leaves the empty string, so callers get "true", "false" or "".
     */
    public static String getIsLAT(Context context){
    	AdvertisingIdClient.Info adInfo = null;
    	String isLAT = "";
    	try {
			adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
			isLAT = adInfo.isLimitAdTrackingEnabled()?"true":"false";
		} catch (GooglePlayServicesRepairableException
				| GooglePlayServicesNotAvailableException | IOException e) {

		} 
    	return isLAT;
    }
    
    /**
     * Same lookup as getIsLAT, returning the ID itself, or an empty string on the listed failures.
     */
    public static String getGoogleAdID(Context context){
    	AdvertisingIdClient.Info adInfo = null;
    	String googleAdId = "";
    	try {
			adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
			googleAdId = adInfo.getId();
		} catch (GooglePlayServicesRepairableException
				| GooglePlayServicesNotAvailableException | IOException e) {

		} 
    	return googleAdId;
    }
    
    /**
     * Returns the host app's versionName from the package manager. Any exception, such as the
     * package not being found, keeps the default "1.0".
     */
    public static String getVersionName(Context c) {
    	String version = "1.0";
    	try {
    		version = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
    	} catch (Exception e) { }
    	
    	return version;
    }
}
