// Stand-in for Kurio's in-app billing helper, a billing service that is not rebuilt. Its catalogue is what a test or
// the example adds. A purchase opens the store's purchase screen for a result; it is paid only when that result is
// RESULT_OK, which only a test delivers. Its answers come later on the main thread.
package com.kurio.appbillingsampleapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class AppbillingHelper {

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(Error result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(Error result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(Error result, PurchaseResponse info);
	}

	public static final List<Product> catalogue = new ArrayList<>();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private int purchaseRequestCode;
	private OnIabPurchaseFinishedListener purchaseListener;

	public AppbillingHelper(Activity activity, String appKey, String appSecret) {
	}

	public void startBillingService(OnIabSetupFinishedListener listener) {
		handler.post(() -> listener.onIabSetupFinished(new Error(0, "OK")));
	}

	public void queryInventoryAsync(List<String> skus, QueryInventoryFinishedListener listener) {
		handler.post(() -> listener.onQueryInventoryFinished(new Error(0, "OK"), new Inventory(new ArrayList<>(catalogue))));
	}

	public void purchaseItem(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String payload) {
		purchaseRequestCode = requestCode;
		purchaseListener = listener;
		activity.startActivityForResult(new Intent("com.kurio.appbilling.PURCHASE").putExtra("sku", sku), requestCode);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != purchaseRequestCode || purchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;
		if (resultCode == Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new Error(0, "OK"), new PurchaseResponse());
		} else {
			listener.onIabPurchaseFinished(new Error(1, "Purchase cancelled"), null);
		}
		return true;
	}

	public void dispose() {
		purchaseListener = null;
	}
}
