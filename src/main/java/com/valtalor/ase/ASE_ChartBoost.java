/*
 * Bridges the Chartboost ad SDK to the host through a shared plugin object: public calls queue SDK
 * work onto the activity's UI thread, and SDK delegate callbacks are turned into integer event
 * codes plus a text argument passed to SendMessage. init must run first, because it creates the
 * SDK object that every other call uses. The request and display flags set by the rule methods are
 * shared state that the SDK reads back through the should callbacks.
 */
package com.valtalor.ase;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;

public class ASE_ChartBoost extends ASE_PluginBase implements ChartboostDelegate{
	private static ASE_ChartBoost pInstance = null;
	static final String		TAG	= "_ChartBoost";
	
	/**
	 * Creates the instance on the first call and returns the stored one on later calls.
	 */
	public static ASE_ChartBoost Instance()
	{
		if(pInstance == null)
			pInstance = new ASE_ChartBoost();
		
		return pInstance;
	}
	
	public ASE_ChartBoost()
	{
		pInstance = null;
	    SetMethodName("ChartBoostEvent");
    }	
	
	/**
	 * Both runnables go to the UI thread's queue in call order, so the one that assigns
	 * pChartboost runs before the one onStart posts, which dereferences it.
	 */
	public void init(final String sAppId, final String sAppSignature)
	{
		GetActivity().runOnUiThread(new Runnable() {
            public void run() {
				pChartboost = Chartboost.sharedChartboost();
                pChartboost.onCreate(GetActivity(), sAppId, sAppSignature, ASE_ChartBoost.this);
                pChartboost.getPreferences().setImpressionsUseActivities(true);
            }
        });
		
		onStart();
	}
	
	/**
	 * index() is the code passed to SendMessage; the values are set explicitly, so reordering the
	 * constants does not change the codes.
	 */
	public enum ChartBoostEvent
	{
		CBEVENT_INTERSTITIAL_DISMISS(0),
		CBEVENT_INTERSTITIAL_CLOSE(1),
		CBEVENT_INTERSTITIAL_CLICK(2),
		CBEVENT_INTERSTITIAL_LOADFAIL(3),
		CBEVENT_MOREAPPS_DISMISS(4),
		CBEVENT_MOREAPPS_CLOSE(5),
		CBEVENT_MOREAPPS_CLICK(6),
		CBEVENT_MOREAPPS_LOADFAIL(7);		

        private final int index;

        ChartBoostEvent(int index) {
            this.index = index;
        }
        public int index()
        {
        	return index;
        }
	}
	
	/**
	 * pChartboost is checked on the caller's thread but assigned inside init's UI runnable, so a
	 * call made before that runnable has run is dropped without any event.
	 */
	public void showInterstitial(final String sLocation)
	{
		if(pChartboost != null)
		{
			GetActivity().runOnUiThread(new Runnable() {
	            public void run() {
	            	// A null or empty location selects the SDK's overload that takes no location.
	            	if(sLocation != null && sLocation.length() > 0)
						pChartboost.showInterstitial(sLocation);
					else
						pChartboost.showInterstitial();					
	            }
	        });
		}
	}
	
	/**
	 * Uses the same null guard and location rule as showInterstitial.
	 */
	public void cacheInterstitial(final String sLocation)
	{
		if(pChartboost != null)
		{
			GetActivity().runOnUiThread(new Runnable() {
	            public void run() {
					if(sLocation != null && sLocation.length() > 0)
						pChartboost.cacheInterstitial(sLocation);
					else
						pChartboost.cacheInterstitial();					
	            }
	        });
		}
	}
	
	public void showMoreApps()
	{
		if(pChartboost != null)
		{
			GetActivity().runOnUiThread(new Runnable() {
	            public void run() {
					pChartboost.showMoreApps();
	            }
	        });
		}
	}
	
	public void cacheMoreApps()
	{
		if(pChartboost != null)
		{
			GetActivity().runOnUiThread(new Runnable() {
	            public void run() {
					pChartboost.cacheMoreApps();
	            }
	        });
		}
	}
	
	/**
	 * The flags are returned by shouldRequestInterstitial and shouldDisplayInterstitial for every
	 * location the SDK asks about.
	 */
	public void setInterstitialRules(String sLocation, boolean bShouldRequest, boolean bShouldDisplay)
	{
		bInterstitalShouldRequest = bShouldRequest;
		bInterstitalShouldDisplay = bShouldDisplay;
	}
	
	public void setMoreAppsRules(boolean bShouldRequest, boolean bShouldDisplay)
	{
		bMoreAppsShouldRequest = bShouldRequest;
		bMoreAppsShouldDisplay = bShouldDisplay;
	}	
	
	/**
	 * Forwards the host's lifecycle and back-button events to the SDK on the UI thread.
	 */
	public void onStart()
	{
		GetActivity().runOnUiThread(new Runnable() {
            public void run() {
            	pChartboost.onStart(GetActivity());	
            }
        });
	}
	
	public void onDestroy()
	{
		GetActivity().runOnUiThread(new Runnable() {
            public void run() {
            	pChartboost.onDestroy(GetActivity());
            }
        });
	}
	
	public void onStop()
	{
		GetActivity().runOnUiThread(new Runnable() {
            public void run() {
            	pChartboost.onStop(GetActivity());
            }
        });
	}
	
	public void onBackPressed()
	{
		GetActivity().runOnUiThread(new Runnable() {
            public void run() {
            	pChartboost.onBackPressed();
            }
        });
	}
    
    /**
     * The defaults are true, so the SDK may request and display ads until a rules method changes
     * them.
     */
    private boolean bInterstitalShouldRequest	= true;
    private boolean bInterstitalShouldDisplay	= true;
    
    private boolean bMoreAppsShouldRequest		= true;
    private boolean bMoreAppsShouldDisplay		= true;
    
    private Chartboost pChartboost = null;
    
	/**
	 * Interstitials may be requested in the first session, and clicks are never paused for
	 * age-gate confirmation.
	 */
	@Override
    public boolean shouldRequestInterstitialsInFirstSession() { return true; }
	@Override
    public boolean shouldPauseClickForConfirmation(Chartboost.CBAgeGateConfirmation confirmation) { return false; }
    
	@Override
    public boolean shouldRequestInterstitial(String location) 
	{ return bInterstitalShouldRequest; }
    @Override
    public boolean shouldDisplayInterstitial(String location) 
    { return bInterstitalShouldDisplay; }
    @Override
    public void didCacheInterstitial(String location) {}
    /**
     * The text is the location, a space, then the error's string form.
     */
    @Override
    public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) 
    { 
    	SendMessage(ChartBoostEvent.CBEVENT_INTERSTITIAL_LOADFAIL.index(), location + " " + error.toString()); 
    }
    @Override
    public void didDismissInterstitial(String location) 
    {
    	SendMessage(ChartBoostEvent.CBEVENT_INTERSTITIAL_DISMISS.index(), location);	
	}
    @Override
    public void didCloseInterstitial(String location) {
    	SendMessage(ChartBoostEvent.CBEVENT_INTERSTITIAL_CLOSE.index(), location); 
  	}
    @Override
    public void didClickInterstitial(String location) {
    	SendMessage(ChartBoostEvent.CBEVENT_INTERSTITIAL_CLICK.index(), location); 
  	}
    /**
     * Showing and caching produce no event, so the host learns only of dismiss, close, click and
     * load failure.
     */
    @Override
    public void didShowInterstitial(String location) {
    }

    @Override
    public boolean shouldRequestMoreApps() { return bMoreAppsShouldRequest; }
    @Override
    public boolean shouldDisplayMoreApps() { return bMoreAppsShouldDisplay; }
    @Override
    public boolean shouldDisplayLoadingViewForMoreApps() { return true; }
    @Override
    public void didCacheMoreApps() { }
    /**
     * More Apps callbacks carry no location, so their events are sent with an empty string.
     */
    @Override
    public void didFailToLoadMoreApps(CBError.CBImpressionError error) 
    { 
    	SendMessage(ChartBoostEvent.CBEVENT_MOREAPPS_LOADFAIL.index(), ""); 
    }
    @Override
    public void didShowMoreApps() {
    }
    @Override
    public void didCloseMoreApps() {
    	SendMessage(ChartBoostEvent.CBEVENT_MOREAPPS_CLOSE.index(), ""); 
    }
    @Override
    public void didDismissMoreApps() { 
    	SendMessage(ChartBoostEvent.CBEVENT_MOREAPPS_DISMISS.index(), ""); 
  	}
    @Override
    public void didClickMoreApps() { 
    	SendMessage(ChartBoostEvent.CBEVENT_MOREAPPS_CLICK.index(), ""); 
  	}
    
    /**
     * A failed click record is not reported to the host.
     */
    @Override
    public void didFailToRecordClick(String arg0, CBError.CBClickError arg1){}

}
