// Stand-in for a class of Amazon's in-app purchasing SDK, a billing service that is not rebuilt.
package com.amazon.inapp.purchasing;

import java.util.Map;
import java.util.Set;

public class ItemDataResponse {

	public enum ItemDataRequestStatus { SUCCESSFUL, SUCCESSFUL_WITH_UNAVAILABLE_SKUS, FAILED }

	private final Set<String> unavailableSkus;
	private final Map<String, Item> itemData;

	ItemDataResponse(Set<String> unavailableSkus, Map<String, Item> itemData) {
		this.unavailableSkus = unavailableSkus;
		this.itemData = itemData;
	}

	public ItemDataRequestStatus getItemDataRequestStatus() {
		return unavailableSkus.isEmpty() ? ItemDataRequestStatus.SUCCESSFUL : ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS;
	}

	public Set<String> getUnavailableSkus() {
		return unavailableSkus;
	}

	public Map<String, Item> getItemData() {
		return itemData;
	}
}
