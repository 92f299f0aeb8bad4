/*
 * Drives the Kurio purchase plug-in, itself an activity, through two purchases. The store screen
 * answers OK for the first and cancelled for the second, and the test checks the messages sent
 * back to Unity in order.
 */
package com.valtalor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class KurioIABPluginTest {

	@Test
	public void purchaseAnswersThePurchaseScreensResult() {
		// The message list is static, so it is emptied first; otherwise messages from earlier
		// tests would join the expected string.
		UnityPlayer.messages.clear();
		KurioIABPlugin game = Robolectric.buildActivity(KurioIABPlugin.class).setup().get();
		KurioIABPlugin.instance().init("appKey", "appSecret");
		ShadowLooper.idleMainLooper();

		game.purchaseProduct("gem");
		shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		game.purchaseProduct("sword");
		// A cancel carries no result data and is expected to answer status 0 with the text
		// "Purchase cancelled" instead of a sku.
		shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals("[IABManager.PurchaseCallback: 1gem, IABManager.PurchaseCallback: 0Purchase cancelled]", UnityPlayer.messages.toString());
	}
}
