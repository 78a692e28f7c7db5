/*
 * Performs the SDK's blocking HTTP requests and builds the shared query-string tail of device,
 * network, screen and app values that TorrenixView appends to every ad URL. A single lazily
 * created instance is shared by all views, and each getInstance call replaces its stored Context,
 * so getCommonParams reads whichever Context was passed last. doRequest returns the response body
 * as one string, or null on any failure, and callers treat null as no ad.
 */
package com.torrenix.torrenixSdk.ads;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;

public class AdUtils extends Utils {
    public final String TAG = "TorrenixSDK";

    protected static AdUtils instance;
    protected Context context;

    public AdUtils() {

    }

    /**
     * The instance is created on the first call only, but every call overwrites context, so two
     * views built from different Contexts both end up using the later one.
     */
    public static AdUtils getInstance(Context context) {
        if (instance == null){
            instance = new AdUtils();
        }
        instance.context = context;
        return instance;
    }

    /**
     * Blocks on the network; in the shown code it is only called from
     * RequestAsyncTask.doInBackground, which keeps it off the main thread.
     */
    public String doRequest(String url, String method) {
        String responseContent = null;
        try {
            URL obj = new URL(url);
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();

            con.setRequestMethod(method);

            // getResponseCode sends the request; the status is only logged, and an error status
            // makes getInputStream throw an IOException that ends in the last catch with a null
            // result.
            int responseCode = con.getResponseCode();
            Log.i(TAG, "Response code for '" + method + "' request: " + responseCode);

            BufferedReader in = new BufferedReader(
                        new InputStreamReader(con.getInputStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();

            // readLine drops line terminators, so a body of "a\nb" comes back as "ab".
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();

            responseContent = response.toString();

        } catch (MalformedURLException mfe) {
            // MalformedURLException and ProtocolException are subclasses of IOException, so they
            // must be caught before it; all three leave responseContent null.
            Log.e(TAG, "MalformedURLException in doRequest");
        } catch (ProtocolException pe) {
            Log.e(TAG, "ProtocolException in doRequest");
        } catch (IOException ioe) {
            Log.e(TAG, "IOException in doRequest");
        }

        Log.i(TAG, String.valueOf(responseContent));
        return responseContent;
    }

    /**
     * The result starts with '&', so it only fits after a query that already has '?' and a first
     * parameter, as in "?publisherId=..&siteId=..". Only device_model, carriername and
     * target_params are URL-encoded; the other values go in raw.
     */
    public String getCommonParams(){

        String deviceModel = "";
        String carrierName = "";
        String targetParams = "";


        try {
            deviceModel = URLEncoder.encode(Utils.getDeviceName(), "UTF-8");
            carrierName = URLEncoder.encode(Utils.getCarrierName(context),"UTF-8");
            // target_params packs key=>value pairs joined by '||' into one value, with the Android
            // ID sent under two keys; encoding turns "=>" into "%3D%3E" and "||" into "%7C%7C".
            targetParams = URLEncoder.encode("UNIQUE_ID=>"+Utils.getAndroidID(context)+"||RESPONSE_TYPE=>xml_with_xhtml||ANDROID_ID=>"+Utils.getAndroidID(context),"UTF-8");
        } catch (UnsupportedEncodingException uee) {
            Log.e(TAG, "UnsupportedEncoding exception in getCommonParams.");
            // The fallback only replaces spaces, using '-' for the device name and '_' for the
            // carrier, and sends target_params unencoded.
            deviceModel = Utils.getDeviceName().replace(" ","-");
            carrierName = Utils.getCarrierName(context).replace(" ","_");
            targetParams = "UNIQUE_ID=>"+Utils.getAndroidID(context)+"||RESPONSE_TYPE=>xml_with_xhtml||ANDROID_ID=>"+Utils.getAndroidID(context);
        }

        // max_image_width and max_image_height repeat the resolution, and radiotech repeats
        // device_connectivity. getCacheBuster yields a new value on each call, so two successive
        // URLs differ.
        String commonParams = "&timeout=5000"+
            "&version=1.5"+
            "&language=java"+
            "&format=android"+
            "&cb="+Utils.getCacheBuster()+
            "&device_model="+deviceModel+
            "&device_systemversion="+Utils.getOsVersion()+
            "&device_api_version="+Utils.getApiVersion()+
            "&device_orientation="+Utils.getOrientation(context)+
            "&device_connectivity="+Utils.getConnectivity(context)+
            "&resolution_width="+Utils.getWidthResolution(context)+
            "&max_image_width="+Utils.getWidthResolution(context)+
            "&resolution_height="+Utils.getHeightResolution(context)+
            "&max_image_height="+Utils.getHeightResolution(context)+
            "&device_density="+Utils.getDeviceDensity(context)+
            "&device_os=Android"+
            "&adtype=banner"+
            "&device_details="+
            "&app_identifier="+Utils.getAppIdentifier(context)+
            "&auto-scaling=true"+
            "&is_tablet="+Utils.isTablet(context)+
            "&carriername="+carrierName+
            "&radiotech="+Utils.getConnectivity(context)+
            "&target_params="+targetParams;


        return commonParams;

    }

}
