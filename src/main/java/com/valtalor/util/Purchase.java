/*
 * Holds one store purchase: the raw JSON and the signature as received, plus fields read from the
 * JSON at construction.
 */
package com.valtalor.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase, parsed from the store's purchase JSON. */
public class Purchase {

	private final String itemType;
	private final String originalJson;
	private final String signature;
	private final String orderId;
	private final String sku;
	private final String developerPayload;
	private final String token;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		// Malformed JSON throws here, so no partly built Purchase exists.
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		this.itemType = itemType;
		this.originalJson = jsonPurchaseInfo;
		// May be null, as it is for the already-owned item that IabHelper builds.
		this.signature = signature;
		// optString gives an empty string for a missing field; for example, {"productId":"gem"}
		// yields the sku gem and an empty order id, payload and token.
		orderId = o.optString("orderId");
		sku = o.optString("productId");
		developerPayload = o.optString("developerPayload");
		token = o.optString("purchaseToken");
	}

	public String getItemType() {
		return itemType;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public String getToken() {
		return token;
	}

	public String getSignature() {
		return signature;
	}

	public String getOriginalJson() {
		return originalJson;
	}
}
