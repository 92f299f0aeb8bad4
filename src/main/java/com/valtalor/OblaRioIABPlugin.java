/*
 * Holds OblaRio purchase settings in static fields and drives purchases through one
 * `PurchaseServiceClient`. `init` and `setUserID` only write values into `GameSettings` and
 * `ItemGranter`, so they should be called before a purchase. The first `purchaseProduct` creates
 * an `ItemGranter` for the sku, and later calls retarget that same client with `ChangeItemName`.
 * Each call then binds it. No result is sent back to Unity from this class.
 */
package com.valtalor;

import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.oblario.example.GameSettings;
import com.oblario.example.ItemGranter;
import com.oblario.igp.PurchaseServiceClient;

public class OblaRioIABPlugin 
{
	protected static final String TAG = "IABKurio";
	    private static final int NO_GAMES_APP_DIALOG_ID = 1;
			
	static OblaRioIABPlugin _instance = null;
	public static String MANAGER_NAME = "IABManager";
	
	public static OblaRioIABPlugin instance()
	{
    	if (_instance == null)
    	{
    		_instance = new OblaRioIABPlugin();
    	}
        return _instance;
    }		
	
	
	public void init(String sPartnerName,String sSiteName,String sGameName,String sPublicSignatureKey)	
	{	
		GameSettings.PARTNER_NAME = sPartnerName;
		GameSettings.SITE_NAME = sSiteName;
		GameSettings.GAME_NAME = sGameName;
		GameSettings.PUBLIC_SIGNATURE_KEY = sPublicSignatureKey;
	}
	
	/** Sets the user id used by the item granter. **/
	public void setUserID(String sUserId)
	{
		ItemGranter.GAME_USER_ID = sUserId;
	}
	
	/**
	 * Created lazily by the first purchase and reused for every later sku.
	 */
	private PurchaseServiceClient _client;
	
	/** Binds the OblaRio purchase service client for the given sku. **/
	public void purchaseProduct(final String sku)
	{				
		if(_client == null)
			_client = new ItemGranter(UnityPlayer.currentActivity,sku);
		else
			_client.ChangeItemName(sku);
		
		// A failed bind is only logged; the caller gets no callback or return value.
		boolean bindSuccess = _client.bind();

		if (!bindSuccess)
		{
			Log.e(TAG, "the OblaRio Games App is not installed");
		}
	}
}
