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

import java.util.HashSet;
import java.util.Set;

import standin.SigningKey;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseService extends Service {

	public static final Set<String> paidItems = new HashSet<>();
	private static final SigningKey key = new SigningKey();

	/** The Base64 public half of the key that signs the redemptions. */
	public static String publicKey() {
		return key.publicKey();
	}

	/** The Base64 SHA1withRSA signature of the message's ASCII text. */
	public static String sign(String json) {
		return key.sign(json);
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
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
	});

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}
}
