// Stand-in for a class of Amazon's in-app purchasing SDK, a billing service that is not rebuilt.
package com.amazon.inapp.purchasing;

import java.util.Set;

public class PurchaseUpdatesResponse {

	public enum PurchaseUpdatesRequestStatus { SUCCESSFUL, FAILED }

	private final Set<Receipt> receipts;
	private final Offset offset;

	PurchaseUpdatesResponse(Set<Receipt> receipts, Offset offset) {
		this.receipts = receipts;
		this.offset = offset;
	}

	public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
		return PurchaseUpdatesRequestStatus.SUCCESSFUL;
	}

	public Set<Receipt> getReceipts() {
		return receipts;
	}

	public Offset getOffset() {
		return offset;
	}
}
