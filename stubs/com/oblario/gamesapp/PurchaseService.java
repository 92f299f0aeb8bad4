// Stand-in for the purchase service of the OblaRio Games App, another app on the device and a billing service that
// is not rebuilt. It answers each request later on the main thread, unpaid unless a test's own call has marked the
// item paid; a paid item is answered with a redemption message signed with the stand-in's own RSA key.
package com.oblario.gamesapp;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class PurchaseService extends Service {

	public static final Set<String> paidItems = new HashSet<>();
	private static final KeyPair keys;

	static {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			keys = generator.generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The Base64 public half of the key that signs the redemptions. */
	public static String publicKey() {
		return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
	}

	/** The Base64 SHA1withRSA signature of the message's ASCII text. */
	public static String sign(String json) throws Exception {
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(keys.getPrivate());
		signature.update(json.getBytes("ASCII"));
		return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
	}

	private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Bundle request = msg.getData();
			Message reply = Message.obtain();
			try {
				String item = request.getString("ItemName");
				if (paidItems.contains(item)) {
					String json = new JSONObject().put("Nonce", request.getInt("Nonce")).put("ItemName", item)
							.put("UserId", request.getString("UserId")).put("GameName", request.getString("GameName")).toString();
					reply.getData().putString("json", json);
					reply.getData().putString("signature", sign(json));
				}
				msg.replyTo.send(reply);
			} catch (RemoteException e) {
				// the game is gone
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	});

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}
}
