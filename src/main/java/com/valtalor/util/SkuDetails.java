/*
 * Holds one catalogue product: the raw JSON, which getOriginalJson returns unchanged, and the sku,
 * title, description and price read from it.
 */
package com.valtalor.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A product of the store's catalogue, parsed from its JSON. */
public class SkuDetails {

	private final String itemType;
	private final String json;
	private final String sku;
	private final String title;
	private final String description;
	private final String price;

	public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
		// Throws JSONException on malformed input; any missing field becomes an empty string
		// through optString.
		JSONObject o = new JSONObject(jsonSkuDetails);
		this.itemType = itemType;
		json = jsonSkuDetails;
		sku = o.optString("productId");
		title = o.optString("title");
		description = o.optString("description");
		// The price stays the store's text, for example "$1", not a number.
		price = o.optString("price");
	}

	public String getItemType() {
		return itemType;
	}

	public String getSku() {
		return sku;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getPrice() {
		return price;
	}

	public String getOriginalJson() {
		return json;
	}
}
