/*
 * Connects a Google Play billing helper, IabHelper, to Unity. init creates the helper and, once
 * setup succeeds, queries the inventory. onQueryInventoryFinished caches the owned purchases and
 * SKU details, then replays any work that was held back until the inventory was known: an info
 * request, a restore or a purchase. Purchases run through GoogleIABProxyActivity and end in
 * onIabPurchaseFinished. Consumes end in the onConsume callbacks, which remove consumed purchases
 * from the cache and can restart a waiting purchase. helper is null when setup failed or after
 * unbindService, and the billing methods check it and return early.
 */
package com.valtalor;

import android.content.Intent;
import android.util.Log;

import com.valtalor.util.IabHelper;
import com.valtalor.util.IabResult;
import com.valtalor.util.Inventory;
import com.valtalor.util.Purchase;
import com.valtalor.util.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleIABPlugin extends GoogleIABPluginBase implements IabHelper.QueryInventoryFinishedListener, IabHelper.OnIabPurchaseFinishedListener, IabHelper.OnConsumeFinishedListener, IabHelper.OnConsumeMultiFinishedListener {

    static final int RC_REQUEST = 10001; // arbitrary request code for the purchase flow

	public IabHelper helper;

	/**
	 * Cache of owned purchases. Each successful inventory query and each successful purchase adds
	 * to it, and a successful consume removes from it.
	 */
	private List<Purchase> _purchases = new ArrayList<Purchase>();
	
	/**
	 * SkuDetails added by every successful inventory query; used to find an item's type and to
	 * build info strings.
	 */
	private List<SkuDetails> _skus;

	/**
	 * Set by the first successful inventory query and never reset in this class.
	 */
	private boolean _hasQueriedInventory = false;
	
	private boolean _hasAskedRestoreTransactions = false;
	
	/**
	 * The SKUs from init, queried again when purchaseProduct is called before the inventory is
	 * known.
	 */
	private String[] _initSkus = null;
	/**
	 * A purchase that is waiting. It is non-empty while the purchase waits for an inventory query
	 * or a consume, and it is cleared when the purchase is launched or reported as failed.
	 */
	private String _skuToPurchase = "";
	private boolean _skuToPurchaseConsumable = false;

	/**
	 * An info request held back until the first inventory query succeeds.
	 */
	private String[] _requestInfos = null;

	/**
	 * Sent with every purchase. After an inventory query, purchases carrying any other payload are
	 * consumed, and they are left out of restore results.
	 */
	private String _developerPayload = "LWS";
	
	private static String BILLING_NOT_RUNNING_ERROR = "The billing service is not running or billing is not supported. Aborting.";

	/**
	 * Case-insensitive linear search of the cache; returns the first match, or null.
	 */
	private Purchase getPurchasedProductForSku(String sku) {

		for (Purchase p : _purchases) {
			if (p.getSku().equalsIgnoreCase(sku)) {
				return p;
			}
		}

		return null;
	}
	
	public void enableLogging(boolean shouldEnable) {
		IABConstants.DEBUG = shouldEnable;
	}

	public void setAutoVerifySignatures(boolean shouldVerify) {
		IabHelper.autoVerifySignatures = shouldVerify;
	}

	/**
	 * Setup is asynchronous. On success the SKUs are kept and queried; on failure helper becomes
	 * null, so later billing calls only log and return.
	 */
	public void init(String publicKey, final String[] skus) {
		IABConstants.logEntering(getClass().getSimpleName(), "init", publicKey);
		_purchases = new ArrayList<Purchase>();

		helper = new IabHelper(UnityPlayer.currentActivity, publicKey);
		helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

			@Override
			public void onIabSetupFinished(IabResult result) {
				if (result.isSuccess()) {
					if(IABConstants.DEBUG) {
						Log.i("IABGPlay", "BILLING_SUPPORTED ");
					}
					_initSkus  = skus;
					queryInventory(skus);
				} else {
					if(IABConstants.DEBUG) {
						Log.i("IABGPlay", "billing not supported: " + result.getMessage());
					}
					helper = null;
				}

			}
		});
	}

	public void unbindService() {
		IABConstants.logEntering(getClass().getSimpleName(), "unbindService");
		if (helper != null) {
			helper.dispose();
			helper = null;
		}
	}

	public boolean areSubscriptionsSupported() {
		IABConstants.logEntering(getClass().getSimpleName(), "areSubscriptionsSupported");
		if (helper == null) {
			return false;
		}
		return helper.subscriptionsSupported();
	}

	public void queryInventory(final String[] skus) {
		IABConstants.logEntering(getClass().getSimpleName(), "queryInventory", skus);
		if (helper == null) {
			if(IABConstants.DEBUG) {
				Log.i("IABGPlay", BILLING_NOT_RUNNING_ERROR);
			}
			return;
		}

		runSafelyOnUiThread(new Runnable() {
			public void run() {
				helper.queryInventoryAsync(true, Arrays.asList(skus), GoogleIABPlugin.this);
			}
		});
	}

	/**
	 * Answers with an empty PriceCallback when billing is down or no SKU details are cached.
	 * Before the first query it only stores the SKUs and does not start a query itself.
	 */
	public void requestInfos(String[] skus) {
		if (helper == null) {
			if(IABConstants.DEBUG) {
				Log.i("IABGPlay", BILLING_NOT_RUNNING_ERROR);
			}
			UnityPlayer.UnitySendMessage(MANAGER_NAME, "PriceCallback", "");
			return;
		}
	
		if(!_hasQueriedInventory) {
			_requestInfos = skus;
			return;
		}

		//else, check queried skus and send back info
		if (_skus == null || _skus.size() == 0) {
			Log.w("IABGPlay", "CANNOT fetch sku type due to either inventory not being queried or it returned no valid skus.");
			UnityPlayer.UnitySendMessage(MANAGER_NAME, "PriceCallback", "");
			return;
		}
		
		String sInfos = "";
		// Entries follow the order of the requested SKUs, each as "sku/title/description/price"
		// joined by ';'; requested SKUs with no details are skipped.
		for (String sku : skus) {
			for (SkuDetails s : _skus) {
				if (s.getSku().equalsIgnoreCase(sku)) {
        		if(sInfos != "") sInfos += ";";
        		sInfos += s.getSku() + "/" + s.getTitle() + "/" + s.getDescription() + "/" +  s.getPrice();
				}
			}
		}
		UnityPlayer.UnitySendMessage(MANAGER_NAME, "InfoCallback", sInfos);
	}

	/**
	 * The proxy activity receives _developerPayload, not the developerPayload argument.
	 */
	public void purchaseProduct(final String sku, String developerPayload, boolean bIsConsumable) {
		IABConstants.logEntering(getClass().getSimpleName(), "purchaseProduct", new Object[] { sku, _developerPayload });
		// The inherited flag tells onIabPurchaseFinished whether to consume right after buying;
		// that callback resets it.
		_isConsumable = bIsConsumable;
		if (helper == null) {
			if(IABConstants.DEBUG) {
				Log.i("IABGPlay", BILLING_NOT_RUNNING_ERROR);
			}
			_isConsumable = false;
			return;
		}

		// Queries the initial SKUs, and onQueryInventoryFinished calls purchaseProduct again with
		// the stored SKU and consumable flag.
		if (!_hasQueriedInventory) {
			_skuToPurchase = sku;
			_skuToPurchaseConsumable = bIsConsumable;
			queryInventory(_initSkus);
			return;
		}

		final Purchase productAlreadyPurchased = getPurchasedProductForSku(sku);
		// An owned non-consumable is reported as bought straight away. An owned consumable is
		// consumed first, and onConsumeFinished buys it again once the consume succeeds.
		if (productAlreadyPurchased != null) {
			if (!_isConsumable) {
				UnityPlayer.UnitySendMessage(MANAGER_NAME, "PurchaseCallback", "1" + sku);
				if(IABConstants.DEBUG) {
					Log.i("IABGPlay", "Attempting to purchase an item that has already been purchased. Aborting to avoid exception. sku: " + sku);
				}
				return;
			}
			consumeProduct(sku);
			_skuToPurchase = sku;
			_skuToPurchaseConsumable = bIsConsumable;
			return;
		}

		String itemType = "inapp";
		// _hasQueriedInventory is always true here because of the earlier return, so the else
		// branch runs only when no SKU details are cached.
		if (_hasQueriedInventory && _skus != null && _skus.size() != 0) {
			for (SkuDetails s : _skus) {
				if (s.getSku().equalsIgnoreCase(sku)) {
					IABConstants.logDebug("found sku " + sku + " in retrieved skus. setting item type to " + s.getItemType());
					itemType = s.getItemType();
					break;
				}
			}
		} else {
			Log.w("IABGPlay", "CANNOT fetch sku type due to either inventory not being queried or it returned no valid skus.");
		}

		if (sku.equalsIgnoreCase("android.test.purchased")) { // fix Google bug where they think this is a subscription
			if(IABConstants.DEBUG) {
				Log.i("IABGPlay", "fixing Google bug where they think the sku " + sku + " is a subscription. resetting to type inapp");
			}
			itemType = "inapp";
		}

		// This branch runs when the matching SkuDetails reports a null type; an SKU with no match
		// keeps "inapp".
		if (itemType == null) {
			if(IABConstants.DEBUG) {
				Log.i("IABGPlay", sku + ": you have attempted to purchase a sku that was not returned when querying the inventory. We will still let the product go through but it will be defaulted to an inapp type and may not work.");
			}
			itemType = "inapp";
		}

		final String finalItemType = itemType;
		// Clearing this stops later inventory or consume callbacks from launching the same
		// purchase a second time.
		_skuToPurchase = "";

		runSafelyOnUiThread(new Runnable() {
			public void run() {
				Intent proxyStarter = new Intent(UnityPlayer.currentActivity, GoogleIABProxyActivity.class);
				proxyStarter.putExtra("sku", sku);
				proxyStarter.putExtra("itemType", finalItemType);
				proxyStarter.putExtra("developerPayload", _developerPayload);
				UnityPlayer.currentActivity.startActivity(proxyStarter);
			}
		}, "PurchaseCallback", "0" + sku);

	}

	/**
	 * The purchase must be in the cache, otherwise the call returns without any Unity message. The
	 * result arrives in onConsumeFinished.
	 */
	public void consumeProduct(final String sku) {
		IABConstants.logEntering(getClass().getSimpleName(), "consumeProduct", sku);
		if (helper == null) {
			if(IABConstants.DEBUG) {
				Log.i("IABGPlay", BILLING_NOT_RUNNING_ERROR);
			}
			return;
		}

		if (!_hasQueriedInventory) {
			Log.w("IABGPlay", "You have not queried your inventory yet so the plugin does not have the required information to protect you from coding errors.");
		}

		final Purchase p = getPurchasedProductForSku(sku);
		if (p == null) {
			if(IABConstants.DEBUG) {
				Log.i("IABGPlay", "Attempting to consume an item that has not been purchased. Aborting to avoid exception. sku: " + sku);
			}
			return;
		}

		if(IABConstants.DEBUG) {
			Log.i("IABGPlay", "consumeProduct " + sku);
		}

		runSafelyOnUiThread(new Runnable() {
			public void run() {
				helper.consumeAsync(p, GoogleIABPlugin.this);
			}
		});
		
	}

	/**
	 * All or nothing: for ["a","b"] with only "a" cached, 1 != 2, so nothing is consumed. The
	 * results arrive in onConsumeMultiFinished.
	 */
	public void consumeProducts(final String[] skus) {
		IABConstants.logEntering(getClass().getSimpleName(), "consumeProducts", skus);
		if (helper == null) {
			if(IABConstants.DEBUG) {
				Log.i("IABGPlay", BILLING_NOT_RUNNING_ERROR);
			}
			return;
		}

		if (_purchases == null || _purchases.size() == 0) {
			Log.e("IABGPlay", "there are no purchases available to consume");
			return;
		}

		final List<Purchase> confirmedPurchases = new ArrayList<Purchase>();
		for (String sku : skus) {
			Purchase p = getPurchasedProductForSku(sku);
			if (p != null)
				confirmedPurchases.add(p);
		}

		if (confirmedPurchases.size() != skus.length) {
			if(IABConstants.DEBUG) {
				Log.i("IABGPlay", "Attempting to consume " + skus.length + " item(s) but only " + confirmedPurchases.size() + " item(s) were found to be purchased. Aborting.");
			}
			return;
		}

		runSafelyOnUiThread(new Runnable() {
			public void run() {
				helper.consumeAsync(confirmedPurchases, GoogleIABPlugin.this);
			}
		});

	}

	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inv) {
		if (result.isSuccess()) {

			// The order below matters: the purchases and SKU details are cached before the
			// held-back info, restore and purchase requests are replayed, because those requests
			// read the caches.
			_hasQueriedInventory = true;

			if (_purchases == null) {
				_purchases = new ArrayList<Purchase>();
			}

			_purchases.addAll(inv.getAllPurchases());
			
			// Developer payload cleanup
			List<String> skusToConsume = new ArrayList<String>();
			// Collects every cached purchase whose payload differs from _developerPayload. They
			// all come from the cache, so consumeProducts finds them all and does not abort.
			for(int i=_purchases.size()-1; i>=0; i--)
			if(! _purchases.get(i).getDeveloperPayload().equals(_developerPayload) )
				skusToConsume.add(_purchases.get(i).getSku());
			if(skusToConsume.size() > 0)
				consumeProducts(skusToConsume.toArray(new String[skusToConsume.size()]));

			if (_skus == null) {
				_skus = new ArrayList<SkuDetails>();
			}
			_skus.addAll(inv.getAllSkuDetails());


			// The held-back request is replayed now that _hasQueriedInventory is true, so it reads
			// the new SKU details.
			if(_requestInfos != null) {
				requestInfos(_requestInfos);
				_requestInfos = null;
			}
			
			if(_hasAskedRestoreTransactions) {
				String sSkuPurchased = "";
				List<String> sUniqueSku = new ArrayList<String>();
				for(int i = 0; i < _purchases.size(); i ++ ) {
					// Lists each matching SKU once, followed by '/'; purchases a, a, b give
					// "a/b/". Purchases with another payload are skipped here, because their
					// consume has not finished yet.
					if(!sUniqueSku.contains(_purchases.get(i).getSku()) && _purchases.get(i).getDeveloperPayload().equals(_developerPayload) ) {
						sUniqueSku.add(_purchases.get(i).getSku());
						sSkuPurchased += _purchases.get(i).getSku()+"/";
					}
				}
				sUniqueSku.clear();
	
				UnityPlayer.UnitySendMessage(MANAGER_NAME, "RestoreCallback", sSkuPurchased);
				_hasAskedRestoreTransactions = false;
			}
			
			if(!_skuToPurchase.equals("")) {
				purchaseProduct(_skuToPurchase, 
				_developerPayload, _skuToPurchaseConsumable);
			}
			
			if (IABConstants.DEBUG) {
				Log.i("IABGPlay", "QUERY_INVENTORY_SUCCEEDED " + inv.getAllSkusAndPurchasesAsJson());
			}
		} else {
			String res = "QUERY_INVENTORY_FAILED " + result.getMessage();
			// A waiting purchase fails with "0QUERY_INVENTORY_FAILED " plus the message, and it is
			// cleared.
			if ( ! _skuToPurchase.equals("")) {
				UnityPlayer.UnitySendMessage(MANAGER_NAME, "PurchaseCallback", "0" + res);
				_skuToPurchase = "";
			}
			if(IABConstants.DEBUG) {
				Log.i("IABGPlay", res);
			}
		}
	}

	@Override
	public void onIabPurchaseCompleteAwaitingVerification(String purchaseData, String signature) {
		try {
			JSONObject json = new JSONObject();
			json.put("purchaseData", purchaseData);
			json.put("signature", signature);
		} catch (JSONException e) {
			Log.i("IABGPlay", "failed to create JSON packet: " + e.getMessage());
		}
	}

	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase info) {
		if (result.isSuccess()) {
			
			// Cached before the payload check, so a purchase that is reported as failed here is
			// still counted as owned.
			_purchases.add(info);
			if(info.getDeveloperPayload().equals(_developerPayload)) {
			// An order id without a dot is treated as forged
			if(info.getOrderId().contains("."))
				UnityPlayer.UnitySendMessage(MANAGER_NAME, "PurchaseCallback", "1" + info.getSku());
			else 
				UnityPlayer.UnitySendMessage(MANAGER_NAME, "PurchaseCallback", "0FreedomDetected");
			} else {
				UnityPlayer.UnitySendMessage(MANAGER_NAME, "PurchaseCallback", "0InvalidDeveloperPayload");
			}
			
			// The consume runs whichever PurchaseCallback message was sent.
			if (_isConsumable) {
				consumeProduct(info.getSku());
			}

		} else {
			
			// An already-owned consumable is consumed so that a later purchase can go ahead.
			if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED && _isConsumable) {
				consumeProduct(info.getSku());
			}

			UnityPlayer.UnitySendMessage(MANAGER_NAME, "PurchaseCallback", "0" + result.getMessage());
		}

		// Reset on every outcome, so the next purchase must set the flag again.
		_isConsumable = false;
	}

	@Override
	public void onConsumeFinished(Purchase purchase, IabResult result) {
		_isConsumable = false;
		// After a successful consume, a waiting purchase of the same SKU is restarted. It now
		// finds no cached purchase, so it launches the purchase flow.
		if (result.isSuccess()) {
			_purchases.remove(purchase);
			if(_skuToPurchase.equals(purchase.getSku())) {
				purchaseProduct(_skuToPurchase,_developerPayload, true);
			}
		} else {
			String res = "Consume failed for " + purchase.getSku() + ": " + result.getMessage();
	
			// If the consume fails, a waiting purchase of that SKU is reported to Unity as failed
			// and dropped.
			if(_skuToPurchase.equals(purchase.getSku())) {
				UnityPlayer.UnitySendMessage(MANAGER_NAME, "PurchaseCallback", "0" + res);
				_skuToPurchase = "";
			}
		}
	}

	@Override
	public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {

		// The results and purchases are matched by index. Failures are only logged, and no Unity
		// message is sent.
		for (int i = 0; i < results.size(); i++) {
			final IabResult result = results.get(i);
			final Purchase purchase = purchases.get(i);

			if (result.isSuccess()) {
				_purchases.remove(purchase);
				continue;
			}

			if (IABConstants.DEBUG) {
				String res = purchase.getSku() + ": " + result.getMessage();
				Log.i("IABGPlay", "CONSUME FAILED " + res);
			}
		}
	}
	
	public void ReturnCompletedTransactions(String[] skus) {
		// The restore string is built from the whole purchase cache, not only from these SKUs.
		_hasAskedRestoreTransactions = true;
		queryInventory(skus); // when this calls back it checks if _hasAskedRestoreTransactions = true
	}

}
