// Stand-in for the store's in-app billing service, which the device's store app serves; the store is not rebuilt.
// It answers unpaid: its catalogue is what a test or the example adds, and it owns no purchase until a test's own
// pay() call, the buyer paying on the store's purchase screen, makes one, signed with the stand-in's own RSA key.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import standin.SigningKey;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreBillingService extends Service {

	private static final Map<String, String> details = new LinkedHashMap<>(); // sku -> its details JSON
	private static final Map<String, String> types = new LinkedHashMap<>(); // sku -> inapp or subs
	private static final Map<String, String> owned = new LinkedHashMap<>(); // purchase token -> purchase JSON
	private static final SigningKey key = new SigningKey();

	public static void addProduct(String sku, String type, String title, String description, String price) throws JSONException {
		details.put(sku, new JSONObject().put("productId", sku).put("type", type).put("title", title)
				.put("description", description).put("price", price).toString());
		types.put(sku, type);
	}

	/** The Base64 public half of the key that signs the purchases. */
	public static String publicKey() {
		return key.publicKey();
	}

	/** The buyer pays on the purchase screen: the purchase is owned, and this is the screen's result. */
	public static Intent pay(String sku, String orderId, String developerPayload) throws JSONException {
		String token = "token." + owned.size() + "." + sku;
		String json = new JSONObject().put("orderId", orderId).put("packageName", "").put("productId", sku)
				.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("developerPayload", developerPayload).put("purchaseToken", token).toString();
		owned.put(token, json);
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", key.sign(json));
	}

	public static void reset() {
		details.clear();
		types.clear();
		owned.clear();
	}

	private static Bundle answer(int responseCode) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", responseCode);
		return bundle;
	}

	private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return apiVersion == 3 ? 0 : 3;
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			ArrayList<String> list = new ArrayList<>();
			for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
				if (type.equals(types.get(sku))) {
					list.add(details.get(sku));
				}
			}
			Bundle bundle = answer(0);
			bundle.putStringArrayList("DETAILS_LIST", list);
			return bundle;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			if (!types.containsKey(sku)) {
				return answer(4); // item unavailable
			}
			for (String json : owned.values()) {
				if (json.contains("\"productId\":\"" + sku + "\"")) {
					return answer(7); // item already owned
				}
			}
			Bundle bundle = answer(0);
			Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku).putExtra("developerPayload", developerPayload);
			bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(StoreBillingService.this, 0, screen, PendingIntent.FLAG_IMMUTABLE));
			return bundle;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			ArrayList<String> data = new ArrayList<>();
			ArrayList<String> signatures = new ArrayList<>();
			for (String json : owned.values()) {
				try {
					if (type.equals(types.get(new JSONObject(json).getString("productId")))) {
						data.add(json);
						signatures.add(key.sign(json));
					}
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
			}
			Bundle bundle = answer(0);
			bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
			bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return bundle;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			return owned.remove(purchaseToken) != null ? 0 : 8; // 8: item not owned
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
