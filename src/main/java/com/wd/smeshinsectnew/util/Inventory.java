package com.wd.smeshinsectnew.util;

import java.util.HashMap;
import java.util.Map;

/** The purchases that the player owns, as a query of the billing service found them. */
public class Inventory {
	private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	/** The owned purchase of this SKU, or null. */
	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	void addPurchase(Purchase p) {
		// One purchase per SKU: a second purchase of the same SKU replaces the first.
		mPurchaseMap.put(p.getSku(), p);
	}
}
