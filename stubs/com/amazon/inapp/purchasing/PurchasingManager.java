// Stand-in for the entry point of Amazon's in-app purchasing SDK, a billing service that is not rebuilt. It answers
// the registered observer later on the main thread. It answers unpaid: its catalogue is what a test or the example
// adds, and a purchase fails unless a test's own call has made its sku purchasable.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PurchasingManager {

	private static final Handler handler = new Handler(Looper.getMainLooper());
	private static final Map<String, Item> catalogue = new HashMap<>();
	private static final Set<String> purchasable = new HashSet<>();
	private static final List<Receipt> receipts = new ArrayList<>(); // the user's, in the order bought
	private static PurchasingObserver observer;

	public static void addItem(Item item) {
		catalogue.put(item.getSku(), item);
	}

	/** A test's own call: the user pays for this sku. */
	public static void setPurchasable(String sku) {
		purchasable.add(sku);
	}

	public static void reset() {
		catalogue.clear();
		purchasable.clear();
		receipts.clear();
	}

	public static void registerObserver(PurchasingObserver purchasingObserver) {
		observer = purchasingObserver;
		handler.post(() -> observer.onSdkAvailable(true));
	}

	public static String initiateGetUserIdRequest() {
		handler.post(() -> observer.onGetUserIdResponse(new GetUserIdResponse()));
		return "getUserId";
	}

	public static String initiateItemDataRequest(Set<String> skus) {
		Set<String> unavailable = new HashSet<>();
		Map<String, Item> items = new HashMap<>();
		for (String sku : skus) {
			if (catalogue.containsKey(sku)) {
				items.put(sku, catalogue.get(sku));
			} else {
				unavailable.add(sku);
			}
		}
		handler.post(() -> observer.onItemDataResponse(new ItemDataResponse(unavailable, items)));
		return "itemData";
	}

	public static String initiatePurchaseRequest(String sku) {
		PurchaseResponse response;
		if (!catalogue.containsKey(sku)) {
			response = new PurchaseResponse(PurchaseResponse.PurchaseRequestStatus.INVALID_SKU, null);
		} else if (!purchasable.contains(sku)) {
			response = new PurchaseResponse(PurchaseResponse.PurchaseRequestStatus.FAILED, null);
		} else {
			Receipt receipt = new Receipt(sku);
			receipts.add(receipt);
			response = new PurchaseResponse(PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL, receipt);
		}
		handler.post(() -> observer.onPurchaseResponse(response));
		return "purchase";
	}

	public static String initiatePurchaseUpdatesRequest(Offset offset) {
		Set<Receipt> updates = new LinkedHashSet<>(receipts.subList(Math.min(offset.position, receipts.size()), receipts.size()));
		Offset next = new Offset(receipts.size());
		handler.post(() -> observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(updates, next)));
		return "purchaseUpdates";
	}
}
