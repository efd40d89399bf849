package com.syranor.androidbilling.util;

/**
 * One purchase as kept in BillingDB by TransactionManager.
 */
public class Transaction {

	/** In the order of Google Play's purchaseState codes: 0 purchased, 1 cancelled, 2 refunded. */
	public enum PurchaseState {
		PURCHASED, CANCELLED, REFUNDED;

		/** The state of a purchaseState code; an unknown code counts as cancelled. */
		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = PurchaseState.values();
			if (index < 0 || index >= values.length) {
				return CANCELLED;
			}
			return values[index];
		}
	}

	public String orderId;
	public String productId;
	public PurchaseState purchaseState;
	public long purchaseTime;

	public Transaction(String orderId, String productId, PurchaseState purchaseState, long purchaseTime) {
		this.orderId = orderId;
		this.productId = productId;
		this.purchaseState = purchaseState;
		this.purchaseTime = purchaseTime;
	}
}
