package com.syranor.androidbilling.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The owned purchases read by IabHelper.queryInventoryAsync, by SKU.
 */
public class Inventory {
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	/** The owned purchase of the SKU, or null. */
	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	void addPurchase(Purchase p) {
		mPurchaseMap.put(p.getSku(), p);
	}

	@Override
	public String toString() {
		return "Inventory: " + mPurchaseMap.values();
	}
}
