/*
 * Manages one AdMob banner and one interstitial for Unity as a lazily created singleton built on
 * `ASE_PluginBase`. Every view or ad call is posted to the UI thread with
 * `GetActivity().runOnUiThread`. Load results go back through `SendMessage` as an `AdMobEvent`
 * index plus a text payload, which is an error code on failure. `createBanner` replaces any
 * existing banner, sets the size chosen by the type index, and places a full-screen
 * `RelativeLayout` container at the top or bottom through `prepLayout`. It then loads the banner
 * with `refreshAd`. The test flag set by `init` is read at each request, and in test mode an MD5
 * hash of the device's `ANDROID_ID` is added as a test device.
 */
package com.valtalor.ase;

import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.CountDownLatch;

public class ASE_AdMob extends ASE_PluginBase 
{
	static final String TAG = "_AdMob";
	private static ASE_AdMob pInstance = null;	
	
	public static ASE_AdMob Instance()
    {
    	if (pInstance == null)
    	{
    		pInstance = new ASE_AdMob();
    	}
        return pInstance;
    }
	public ASE_AdMob()
	{
		SetMethodName("AdMobEvent");
	}
	
	/**
	 * Read when each request is built, so changing it affects only later loads.
	 */
	private boolean bIsTesting = false;
	private InterstitialAd pInterstitial = null;
	private AdView pAdView = null;	
	
	/**
	 * The `index` values are the `bannerType` numbers handled by the switch in `createBanner`.
	 */
	public enum AdMobBannerType 
	{
		/** Normal Phone Banner, 320x50 **/
		phone_320x50 (0),
		/** Hybrid Banner, 300x250 **/
		tablet_300x250 (1),
		/** Campaign Banner, 468x60 **/
		tablet_468x60 (2),
		/** Medium Tablet Banner, 728x90 **/
		tablet_728x90 (3),
		/** Smart Banner **/
		SmartBanner (4);

		private final int index;
		private AdMobBannerType(int index) {
			this.index = index;
		}
		public int index() {
		return index;
		}
	}	
	
	//Event Messages
	public enum AdMobEvent
	{
		AD_DID_RECEIVED_AD (0),
		AD_FAILED_TO_RECEIVED_AD (1),
		INTERSTITIAL_DID_RECEIVED_AD (2),
		INTERSTITIAL_FAILED_TO_RECEIVED_AD (3);
		
		private final int index;
		private AdMobEvent(int index) {
			this.index = index;
		}
		public int index() {
			return index;
		}
	}	
	
	//Set whether test ads are requested
	public void init(boolean isTesting)
	{	
		bIsTesting = isTesting;
	}
	
    //Creating bannerview.
	public void createBanner(String bannerId, AdMobBannerType bannerType, boolean bannerOnBottom)
	{
		// Passes the enum's index, e.g. `tablet_728x90` becomes 3, which selects
		// `AdSize.LEADERBOARD`.
		createBanner(bannerId, bannerType.index, bannerOnBottom);
	}
	
    //Creating bannerview.
	public void createBanner(String bannerId, int bannerType, boolean bannerOnBottom)
	{
		GetActivity().runOnUiThread(new Runnable()//This code needs to run on the main thread 
		{
			@Override
			public void run() 
			{
                // Create a bannerview.
				if (pAdView != null)
				{
					// This already runs on the UI thread, so `Activity.runOnUiThread` runs
					// `destroyBanner`'s work immediately. The container is emptied and the old
					// view destroyed before `pAdView` is replaced.
					destroyBanner();
				}
				pAdView = new AdView(GetActivity());
				pAdView.setAdUnitId(bannerId);
				switch (bannerType)
				{
				case 0:
					pAdView.setAdSize(AdSize.BANNER);
					break;
				case 1:
					pAdView.setAdSize(AdSize.MEDIUM_RECTANGLE);
					break;
				case 2:
					pAdView.setAdSize(AdSize.FULL_BANNER);
					break;
				case 3:
					pAdView.setAdSize(AdSize.LEADERBOARD);
					break;
				case 4:
					pAdView.setAdSize(AdSize.SMART_BANNER);
					break;
				// An index outside 0–4 leaves the view with no ad size set.
				default:
					break;
				}
				
				// Prepare the layout container.
				prepLayout(bannerOnBottom);
				
				// Add the adView to it.
		         pLayout.addView(pAdView);
			    	
				// The container fills the screen, and its gravity alone decides whether the banner
				// sits at the top or the bottom.
				GetActivity().addContentView(pLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT));
				pLayout.setVisibility(View.VISIBLE);
				refreshAd();
				pAdView.setAdListener(new AdListener() {
					@Override
				    public void onAdLoaded() 
					{
						GetActivity().runOnUiThread(new Runnable()//This code needs to run on the main thread 
							{
								@Override
								public void run()
								{

									// Guards against a container that is no longer available when
									// the load callback runs; the relayout lets the newly sized
									// banner show.
									if (pLayout != null)
									{
										pLayout.invalidate();
										pLayout.requestLayout();
									}
								}
							});
						SendMessage(AdMobEvent.AD_DID_RECEIVED_AD.index, "");
						Log.d("ASE_AdMob", "adView: onReceiveAd");//debug text
				    }
					
					@Override
					public void onAdFailedToLoad(int errorcode) 
					{
						SendMessage(AdMobEvent.AD_FAILED_TO_RECEIVED_AD.index, String.valueOf(errorcode));
						Log.d("ASE_AdMob", "onFailedToReceiveAd. errorCode: " + String.valueOf(errorcode));
				    }
				});
			}	// End of public void run()
		});
	}
	
	//Removing bannerview.
	public void destroyBanner() 
	{
		// Hide the bannerview
		if (pAdView != null)
		{
			GetActivity().runOnUiThread(new Runnable()//This code needs to run on the main thread 
				{
					@Override
					public void run()
					{
						pLayout.removeAllViews();//バナーを消す
						pLayout.setVisibility(View.GONE);
						// Checked again because the field may have changed between posting this
						// task and running it.
						if (pAdView != null) pAdView.destroy();
						pAdView = null;
					}
				});
		}
	}
	
	//Reload the banner ad.
	public void refreshAd()
	{
        // Refresh Ad
		if (pAdView != null)
		{
			GetActivity().runOnUiThread(new Runnable()//This code needs to run on the main thread 
				{
					@Override
					public void run() 
					{
						if(bIsTesting)
						{
							// In test mode, the hashed device ID from `GetAndroidID` is registered
							// as a test device for this request.
							AdRequest req = new AdRequest.Builder()
								.addTestDevice(GetAndroidID()).build();
							pAdView.loadAd(req);
						}
						else
						{
							AdRequest req = new AdRequest.Builder().build();
							pAdView.loadAd(req);
						}
					}
				});
		}
	}
	
	// Request interstitial.
	public void requestInterstital(String interstitialUnitId)
	{
		GetActivity().runOnUiThread(new Runnable()//This code needs to run on the main thread 
			{
				@Override
				public void run()
				{
					// The interstitial and its listener are created only once, so the unit id
					// passed on later calls is ignored; later calls only load again.
					if(pInterstitial == null)
					{
						// Create the interstitial.
						pInterstitial = new InterstitialAd(GetActivity());
						pInterstitial.setAdUnitId(interstitialUnitId);
						pInterstitial.setAdListener(new AdListener() {
							@Override
							public void onAdLoaded() 
							{
								SendMessage(AdMobEvent.INTERSTITIAL_DID_RECEIVED_AD.index, "");
								Log.d("ASE_AdMob", "interstitial: onReceiveAd");//debug text
						    }
							
							@Override
							public void onAdFailedToLoad(int errorcode) 
							{
								SendMessage(AdMobEvent.INTERSTITIAL_FAILED_TO_RECEIVED_AD.index, String.valueOf(errorcode));
								Log.d("ASE_AdMob", "interstitial onFailedToReceiveAd. errorCode: " + String.valueOf(errorcode));
						    }
						});						
					}

			        // requestInterstital
					if(bIsTesting)
					{
						AdRequest req = new AdRequest.Builder()
							.addTestDevice(GetAndroidID()).build();
						pInterstitial.loadAd(req);
					}
					else
					{
						AdRequest req = new AdRequest.Builder().build();
						pInterstitial.loadAd(req);
					}
				}
			});
	}
	
	/**
	 * Written on the UI thread and read by the caller after the latch opens.
	 */
	private boolean bIsInterstitialReady;
	
	//Check if interstitial is ready.
	public boolean isInterstitalReady()
	{
		boolean ready = false;
		// Returns false at once when no interstitial has been requested.
		if (pInterstitial != null)
		{
			bIsInterstitialReady = false;
			// The caller blocks until the UI thread has read `isLoaded`. If the wait is
			// interrupted, the interrupt flag is restored and the current field value is returned,
			// which is false unless the UI thread has already updated it.
			final CountDownLatch checked = new CountDownLatch(1);
			GetActivity().runOnUiThread(new Runnable()//This code needs to run on the main thread 
				{
					@Override
					public void run()
					{
							bIsInterstitialReady = pInterstitial.isLoaded();
							checked.countDown();
					}
				});
			try {
				checked.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			ready = bIsInterstitialReady;
		}
		return ready;
	}
	
	// Show interstitial.
	public void showInterstital()
	{
		if (pInterstitial != null)
		{
			GetActivity().runOnUiThread(new Runnable()//This code needs to run on the main thread 
				{
					@Override
					public void run()
					{
						// Showing is skipped silently when nothing is loaded; no event is sent.
						if (pInterstitial.isLoaded())
						{
							pInterstitial.show();
						}
					}	// End of public void run()
				});
		}
	}
	
	// Return MD5 of DeviceID.
	public String GetAndroidID()
	{
		String aid = Settings.Secure.getString(GetActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
		String hash;
		try{
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(aid.getBytes(), 0, aid.length());
			// `%032X` gives 32 uppercase hex digits with zero padding, so a digest starting with a
			// zero byte still yields a 32-character string.
			hash =	String.format( "%032X", new BigInteger( 1, digest.digest() ) );
		} catch(NoSuchAlgorithmException e) {
			hash = aid.substring(0, 32);
		}
		return hash;
	}
	
	private PopupWindow pPopupWindow ;
	private RelativeLayout pLayout;
    private LinearLayout pMainLayout;
    
    //Prepare the layout for adding banners.
	protected void prepLayout(boolean bOnBottom) 
	{
		if (pLayout == null)
		{
			// The container is created once and reused for every banner.
			pLayout = new RelativeLayout(GetActivity());
		}
		else
		{
			// After `addContentView` the container's parent is the activity's content frame, so it
			// is removed there before being added again.
			FrameLayout parentView = ((FrameLayout)pLayout.getParent());
			if (parentView != null)
			{
				parentView.removeView(pLayout);
			}
		}
       
        pLayout.setGravity(bOnBottom? Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL : Gravity.TOP | Gravity.CENTER_HORIZONTAL);
	}
	
	public void onPause()
	{
			// Dismisses and forgets any popup when the host pauses.
			if (pPopupWindow!=null) 
			{
				pPopupWindow.dismiss();
				pPopupWindow = null;
			}
	}
}
