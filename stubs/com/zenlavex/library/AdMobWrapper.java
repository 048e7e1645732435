package com.zenlavex.library;

import android.app.Activity;

import com.google.android.gms.ads.MobileAds;

/** Stand-in for the maker's AdMob banner wrapper: it initialises the Mobile Ads SDK and shows no ads. */
public class AdMobWrapper {
	public static void initWithAppID(Activity activity, String appId, boolean live, String testDevice) { MobileAds.initialize(activity); }
	public static void onStart(Activity activity) {}
	public static void onResume(Activity activity) {}
	public static void onPause(Activity activity) {}
	public static void onStop(Activity activity) {}
	public static void onDestroy(Activity activity) {}
	/** No ad is on screen to close, so the back press is never consumed. */
	public static boolean onBackPressed() { return false; }
}
