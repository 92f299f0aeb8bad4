package com.valtalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.oblario.gamesapp.PurchaseService;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class OblaRioIABPluginTest {

	@Before
	public void setUp() {
		PurchaseService.paidItems.clear();
		UnityPlayer.messages.clear();
		Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		// Clearing the static instance makes instance() build a fresh plug-in, so no init or user
		// id carries over from an earlier test.
		OblaRioIABPlugin._instance = null;
		OblaRioIABPlugin.instance().init("partner", "site", "game", PurchaseService.publicKey());
		OblaRioIABPlugin.instance().setUserID("user");
	}

	@Test
	public void aPaidItemIsRedeemedAndGranted() {
		Device.installOblaRioGamesApp();
		OblaRioIABPlugin.instance().purchaseProduct("sword");
		// The sword was never put in the paid list, so the single expected message shows that it
		// is granted nothing.
		ShadowLooper.idleMainLooper();
		PurchaseService.paidItems.add("gem");
		OblaRioIABPlugin.instance().purchaseProduct("gem");
		ShadowLooper.idleMainLooper();
		assertEquals("[IABManager.PurchaseCallback: 1gem]", UnityPlayer.messages.toString());
	}

	@Test
	public void withoutTheGamesAppNothingIsGranted() {
		PurchaseService.paidItems.add("gem");
		OblaRioIABPlugin.instance().purchaseProduct("gem");
		ShadowLooper.idleMainLooper();
		assertTrue(UnityPlayer.messages.isEmpty());
		// Without the Games App the purchase sends nothing to Unity; the only trace is the first
		// log line under the tag IABKurio.
		assertEquals("the OblaRio Games App is not installed", ShadowLog.getLogsForTag("IABKurio").get(0).msg);
	}
}
