package com.valtalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.StoreBillingService;
import com.slideme.sam.manager.inapp.InAppHelper;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SlideMeIABPluginTest {

	private SlideMeIABPlugin game;

	@Before
	public void setUp() {
		InAppHelper.reset();
		UnityPlayer.messages.clear();
		game = Robolectric.buildActivity(SlideMeIABPlugin.class).setup().get();
	}

	private void init() {
		SlideMeIABPlugin.instance().init(InAppHelper.publicKey());
		// Idling runs whatever init posted to the main looper, so the purchases that follow find
		// the plug-in ready.
		ShadowLooper.idleMainLooper();
	}

	/** Buys the sku; the store's purchase screen answers with the result that screen gives. */
	private String buy(String sku, boolean consumable, int resultCode, Callable<Intent> screen) throws Exception {
		game.purchaseProduct(sku, "payload", consumable);
		ShadowLooper.idleMainLooper();
		// screen.call() is evaluated only here, after the purchase screen has opened, so a pay()
		// made inside it lands after the plug-in's own ownership checks.
		shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivityForResult().intent, resultCode, screen.call());
		ShadowLooper.idleMainLooper();
		// Earlier purchases leave their messages in the static list, so only the newest one
		// belongs to this buy.
		return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
	}

	@Test
	public void purchaseAnswersBySignatureAndStatus() throws Exception {
		init();
		assertEquals("IABManager.PurchaseCallback: 1gem", buy("gem", false, Activity.RESULT_OK, () -> InAppHelper.pay("gem", "payload")));
		// A cancelled screen with no data is expected to answer 0 followed by 4, with no sku.
		assertEquals("IABManager.PurchaseCallback: 04", buy("sword", false, Activity.RESULT_CANCELED, () -> null));
		game.init(StoreBillingService.publicKey()); // another key than the one that signs
		ShadowLooper.idleMainLooper();
		assertEquals("IABManager.PurchaseCallback: 0Incorrect Signature", buy("bow", false, Activity.RESULT_OK, () -> InAppHelper.pay("bow", "payload")));
	}

	@Test
	public void anOwnedItemAnswersAtOnceOrIsConsumedAndBoughtAgain() throws Exception {
		InAppHelper.pay("gem", "payload");
		InAppHelper.pay("potion", "payload");
		init();
		game.purchaseProduct("gem", "payload", false);
		// The gem was paid before init and is bought as non-consumable, so its answer is already
		// there with no idling and no screen.
		assertEquals("[IABManager.PurchaseCallback: 1gem]", UnityPlayer.messages.toString());

		assertEquals("IABManager.PurchaseCallback: 1potion", buy("potion", true, Activity.RESULT_OK, () -> InAppHelper.pay("potion", "payload")));
		game.purchaseProduct("potion", "payload", false); // consumed after the purchase: the screen opens again
		// Only the gem and first potion messages exist: this third purchase opened a screen
		// instead of answering.
		assertEquals(2, UnityPlayer.messages.size());
		assertNotNull(shadowOf(game).getNextStartedActivityForResult());
	}
}
