/*
 * Tests redeem and RedemptionRequestVerifier directly, without binding a service. A fixed nonce is
 * planted in the client, redemptions are signed with the purchase service's key, and the messages
 * that reach the game are compared.
 */
package com.oblario.igp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.oblario.example.GameSettings;
import com.oblario.example.ItemGranter;
import com.oblario.gamesapp.PurchaseService;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RedemptionTest {

	@Test
	public void onlyARedemptionWithTheNonceAndAGoodSignatureIsGranted() throws Exception {
		UnityPlayer.messages.clear();
		GameSettings.PUBLIC_SIGNATURE_KEY = PurchaseService.publicKey();
		PurchaseServiceClient client = new ItemGranter(RuntimeEnvironment.getApplication(), "gem");
		// Fixed nonce 5 in place of the random one that requestItem would draw.
		client._verifier = new RedemptionRequestVerifier(5);
		String wrongNonce = "{\"Nonce\":6,\"ItemName\":\"gem\",\"UserId\":\"user\"}";
		// Right signature but the wrong nonce: refused.
		client.redeem(wrongNonce, PurchaseService.sign(wrongNonce));
		String redemption = "{\"Nonce\":5,\"ItemName\":\"gem\",\"UserId\":\"user\"}";
		// Right nonce, but the signature belongs to the other text: refused.
		client.redeem(redemption, PurchaseService.sign(wrongNonce));
		// Null JSON means the item was not bought, so this is only logged.
		client.redeem(null, null);
		client.redeem(redemption, PurchaseService.sign(redemption));
		// Only the last redemption reaches the game.
		assertEquals("[IABManager.PurchaseCallback: 1gem]", UnityPlayer.messages.toString());
	}

	@Test
	public void verifierRefusesBadInput() {
		RedemptionRequestVerifier verifier = new RedemptionRequestVerifier(5);
		// Truncated JSON, an array and a missing Nonce are each refused rather than thrown on, and
		// so is a null signature.
		assertFalse(verifier.verifyNonce("{\"Nonce\":"));
		assertFalse(verifier.verifyNonce("[5]"));
		assertFalse(verifier.verifyNonce("{\"ItemName\":\"gem\"}"));
		assertFalse(verifier.verifySignature("{\"Nonce\":5}", null));
	}
}
