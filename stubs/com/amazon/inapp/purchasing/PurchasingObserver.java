// Stand-in for a class of Amazon's in-app purchasing SDK, a billing service that is not rebuilt.
package com.amazon.inapp.purchasing;

public interface PurchasingObserver {

	void onSdkAvailable(boolean isSandboxMode);

	void onGetUserIdResponse(GetUserIdResponse getUserIdResponse);

	void onItemDataResponse(ItemDataResponse itemDataResponse);

	void onPurchaseResponse(PurchaseResponse purchaseResponse);

	void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse);
}
