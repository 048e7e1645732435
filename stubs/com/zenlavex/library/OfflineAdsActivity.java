package com.zenlavex.library;

import android.app.Activity;

/** Stand-in for the maker's offline (house) ads: no timer runs and no ad is shown. */
public class OfflineAdsActivity {
	public static void initTimer(Activity activity, int seconds) {}
}
