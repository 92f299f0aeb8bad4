/*
 * Runs as the Unity player activity and handles SlideMe in-app purchases through `InAppHelper`,
 * also acting as its callback. The flow is `init` → `helper.create` → `onIapReady` →
 * `listPurchases` → `onPurchasesLoaded`, which caches the owned purchases. `purchaseProduct`
 * checks that cache. An owned consumable is consumed first and bought again from
 * `onPurchaseConsumed`. An owned non-consumable is reported as bought at once. Otherwise a
 * purchase is started on the UI thread. Results come back through `onActivityResult` into
 * `onPurchaseFinished`, which checks the payload and signature and reports "1"+id or "0"+reason to
 * `PurchaseCallback`. The fields `_isConsumable`, `_sku` and `_developerPayload` carry one
 * purchase's state across these callbacks.
 */
package com.valtalor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.valtalor.slidemeutil.Security;
import com.slideme.sam.manager.inapp.InAppHelper;
import com.slideme.sam.manager.inapp.ListResult;
import com.slideme.sam.manager.inapp.Purchase;
import com.slideme.sam.manager.inapp.PurchaseResult;
import com.slideme.sam.manager.inapp.PurchasesListResult;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class SlideMeIABPlugin extends UnityPlayerActivity implements InAppHelper.InAppHelperCallback
{
	InAppHelper helper;
	
	/**
	 * Overwritten by `init`; used only for the signature check in `onPurchaseFinished`.
	 */
	private String base64EncodedPublicKey = "CONSTRUCT_YOUR_KEY";
	
	static final String TAG = "SlideMeIABPlugin";
	/**
	 * Set to the live activity by `onCreate`; `instance()` builds a bare object only if no
	 * activity exists yet.
	 */
	static SlideMeIABPlugin _instance = null;
	
	public static Activity _act = null;
	public static String MANAGER_NAME = "IABManager";
		
	public static SlideMeIABPlugin instance()
	{
    	if (_instance == null)
    	{
    		_instance = new SlideMeIABPlugin();
    	}
        return _instance;
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		_instance = this;
	}
	
	/**
	 * Null until a load succeeds; while null, `purchaseProduct` skips the owned-item check and
	 * always starts a new purchase.
	 */
	private PurchasesListResult _purchases = null;
	/**
	 * Every path through `onPurchaseFinished` leaves this false, so it describes only the purchase
	 * in flight.
	 */
	private boolean _isConsumable = false;
	/**
	 * Non-empty only while a consume-then-rebuy started by `purchaseProduct` is pending.
	 */
	private String _sku = "";
	private String _developerPayload = "";
	
	public void init(String publicKey)	
	{			
		helper = new InAppHelper();
		base64EncodedPublicKey = publicKey;		
		// Passes the activity both as context and as the callback that receives `onIapReady` and
		// the other events.
		helper.create(this, this);
	}
	
	/** Checks the developer payload of a purchase; currently every payload is accepted. */
    boolean verifyDeveloperPayload(Purchase p)
    {
        String payload = p.developerPayload;
                
        return true; // verify your payload
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent result) 
	{
		super.onActivityResult(requestCode, resultCode, result);		
		// Only these two request codes are treated as purchase results; any other code is ignored.
		switch (requestCode) {		
		case 1:
		case 1111:
			Bundle b;
			// Without extras, a bundle with status 4 is built so `onPurchaseFinished` takes its
			// failure branch and Unity receives "04".
			if (result != null && result.getExtras() != null) {
				b = result.getBundleExtra("com.slideme.sam.manager.inapp.extra.RESPONSE");
			} else {
				b = new Bundle();
				b.putInt("com.slideme.sam.manager.inapp.BUNDLE_STATUS", 4);
			}		
			onPurchaseFinished(new PurchaseResult(b));
			break;
		default:
			//not for us
			break;
		}
	}	
	
	public void listPurchases()
	{
		runOnUiThread(new Runnable()//This code needs to run on the main thread
		{
			@Override
			public void run()
			{
				helper.loadPurchases("all");
			}			
		});
	}
	
	public void purchaseProduct(final String sku, final String developerPayload,boolean bIsConsumable)
	{			
		_isConsumable = bIsConsumable;
		// Cleared first so that a consume started from `onPurchaseFinished` does not trigger a
		// rebuy in `onPurchaseConsumed`.
		_sku = "";
		_developerPayload = "";
		
		if(_purchases != null)
		{
			Purchase purchase = _purchases.getPurchase(sku);
			
			if(purchase != null)
			{
				// An owned consumable must be consumed before it can be bought again. `_sku` and
				// `_developerPayload` are kept so `onPurchaseConsumed` can repeat this call.
				if(bIsConsumable == true)
				{
					_sku = sku;
					_developerPayload = developerPayload;
					helper.consumePurchase(purchase.transactionId);
				
					return;
				}
				else
				{
					// An already owned non-consumable is reported as success with no store round
					// trip.
					UnityPlayer.UnitySendMessage(MANAGER_NAME, "PurchaseCallback", "1"+sku); 
				
					return;
				}
			}
		}
		
		runOnUiThread(new Runnable()//This code needs to run on the main thread
		{
			@Override
			public void run()
			{
				helper.purchase(sku,developerPayload);
			}			
		});
	}
	
	/**
	 * Called when the purchase is finished.
	 */
	protected void onPurchaseFinished(PurchaseResult result) 
	{
		if (result.status == 1)
		{					
			// `verifyDeveloperPayload` is checked before the signature, and each failure sends its
			// own "0"-prefixed reason.
			if (!verifyDeveloperPayload(result.purchaseData)) 
			{				
				UnityPlayer.UnitySendMessage(MANAGER_NAME, "PurchaseCallback", "0Incorrect Payload"); 
				_isConsumable = false;
				return;
			}

			if (!Security.verifyPurchase(base64EncodedPublicKey, result.signedPurchaseData, result.signature)) 
			{				
				UnityPlayer.UnitySendMessage(MANAGER_NAME, "PurchaseCallback", "0Incorrect Signature"); 
				_isConsumable = false;
				return;
			}

			// Success is reported before the consume below, so a later consume failure is only
			// logged.
			UnityPlayer.UnitySendMessage(MANAGER_NAME, "PurchaseCallback", "1"+result.purchaseData.iapId); 
			
			
			if(_isConsumable == true)
			{
				_isConsumable = false;
				helper.consumePurchase(result.purchaseData.transactionId);
			}

			Log.d(TAG, "Purchase successful.");
		}
		else
		{
			_isConsumable = false;
			UnityPlayer.UnitySendMessage(MANAGER_NAME, "PurchaseCallback", "0"+result.status); 
		}
	}
	
	@Override
	public void onPurchaseConsumed(int result) 
	{
		if (result == 1) 
		{
			Log.d(TAG, "Purchase Consumed");
			// This branch is reached only after the owned-consumable path in `purchaseProduct`.
			if(_sku != "")
			{
				// Drops the consumed entry from the cache so the repeated `purchaseProduct` finds
				// nothing owned and starts a real purchase instead of consuming again.
				_purchases.purchases.remove(_purchases.getPurchase(_sku));
				purchaseProduct(_sku,_developerPayload,true);
			}
		} else 
		{
			Log.d(TAG, "Consume Failed");
		}
	}
	
	@Override
	public void onIapError(InAppHelper.IapError error) 
	{
		Log.d(TAG, "Error Iap : "+error);
	}
	
	@Override
	public void onListLoaded(ListResult listResult) 
	{
		
	}
	
	@Override
	public void onIapReady() 
	{
		Log.d(TAG, "IAP Ready");
		// Loads the owned purchases as soon as the helper is ready, so `purchaseProduct` can see
		// previous buys.
		listPurchases();
	}
	
	@Override
	public void onPurchasesLoaded(PurchasesListResult purchaseResult) 
	{
		// Status 1 is treated as success, the same test used in `onPurchaseFinished`. On failure,
		// any earlier cache is kept.
		if (purchaseResult.status == 1)
		{
            Log.d(TAG, "Query purchases was successful.");
            
            _purchases = purchaseResult;
        } else 
        {
            Log.d(TAG, "Query purchases failed.");
        }
	}

	@Override
	public void destroy() 
	{		
		// `destroy` runs the same cleanup as `onDestroy`.
		onDestroy();
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// The null check and reset let cleanup run twice, for example from `destroy` and then from
		// the system's `onDestroy`, without destroying the helper again.
		if (helper != null) 
		{
			helper.destroy();
			helper = null;
		}
	}
}
