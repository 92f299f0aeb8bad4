// Stand-in for a class of the Chartboost SDK, an ad service that is not rebuilt: there is no ad server.
package com.chartboost.sdk;

import com.chartboost.sdk.Model.CBError;

public interface ChartboostDelegate {

	boolean shouldRequestInterstitialsInFirstSession();

	boolean shouldPauseClickForConfirmation(Chartboost.CBAgeGateConfirmation confirmation);

	boolean shouldRequestInterstitial(String location);

	boolean shouldDisplayInterstitial(String location);

	void didCacheInterstitial(String location);

	void didFailToLoadInterstitial(String location, CBError.CBImpressionError error);

	void didDismissInterstitial(String location);

	void didCloseInterstitial(String location);

	void didClickInterstitial(String location);

	void didShowInterstitial(String location);

	boolean shouldRequestMoreApps();

	boolean shouldDisplayMoreApps();

	boolean shouldDisplayLoadingViewForMoreApps();

	void didCacheMoreApps();

	void didFailToLoadMoreApps(CBError.CBImpressionError error);

	void didShowMoreApps();

	void didCloseMoreApps();

	void didDismissMoreApps();

	void didClickMoreApps();

	void didFailToRecordClick(String uri, CBError.CBClickError error);
}
