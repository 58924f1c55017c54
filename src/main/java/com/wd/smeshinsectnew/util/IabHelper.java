/*
 * Wraps version 3 of Play's in-app billing service for in-app items. startSetup binds the service
 * and checks support, and the query, purchase and consume calls then use the bound mService.
 * queryInventoryAsync and consumeAsync make their service calls on a new worker thread and post
 * the listener call to the main looper, where postToMain drops it once dispose has run. A purchase
 * takes two steps in order: launchPurchaseFlow starts Play's buy screen and stores the request
 * code and listener, and the activity's result must then be passed to handleActivityResult.
 * Purchase data counts as genuine only when verifyPurchase checks its RSA signature against the
 * key given to the constructor.
 */
package com.wd.smeshinsectnew.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * The game's helper over Google Play's in-app billing service, version 3 of its API: it binds to
 * the service, queries what the player owns, buys and consumes items, and checks each purchase's
 * signature against the game's public key. Every listener is called on the main thread.
 */
public class IabHelper {
	/**
	 * Codes from 0 up are the billing service's own answers and the negative codes come only from
	 * this helper; getResponseDesc picks its message table by that sign.
	 */
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	static final int IABHELPER_BAD_RESPONSE = -1002;
	static final int IABHELPER_VERIFICATION_FAILED = -1003;
	static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	static final int IABHELPER_USER_CANCELLED = -1005;
	static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	static final int IABHELPER_MISSING_TOKEN = -1007;

	static final String ITEM_TYPE_INAPP = "inapp";
	private static final int API_VERSION = 3;
	private static final String TAG = "IabHelper";
	/**
	 * Each entry is "code:text", and getResponseDesc finds an entry by its "code:" prefix, so a
	 * new code needs only a new entry here or in HELPER_MESSAGES.
	 */
	private static final String[] BILLING_MESSAGES = ("0:OK/1:User Canceled/2:Service Unavailable/"
			+ "3:Billing Unavailable/4:Item unavailable/5:Developer Error/6:Error/"
			+ "7:Item Already Owned/8:Item not owned").split("/");
	private static final String[] HELPER_MESSAGES = ("-1001:Remote exception during initialization/"
			+ "-1002:Bad response received/-1003:Purchase signature verification failed/"
			+ "-1004:Send intent failed/-1005:User cancelled/-1006:Unknown purchase response/"
			+ "-1007:Missing token").split("/");

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Bound to the main looper whatever thread builds the helper, so worker results posted through
	 * it reach listeners on the UI thread.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	/**
	 * Volatile because worker threads and queued main-thread callbacks read it after dispose sets
	 * it on another thread.
	 */
	private volatile boolean mDisposed = false;
	/**
	 * Set and cleared by the service connection and dispose; callers copy it into a local first,
	 * so a disconnect between the null check and the call cannot make it null under them.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	private boolean mBound = false;
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		// The application context outlives any activity, so the bind made here does not keep an
		// activity alive.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/** Binds to the billing service and reports whether it supports in-app items. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// A connection that arrives after dispose is ignored, so the listener hears
				// nothing from a helper that is already torn down.
				if (mDisposed) {
					return;
				}
				mService = IInAppBillingService.Stub.asInterface(service);
				if (mService == null) {
					listener.onIabSetupFinished(new IabResult(
							BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
							"Billing service unavailable on device."));
					return;
				}
				IabResult result;
				try {
					int response = mService.isBillingSupported(API_VERSION,
							mContext.getPackageName(), ITEM_TYPE_INAPP);
					// Any nonzero answer from isBillingSupported becomes the result code; 3, for
					// example, gives a failure that reads "3:Billing Unavailable".
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
							? "Setup successful." : "Error checking for billing v3 support.");
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION,
							"RemoteException while setting up in-app billing.");
				}
				logDebug("Setup finished: " + result);
				listener.onIabSetupFinished(result);
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Setting the package limits the bind to the Play Store app's service rather than any app
		// that answers this action.
		serviceIntent.setPackage("com.android.vending");
		mBound = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		// A refused bind reports failure at once on the caller's thread; a successful one reports
		// later, from onServiceConnected.
		if (!mBound) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	/** Unbinds from the billing service; no listener is called after this. */
	public void dispose() {
		// Set first so that callbacks already queued on the main looper see it and stay silent.
		mDisposed = true;
		if (mBound) {
			mContext.unbindService(mServiceConn);
			mBound = false;
		}
		mService = null;
		mServiceConn = null;
		mPurchaseListener = null;
	}

	/** Lists, on a worker thread, the in-app items that the player owns and that are signed. */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				final Inventory inv = new Inventory();
				// Every page of the query runs on this worker thread, and the listener gets the
				// Inventory even on failure, holding whatever pages were read before it.
				final IabResult result = queryPurchases(inv);
				postToMain(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(result, inv);
					}
				});
			}
		}, "iab query").start();
	}

	private IabResult queryPurchases(Inventory inv) {
		IInAppBillingService service = mService;
		if (service == null) {
			return notConnected();
		}
		String continueToken = null;
		try {
			// The service returns owned items in pages; each page's INAPP_CONTINUATION_TOKEN is
			// sent back to fetch the next, and a null or empty token ends the loop.
			do {
				Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(),
						ITEM_TYPE_INAPP, continueToken);
				int response = getResponseCode(owned);
				if (response != BILLING_RESPONSE_RESULT_OK) {
					return new IabResult(response, "Error refreshing inventory (querying owned items).");
				}
				ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// Data and signatures are paired by index, so lists of unequal length cannot be
				// matched and the whole answer is rejected.
				if (dataList == null || signatureList == null
						|| dataList.size() != signatureList.size()) {
					return new IabResult(IABHELPER_BAD_RESPONSE,
							"Bundle returned from getPurchases() doesn't contain required fields.");
				}
				for (int i = 0; i < dataList.size(); i++) {
					// An item whose signature fails is logged and left out rather than failing the
					// query, so the other owned items still reach the inventory.
					if (verifyPurchase(dataList.get(i), signatureList.get(i))) {
						inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, dataList.get(i),
								signatureList.get(i)));
					} else {
						Log.w(TAG, "Purchase signature verification FAILED, skipped: " + dataList.get(i));
					}
				}
				continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
			} while (!TextUtils.isEmpty(continueToken));
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
		} catch (JSONException e) {
			// Thrown by the Purchase constructor when an item's data is not valid JSON; purchases
			// added from earlier items stay in the inventory.
			return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	/**
	 * Asks the service for a buy intent that carries the developer payload, and starts it for a
	 * result; handleActivityResult finishes the purchase.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		IInAppBillingService service = mService;
		if (service == null) {
			// With no connected service the listener is told at once, on the caller's thread, and
			// no buy screen starts.
			listener.onIabPurchaseFinished(notConnected(), null);
			return;
		}
		try {
			// extraData goes out as the developer payload, which Play returns inside the signed
			// purchase data for the caller to compare later.
			Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, mContext.getPackageName(),
					sku, ITEM_TYPE_INAPP, extraData);
			int response = getResponseCode(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Stored before the intent starts so that handleActivityResult can match the result
			// whenever the activity delivers it.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode,
					new Intent(), 0, 0, 0);
		} catch (SendIntentException e) {
			// Cleared so that a later result with the same request code is not taken for this
			// failed launch.
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED,
					"Failed to send intent."), null);
		} catch (RemoteException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
					"Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * Turns the result of the buy intent into a signed Purchase or a failure for the purchase
	 * listener. Returns false for a result that is not the purchase's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes, or arriving with no purchase pending, are left for the
		// activity's own handling.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before any listener call so each purchase is reported once; a repeated result
		// then fails the check above and returns false.
		mPurchaseListener = null;
		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
					"Null data in IAB result"), null);
			return true;
		}
		int responseCode = getResponseCode(data.getExtras());
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		// Both the activity result and the billing code must be OK: RESULT_OK with code 7 reports
		// "Problem purchasing item." with code 7, RESULT_CANCELED reports -1005, and any other
		// result code reports -1006.
		if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
			Purchase purchase;
			try {
				// Parsing comes before verification so that a failed signature can still hand the
				// listener the purchase and its SKU.
				purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
			} catch (Exception e) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
						"Failed to parse purchase data."), null);
				return true;
			}
			// A purchase with a bad signature still reaches the listener, with a failure result,
			// so callers must check the result before crediting anything.
			if (!verifyPurchase(purchaseData, dataSignature)) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
						"Signature verification failed for sku " + purchase.getSku()), purchase);
				return true;
			}
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
					purchase);
		} else if (resultCode == Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED,
					"User canceled."), null);
		} else {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
					"Unknown purchase response."), null);
		}
		return true;
	}

	/** Consumes a purchase on a worker thread, so that the item can be bought again. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				final IabResult result = consume(purchase);
				postToMain(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}, "iab consume").start();
	}

	private IabResult consume(Purchase purchase) {
		IInAppBillingService service = mService;
		if (service == null) {
			return notConnected();
		}
		// Consuming is keyed by the purchase token; Purchase reads a missing token as an empty
		// string, which this check catches before any service call.
		if (TextUtils.isEmpty(purchase.mToken)) {
			return new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: "
					+ purchase.getSku());
		}
		try {
			int response = service.consumePurchase(API_VERSION, mContext.getPackageName(),
					purchase.mToken);
			return new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
					? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: "
					+ purchase);
		}
	}

	/** Checks the service's signature of the purchase data against the game's public key. */
	boolean verifyPurchase(String signedData, String signature) {
		// An empty key, data or signature counts as unverified without touching the crypto
		// classes.
		if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(mSignatureBase64)
				|| TextUtils.isEmpty(signature)) {
			return false;
		}
		try {
			// The key is parsed from its Base64 X.509 form on every call; any decode, parse or
			// signing exception is caught below and counts as unverified.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The signature covers the exact UTF-8 bytes of the JSON string, so the data must be
			// passed as the service sent it, not rebuilt.
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(TAG, "Signature verification failed: " + e);
			return false;
		}
	}

	static String getResponseDesc(int code) {
		// Negative codes search the helper's table and others the billing table: 7 matches "7:Item
		// Already Owned", -1003 matches "-1003:Purchase signature verification failed", and 42
		// matches neither and gives "42:Unknown".
		for (String message : code < 0 ? HELPER_MESSAGES : BILLING_MESSAGES) {
			if (message.startsWith(code + ":")) {
				return message;
			}
		}
		return code + ":Unknown";
	}

	private static int getResponseCode(Bundle b) {
		Object o = b == null ? null : b.get("RESPONSE_CODE");
		// An absent code, or a null bundle, reads as 0 (OK); any boxed number type is accepted
		// through intValue.
		return o == null ? BILLING_RESPONSE_RESULT_OK : ((Number) o).intValue();
	}

	private static IabResult notConnected() {
		return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
				"Billing service is not connected.");
	}

	private void postToMain(final Runnable callback) {
		mMainHandler.post(new Runnable() {
			public void run() {
				// Checked when the callback runs, not when it is posted, so results still queued
				// at dispose time are dropped.
				if (!mDisposed) {
					callback.run();
				}
			}
		});
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}
}
