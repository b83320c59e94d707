/*
 * Wraps the AppsFlyer SDK for the game activity: the constructor configures and starts tracking,
 * then registers one listener that logs attribution data and one that forwards purchase validation
 * results to App.VGImpl. onPurchaseEvent stores the purchase's currency amount and hard-currency
 * flag in fields, decodes the Base64 purchase data and submits it for validation. The validator
 * callback later reads those fields, so a second purchase made before the first callback arrives
 * overwrites them. Because the constructor tells the SDK to wait for a customer user id, startSDK
 * must be called to supply that id.
 */
package com.evrivel.ue4;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerInAppPurchaseValidatorListener;
import com.appsflyer.AppsFlyerLib;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

public class AppsflyerImpl
{
	/**
	 * Supplies the application context for every SDK call and the VGImpl target for validation
	 * results.
	 */
	private GameActivity App = null;

	/**
	 * Written by onPurchaseEvent and read in onValidateInApp, so only the most recent purchase's
	 * amount and currency kind are held.
	 */
	int CurrencyValue = 0;
	boolean IsHardCurrency = false;

	String DevKey;
	
	
	public AppsflyerImpl(GameActivity InApplicationActivity, String AppId, String DevKey)
	{
		App = InApplicationActivity;
		this.DevKey = DevKey;

		// Tracking stays on hold until startSDK sets the customer user id.
		AppsFlyerLib.getInstance().waitForCustomerUserId(true);
		AppsFlyerLib.getInstance().setCurrencyCode("USD");

		AppsFlyerLib.getInstance().setAppId(AppId);
		// The app id is set before startTracking so the session starts with it.
		AppsFlyerLib.getInstance().startTracking(App.getApplication(), DevKey);

		AppsFlyerLib.getInstance().registerConversionListener(App.getApplicationContext(), new AppsFlyerConversionListener() {
			@Override
			public void onConversionDataSuccess(Map<String, Object> conversionData) {
				// These are the keys returned. You decide what to do with them.
				String status = (String) conversionData.get("af_status");
				String is_fb =  (String) conversionData.get("is_fb");
				// is_fb is compared as a string, so a missing value or "false" skips the block.
				if ((is_fb != null) && is_fb.equals("true"))
				{
					String adgroup =  (String) conversionData.get("adgroup");
					String adgroup_id =  (String) conversionData.get("adgroup_id");
					String campaign_id =  (String) conversionData.get("campaign_id");
					String Adset =  (String) conversionData.get("Adset");
					String adset_id =  (String) conversionData.get("adset_id");
					String ad_id =  (String) conversionData.get("ad_id");

					String[] attributeKeys = {"swrve.is_fb.adgroup", "swrve.is_fb.adgroup_id", "swrve.is_fb.campaign_id", "swrve.is_fb.Adset", "swrve.is_fb.adset_id", "swrve.is_fb.ad_id"};
					// Slot i pairs with attributeKeys[i], and a slot keeps "empty" when its key is
					// absent from the conversion data.
					String[] attributeValues = {"empty", "empty", "empty", "empty", "empty", "empty"};

					if (adgroup != null)
					{
						attributeValues[0] = adgroup;
					}
					if (adgroup_id != null)
					{
						attributeValues[1] = adgroup_id;
					}
					if (campaign_id != null)
					{
						attributeValues[2] = campaign_id;
					}
					if (Adset != null)
					{
						attributeValues[3] = Adset;
					}
					if (adset_id != null)
					{
						attributeValues[4] = adset_id;
					}
					if (ad_id != null)
					{
						attributeValues[5] = ad_id;
					}
				}
				GameActivity.Log.debug("AppsFlyer - Got conversion data from server.");
				// Logs every key, including af_status and the Facebook fields read above.
				for (String attrName : conversionData.keySet()) {
					GameActivity.Log.debug("AppsFlyer  attribute: " + attrName + " = " + conversionData.get(attrName));
				}
			}
            @Override
            public void onConversionDataFail(String errorMessage)

            {
                GameActivity.Log.debug("AppsFlyer   error getting conversion data: " + errorMessage);
            }
            @Override
            public void onAppOpenAttribution(Map<String, String> conversionData) {
                // These are the keys returned. You decide what to do with them.
                printMap(conversionData);
                GameActivity.Log.debug("AppsFlyer  onAppOpenAttribution : ");
            }
            @Override
            public void onAttributionFailure(String errorMessage) {
                GameActivity.Log.debug("AppsFlyer  error onAttributionFailure : " + errorMessage);
            }
            // Logs each key and value of the attribution map one line at a time.
            private void printMap(Map<String, String> map) {
                for (String key : map.keySet())
                    GameActivity.Log.debug("AppsFlyer  printMap : " + key + "=" + map.get(key));
            }

		});

		AppsFlyerLib.getInstance().registerValidatorListener(App.getApplicationContext(),
				new AppsFlyerInAppPurchaseValidatorListener() {
					@Override
					public void onValidateInApp() {
						GameActivity.Log.debug("AppsFlyer onValidateInApp");
						// Reports the amount and hard-currency flag stored by the latest
						// onPurchaseEvent call.
						App.VGImpl.AppsflyerValidationSuccess(CurrencyValue, IsHardCurrency);
					}

					@Override
					public void onValidateInAppFailure(String error) {
						GameActivity.Log.debug("AppsFlyer onValidateInAppFailure " + error);
						// A failure carries no amount, and the stored fields are left as they are.
						App.VGImpl.AppsflyerValidationFailure();
					}
				});
	}

	public void startSDK(String InUserID)
	{
		// Supplies the customer user id that the constructor told the SDK to wait for.
		AppsFlyerLib.getInstance().setCustomerIdAndTrack(InUserID, App.getApplication());
	}

	public void onPurchaseEvent(String publicKey, String purchaseData, String signature, String revenue, String currency, int valueToAdd, boolean isHardCurrency)
	{
		// These fields are set before validation starts so the validator callback can read them.
		IsHardCurrency = isHardCurrency;
		CurrencyValue = valueToAdd;
		HashMap<String, String> event = new HashMap<>();
		// The same revenue string is sent as both af_revenue and af_price.
		event.put("af_revenue", revenue);
		event.put("af_price", revenue);
		event.put("af_currency", currency);

		// Purchase data arrives Base64-encoded
		String newPurchaseData = "";
		try {
			// If decoding throws, newPurchaseData keeps its initial value and the validation call
			// below still runs with it.
			byte[]  bData = purchaseData.getBytes(Charset.forName("UTF-8"));
			bData = Base64.decodeBase64(bData);
			newPurchaseData = new String( bData, "UTF-8" );
		} catch (Exception e) {
			GameActivity.Log.debug("AppsFlyer Exception "+e.getMessage());
		}

		AppsFlyerLib.getInstance().validateAndTrackInAppPurchase(App.getApplicationContext(),
				publicKey, signature, newPurchaseData, revenue, currency, event);
	}

    public void onLevelEvent (String eventName)
    {
        GameActivity.Log.debug("AppsFlyer onEvent"
                + " eventName = " + eventName);

		// The map stays empty, so the event is tracked with no parameters.
		Map<String, Object> map = new HashMap<String, Object>();

        AppsFlyerLib.getInstance().trackEvent(App.getApplicationContext(), eventName, map);
    }

	public void onLevelEventWithSinglePayload(String eventName, String payloadKey, String payloadValue)
	{
		GameActivity.Log.debug("AppsFlyer onEvent"
				+ " eventName = " + eventName
				+ " with " + payloadKey + " = " + payloadValue);

		Map<String, Object> map = new HashMap<String, Object>();
		// Sends exactly one key-value pair with the event.
		map.put(payloadKey, payloadValue);
		AppsFlyerLib.getInstance().trackEvent(App.getApplicationContext(), eventName, map);
	}
}
