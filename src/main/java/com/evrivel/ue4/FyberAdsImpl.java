/*
 * Wraps the Fyber SDK so the game activity can show interstitial and rewarded video ads, launching
 * each ad's intent with startActivityForResult. Each public request method first checks the
 * isRequestingState flag. If an ad intent is cached, it is launched at once; otherwise the flag is
 * set and an asynchronous requester is created. The requester's callbacks clear the flag and cache
 * or drop the intent, and for video they report success or error with the stored placement to
 * App.VGImpl. startSDK starts the SDK with AppId, SecurityToken and the user id taken from the
 * activity.
 */
package com.evrivel.ue4;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.fyber.Fyber;
import com.fyber.ads.AdFormat;
import com.fyber.requesters.InterstitialRequester;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;
import com.fyber.requesters.RewardedVideoRequester;
import com.fyber.utils.FyberLogger;

import java.util.List;

public class FyberAdsImpl {
    private static final String TAG = "FyberAds";
	
	private GameActivity App = null;					
    private String AppId = "";		
	private String SecurityToken = "";	
	/**
	 * Passed as the flags argument of queryIntentActivities in checkIntentActivities.
	 */
	private static final int MATCH_ALL = 0x00020000;	
	
	protected Intent intentVideo;					
	protected Intent intentStaticAdv;				
	/**
	 * True while an interstitial or video request is in flight; both request paths share this one
	 * flag, so a pending request of either kind makes the other public request method return
	 * without doing anything.
	 */
	protected boolean isRequestingState;			
	/**
	 * Placement of the last accepted video call, read back by the video callbacks when they report
	 * success or error to VGImpl.
	 */
	protected int placement;							
	
	public FyberAdsImpl(GameActivity InApplicationActivity, String FyberAppId, String FyberSecurityToken)	
	{
		App=InApplicationActivity;	
		AppId=FyberAppId;		
		SecurityToken=FyberSecurityToken;		
		// Starts idle with no cached intents and placement 0, so the first call to either request
		// method goes to the network requester.
		resetRequestingState();
		resetIntent();
		placement = 0;
	}	

	public void enableDebug()	
	{
		FyberLogger.enableLogging(true);
	}
		
    public void startSDK(GameActivity InApplicationActivity) 		
    {
		App.Log.debug("\n FYBER  startSDK  \n");
		// Replaces the activity given to the constructor; all later calls use this one.
		App=InApplicationActivity;
		final Fyber.Settings fyberSettings = Fyber.with(AppId, App)	
						.withUserId(App.AndroidThunkJava_GetSwrveUserId())
						.withSecurityToken(SecurityToken)
						.start();
		// Turns off the SDK's own user notifications for completion and reward.
		fyberSettings.notifyUserOnCompletion(false).notifyUserOnReward(false);
		// Clears a flag left set by a request pending when the SDK is restarted, so the next call
		// can request again.
		resetRequestingState();
    }
	
	
	/**
	 * Asks the package manager which activities can handle the intent, logs details of the first
	 * match, and returns true when at least one resolves; an empty list gives false with no
	 * logging.
	 */
	boolean checkIntentActivities(Intent intent) {		
        List<ResolveInfo> activities = App.getApplicationContext().getPackageManager()	
                                            .queryIntentActivities(intent, MATCH_ALL);
									
		if(activities.size()>0){
			ResolveInfo rInfo = activities.get(0);
			App.Log.debug(" \n "+activities.size()+" List<ResolveInfo>   "+rInfo.toString()+" \n");
			ActivityInfo info = rInfo.activityInfo;		
			App.Log.debug("\n List<ResolveInfo>   "+info.toString()+" \n");
			App.Log.debug("\n ActivityInfo parentActivityName: "+info.parentActivityName+" \n");
			App.Log.debug("\n ActivityInfo targetActivity: "+info.targetActivity+" \n");
			App.Log.debug("\n ActivityInfo taskAffinity: "+info.taskAffinity+" \n");
			App.Log.debug("\n ActivityInfo   "+info.toString()+" \n");
		}
		
        return activities.size() > 0;	
    }
	
	public void requestOrShowInterstitial()	
	{		
        FyberLogger.d(TAG, "Fyber requestOrShowAd");
        if (!isRequestingState()) {
            if (isStaticAdvIntentAvailable()) {
                FyberLogger.d(TAG, "Fyber isStaticAdvIntentAvailable()");
                // 8792: interstitial request code
                App.startActivityForResult(intentStaticAdv, 8792);		
            } else {
                FyberLogger.d(TAG, "Fyber performInterstitialRequest");
                // Set before the request so a second call arriving before a callback returns early
                // instead of starting another request.
                isRequestingState = true;
                performInterstitialRequest();
			}
				
        }
	}
	
	protected void performInterstitialRequest() 	
	{		
        FyberLogger.d(TAG, "Fyber requestAd");
		if(App.getApplicationContext()!= null)		
		{
			InterstitialRequester.create(new RequestCallback() {
				
				@Override
				public void onAdAvailable(Intent intent) {
					// The flag is cleared before launching so the next call is accepted once this
					// ad is shown.
					resetRequestingState();
					setStaticAdvIntent(intent);
					App.Log.debug("\n Fyber startActivityForResult INTERSTITIAL_REQUEST_CODE");
					App.startActivityForResult(intentStaticAdv, 8792);		
				}

				@Override
				public void onAdNotAvailable(AdFormat adFormat) {
					App.Log.debug("\n Fyber No ad available");
					resetRequestingState();
					// resetIntent clears both cached intents, so a failed interstitial request
					// also drops any cached video intent.
					resetIntent();
				}

				@Override
				public void onRequestError(RequestError requestError) {
					App.Log.debug("\n Fyber Something went wrong with the request: "
							+ requestError.getDescription());
					resetRequestingState();
					resetIntent();
				}
				
			}).request(App.getApplicationContext());
		}
		else{
			resetRequestingState();
			resetIntent();
			if(App.getApplicationContext()== null){App.Log.debug("Fyber performInterstitialRequest getApplicationContext is null ");}
		}
	}
	
	
	
	public void requestOrShowVideo(int place)	
	{		
        FyberLogger.d(TAG, "Fyber requestOrShowVideo");
		// A call dropped while busy keeps the placement that the pending request's callbacks report.
        if (!isRequestingState()) {
            placement = place;
            if (isVideoIntentAvailable()) {
                
				// Success is reported to VGImpl before the launch, just as in the asynchronous
				// path.
				App.VGImpl.RequestFyberVideoSuccess(placement);
                // 8796: rewarded video request code
                App.startActivityForResult(intentVideo, 8796);		
            } else {
                // The flag goes up before the request; the placement set above stays fixed until a
                // callback reads it, since calls made meanwhile return early.
                isRequestingState = true;
				performVideoRequest();
			}
		}
	}
	
	protected void performVideoRequest()	
	{
        FyberLogger.d(TAG, "Fyber requestVideo");
		if(App.getApplicationContext()!= null)		
		{		
			RewardedVideoRequester.create(new RequestCallback() {
				
				@Override
				public void onAdAvailable(Intent intent) {
					App.Log.debug("\n FYBER  video available  \n");
					resetRequestingState();
					setVideoIntent(intent);
					App.VGImpl.RequestFyberVideoSuccess(placement);
					App.startActivityForResult(intentVideo, 8796);		
				}

				@Override
				public void onAdNotAvailable(AdFormat adFormat) {
					App.Log.debug("\n Fyber No ad available");
					//Send message to UE "video ad not available"
					App.VGImpl.RequestFyberVideoError(getPlacement(), 0);
					resetRequestingState();
					resetIntent();
				}

				@Override
				public void onRequestError(RequestError requestError) {
					App.Log.debug("\n Fyber Semething went wrong with the request: "
								  + requestError.getDescription());
					//Send message to UE "video ad not available"
					App.VGImpl.RequestFyberVideoError(getPlacement(), 0);
					resetRequestingState();
					resetIntent();
				}
			}).request(App.getApplicationContext());
		}
		else{
			// With no application context no request is made, and the error is reported at once so
			// the caller is not left waiting.
			App.VGImpl.RequestFyberVideoError(getPlacement(), 0);
			resetRequestingState();
			resetIntent();
			if(App.getApplicationContext()== null){App.Log.debug("Fyber performVideoRequest getApplicationContext is null ");}
		}
	}
	

	
	public void resetRequestingState() {
        isRequestingState = false;
    }

    /**
     * Reset all {@link Intent}s back to null.
     */
    public void resetIntent() {
        intentVideo = null;
        intentStaticAdv = null;
    }

    /**
     * Checks if the Interstitial {@link Intent} is available.
     *
     * @return boolean
     */
    protected boolean isStaticAdvIntentAvailable() {
        return (intentStaticAdv != null);
    }

	/**
     * Checks if the Video {@link Intent} is available.
     *
     * @return boolean
     */
    protected boolean isVideoIntentAvailable() {
        return (intentVideo != null);
    }
	
    /**
     * Checks if this object is requesting an ad.
     *
     * @return boolean
     */
    protected boolean isRequestingState() {
        return isRequestingState;
    }

    /**
     * Sets an {@link Intent} for an Interstitial ad.
     *
     * @param intent {@link Intent}
     */
    protected void setStaticAdvIntent(Intent intent) {
        intentStaticAdv = intent;
    }

	/**
     * Sets an {@link Intent} for a Video Ad.
     *
     * @param intent {@link Intent}
     */
    protected void setVideoIntent(Intent intent) {
        intentVideo = intent;
    }
	
	/**
     * Getter for the current placement.
     *
     * @return int
     */
    protected int getPlacement() {
        return placement;
    }	
	
	
	/**
	 * The lifecycle hooks have empty bodies, so Fyber state is not touched on activity start,
	 * resume, pause, stop or destroy.
	 */
	public void onStart() 
	{
	
	}
	public void onResume() 
	{
	
	}
	public void onPause() 
	{
	
	}
	public void onStop() 
	{
	
	}
	public void onDestroy() 
	{
	
	}
	
}
