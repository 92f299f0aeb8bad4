package com.oblario.example;

import android.content.Context;

import com.valtalor.OblaRioIABPlugin;
import com.unity3d.player.UnityPlayer;
import com.oblario.igp.PurchaseServiceClient;

public class ItemGranter extends PurchaseServiceClient {
	
	/** 
	 * User ID reported to the purchase service.
	 */
	
	public static String GAME_USER_ID = "testuser";
		
	public ItemGranter(Context context, String itemName) {
		super(context, itemName);
	}

	public ItemGranter() {
		super();
	}

	/**
	 * Hands out the purchased item by notifying the Unity manager object.
	 * 
	 * @param context
	 * @param itemDataJson JSON describing the purchased item
	 * @return always null
	 */
	@Override
	public String grantItem(Context context, String itemDataJson) {

		// Takes the text between "ItemName":" and the next quote-comma, so ItemName must be
		// followed by another key. Example: {"ItemName":"gem","Qty":1} gives begin 1, start 13,
		// end 16, "gem".
		String sPatternToFound = "\"ItemName\":\"";
		
		int nBeginIdx = itemDataJson.indexOf(sPatternToFound);
		int nEndIdx = itemDataJson.indexOf("\",", nBeginIdx);
		
		String itemName = itemDataJson.substring(nBeginIdx + sPatternToFound.length(), nEndIdx);		
		
	    // For that example Unity receives "1gem".
	    UnityPlayer.UnitySendMessage(  
	    		OblaRioIABPlugin.MANAGER_NAME,
				"PurchaseCallback",
				"1" + itemName//leading 1 signals success, followed by the item name
			);
		
		return null;
	}

	@Override
	public String getUserId() {
		return GAME_USER_ID;
	}

}
