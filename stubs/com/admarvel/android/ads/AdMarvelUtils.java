/*
 * Stand-in for the AdMarvel SDK's error reasons (see AdMarvelView in this folder).
 */
package com.admarvel.android.ads;

public class AdMarvelUtils {

    public enum ErrorReason {
        /**
         * The only reason here; the SDK's enum has more.
         */
        NO_AD_FOUND
    }
}
