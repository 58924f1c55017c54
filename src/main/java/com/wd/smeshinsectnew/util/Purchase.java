/*
 * Parses one purchase's JSON as the billing service signs it, keeping the raw string and signature
 * for verification alongside the SKU, developer payload and token read from it.
 */
package com.wd.smeshinsectnew.util;

import org.json.JSONException;
import org.json.JSONObject;

/** One in-app purchase, as the billing service reports it in its signed purchase data. */
public class Purchase {
	final String mItemType;
	final String mOriginalJson;
	final String mSignature;
	private final String mSku;
	private final String mDeveloperPayload;
	final String mToken;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature)
			throws JSONException {
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		// optString gives an empty string for a missing key, so an absent purchaseToken shows up
		// as empty, which consume refuses; invalid JSON throws from this line instead.
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.optString("productId");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	@Override
	public String toString() {
		return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
	}
}
