/*
 * Connects the Amazon in-app purchasing SDK to Unity. Public methods start SDK requests, and the
 * SDK later delivers the results to the overridden on...Response callbacks, which pass them on to
 * a Unity object as strings through UnitySendMessage. The same item-data and purchase-updates
 * callbacks also fire for requests started inside this class, so the flags set by requestInfos and
 * ReturnCompletedTransactions decide whether Unity is told anything. onSdkAvailable records
 * sandbox mode, asks for the user id and replays purchase updates from an offset kept in
 * SharedPreferences; each purchase-updates response overwrites that offset.
 * initiateItemDataRequest is the only method in this class that registers this object with
 * PurchasingManager.
 */
package com.valtalor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AmazonIAPPlugin extends AmazonIAPPluginBase {

	/**
	 * Set only in onSdkAvailable and used only to turn on extra logging.
	 */
	private boolean _isSandboxMode;
	/**
	 * Key for the last purchase-updates offset, stored in the preferences file named after the
	 * app's package.
	 */
	private final String _offsetPrefsKey = "LWSOffset";
	/**
	 * Set by ReturnCompletedTransactions and cleared by the next non-failed purchase-updates
	 * response, so the updates fetched when the SDK starts send no RestoreCallback unless a
	 * restore was asked for.
	 */
	private boolean _hasAskedRestoreTransactions = false;
	/**
	 * Set by requestInfos so that only the item-data response it asked for sends InfoCallback;
	 * item data requested by initiateItemDataRequest is only logged.
	 */
	private boolean _hasAskedInformations = false;

	/**
	 * The ALREADY_ENTITLED purchase status is reported with this SKU, because that branch does not
	 * read it from a receipt.
	 */
	private String _skuPurchase = "";

	/**
	 * A duplicate SKU collapses into a single entry in the set before the request is made.
	 */
	public void initiateItemDataRequest(String[] skus) {
		final Set<String> skuHash = new HashSet<String>( Arrays.asList( skus ) );
		if(_isSandboxMode) {
			String s = "";
			for(String sku : skus)
				s += sku + ", ";
			Log.i("Amazon", "initiateItemDataRequest with items: " + s);
		}
		PurchasingManager.registerObserver(this);
		PurchasingManager.initiateItemDataRequest(skuHash);
	}

	public void initiatePurchaseRequest(String sku) {
		_skuPurchase = sku;

		PurchasingManager.initiatePurchaseRequest(sku);
	}

	public void initiateGetUserIdRequest() {
		PurchasingManager.initiateGetUserIdRequest();
	}

	public void requestInfos(String[] skus) {
		_hasAskedInformations = true;
		final Set<String> hashSet = new HashSet<String>( Arrays.asList( skus ) );
		PurchasingManager.initiateItemDataRequest(hashSet);
	}	

	@Override
	public void onItemDataResponse(ItemDataResponse itemDataResponse) {	
		if(_isSandboxMode)
			Log.i("Amazon","onItemDataResponse called");
		final ItemDataResponse.ItemDataRequestStatus status = itemDataResponse.getItemDataRequestStatus();
		
		// A failed response returns before _hasAskedInformations is cleared, so the next
		// successful item-data response sends InfoCallback, even one started by
		// initiateItemDataRequest.
		if (status == ItemDataResponse.ItemDataRequestStatus.FAILED)
			return;
		
		final Set<String> unavailableSkus = itemDataResponse.getUnavailableSkus();
		final Map<String, Item> items = itemDataResponse.getItemData();
		
		if(_hasAskedInformations) {
			_hasAskedInformations = false;
			String sInfos="";
			for ( final Map.Entry<String, Item> pair : items.entrySet() ) {
				final Item item = pair.getValue();
				
        	if(sInfos != "") sInfos += ";";
        	// Each item becomes "sku/title/description/price", and items are joined by ';', for
        	// example "a/A/x/$1;b/B/y/$2", in map iteration order.
        	sInfos += item.getSku() + "/" + item.getTitle() + "/" + item.getDescription() + "/" + item.getPrice();
			}
			
			UnityPlayer.UnitySendMessage(MANAGER_NAME,"InfoCallback", sInfos);
		}
		
		Log.i("Amazon","unavilable skus: "+unavailableSkus.size());
		Log.i("Amazon","available skus: "+items.size());
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {	
			if(_isSandboxMode)
		Log.i("Amazon","onPurchaseResponse called");
		
		// PurchaseCallback text is "1" followed by a SKU on success, or "0" followed by a reason
		// on failure; every branch clears _skuPurchase.
		if (purchaseResponse.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.FAILED) {
			UnityPlayer.UnitySendMessage(MANAGER_NAME,"PurchaseCallback", "0Unknown Reason");
			_skuPurchase = "";
			return;
		} else if (purchaseResponse.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.INVALID_SKU) {
			UnityPlayer.UnitySendMessage(MANAGER_NAME,"PurchaseCallback", "0Invalid SKU");
			_skuPurchase = "";
			return;
		} else if (purchaseResponse.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED) {
			UnityPlayer.UnitySendMessage(MANAGER_NAME,"PurchaseCallback", "1" + _skuPurchase);
			_skuPurchase = "";
			return;
		} else {
			// Any other status is taken as success and reports the SKU from the receipt.
			UnityPlayer.UnitySendMessage(MANAGER_NAME,"PurchaseCallback", "1" + purchaseResponse.getReceipt().getSku());
			_skuPurchase = "";
			return;
		}
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {	
		if(_isSandboxMode)
				Log.i("Amazon","onPurhcaseUpdatesResponse called");
		
		// setup data to save the offset to
		final Activity a = UnityPlayer.currentActivity;
		final SharedPreferences sharedPrefs = a.getSharedPreferences(a.getPackageName(), Context.MODE_PRIVATE);
		final SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
		
		// The offset is saved before the status is checked, so a FAILED response also replaces the
		// stored offset.
		final Offset offset = purchaseUpdatesResponse.getOffset();
		sharedPrefsEditor.putString(_offsetPrefsKey, offset.toString());
		
		// commit the change
		sharedPrefsEditor.commit();		

		final PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus status = purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus();
		
		if (status == PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.FAILED)
			return;
		
		Log.d("Amazon","PURCHASE RESPONSE "+_hasAskedRestoreTransactions);
		
		if(_hasAskedRestoreTransactions) {
			_hasAskedRestoreTransactions = false;
		
			final Set<Receipt> receipts = purchaseUpdatesResponse.getReceipts();
			Iterator<Receipt> iter = receipts.iterator();
			String sSkus = "";
			
			
			// SKUs are each followed by '/', for example "a/b/". An empty receipt set still sends
			// RestoreCallback, with "".
			if(!purchaseUpdatesResponse.getReceipts().isEmpty())
			while(iter.hasNext()) {
				final Receipt receipt = iter.next();
				Log.d("Amazon","Try Restoring... "+receipt.getSku());

				sSkus += receipt.getSku() + "/";
				
			}		
			
		UnityPlayer.UnitySendMessage(MANAGER_NAME,"RestoreCallback", sSkus);
		}
	}

	@Override
	public void onSdkAvailable(boolean isSandboxMode) {
		_isSandboxMode = isSandboxMode;

		// will force a callback to onGetUserIdResponse (see below)
		PurchasingManager.initiateGetUserIdRequest();
		
		// get the saved purchase update offset
		final Activity a = UnityPlayer.currentActivity;
		final SharedPreferences prefs = a.getSharedPreferences(a.getPackageName(), Context.MODE_PRIVATE);
		// The value is null when nothing has been saved yet, and it goes to Offset.fromString as
		// is.
		String offsetString = prefs.getString(_offsetPrefsKey, null);
		
		if (offsetString != null) {
			Log.i("Amazon","found saved offset: " + offsetString);
		}
		
		// The response arrives in onPurchaseUpdatesResponse, which stores the new offset but sends
		// RestoreCallback only if a restore was asked for.
		PurchasingManager.initiatePurchaseUpdatesRequest(
			Offset.fromString(offsetString));
		
	}

	@Override
	public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
		if(_isSandboxMode)
			Log.i("Amazon","onGetUserIdResponse");
	}
	
	/**
	 * Sets the restore flag before it starts the request, so the response reports its receipts to
	 * Unity; it starts from the same saved offset as onSdkAvailable.
	 */
	public void ReturnCompletedTransactions() {
		_hasAskedRestoreTransactions = true;
		
		final Activity a = UnityPlayer.currentActivity;
		final SharedPreferences prefs = a.getSharedPreferences(a.getPackageName(), Context.MODE_PRIVATE);
		final String offsetString = prefs.getString(_offsetPrefsKey, null);
		
		PurchasingManager.initiatePurchaseUpdatesRequest(
			Offset.fromString(offsetString));
	}	
}
