/*
 * Drives AmazonIAPPlugin against a PurchasingManager seeded with the items gem and sword, and
 * checks the last message each call sends to the game. Before each test, setUp clears the shared
 * state, builds the game activity, replaces the singleton and loads the item data. last() runs the
 * main looper first, so queued callbacks have delivered their messages before it reads.
 */
package com.valtalor;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AmazonIAPPluginTest {

	private Activity game;
	private AmazonIAPPlugin plugin;

	@Before
	public void setUp() {
		PurchasingManager.reset();
		PurchasingManager.addItem(new Item("gem", "Gem", "A gem", "$1"));
		PurchasingManager.addItem(new Item("sword", "Sword", "A sword", "$2"));
		UnityPlayer.messages.clear();
		game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		// Resetting the singleton keeps one test's plugin state from carrying into the next.
		AmazonIAPPluginBase._instance = null;
		plugin = AmazonIAPPlugin.instance();
		plugin.initiateItemDataRequest(new String[] { "gem", "sword" });
		// Lets the item data response arrive before the test starts.
		ShadowLooper.idleMainLooper();
	}

	private String last() {
		ShadowLooper.idleMainLooper();
		return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
	}

	@Test
	public void requestInfosAnswersTheCatalogue() {
		plugin.requestInfos(new String[] { "gem" });
		assertEquals("IABManager.InfoCallback: gem/Gem/A gem/$1", last());
	}

	@Test
	public void purchaseIsUnpaidUntilPurchasableAndInvalidWhenUnknown() {
		plugin.initiatePurchaseRequest("gem");
		// Before gem is made purchasable, the purchase is reported as failed; the leading 0 marks
		// failure and 1 marks success, followed by the reason or the sku.
		assertEquals("IABManager.PurchaseCallback: 0Unknown Reason", last());
		PurchasingManager.setPurchasable("gem");
		plugin.initiatePurchaseRequest("gem");
		assertEquals("IABManager.PurchaseCallback: 1gem", last());
		// bow is not in the catalogue.
		plugin.initiatePurchaseRequest("bow");
		assertEquals("IABManager.PurchaseCallback: 0Invalid SKU", last());
	}

	@Test
	public void returnCompletedTransactionsAnswersTheReceiptsAfterTheSavedOffset() {
		PurchasingManager.setPurchasable("gem");
		PurchasingManager.setPurchasable("sword");
		plugin.initiatePurchaseRequest("gem");
		plugin.initiatePurchaseRequest("sword");
		plugin.ReturnCompletedTransactions();
		// Each receipt's sku is followed by "/"; after the two receipts, LWSOffset is saved as 2.
		assertEquals("IABManager.RestoreCallback: gem/sword/", last());
		assertEquals("2", game.getSharedPreferences(game.getPackageName(), 0).getString("LWSOffset", null));

		// A second call starts from that offset, so no receipts are returned.
		plugin.ReturnCompletedTransactions();
		assertEquals("IABManager.RestoreCallback: ", last());
	}
}
