/*
 * Runs as the Unity player activity and connects Unity to an app billing helper. `init` builds the
 * helper from an app key and secret and starts the billing service. Once setup finishes, it
 * queries the inventory and only logs the products. `purchaseProduct` starts a purchase and
 * reports the outcome to the Unity object `MANAGER_NAME` through `PurchaseCallback`.
 * `onActivityResult` hands the purchase screen's result back to the helper so its listener can
 * fire. `mHelper` is assigned only in `init`, so `init` must run before `purchaseProduct`,
 * `onActivityResult` or `onDestroy`.
 */
package com.valtalor;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.kurio.appbillingsampleapp.AppbillingHelper;
import com.kurio.appbillingsampleapp.Inventory;
import com.kurio.appbillingsampleapp.Product;
import com.kurio.appbillingsampleapp.PurchaseResponse;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class KurioIABPlugin extends UnityPlayerActivity 
{
	protected static final String TAG = "IABKurio";
	/**
	 * Request code given to `purchaseItem`; the same code comes back through `onActivityResult`.
	 */
	private static final int PURCHASE_CODE = 1001;	
	
	/**
	 * Points to the live activity once `onCreate` has run; before that, `instance()` constructs a
	 * plain object.
	 */
	static KurioIABPlugin _instance = null;
	public static String MANAGER_NAME = "IABManager";
	
	public static KurioIABPlugin instance()
	{
    	if (_instance == null)
    	{
    		_instance = new KurioIABPlugin();
    	}
        return _instance;
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Replaces any object built by `instance()`, so later calls from Unity reach the running
		// activity.
		_instance = this;
	}

	AppbillingHelper mHelper;
	
	
	public void init(String sAppKey,String sAppSecret)	
	{	
		Log.i(TAG,"APPKEY "+sAppKey);
				
		// Takes Unity's current activity rather than `this`, so it works even when called on an
		// instance not created by Android.
		mHelper = new AppbillingHelper(UnityPlayer.currentActivity, sAppKey, sAppSecret);
		
		mHelper.startBillingService(new AppbillingHelper.OnIabSetupFinishedListener() {

			@Override
			public void onIabSetupFinished(com.kurio.appbillingsampleapp.Error result)
			{				
				// The setup result is not checked here; only the inventory query's result code
				// decides what gets logged.
				mHelper.queryInventoryAsync(null,new AppbillingHelper.QueryInventoryFinishedListener() 
				{
					
					@Override
					public void onQueryInventoryFinished(com.kurio.appbillingsampleapp.Error result, Inventory inv) 
					{
						// A code of 0 counts as success; anything else logs the helper's message.
						if (result.getCode() == 0)	
						{
							Log.i(TAG,"BILLING_SUPPORTED ");		
							// A null or empty product list both fall through to "NO INVENTORY".
							if(inv.getProducts() != null && inv.getProducts().size() > 0)
							{
								for (int i=0;i<inv.getProducts().size();i++)
								{
									Product mProductAvailable = inv.getProducts().get(i);
									Log.i(TAG,mProductAvailable.getSku()+" - "+mProductAvailable.getName()+ " - "+mProductAvailable.getPriceFormatted());
								}
							}		
							else Log.i(TAG,"NO INVENTORY");	
							
						}
						else Log.i(TAG,"BILLING NOT SUPPORTED "+result.getMessage());
					}
				});	
			}
		});		
	}
		
	public void purchaseProduct(final String sku)
	{				
		mHelper.purchaseItem(UnityPlayer.currentActivity,sku,PURCHASE_CODE, new AppbillingHelper.OnIabPurchaseFinishedListener()
		{
			@Override
			public void onIabPurchaseFinished(com.kurio.appbillingsampleapp.Error result,PurchaseResponse info)			
			{
				Log.d(TAG, "PURCHASE RESPONSE "+result.getCode() + " "+ result.getMessage());
				if(result.getCode() == 0)
				{			
					// The first character is the success flag: sku "gems" sends "1gems", and a
					// failure sends "0" followed by the error message.
					UnityPlayer.UnitySendMessage(MANAGER_NAME, "PurchaseCallback", "1"+sku); 
				}
				else
				{
					UnityPlayer.UnitySendMessage(MANAGER_NAME, "PurchaseCallback", "0"+result.getMessage()); 
				}
				
			}		
		},null);

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{		             	
		// Every request code is passed on unfiltered; the helper receives results from all
		// activities started here.
		mHelper.handleActivityResult(requestCode, resultCode, data);		      
	}
	
	@Override
	protected void onDestroy() 
	{
		// The helper is disposed before the activity's own teardown runs.
		mHelper.dispose();         
		super.onDestroy();
	}
}
