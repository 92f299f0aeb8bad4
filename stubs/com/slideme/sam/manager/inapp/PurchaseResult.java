// Stand-in for a class of SlideMe's SAM in-app billing helper, a billing service that is not rebuilt.
package com.slideme.sam.manager.inapp;

import android.os.Bundle;

import org.json.JSONException;

public class PurchaseResult {

	/** 1 is paid. */
	public final int status;
	public final Purchase purchaseData;
	public final String signedPurchaseData;
	public final String signature;

	public PurchaseResult(Bundle bundle) {
		status = bundle.getInt(InAppHelper.BUNDLE_STATUS);
		signedPurchaseData = bundle.getString(InAppHelper.BUNDLE_PURCHASE_DATA);
		signature = bundle.getString(InAppHelper.BUNDLE_SIGNATURE);
		try {
			purchaseData = signedPurchaseData == null ? null : new Purchase(signedPurchaseData);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
