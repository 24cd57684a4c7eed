/*
 * Returns the values that belong to this store build: the platform name, a fixed false Amazon
 * flag, and the AdMob app and ad-unit identifiers.
 */
package com.talbeto.twit;

import android.content.Context;

public class Constants {

	 public static String platForm(){
		return "Google";
	}

	public static String platForm2(Context c){
		// On a TV device this returns "Android TV"; on any other device it returns the same value
		// as platForm().
		if(HelperMethods.isTV(c) == true){
			return "Android TV";
		}

		return "Google";
	}

	/**
	 * Because this is false, AuthActivity does not finish straight after a successful sign-in.
	 */
	public static final Boolean isamazon = false;
	public static Boolean isAmazon(){
		return isamazon;
	}

	public static String AdMobAppId(){
		return "YOUR_ADMOB_APP_ID";
	}

	public static String AdMobBannerAdUnitId(){
		return "YOUR_ADMOB_BANNER_AD_UNIT_ID";
	}

	public static String AdMobAdInterstitialUnitId(){
		return "YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID";
	}

	public static String AdMobNativeAdvancedAdUnitId(){
		return  "YOUR_ADMOB_NATIVE_ADVANCED_AD_UNIT_ID";
	}

	public static String AdMobAppOpenAdUnitId(){
		return "YOUR_ADMOB_APP_OPEN_AD_UNIT_ID";
	}

}
