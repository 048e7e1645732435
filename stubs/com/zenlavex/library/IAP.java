package com.zenlavex.library;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.List;

/**
 * Stand-in for the maker's billing wrapper: it hands on to the real Play Billing client. With no
 * store on this machine the client answers with no purchases, so the app stays unpaid.
 */
public class IAP {
	public static BillingClient mBillingClient;
	/** The in-app purchases of the last answer; null until one came. */
	public static List<Purchase> purchases;

	public static void init(Activity activity) {
		mBillingClient = BillingClient.newBuilder(activity).setListener((result, list) -> refreshInventory())
				.enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build();
		mBillingClient.startConnection(new BillingClientStateListener() {
			@Override public void onBillingSetupFinished(BillingResult result) { refreshInventory(); }
			@Override public void onBillingServiceDisconnected() {}
		});
	}

	public static void refreshInventory() {
		mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
				(result, list) -> purchases = list);
	}

	public static void onResume() { refreshInventory(); }
}
