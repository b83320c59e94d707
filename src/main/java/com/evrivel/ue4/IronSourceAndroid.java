/*
 * Bridges the IronSource mediation SDK to GameActivity for rewarded video, interstitial and
 * offerwall ads. onCreate must run first: it stores the activity, registers this object as all
 * three listeners, sets the user ID and initialises the SDK with the app key. Show requests check
 * availability first and fire the matching show-failed callback when nothing can be shown. SDK
 * events that matter to the game are forwarded to the activity's Callback_IronSource_* methods,
 * and the rest are only passed to the empty onLog. onResume and onPause pass lifecycle changes to
 * the SDK using the last stored activity.
 */
package com.evrivel.ue4;

import com.ironsource.adapters.supersonicads.SupersonicConfig;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.OfferwallListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

class IronSourceAndroid implements RewardedVideoListener, InterstitialListener, OfferwallListener
{
	// Main App Activity
	private GameActivity AppActivity = null;
	
	// App Key
	private String AppKey = "";
	
	/**
	 * Remembered by showInterstitialAd and used once loading finishes. A second request before the
	 * ad is ready overwrites it.
	 */
	private String InterstitialPlacementName = "";
	
	/**
	 * Cached from onOfferwallAvailable. It stays false until the SDK reports availability.
	 */
	private boolean OfferwallAvailable = false;

	// Logging is disabled
	private void onLog(String alog)
	{
	}
	
	// Create Iron Source
	public void onCreate(GameActivity aActivity, String aKey, String InUserID)
	{
		// Listeners, client-side callbacks and the user ID are all set before IronSource.init, so
		// they are in place for anything the SDK reports during or after initialisation.
		onLog("onCreate");
		
		// Main App Activity
		AppActivity = aActivity;
		
		// App Key
		AppKey = aKey;
		
		// Iron Source Listeners are using only static methods
		IronSource.setRewardedVideoListener(this);
		IronSource.setInterstitialListener(this);
		IronSource.setOfferwallListener(this);
				
		// Client Side Callback
		SupersonicConfig.getConfigObj().setClientSideCallbacks(true);
		
		IronSource.setUserId(InUserID);
		
		// Init Iron Source
		IronSource.init(AppActivity, AppKey);
	}
	
	// Resume Iron Source
	public void onResume(GameActivity aActivity)
	{
		onLog("onResume");
		
		// The activity is swapped in before resuming, so the SDK and later callbacks use the
		// resumed activity.
		setActivity(aActivity);
		
		IronSource.onResume(AppActivity);
	}
	
	// Pause Iron Source
	public void onPause()
	{
		onLog("onPause");
		
		IronSource.onPause(AppActivity);
	}
	
	public void setActivity(GameActivity aActivity)
	{
		onLog("setActivity");
		
		AppActivity = aActivity;
	}
	
	// Iron Source Rewarded Video Ad
	
	public void requestRewardedVideoAd()
	{
		// Only queries availability and passes it to the empty logger. Nothing is loaded or
		// returned.
		boolean available = IronSource.isRewardedVideoAvailable();
		onLog("requestRewardedVideoAd Available: " + available);
	}
	
	public void showRewardedVideoAd(String aPlacementName)
	{
		boolean available = IronSource.isRewardedVideoAvailable();
		onLog("showRewardedVideoAd Available: " + available);
		
		// When no video is ready, the game gets the same show-failed callback it would get from an
		// SDK failure, straight away.
		if(available)
		{
			IronSource.showRewardedVideo(aPlacementName);
		}
		else
		{
			AppActivity.Callback_IronSource_RewardedVideoAdShowFailed();
		}
	}
	
	public boolean isAvailableRewardedVideoAd()
	{
		boolean available = IronSource.isRewardedVideoAvailable();
		onLog("isAvailableRewardedVideoAd Available: " + available);
		
		return available;
	}
	
	@Override
	public void onRewardedVideoAdOpened()
	{
		onLog("onRewardedVideoAdOpened");
		
		AppActivity.Callback_IronSource_RewardedVideoAdOpened();
	}
	
	@Override
	public void onRewardedVideoAdClosed()
	{
		onLog("onRewardedVideoAdClosed");
		
		AppActivity.Callback_IronSource_RewardedVideoAdClosed();
	}
	
	@Override
	public void onRewardedVideoAdRewarded(Placement aPlacement)
	{
		onLog("onRewardedVideoAdRewarded Placement: " + aPlacement);
		
		// Only the fact of the reward is forwarded; the placement and any reward amount are not
		// passed on.
		AppActivity.Callback_IronSource_RewardedVideoAdRewarded();
	}
	
	@Override
	public void onRewardedVideoAdShowFailed(IronSourceError aError)
	{
		onLog("onRewardedVideoAdShowFailed Error: " + aError);
		
		AppActivity.Callback_IronSource_RewardedVideoAdShowFailed();
	}
	
	/**
	 * Started, ended, clicked and availability-changed events are logged only and never reach the
	 * activity.
	 */
	@Override
	public void onRewardedVideoAdStarted()
	{
		onLog("onRewardedVideoAdStarted");
	}
	
	@Override
	public void onRewardedVideoAdEnded()
	{
		onLog("onRewardedVideoAdEnded");
	}
	
	@Override
	public void onRewardedVideoAdClicked(Placement aPlacement)
	{
		onLog("onRewardedVideoAdClicked Placement: " + aPlacement);
	}
	
	@Override
	public void onRewardedVideoAvailabilityChanged(boolean aAvailable)
	{
		onLog("onRewardedVideoAvailabilityChanged Available: " + aAvailable);
	}
	// Iron Source Rewarded Video Ad
	
	
	
	// Iron Source Interstitial Ad
	
	public void showInterstitialAd(String aPlacementName)
	{
		onLog("showInterstitialAd");
		
		InterstitialPlacementName = aPlacementName;
		
		// Showing is two-step: loading starts here, and onInterstitialAdReady shows the ad under
		// the stored placement once the load succeeds.
		IronSource.loadInterstitial();
	}
	
	@Override
	public void onInterstitialAdReady()
	{
		onLog("onInterstitialAdReady");
		
		IronSource.showInterstitial(InterstitialPlacementName);
	}
	
	@Override
	public void onInterstitialAdOpened()
	{
		onLog("onInterstitialAdOpened");
		
		AppActivity.Callback_IronSource_InterstitialAdOpened();
	}
	
	@Override
	public void onInterstitialAdClosed()
	{
		onLog("onInterstitialAdClosed");
		
		AppActivity.Callback_IronSource_InterstitialAdClosed();
	}
	
	@Override
	public void onInterstitialAdLoadFailed(IronSourceError aError)
	{
		onLog("onInterstitialAdLoadFailed Error: " + aError);
		
		// Load failures and show failures both map to the same show-failed callback, so the game
		// cannot tell them apart.
		AppActivity.Callback_IronSource_InterstitialAdShowFailed();
	}
	
	@Override
	public void onInterstitialAdShowFailed(IronSourceError aError)
	{
		onLog("onInterstitialAdShowFailed Error: " + aError);
		
		AppActivity.Callback_IronSource_InterstitialAdShowFailed();
	}
	
	@Override
	public void onInterstitialAdShowSucceeded()
	{
		onLog("onInterstitialAdShowSucceeded");
	}
	
	@Override
	public void onInterstitialAdClicked()
	{
		onLog("onInterstitialAdClicked");
	}
	// Iron Source Interstitial Ad
	
	
	
	// Iron Source Offerwall Ad
	
	public void showOfferwallAd(String aPlacementName)
	{
		onLog("showOfferwallAd Available: " + OfferwallAvailable);
		
		// Relies on the cached flag rather than asking the SDK at call time.
		if(OfferwallAvailable)
		{
			IronSource.showOfferwall(aPlacementName);
		}
		else
		{
			AppActivity.Callback_IronSource_OfferwallAdShowFailed();
		}
	}
	
	public boolean isAvailableOfferwallAd()
	{
		onLog("isAvailableOfferwallAd Available: " + OfferwallAvailable);
		
		return OfferwallAvailable;
	}
	
	@Override
	public void onOfferwallOpened()
	{
		onLog("onOfferwallAdOpened");
		
		AppActivity.Callback_IronSource_OfferwallAdOpened();
	}
	
	@Override
	public void onOfferwallClosed()
	{
		onLog("onOfferwallAdClosed");
		
		AppActivity.Callback_IronSource_OfferwallAdClosed();
	}
	
	@Override
	public boolean onOfferwallAdCredited(int aCredits, int aTotalCredits, boolean aTotalCreditsFlag)
	{
		onLog("onOfferwallAdCredited Credits: " + aCredits + " TotalCredits: " + aTotalCredits +  " TotalCreditsFlag: " + aTotalCreditsFlag);
		
		// Only the newly credited amount is forwarded; the totals are just logged. Returning true
		// acknowledges the credit to the SDK.
		AppActivity.Callback_IronSource_OfferwallAdRewarded(aCredits);
		
		return true;
	}
	
	@Override
	public void onOfferwallShowFailed(IronSourceError aError)
	{
		onLog("onOfferwallAdShowFailed " + aError);
		
		AppActivity.Callback_IronSource_OfferwallAdShowFailed();
	}
	
	@Override
	public void onGetOfferwallCreditsFailed(IronSourceError aError)
	{
		onLog("onGetOfferwallAdCreditsFailed " + aError);
		
		// A failure to fetch credits is reported to the game as an offerwall show failure.
		AppActivity.Callback_IronSource_OfferwallAdShowFailed();
	}
	
	@Override
	public void onOfferwallAvailable(boolean aAvailable)
	{
		onLog("onOfferwallAdAvailable Available: " + aAvailable);
		
		OfferwallAvailable = aAvailable;
	}
	// Iron Source Offerwall Ad
	
}
