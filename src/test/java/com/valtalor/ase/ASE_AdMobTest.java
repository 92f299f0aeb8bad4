/*
 * Checks the AdMob plug-in over a Unity activity: a banner's load event, its height in the content
 * view and its removal, and an interstitial that loads, reports ready from another thread and
 * shows as a dialog. It also checks the id returned by GetAndroidID. Each test uses a new plug-in
 * initialised with true, on a device whose secure id is "abc".
 */
package com.valtalor.ase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.provider.Settings;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ASE_AdMobTest {

	private Activity game;
	private ASE_AdMob admob;

	@Before
	public void setUp() {
		UnityPlayer.messages.clear();
		game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
		admob = new ASE_AdMob();
		admob.init(true);
	}

	@Test
	public void aBannerLoadsShowsAndIsDestroyed() {
		admob.createBanner("banner-unit", ASE_AdMob.AdMobBannerType.tablet_300x250, true);
		ShadowLooper.idleMainLooper();
		// The banner's load event is posted, so 0| only appears after idling.
		assertEquals("[ASEManager.AdMobEvent: 0|]", UnityPlayer.messages.toString());
		ViewGroup layout = (ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
		// The banner view is the first child of the layout added to the content view. Its 250 dp
		// height becomes pixels through the screen density, with one pixel of slack.
		assertEquals(250 * game.getResources().getDisplayMetrics().density, layout.getChildAt(0).getMeasuredHeight(), 1);

		admob.destroyBanner();
		assertEquals(0, layout.getChildCount());
		// An empty unit id is expected to send event 1|1, which follows the first banner's 0| in
		// the list.
		admob.createBanner("", 0, false);
		ShadowLooper.idleMainLooper();
		assertEquals("ASEManager.AdMobEvent: 1|1", UnityPlayer.messages.get(1));
	}

	@Test
	public void anInterstitialLoadsAndShows() throws Exception {
		admob.requestInterstital("interstitial-unit");
		ShadowLooper.idleMainLooper();
		assertEquals("[ASEManager.AdMobEvent: 2|]", UnityPlayer.messages.toString());
		assertTrue(admob.isInterstitalReady());
		FutureTask<Boolean> readyOnUnitysThread = new FutureTask<>(admob::isInterstitalReady);
		new Thread(readyOnUnitysThread).start();
		// The main looper is drained while the other thread runs, so a call that needs the main
		// thread to answer can finish; without this loop, isDone would not turn true.
		while (!readyOnUnitysThread.isDone()) {
			ShadowLooper.idleMainLooper();
		}
		assertTrue(readyOnUnitysThread.get());
		admob.showInterstital();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void androidIdIsTheMd5OfTheDevicesId() {
		// The expected 32 hex digits follow from the "abc" id written in setUp, so changing either
		// one breaks this test.
		assertEquals("900150983CD24FB0D6963F7D28E17F72", admob.GetAndroidID());
	}
}
