package com.oblario.igp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.oblario.example.GameSettings;

import java.security.SecureRandom;

/**
 * Buys an item through the purchase service of the OblaRio Games App: bind() asks the app for the item, and the
 * app's redemption message is granted through grantItem once its nonce and signature check out.
 */
public abstract class PurchaseServiceClient {

	private static final String TAG = "PurchaseServiceClient";
	static final String SERVICE_ACTION = "com.oblario.igp.PURCHASE_SERVICE";
	static final String GAMES_APP_PACKAGE = "com.oblario.gamesapp";

	private final Context _context;
	private String _itemName;
	RedemptionRequestVerifier _verifier;

	private final Messenger _replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			_context.unbindService(_connection);
			Bundle redemption = msg.getData();
			redeem(redemption.getString("json"), redemption.getString("signature"));
		}
	});

	private final ServiceConnection _connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			requestItem(new Messenger(service));
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	public PurchaseServiceClient(Context context, String itemName) {
		_context = context;
		_itemName = itemName;
	}

	public PurchaseServiceClient() {
		this(null, null);
	}

	/** Hands out the redeemed item described by itemDataJson. */
	public abstract String grantItem(Context context, String itemDataJson);

	/** The user id reported to the purchase service. */
	public abstract String getUserId();

	public void ChangeItemName(String itemName) {
		_itemName = itemName;
	}

	/** Binds the purchase service; false when the OblaRio Games App is not installed. */
	public boolean bind() {
		Intent intent = new Intent(SERVICE_ACTION).setPackage(GAMES_APP_PACKAGE);
		return !_context.getPackageManager().queryIntentServices(intent, 0).isEmpty()
				&& _context.bindService(intent, _connection, Context.BIND_AUTO_CREATE);
	}

	private void requestItem(Messenger service) {
		_verifier = new RedemptionRequestVerifier(new SecureRandom().nextInt());
		Message request = Message.obtain();
		request.replyTo = _replyTo;
		Bundle data = request.getData();
		data.putString("PartnerName", GameSettings.PARTNER_NAME);
		data.putString("SiteName", GameSettings.SITE_NAME);
		data.putString("GameName", GameSettings.GAME_NAME);
		data.putString("UserId", getUserId());
		data.putString("ItemName", _itemName);
		data.putInt("Nonce", _verifier.getNonce());
		try {
			service.send(request);
		} catch (RemoteException e) {
			_context.unbindService(_connection);
			Log.e(TAG, "the purchase service failed: " + e);
		}
	}

	/** Grants the redemption message (null when the item was not bought) once its nonce and signature pass. */
	void redeem(String json, String signature) {
		if (json == null) {
			Log.i(TAG, "the item was not bought: " + _itemName);
		} else if (!_verifier.verifyNonce(json) || (GameSettings.USE_SIGNATURES && !_verifier.verifySignature(json, signature))) {
			Log.e(TAG, "the redemption failed verification: " + json);
		} else {
			grantItem(_context, json);
		}
	}
}
