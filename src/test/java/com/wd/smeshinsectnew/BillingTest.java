/*
 * Drives the shop through MainActivity with Robolectric, with GameHost binding
 * StandInBillingService as Play's billing service at launch. Each test gets a fresh GameHost
 * before it and has its drawing thread stopped after it. The tests cover an unpaid purchase, a
 * missing billing service, a purchase whose signature fails in handleActivityResult, and purchases
 * fed straight to the activity's purchase listener to check the payload, the consume and the radar
 * count credited.
 */
package com.wd.smeshinsectnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.wd.smeshinsectnew.util.IabResult;
import com.wd.smeshinsectnew.util.Purchase;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The shop, and in-app billing through IabHelper and the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BillingTest {
	private GameHost host;

	@Before
	public void launch() {
		host = GameHost.launch();
	}

	@After
	public void stop() throws Exception {
		host.stop();
	}

	private void openShop() {
		host.click(R.id.buttonShop);
		// The shop's prices arrive from the billing service asynchronously, so the shop counts as
		// open only once the canon price shows GameHost.PRICE.
		GameHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return GameHost.PRICE.equals(host.activity.TextViewCanonPrice.getText().toString());
			}
		});
	}

	/** Opens the shop and buys a radar; returns the result that Play's purchase screen gives. */
	private Intent buyRadar() {
		// The first test leaves paying off, and its purchase ends in an error.
		host.billing.setPaying(true);
		openShop();
		GameHost.clickInPopup(R.id.buttonShopRadarBuy);
		// Robolectric records startIntentSenderForResult instead of running it; the saved intent
		// of its pending intent stands for what Play's screen returns.
		ShadowActivity.IntentSenderRequest request = shadowOf(host.activity).getLastIntentSenderRequest();
		assertEquals(MainActivity.RC_REQUEST, request.requestCode);
		return shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
	}

	@Test
	public void shopShowsPricesAndAnUnpaidPurchaseEndsInAnError() {
		openShop();
		assertEquals(GameHost.PRICE, host.activity.TextViewRadarPrice.getText().toString());
		GameHost.clickInPopup(R.id.buttonShopRadarBuy);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error purchasing: "));
		// 3 is the radar count that GameHost.launch sets, so the failed buy credited nothing.
		assertEquals(3, MainActivity.mSaveRadarCount);
	}

	@Test
	public void withoutABillingServiceSetupFailsAndTheShopSellsNothing() throws Exception {
		// The host launched before the test is stopped so that a second activity can be built
		// against a binding that hands over no service.
		host.stop();
		shadowOf(RuntimeEnvironment.getApplication())
				.setComponentNameAndServiceForBindServiceForIntent(GameHost.bindIntent(), null, null);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		GameHost.idle();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Problem setting up in-app billing"));
		activity.findViewById(R.id.buttonShop).performClick();
		GameHost.clickInPopup(R.id.buttonShopRadarBuy);
		// No intent sender request was made because launchPurchaseFlow found no connected service.
		assertEquals(null, shadowOf(activity).getLastIntentSenderRequest());
		assertEquals(3, MainActivity.mSaveRadarCount);
	}

	@Test
	public void aPaidPurchaseIsRefusedByTheSignatureCheck() {
		Intent result = buyRadar();
		// Passed through handleActivityResult, where the signature the service returned does not
		// verify against the game's key.
		shadowOf(host.activity).callOnActivityResult(MainActivity.RC_REQUEST, Activity.RESULT_OK, result);
		GameHost.idle();
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Signature verification failed"));
		assertEquals(3, MainActivity.mSaveRadarCount);
	}

	@Test
	public void aPurchaseWithTheSavedPayloadIsConsumedAndCredited() throws Exception {
		Intent result = buyRadar();
		String data = result.getStringExtra("INAPP_PURCHASE_DATA");
		// The listener is called directly, skipping handleActivityResult's signature check, so the
		// empty signatures here do not matter; only the payload, and then the token, differ from
		// the real purchase data.
		Purchase forged = new Purchase("inapp", data.replaceFirst("\"developerPayload\":\"\\w+\"",
				"\"developerPayload\":\"other\""), "");
		host.activity.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, null), forged);
		// Checked at once: the payload is rejected on this thread before any consume starts.
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Authenticity verification failed"));

		Purchase unsold = new Purchase("inapp", data.replaceFirst("\"purchaseToken\":\"[-\\w]+\"",
				"\"purchaseToken\":\"unsold\""), "");
		host.activity.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, null), unsold);
		// Consuming runs on a worker thread, so the test idles the main looper until the posted
		// result shows.
		GameHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast().startsWith("Error while consuming");
			}
		});
		assertEquals(3, MainActivity.mSaveRadarCount);

		Purchase purchase = new Purchase("inapp", data, result.getStringExtra("INAPP_DATA_SIGNATURE"));
		host.activity.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, null), purchase);
		GameHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return MainActivity.mSaveRadarCount != 3;
			}
		});
		// 20 radars credited on top of the 3 that launch sets, and written to the save file's
		// radar slot.
		assertEquals(23, MainActivity.mSaveRadarCount);
		assertEquals(23, GameHost.readSave()[2]);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// The consumed item is gone from the service's list of owned items.
		assertEquals(0, host.billing.getPurchases(3, "", "inapp", null)
				.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").size());
	}
}
