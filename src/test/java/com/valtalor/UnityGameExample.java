package com.valtalor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.Settings;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.android.vending.billing.StoreBillingService;
import com.kurio.appbillingsampleapp.AppbillingHelper;
import com.kurio.appbillingsampleapp.Product;
import com.oblario.gamesapp.PurchaseService;
import com.slideme.sam.manager.inapp.InAppHelper;
import com.unity3d.player.UnityPlayerActivity;
import com.valtalor.ase.ASE_AdMob;
import com.valtalor.ase.ASE_ChartBoost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: plays the game's part, whose C# scripts call the plug-ins, on the Robolectric device, and prints what
 * comes back through UnitySendMessage. It asserts nothing; run it with mvn -B test -Dtest=UnityGameExample.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

	private static void section(String name) {
		// Idling before printing the header runs the previous section's posted callbacks, so their
		// output appears under that section and not under the next one.
		ShadowLooper.idleMainLooper();
		System.out.println("== " + name);
	}

	@Test
	public void play() throws Exception {
		Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		// This gives GetAndroidID, printed in the AdMob section, a device id to work from.
		Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");

		section("Google Play: the store is on the device and sells a gem and a potion");
		Device.installStore();
		StoreBillingService.addProduct("gem", "inapp", "Gem", "A shiny gem", "$0.99");
		StoreBillingService.addProduct("potion", "inapp", "Potion", "Heals you", "$0.49");
		GoogleIABPlugin google = GoogleIABPlugin.instance();
		google.init(StoreBillingService.publicKey(), new String[] { "gem", "potion" });
		google.requestInfos(new String[] { "gem", "potion" });
		section("the player buys the gem and pays on the store's screen");
		google.purchaseProduct("gem", "", false);
		// The plug-in started an intent for its proxy activity. That activity is built from the
		// intent and handed the store screen's paid result. StoreBillingService.pay makes the gem
		// owned and signs its JSON with the key whose public half went to init.
		Robolectric.buildActivity(GoogleIABProxyActivity.class, shadowOf(game).getNextStartedActivity()).setup().get()
				.onActivityResult(GoogleIABPlugin.RC_REQUEST, Activity.RESULT_OK, StoreBillingService.pay("gem", "GPA.1234-5678", "LWS"));
		google.ReturnCompletedTransactions(new String[] { "gem", "potion" });

		section("Amazon: the player pays for coins");
		PurchasingManager.addItem(new Item("coins", "Coins", "A bag of coins", "$1.99"));
		PurchasingManager.setPurchasable("coins");
		AmazonIAPPlugin amazon = AmazonIAPPlugin.instance();
		amazon.initiateItemDataRequest(new String[] { "coins" });
		amazon.requestInfos(new String[] { "coins" });
		amazon.initiatePurchaseRequest("coins");
		amazon.ReturnCompletedTransactions();

		section("Kurio build: the player pays for a gem");
		KurioIABPlugin kurio = Robolectric.buildActivity(KurioIABPlugin.class).setup().get();
		AppbillingHelper.catalogue.add(new Product("gem", "Gem", "$0.99"));
		KurioIABPlugin.instance().init("appKey", "appSecret");
		ShadowLooper.idleMainLooper();
		kurio.purchaseProduct("gem");
		shadowOf(kurio).receiveResult(shadowOf(kurio).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);

		section("SlideMe build: the player pays for a potion");
		SlideMeIABPlugin slideme = Robolectric.buildActivity(SlideMeIABPlugin.class).setup().get();
		SlideMeIABPlugin.instance().init(InAppHelper.publicKey());
		ShadowLooper.idleMainLooper();
		slideme.purchaseProduct("potion", "payload", true);
		// InAppHelper.pay returns the paid screen result, using the same payload the purchase was
		// made with.
		shadowOf(slideme).receiveResult(shadowOf(slideme).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				InAppHelper.pay("potion", "payload"));

		section("OblaRio: the Games App is on the device and the player paid for a sword there");
		Device.installOblaRioGamesApp();
		// The sword counts as paid in the Games App before init, so the purchase below is expected
		// to grant it. Its message is printed only after the next section's idle.
		PurchaseService.paidItems.add("sword");
		OblaRioIABPlugin.instance().init("partner", "site", "game", PurchaseService.publicKey());
		OblaRioIABPlugin.instance().setUserID("player1");
		OblaRioIABPlugin.instance().purchaseProduct("sword");

		section("AdMob: a banner and an interstitial");
		ASE_AdMob admob = ASE_AdMob.Instance();
		admob.init(true);
		admob.createBanner("banner-unit", ASE_AdMob.AdMobBannerType.phone_320x50, true);
		admob.requestInterstital("interstitial-unit");
		// Idling lets the interstitial request answer before showInterstital is called.
		ShadowLooper.idleMainLooper();
		admob.showInterstital();
		System.out.println("GetAndroidID: " + admob.GetAndroidID());

		section("Chartboost: an interstitial, closed with back");
		ASE_ChartBoost chartboost = ASE_ChartBoost.Instance();
		chartboost.init("app-id", "app-signature");
		chartboost.showInterstitial("Home");
		ShadowLooper.idleMainLooper();
		chartboost.onBackPressed();
		section("done");
	}
}
