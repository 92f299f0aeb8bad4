package com.valtalor.slidemeutil;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/** Checks a store's purchase data against its RSA signature (SHA1withRSA) and the app's public key. */
public class Security {

	private static final String TAG = "IABUtil/Security";

	/**
	 * @param base64PublicKey the Base64 X.509 RSA public key of the app
	 * @param signedData the purchase data, as the store signed it
	 * @param signature the Base64 signature of signedData
	 * @return true only when the signature checks out
	 */
	public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
			Log.e(TAG, "Purchase verification failed: missing data.");
			return false;
		}
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes(StandardCharsets.UTF_8));
			if (sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
				return true;
			}
			Log.e(TAG, "Signature verification failed.");
		} catch (Exception e) {
			Log.e(TAG, "Signature verification failed: " + e);
		}
		return false;
	}
}
