/*
 * Keeps an install referrer string in static state and pulls single parameter values out of it.
 * setReferrer has to be called before the getters return anything other than empty strings. Each
 * getter matches parameter names by their ending, so prefixed names such as utm_source are found
 * as well.
 */
package com.torrenix.torrenixSdk.cpi;

public class ReferrerHelper {
	
	public final static String REFERRER = "referrer";
	/**
	 * Shared by the whole process; a null value is treated the same as an empty one when it is
	 * read.
	 */
	private static String referrer;
	
	// Parameters
	private final static String SOURCE = "source";
	private final static String CAMPAIGN = "campaign";
	private final static String CONTENT = "content";
	private final static String TERM = "term";
	private final static String MEDIUM = "medium";
	private final static String TORRENIX_CLICKID = "torrenix_clickid";
	
	public static void setReferrer(String refText) {
		referrer = refText;
	}
	
	private static String getReferrer() {
		if( referrer == null || referrer.equals("") ) {
			referrer = "";
		}
		return referrer;
	}
	
	/**
	 * Splits on & and returns the text after the first = in the first pair whose name ends with
	 * post, without URL-decoding it. Example: "utm_source=ads&utm_content=abc" gives "abc" for
	 * content. A pair with no = returns the whole pair, and an empty referrer gives "".
	 */
	private static String parseReferrer(String post) {
		String result="";
		String [] variables;
		
		variables = getReferrer().split("&");
		for(String var: variables) {
			if( var.split("=")[0].endsWith(post) ) {
				result =  var.substring( var.indexOf("=") + 1 );
				break;
			}
		}
		
		return result;
	}
	
	public static String getSource() {
		return parseReferrer(SOURCE);
	}
	
	public static String getMedium(){
		return parseReferrer(MEDIUM);
	}
	
	public static String getTerm(){
		return parseReferrer(TERM);
	}
	
	public static String getContent(){
		return parseReferrer(CONTENT);
	}
	
	public static String getCampaign(){
		return parseReferrer(CAMPAIGN);
	}
	
	public static String getTorrenixClickId() {
		return parseReferrer(TORRENIX_CLICKID);
	}

	
}
