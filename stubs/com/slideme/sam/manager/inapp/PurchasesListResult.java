// Stand-in for a class of SlideMe's SAM in-app billing helper, a billing service that is not rebuilt.
package com.slideme.sam.manager.inapp;

import java.util.List;

public class PurchasesListResult {

	/** 1 is OK. */
	public final int status;
	public final List<Purchase> purchases;

	PurchasesListResult(int status, List<Purchase> purchases) {
		this.status = status;
		this.purchases = purchases;
	}

	public Purchase getPurchase(String iapId) {
		for (Purchase p : purchases) {
			if (p.iapId.equals(iapId)) {
				return p;
			}
		}
		return null;
	}
}
