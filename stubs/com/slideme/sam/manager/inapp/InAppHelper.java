// Stand-in for SlideMe's SAM in-app billing helper, a billing service that is not rebuilt. It answers its callback
// later on the main thread. It answers unpaid: the user owns nothing until a test's own pay() call, the buyer paying
// on the store's purchase screen, makes a purchase, signed with the stand-in's own RSA key.
package com.slideme.sam.manager.inapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import standin.SigningKey;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppHelper {

	public interface InAppHelperCallback {
		void onIapReady();

		void onIapError(IapError error);

		void onListLoaded(ListResult listResult);

		void onPurchasesLoaded(PurchasesListResult purchaseResult);

		void onPurchaseConsumed(int result);

		void destroy();
	}

	public enum IapError { SERVICE_UNAVAILABLE }

	static final String EXTRA_RESPONSE = "com.slideme.sam.manager.inapp.extra.RESPONSE";
	static final String BUNDLE_STATUS = "com.slideme.sam.manager.inapp.BUNDLE_STATUS";
	static final String BUNDLE_PURCHASE_DATA = "com.slideme.sam.manager.inapp.BUNDLE_PURCHASE_DATA";
	static final String BUNDLE_SIGNATURE = "com.slideme.sam.manager.inapp.BUNDLE_SIGNATURE";

	private static final List<Purchase> owned = new ArrayList<>();
	private static final SigningKey key = new SigningKey();

	/** The Base64 public half of the key that signs the purchases. */
	public static String publicKey() {
		return key.publicKey();
	}

	/** The buyer pays on the purchase screen: the purchase is owned, and this is the screen's result. */
	public static Intent pay(String iapId, String developerPayload) throws JSONException {
		String json = new JSONObject().put("iapId", iapId).put("transactionId", "tx" + System.nanoTime())
				.put("developerPayload", developerPayload).toString();
		owned.add(new Purchase(json));
		Bundle response = new Bundle();
		response.putInt(BUNDLE_STATUS, 1);
		response.putString(BUNDLE_PURCHASE_DATA, json);
		response.putString(BUNDLE_SIGNATURE, key.sign(json));
		return new Intent().putExtra(EXTRA_RESPONSE, response);
	}

	public static void reset() {
		owned.clear();
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private Activity activity;
	private InAppHelperCallback callback;

	public void create(Activity activity, InAppHelperCallback callback) {
		this.activity = activity;
		this.callback = callback;
		handler.post(callback::onIapReady);
	}

	public void loadPurchases(String type) {
		PurchasesListResult result = new PurchasesListResult(1, new ArrayList<>(owned)); // the list as it is now
		handler.post(() -> callback.onPurchasesLoaded(result));
	}

	/** Opens the store's purchase screen; its result comes back to the activity with request code 1111. */
	public void purchase(String sku, String developerPayload) {
		activity.startActivityForResult(new Intent("com.slideme.sam.manager.inapp.PURCHASE").putExtra("sku", sku)
				.putExtra("developerPayload", developerPayload), 1111);
	}

	public void consumePurchase(String transactionId) {
		boolean consumed = owned.removeIf(p -> p.transactionId.equals(transactionId));
		handler.post(() -> callback.onPurchaseConsumed(consumed ? 1 : 0));
	}

	public void destroy() {
		activity = null;
	}
}
