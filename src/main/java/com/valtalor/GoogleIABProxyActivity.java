/*
 * Starts the store's purchase screen through the plugin's shared helper, using the sku, item type
 * and developer payload passed as extras, and finishes once the screen's result has been offered
 * to that helper.
 */
package com.valtalor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Runs the billing helper's purchase flow for GoogleIABPlugin and hands its result back to the helper. */
public class GoogleIABProxyActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		GoogleIABPlugin plugin = GoogleIABPlugin.instance();
		// The plugin itself is the purchase listener, so the outcome reaches it through the
		// helper's handleActivityResult.
		plugin.helper.launchPurchaseFlow(this, intent.getStringExtra("sku"), intent.getStringExtra("itemType"),
				GoogleIABPlugin.RC_REQUEST, plugin, intent.getStringExtra("developerPayload"));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		GoogleIABPlugin plugin = GoogleIABPlugin.instance();
		// A null helper, or a result the helper does not claim, falls back to the default
		// handling.
		if (plugin.helper == null || !plugin.helper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
		// Reached on every path, so the proxy closes after any result.
		finish();
	}
}
