// Stand-in for a class of Google Mobile Ads, an ad service that is not rebuilt: there is no ad server.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
