package com.wd.smeshinsectnew.util;

import org.json.JSONException;
import org.json.JSONObject;

/** An item's listing from the billing service: its SKU and its price as the store shows it. */
public class SkuDetails {
	private final String mSku;
	private final String mPrice;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		// Throws JSONException when the text is not a JSON object; a missing productId or price
		// reads as "".
		JSONObject o = new JSONObject(jsonSkuDetails);
		mSku = o.optString("productId");
		mPrice = o.optString("price");
	}

	public String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}
}
