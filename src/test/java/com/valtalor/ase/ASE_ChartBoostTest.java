package com.valtalor.ase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ASE_ChartBoostTest {

	private ASE_ChartBoost chartboost;

	@Before
	public void setUp() {
		UnityPlayer.messages.clear();
		Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		// Each test uses a new plug-in and calls init itself, so it can choose the app id it
		// needs.
		chartboost = new ASE_ChartBoost();
	}

	@Test
	public void backAfterAShownInterstitialDismissesAndClosesIt() {
		chartboost.init("app-id", "signature");
		chartboost.showInterstitial("Home");
		ShadowLooper.idleMainLooper();
		// The posted load, once idled, cached the ad and displayed it at once.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		chartboost.onBackPressed();
		assertEquals("[ASEManager.ChartBoostEvent: 0|Home, ASEManager.ChartBoostEvent: 1|Home]", UnityPlayer.messages.toString());
	}

	@Test
	public void rulesStopARequestAndAFailedLoadSendsTheLocationAndError() {
		chartboost.init("", "signature");
		chartboost.setInterstitialRules("Home", false, true);
		chartboost.cacheInterstitial("Home");
		ShadowLooper.idleMainLooper();
		assertTrue(UnityPlayer.messages.isEmpty());
		chartboost.setInterstitialRules("Home", true, true);
		chartboost.cacheInterstitial("Home");
		chartboost.showMoreApps();
		ShadowLooper.idleMainLooper();
		// The empty app id fails both posted loads: the interstitial failure carries its location
		// and error, and the more-apps failure carries neither.
		assertEquals("[ASEManager.ChartBoostEvent: 3|Home NO_AD_FOUND, ASEManager.ChartBoostEvent: 7|]", UnityPlayer.messages.toString());
	}

	@Test
	public void moreAppsSendTheirEvents() {
		chartboost.init("app-id", "signature");
		chartboost.cacheMoreApps();
		ShadowLooper.idleMainLooper();
		chartboost.showMoreApps();
		ShadowLooper.idleMainLooper();
		((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0).performClick(); // a tap
		// Displaying removed the cached entry, so this show loads again before it displays.
		chartboost.showMoreApps();
		ShadowLooper.idleMainLooper();
		chartboost.onBackPressed();
		assertEquals("[ASEManager.ChartBoostEvent: 6|, ASEManager.ChartBoostEvent: 4|, ASEManager.ChartBoostEvent: 4|, ASEManager.ChartBoostEvent: 5|]",
				UnityPlayer.messages.toString());
	}
}
