// Stand-in for a class of SlideMe's SAM in-app billing helper, a billing service that is not rebuilt.
package com.slideme.sam.manager.inapp;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

	public final String iapId;
	public final String transactionId;
	public final String developerPayload;

	Purchase(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		iapId = o.getString("iapId");
		transactionId = o.getString("transactionId");
		developerPayload = o.optString("developerPayload");
	}
}
