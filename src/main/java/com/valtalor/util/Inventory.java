/*
 * Collects query results keyed by sku: IabHelper adds purchases and product details, and readers
 * get them back as list copies or as one JSON text. Both maps keep insertion order, and a second
 * entry for the same sku replaces the first while keeping the first one's position.
 */
package com.valtalor.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The products and the owned purchases that a query of the store returned. */
public class Inventory {

	private final Map<String, SkuDetails> skuMap = new LinkedHashMap<String, SkuDetails>();
	private final Map<String, Purchase> purchaseMap = new LinkedHashMap<String, Purchase>();

	void addSkuDetails(SkuDetails details) {
		skuMap.put(details.getSku(), details);
	}

	void addPurchase(Purchase purchase) {
		purchaseMap.put(purchase.getSku(), purchase);
	}

	/**
	 * Returns a copy, so a caller can change the list without touching the map.
	 */
	List<String> getAllOwnedSkus() {
		return new ArrayList<String>(purchaseMap.keySet());
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(purchaseMap.values());
	}

	public List<SkuDetails> getAllSkuDetails() {
		return new ArrayList<SkuDetails>(skuMap.values());
	}

	/**
	 * Embeds each stored JSON text unchanged; for example, one product and no purchases give
	 * {"skus":[{...}],"purchases":[]}.
	 */
	public String getAllSkusAndPurchasesAsJson() {
		List<String> skus = new ArrayList<String>();
		for (SkuDetails s : skuMap.values()) {
			skus.add(s.getOriginalJson());
		}
		List<String> purchases = new ArrayList<String>();
		for (Purchase p : purchaseMap.values()) {
			purchases.add(p.getOriginalJson());
		}
		return "{\"skus\":[" + TextUtils.join(",", skus) + "],\"purchases\":[" + TextUtils.join(",", purchases) + "]}";
	}
}
