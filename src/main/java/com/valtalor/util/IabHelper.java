/*
 * Wraps the store's billing service. startSetup binds it and checks billing and subscription
 * support, and the inventory, purchase and consume calls then use the bound service field.
 * Inventory queries and consumes are posted to a main-thread Handler and report to their listener
 * from there. A purchase starts in launchPurchaseFlow, which stores the request code, item type
 * and listener, and ends when the host activity passes its result to handleActivityResult.
 * Purchase data is checked against the public key through Security unless autoVerifySignatures is
 * off; dispose unbinds and drops the service and any pending listener.
 */
package com.valtalor.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.valtalor.slidemeutil.Security;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds the store's in-app billing service (API version 3) and runs its calls. The asynchronous calls answer
 * their listener later on the main thread.
 */
public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	/**
	 * Negative codes mark failures detected here rather than codes answered by the store.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;

	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";
	/**
	 * Sent as the API version with every service call in this class.
	 */
	static final int API_VERSION = 3;

	/** When false, a purchase's signature is handed to the listener to check instead of being checked here. */
	public static boolean autoVerifySignatures = true;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);

		/**
		 * Called just before onIabPurchaseFinished when autoVerifySignatures is off, with the raw
		 * data and signature for the listener to check.
		 */
		void onIabPurchaseCompleteAwaitingVerification(String purchaseData, String signature);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	private final Context context;
	private final String publicKey;
	/**
	 * Main-looper handler, so the asynchronous calls queue their work on the main thread and the
	 * binder calls run there too.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Null until the connection reports in, and again after a disconnect or dispose; calls other
	 * than startSetup need it set, so they must wait for a successful setup result.
	 */
	private IInAppBillingService service;
	private ServiceConnection connection;
	/**
	 * Set during setup and left false when setup fails before the subscription check.
	 */
	private boolean subscriptionsSupported = false;

	private int purchaseRequestCode;
	private String purchaseItemType;
	/**
	 * Pending purchase state, set only once a buy intent is ready; the listener is cleared when
	 * handleActivityResult takes the result.
	 */
	private OnIabPurchaseFinishedListener purchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		// Keeps the application context, not ctx itself; binding and unbinding both go through it.
		context = ctx.getApplicationContext();
		publicKey = base64PublicKey;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// Runs once the service is bound, so the listener learns the setup outcome from
				// here, after startSetup has returned.
				service = IInAppBillingService.Stub.asInterface(binder);
				String packageName = context.getPackageName();
				try {
					int response = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
					// Without in-app support, setup fails with the store's own code and
					// subscriptions are never checked.
					if (response != BILLING_RESPONSE_RESULT_OK) {
						listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
						return;
					}
					// Subscription support is optional: any non-OK answer leaves the flag false,
					// and setup still succeeds.
					subscriptionsSupported = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Only the service is dropped; connection stays set so that dispose can still
				// unbind.
				service = null;
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// a device without the store has no service for the intent
		if (context.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()
				|| !context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)) {
			// No binding was made, so dispose must not unbind; here the listener hears of the
			// failure before startSetup returns.
			connection = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	public void dispose() {
		// A second call finds connection null and skips unbinding.
		if (connection != null) {
			context.unbindService(connection);
		}
		connection = null;
		service = null;
		// Dropping the listener makes a later handleActivityResult return false.
		purchaseListener = null;
	}

	public boolean subscriptionsSupported() {
		return subscriptionsSupported;
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		// Posted, so the listener always fires after the current call returns, even though the
		// queries are blocking binder calls.
		handler.post(new Runnable() {
			public void run() {
				Inventory inv = new Inventory();
				IabResult result;
				try {
					// Each step runs only while the previous one answered OK, so the first failing
					// code is the one reported; subscription steps are skipped when setup found no
					// support.
					int response = queryPurchases(inv, ITEM_TYPE_INAPP);
					if (response == BILLING_RESPONSE_RESULT_OK && subscriptionsSupported) {
						response = queryPurchases(inv, ITEM_TYPE_SUBS);
					}
					if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
						response = querySkuDetails(inv, ITEM_TYPE_INAPP, moreSkus);
						if (response == BILLING_RESPONSE_RESULT_OK && subscriptionsSupported) {
							response = querySkuDetails(inv, ITEM_TYPE_SUBS, moreSkus);
						}
					}
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory.");
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory: " + e);
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				// inv is passed even on failure and holds whatever was gathered before the error.
				listener.onQueryInventoryFinished(result, inv);
			}
		});
	}

	/**
	 * Pages through owned purchases: a page may carry a continuation token that is sent with the
	 * next request until none comes back. A non-OK page returns its code and leaves the earlier
	 * pages in inv.
	 */
	private int queryPurchases(Inventory inv, String itemType) throws RemoteException, JSONException {
		String continueToken = null;
		do {
			Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), itemType, continueToken);
			int response = owned.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return response;
			}
			List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			for (int i = 0; i < data.size(); i++) {
				// A purchase whose signature fails is logged and skipped rather than failing the
				// whole query; with autoVerifySignatures off, every purchase is kept.
				if (!autoVerifySignatures || Security.verifyPurchase(publicKey, data.get(i), signatures.get(i))) {
					// Purchase JSON that does not parse throws JSONException, which
					// queryInventoryAsync reports as IABHELPER_BAD_RESPONSE.
					inv.addPurchase(new Purchase(itemType, data.get(i), signatures.get(i)));
				} else {
					Log.w("IabHelper", "Purchase signature verification failed. Not adding item: " + data.get(i));
				}
			}
			continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (continueToken != null);
		return BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * Asks for details of the owned skus plus moreSkus, without duplicates and in first-seen
	 * order; for example, owned [gem] with moreSkus [gem, bow] sends [gem, bow]. Owned skus of
	 * both item types are included, because inv holds both by then.
	 */
	private int querySkuDetails(Inventory inv, String itemType, List<String> moreSkus) throws RemoteException, JSONException {
		Set<String> skus = new LinkedHashSet<String>(inv.getAllOwnedSkus());
		skus.addAll(moreSkus);
		// With nothing to ask, the service is not called and the step counts as OK.
		if (skus.isEmpty()) {
			return BILLING_RESPONSE_RESULT_OK;
		}
		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
		Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), itemType, query);
		int response = details.getInt("RESPONSE_CODE");
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return response;
		}
		for (String json : details.getStringArrayList("DETAILS_LIST")) {
			inv.addSkuDetails(new SkuDetails(itemType, json));
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	/** Opens the store's purchase screen; its result comes back through handleActivityResult. */
	public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		try {
			// extraData is sent as the developer payload of the purchase.
			Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, itemType, extraData);
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			// An owned item is reported with a Purchase built from productId alone, so its order
			// id, payload and token are empty strings and its signature is null.
			if (response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
				// the owned item is named so that the listener can consume it
				Purchase owned = new Purchase(itemType, new JSONObject().put("productId", sku).toString(), null);
				listener.onIabPurchaseFinished(new IabResult(response, "Item Already Owned"), owned);
				return;
			}
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Stored only after every early return, so a failure above leaves no pending purchase
			// for handleActivityResult to match.
			purchaseRequestCode = requestCode;
			purchaseItemType = itemType;
			purchaseListener = listener;
			// The screen's result comes back to act's onActivityResult with requestCode.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		} catch (JSONException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to name the owned item."), null);
		}
	}

	/** Takes the purchase screen's result; false when it is not the purchase flow's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A result with another request code, or one arriving with no pending purchase, is left to
		// the caller; a second result for the same purchase is ignored because the listener is
		// cleared below.
		if (requestCode != purchaseRequestCode || purchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = purchaseListener;
		// Cleared before any callback, so a listener that starts a new purchase from its callback
		// keeps the new pending state.
		purchaseListener = null;

		// A missing RESPONSE_CODE extra counts as OK, and a missing intent counts as an error.
		int response = data == null ? BILLING_RESPONSE_RESULT_ERROR : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
		// A cancel wins over any response code in the data.
		if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
		} else if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK || purchaseData == null) {
			// When the store said OK but the result is unusable, for example RESULT_OK with no
			// purchase data, the code becomes IABHELPER_BAD_RESPONSE; otherwise the store's code
			// is passed on.
			listener.onIabPurchaseFinished(new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_BAD_RESPONSE : response, "Problem purchasing item."), null);
		} else if (autoVerifySignatures && !Security.verifyPurchase(publicKey, purchaseData, signature)) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed."), null);
		} else {
			// Right after this, the listener still gets onIabPurchaseFinished with success, so an
			// unverified purchase reaches it as a success.
			if (!autoVerifySignatures) {
				listener.onIabPurchaseCompleteAwaitingVerification(purchaseData, signature);
			}
			try {
				// The item type stored by launchPurchaseFlow is used, because the type is not read
				// from the result.
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(purchaseItemType, purchaseData, signature));
			} catch (JSONException e) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
			}
		}
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		handler.post(new Runnable() {
			public void run() {
				// The listener always gets a result, because consume turns a RemoteException into
				// an IabResult.
				listener.onConsumeFinished(purchase, consume(purchase));
			}
		});
	}

	/**
	 * Purchases are consumed one at a time in list order; results.get(i) belongs to
	 * purchases.get(i), and one failure does not stop the rest.
	 */
	public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
		handler.post(new Runnable() {
			public void run() {
				List<IabResult> results = new ArrayList<IabResult>();
				for (Purchase p : purchases) {
					results.add(consume(p));
				}
				listener.onConsumeMultiFinished(purchases, results);
			}
		});
	}

	private IabResult consume(Purchase purchase) {
		try {
			int response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
			return new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku());
		}
	}
}
