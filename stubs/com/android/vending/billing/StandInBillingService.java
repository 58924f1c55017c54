/*
 * Stand-in for Google Play's billing service, which can't be had here. Billing is supported and
 * every SKU that it is asked about gets its one price, but it is unpaid: it sells and owns
 * nothing unless a test's own call sets it to pay. It signs what it sells with a key of its own,
 * which is not Play's, and consumes only what it sold.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class StandInBillingService extends IInAppBillingService.Stub {
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_ERROR = 6;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Context context;
	private final String price;
	private final PrivateKey signingKey;
	/** Sold and not yet consumed: purchase token to [sku, purchase data, signature]. */
	private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
	private boolean paying;

	public StandInBillingService(Context context, String price) {
		this.context = context;
		this.price = price;
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			signingKey = generator.generateKeyPair().getPrivate();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Only a test sets this: while it is true, a buy intent completes a purchase. */
	public synchronized void setPaying(boolean paying) {
		this.paying = paying;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		Bundle reply = new Bundle();
		ArrayList<String> details = new ArrayList<String>();
		ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
		try {
			for (String sku : skus == null ? new ArrayList<String>() : skus) {
				details.add(new JSONObject().put("productId", sku).put("type", type)
						.put("price", price).put("title", sku).toString());
			}
		} catch (JSONException e) {
			reply.putInt("RESPONSE_CODE", RESULT_ERROR);
			return reply;
		}
		reply.putInt("RESPONSE_CODE", RESULT_OK);
		reply.putStringArrayList("DETAILS_LIST", details);
		return reply;
	}

	/**
	 * Unpaid, it answers that the buyer cancelled. Paying, it sells the item and hands back a buy
	 * intent that carries the result that Play's purchase screen returns.
	 */
	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku,
			String type, String developerPayload) {
		Bundle reply = new Bundle();
		// Play hands back a buy intent and reports a cancel only from its screen; here the cancel
		// comes at once.
		if (!paying) {
			reply.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
			return reply;
		}
		try {
			String token = UUID.randomUUID().toString();
			String data = new JSONObject().put("orderId", "standin." + token)
					.put("packageName", packageName).put("productId", sku)
					.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
					.put("developerPayload", developerPayload).put("purchaseToken", token)
					.toString();
			Signature signer = Signature.getInstance("SHA1withRSA");
			signer.initSign(signingKey);
			signer.update(data.getBytes("UTF-8"));
			String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
			owned.put(token, new String[] { sku, data, signature });

			Intent result = new Intent();
			result.putExtra("RESPONSE_CODE", RESULT_OK);
			result.putExtra("INAPP_PURCHASE_DATA", data);
			result.putExtra("INAPP_DATA_SIGNATURE", signature);
			reply.putInt("RESPONSE_CODE", RESULT_OK);
			reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, result,
					PendingIntent.FLAG_IMMUTABLE));
		} catch (Exception e) {
			reply.putInt("RESPONSE_CODE", RESULT_ERROR);
		}
		return reply;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
			String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		// Type and continuation token are ignored: all owned items come in one reply, with no
		// INAPP_CONTINUATION_TOKEN.
		for (String[] purchase : owned.values()) {
			skus.add(purchase[0]);
			data.add(purchase[1]);
			signatures.add(purchase[2]);
		}
		Bundle reply = new Bundle();
		reply.putInt("RESPONSE_CODE", RESULT_OK);
		reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return reply;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName,
			String purchaseToken) {
		return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
	}
}
