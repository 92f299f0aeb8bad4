// Stand-in for the Chartboost SDK, an ad service that is not rebuilt: there is no ad server. It follows the
// delegate's should-request and should-display rules; a load answers later on the main thread, failed with an
// impression error where there is no app id; a shown ad is a plain solid placeholder over the whole screen: a tap
// clicks it (click, dismiss), and back closes it (dismiss, close). More apps is the impression with a null location.
package com.chartboost.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.chartboost.sdk.Model.CBError;

import java.util.HashSet;
import java.util.Set;

public class Chartboost {

	public interface CBAgeGateConfirmation {
	}

	public static final String DEFAULT_LOCATION = "Default";

	public static class CBPreferences {
		/** The stand-in's impressions are dialogs either way. */
		public void setImpressionsUseActivities(boolean impressionsUseActivities) {
		}
	}

	private static Chartboost shared;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final CBPreferences preferences = new CBPreferences();
	private final Set<String> cached = new HashSet<>(); // locations; "" is more apps
	private Activity activity;
	private String appId;
	private ChartboostDelegate delegate;
	private Dialog shown;
	private String shownLocation;

	public static Chartboost sharedChartboost() {
		if (shared == null) {
			shared = new Chartboost();
		}
		return shared;
	}

	public void onCreate(Activity activity, String appId, String appSignature, ChartboostDelegate delegate) {
		this.activity = activity;
		this.appId = appId;
		this.delegate = delegate;
		cached.clear();
	}

	public CBPreferences getPreferences() {
		return preferences;
	}

	public void onStart(Activity activity) {
		this.activity = activity;
	}

	public void onStop(Activity activity) {
	}

	public void onDestroy(Activity activity) {
		if (shown != null) {
			shown.dismiss();
			shown = null;
		}
	}

	public void cacheInterstitial() {
		cacheInterstitial(DEFAULT_LOCATION);
	}

	public void cacheInterstitial(String location) {
		load(location, false);
	}

	public void showInterstitial() {
		showInterstitial(DEFAULT_LOCATION);
	}

	public void showInterstitial(String location) {
		load(location, true);
	}

	public void cacheMoreApps() {
		load(null, false);
	}

	public void showMoreApps() {
		load(null, true);
	}

	/** Closes a shown ad; false when none is shown. */
	public boolean onBackPressed() {
		if (shown == null) {
			return false;
		}
		String location = close();
		if (location == null) {
			delegate.didDismissMoreApps();
			delegate.didCloseMoreApps();
		} else {
			delegate.didDismissInterstitial(location);
			delegate.didCloseInterstitial(location);
		}
		return true;
	}

	private void load(String location, boolean show) {
		String key = location == null ? "" : location;
		if (show && cached.contains(key)) {
			display(location);
			return;
		}
		if (!(location == null ? delegate.shouldRequestMoreApps() : delegate.shouldRequestInterstitial(location))) {
			return;
		}
		handler.post(() -> {
			if (appId == null || appId.isEmpty()) {
				if (location == null) {
					delegate.didFailToLoadMoreApps(CBError.CBImpressionError.NO_AD_FOUND);
				} else {
					delegate.didFailToLoadInterstitial(location, CBError.CBImpressionError.NO_AD_FOUND);
				}
				return;
			}
			cached.add(key);
			if (location == null) {
				delegate.didCacheMoreApps();
			} else {
				delegate.didCacheInterstitial(location);
			}
			if (show) {
				display(location);
			}
		});
	}

	private void display(String location) {
		if (shown != null || !(location == null ? delegate.shouldDisplayMoreApps() : delegate.shouldDisplayInterstitial(location))) {
			return;
		}
		cached.remove(location == null ? "" : location);
		View placeholder = new View(activity);
		placeholder.setBackgroundColor(location == null ? Color.rgb(0, 150, 80) : Color.rgb(200, 40, 40));
		placeholder.setOnClickListener(v -> {
			close();
			if (location == null) {
				delegate.didClickMoreApps();
				delegate.didDismissMoreApps();
			} else {
				delegate.didClickInterstitial(location);
				delegate.didDismissInterstitial(location);
			}
		});
		shown = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		shown.setContentView(placeholder);
		shown.setCancelable(false);
		shown.show();
		shownLocation = location;
		if (location == null) {
			delegate.didShowMoreApps();
		} else {
			delegate.didShowInterstitial(location);
		}
	}

	private String close() {
		shown.dismiss();
		shown = null;
		return shownLocation;
	}
}
