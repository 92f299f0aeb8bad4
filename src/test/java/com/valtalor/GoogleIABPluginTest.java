/*
 * Exercises GoogleIABPlugin end to end against StoreBillingService, which setUp refills before
 * each test with four in-app products at $1. initWithStore installs the store service and inits
 * the plugin. buy goes through the real proxy activity, feeds its onActivityResult the intent the
 * given screen returns, and reads the last message the game got. The tests cover catalogue answers
 * before and after init, the checks run on a completed purchase, and consuming an item that is
 * already owned.
 */
package com.valtalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.StoreBillingService;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GoogleIABPluginTest {

	private static final String[] SKUS = { "gem", "sword", "shield", "bow" };
	private Activity game;
	private GoogleIABPlugin plugin;

	@Before
	public void setUp() throws Exception {
		StoreBillingService.reset();
		for (String sku : SKUS) {
			StoreBillingService.addProduct(sku, "inapp", "The " + sku, "A " + sku, "$1");
		}
		UnityPlayer.messages.clear();
		game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		// A fresh singleton for each test, so state such as the plugin's helper does not carry
		// over.
		GoogleIABPluginBase._instance = null;
		plugin = GoogleIABPlugin.instance();
	}

	private void initWithStore() {
		Device.installStore();
		plugin.init(StoreBillingService.publicKey(), SKUS);
		// Runs the queued setup work so that init has finished.
		ShadowLooper.idleMainLooper();
	}

	/** Buys the sku through the proxy activity; the store's purchase screen answers with the result that screen gives. */
	private String buy(String sku, boolean consumable, Callable<Intent> screen) throws Exception {
		plugin.purchaseProduct(sku, "LWS", consumable);
		ShadowLooper.idleMainLooper();
		// The proxy intent carries the sku, item type and payload that GoogleIABProxyActivity
		// reads.
		Intent proxy = shadowOf(game).getNextStartedActivity();
		assertNotNull(proxy);
		Robolectric.buildActivity(GoogleIABProxyActivity.class, proxy).setup().get()
				.onActivityResult(GoogleIABPlugin.RC_REQUEST, Activity.RESULT_OK, screen.call());
		ShadowLooper.idleMainLooper();
		return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
	}

	@Test
	public void requestInfosAnswersFromTheCatalogueOnceInventoryIsQueried() {
		plugin.requestInfos(new String[] { "gem" });
		// Without init, the plugin answers PriceCallback with an empty text.
		assertEquals("[IABManager.PriceCallback: ]", UnityPlayer.messages.toString());

		UnityPlayer.messages.clear();
		Device.installStore();
		plugin.init(StoreBillingService.publicKey(), SKUS);
		plugin.requestInfos(new String[] { "gem", "sword" });
		ShadowLooper.idleMainLooper();
		// Each product is given as sku/title/description/price, and products are joined by ";".
		assertEquals("[IABManager.InfoCallback: gem/The gem/A gem/$1;sword/The sword/A sword/$1]", UnityPlayer.messages.toString());
	}

	@Test
	public void purchaseAnswersByOrderIdPayloadAndSignature() throws Exception {
		initWithStore();
		// Order id GPA.1 with the payload LWS, the one given to purchaseProduct, succeeds.
		assertEquals("IABManager.PurchaseCallback: 1gem", buy("gem", false, () -> StoreBillingService.pay("gem", "GPA.1", "LWS")));
		// An order id made only of digits is refused as FreedomDetected, and a payload other than
		// LWS is refused as InvalidDeveloperPayload.
		assertEquals("IABManager.PurchaseCallback: 0FreedomDetected", buy("sword", false, () -> StoreBillingService.pay("sword", "12999", "LWS")));
		assertEquals("IABManager.PurchaseCallback: 0InvalidDeveloperPayload", buy("shield", false, () -> StoreBillingService.pay("shield", "GPA.3", "other")));
		// Replacing the store's signature with another Base64 text makes IabHelper's own check
		// fail, and its message reaches the game.
		assertEquals("IABManager.PurchaseCallback: 0Signature verification failed.",
				buy("bow", false, () -> StoreBillingService.pay("bow", "GPA.4", "LWS").putExtra("INAPP_DATA_SIGNATURE", "Zm9yZ2Vk")));
	}

	@Test
	public void anOwnedConsumableIsConsumedBoughtAgainAndConsumed() throws Exception {
		// gem and sword are owned before init, so the inventory query finds both.
		StoreBillingService.pay("gem", "GPA.1", "LWS");
		StoreBillingService.pay("sword", "GPA.2", "LWS");
		initWithStore();
		// Buying gem again succeeds even though it was owned before init.
		assertEquals("IABManager.PurchaseCallback: 1gem", buy("gem", true, () -> StoreBillingService.pay("gem", "GPA.3", "LWS")));

		UnityPlayer.messages.clear();
		plugin.ReturnCompletedTransactions(SKUS);
		ShadowLooper.idleMainLooper();
		// Only sword is still owned.
		assertEquals("[IABManager.RestoreCallback: sword/]", UnityPlayer.messages.toString());
	}
}
