/*
 * Connects the game to the Supersonic offerwall. The constructor takes the SDK singleton,
 * registers one listener, turns on client-side callbacks and then initializes the offerwall with
 * the app key and user id. The listener forwards shown, failed and credited events to App.VGImpl.
 * requestOfferwall opens the wall only when the SDK reports it available.
 */
package com.evrivel.ue4;

import com.supersonic.adapters.supersonicads.SupersonicConfig;
import com.supersonic.mediationsdk.logger.SupersonicError;
import com.supersonic.mediationsdk.sdk.OfferwallListener;
import com.supersonic.mediationsdk.sdk.Supersonic;
import com.supersonic.mediationsdk.sdk.SupersonicFactory;

public class SupersonicImpl{

	private GameActivity App = null;					
	private final String TAG = getClass().getSimpleName();		
	private Supersonic mMediationAgent; 	
	private String mUserId = "";
	private String mAppKey = "";
	private boolean showLogs = false;

    public SupersonicImpl(GameActivity InApplicationActivity, String UserId, String AppKey)	
	{		
		App=InApplicationActivity;	
		mUserId = UserId;
		mAppKey = AppKey;
        mMediationAgent = SupersonicFactory.getInstance();
        // mOfferwallListener is a field initializer, so it is already built when the constructor
        // body runs here; it is registered before initOfferwall so the init callbacks reach it.
        mMediationAgent.setOfferwallListener(mOfferwallListener);
        SupersonicConfig.getConfigObj().setClientSideCallbacks(true);
        mMediationAgent.initOfferwall(App, mAppKey, mUserId);
		log("Supersonic SupersonicImpl ");
	}
	
	public void EnableDebug(){
	 showLogs=true;
	}
	
	public void requestOfferwall(){
		log("Supersonic requestOfferwall");
		// When no offerwall is available, nothing is shown and no failure is reported to VGImpl.
		if (mMediationAgent.isOfferwallAvailable()) {
            mMediationAgent.showOfferwall();
        }
	}	
	
	public void log(String msg){
		if(showLogs){App.Log.debug(msg);}
	}
	
	OfferwallListener mOfferwallListener = new OfferwallListener() {
        @Override
        public void onOfferwallInitSuccess() {
            // Init success and failure are logged regardless of showLogs; the other events go
            // through log.
            App.Log.debug("Supersonic onOfferwallInitSuccess");
        }

        @Override
        public void onOfferwallInitFail(SupersonicError error) {
            App.Log.debug("Supersonic onOfferwallInitFail : " + error.toString());	
        }

        @Override
        public void onOfferwallOpened() {
            log("Supersonic onOfferwallOpened ");
            App.VGImpl.SupersonicOfferwallShown();
        }

        @Override
        public void onOfferwallShowFail(SupersonicError error) {
            log("Supersonic onOfferwallShowFail : " + error.toString());
            App.VGImpl.SupersonicOfferwallFailed(error.toString());
        }

        @Override
        public boolean onOfferwallAdCredited(int credits, int totalCredits, boolean totalCreditsFlag) {
			if(totalCreditsFlag){log("Supersonic totalCreditsFlag === true");}
			else{log("Supersonic totalCreditsFlag === false");}
            log("Supersonic onOfferwallAdCredited : " + credits + " ," + totalCredits);
            // Only this event's credits are forwarded; totalCredits is logged but not passed on.
            App.VGImpl.SupersonicAddReward(credits);
            return true;
        }

        @Override
        public void onGetOfferwallCreditsFail(SupersonicError error) {
            log("Supersonic onGetOfferwallCreditsFail : " + error.toString());
        }

        @Override
        public void onOfferwallClosed() {
            log("Supersonic onOfferwallClosed");
        }
    };
	
	public void onStart()
	{
		if (mMediationAgent != null) {
            // The activity start hook is forwarded as the SDK's onResume.
            mMediationAgent.onResume(App);
        }
	}
	
	public void onPause()
	{
		if (mMediationAgent != null) {
            mMediationAgent.onPause(App);
        }
							   
	}
	
	
	
	
	
}
