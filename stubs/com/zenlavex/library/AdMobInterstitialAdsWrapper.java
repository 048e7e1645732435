package com.zenlavex.library;

import android.app.Activity;

/** Stand-in for the maker's AdMob interstitial wrapper: it loads and shows no ads. */
public class AdMobInterstitialAdsWrapper {
	public static void init(Activity activity, String adUnitId, int offlineImage, String offlinePackage, boolean live) {}
}
