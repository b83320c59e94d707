/*
 * Connects the Tapjoy SDK and runs its offerwall placements for the game activity. The constructor
 * starts an asynchronous connect and sets the user id. On connect success, an earned-currency
 * listener is registered, through which rewards reach App.VGImpl, along with a video listener.
 * requestPlacement builds a placement whose listener shows content once ready and reports shown or
 * failed states; it requests content only after the connect has finished. Currency balance queries
 * sent after a completed video or dismissed content come back to the two balance methods here,
 * which only log the result.
 */
package com.evrivel.ue4;

import android.content.Intent;

import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJEarnedCurrencyListener;
import com.tapjoy.TJError;
import com.tapjoy.TJGetCurrencyBalanceListener;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJVideoListener;
import com.tapjoy.Tapjoy;

import java.util.Hashtable;

public class TapjoyImpl implements TJGetCurrencyBalanceListener{

	private GameActivity App = null;					
	private TJPlacement offerwallPlacement;	
	private boolean enableLogs = false;
	
    public TapjoyImpl(GameActivity InApplicationActivity, String TapjoySDKKey, String SwrveUserId)	
	{		
		App=InApplicationActivity;
		
		App.Log.debug("tapjoy TapjoyImpl  ");
		//Connect the SDK
		
		// OPTIONAL: For custom startup flags.
		Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();
		// SDK logging is requested at connect time regardless of EnableDebug.
		connectFlags.put("TJC_OPTION_ENABLE_LOGGING", "true");
		
		Tapjoy.connect(App.getApplicationContext(), TapjoySDKKey, connectFlags, new TJConnectListener() {
			@Override
			public void onConnectSuccess() {
				// Qualified with TapjoyImpl.this because the anonymous listener has its own
				// onConnectSuccess; without the qualifier the call would recurse into itself.
				TapjoyImpl.this.onConnectSuccess();
			}
			@Override
			public void onConnectFailure() {
				onConnectFail();
			}
		});
		
		// Runs right after connect is started, without waiting for its callback.
		Tapjoy.setUserID(SwrveUserId);
		
	}	
	
	public void startSDK(){
	
	}

	public void EnableDebug(){
		enableLogs=true;
		// Also turns on this class's Log output, which is otherwise silent.
		Tapjoy.setDebugEnabled(true);
	}
	
	/**
	 * Called when the connect call succeeds; sets up the earned currency and video listeners.
	 */
	public void onConnectSuccess() {
		App.Log.debug("tapjoy onConnectSuccess  ");
		
		Tapjoy.setEarnedCurrencyListener(new TJEarnedCurrencyListener() {
			@Override
			public void onEarnedCurrency(String currencyName, int amount) {
				Log("Tapjoy on Earned Currency  tapjoy "+amount);
				App.VGImpl.TapjoyAddReward(amount);
			}
		});
		
		Tapjoy.setVideoListener(new TJVideoListener() {
			@Override
			public void onVideoStart() {
				Log("Tapjoy  on Video Start tapjoy");
			}
			
			@Override
			public void onVideoError(int statusCode) {
				Log("Tapjoy  on Video Error tapjoy" + statusCode);
			}
			
			@Override
			public void onVideoComplete() {
				Log("Tapjoy  on  VideoComplete");
				// The reply to this balance query arrives at onGetCurrencyBalanceResponse on this
				// object.
				Tapjoy.getCurrencyBalance(TapjoyImpl.this);
			}
		});
	}	

	/**
	 * Called when the connect call fails.
	 */
	public void onConnectFail() {
		App.Log.debug("Tapjoy connect call failed ");
	}

	public void requestPlacement(String placement){		
		Log("tapjoy requestPlacement  "+placement);
		
        // Each call builds a new placement and replaces the previous one in offerwallPlacement.
        offerwallPlacement = new TJPlacement(App.getApplicationContext(), placement, new TJPlacementListener() {			
			@Override
			public void onRequestSuccess(TJPlacement placement) {
				Log("Tapjoy onRequestSuccess  ");
			}
			
			@Override
			public void onRequestFailure(TJPlacement placement, TJError error) {
				Log("Tapjoy onRequestFailure  " + error.message);
				App.VGImpl.TapjoyOfferwallFailed(error.message);
			}		
			
			@Override
			public void onContentReady(TJPlacement placement) {
				if (placement.isContentReady()) {
					placement.showContent();
				} else {
					App.VGImpl.TapjoyOfferwallFailed("No content");
				}
			}

			@Override
			public void onContentShow(TJPlacement placement) {
				App.VGImpl.TapjoyOfferwallShown();
				Log("Tapjoy onContentShow for placement " + placement.getName());
			}
			
			@Override
			public void onContentDismiss(TJPlacement placement) {
				Log("Tapjoy onContentDismiss for placement " + placement.getName());
				
				// Updates the currency balance after the content view is dismissed.
				Tapjoy.getCurrencyBalance(TapjoyImpl.this);
			}
			
			@Override
			public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
				
				Intent i = new Intent(App.getApplicationContext(), GameActivity.class);
				// These flags bring the existing GameActivity back on top instead of starting a
				// second copy; the action request is then marked completed.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				App.startActivity(i);
				
				request.completed();
			}
			
			@Override
			public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {
				
				Intent i = new Intent(App.getApplicationContext(), GameActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				App.startActivity(i);
				
				request.completed();
			}
			
		});
		
		// If the connect has not finished, the failure is reported to VGImpl at once rather than
		// queued for later.
		if (Tapjoy.isConnected()) {
			offerwallPlacement.requestContent();
		} else {
			Log("Tapjoy SDK must finish connecting before requesting content.");
			App.VGImpl.TapjoyOfferwallFailed("Tapjoy SDK must finish connecting before requesting content.");
		}
	}
	
    
    @Override
    public void onGetCurrencyBalanceResponse(String currencyName, int balance) {
		Log("Tapjoy " + balance + " " + currencyName);
    }

    @Override
    public void onGetCurrencyBalanceResponseFailure(String error) {
		Log("Tapjoy getCurrencyBalance error: " + error);
    }	
	
    private void Log(String message) {
        if (enableLogs) {
            App.Log.debug(message);
        }
    }
	 
	public void onStart()
	{
		// Activity start and stop are forwarded to the SDK.
		Tapjoy.onActivityStart(App);
	}
	
	public void onStop()
	{
		Tapjoy.onActivityStop(App);
	}
}
