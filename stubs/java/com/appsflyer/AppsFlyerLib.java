// Stand-in for the AppsFlyer SDK (ad attribution and purchase validation). Tracking and events wait
// for the customer user id when asked to; once it is given they are sent (here: logged), and the
// install's conversion data is reported (organic: no attribution is known here). A purchase is
// validated by its signature: SHA1withRSA over the purchase data, with a Base64 X.509 RSA key.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib
{
	private static final String TAG = "AppsFlyer";

	private static AppsFlyerLib instance;

	private boolean waitForCustomerUserId = false;
	private String customerUserId;
	private String currencyCode;
	private String appId;
	private String devKey;
	private boolean trackingHeld = false;
	private boolean installReported = false;
	private final List<String> heldEvents = new ArrayList<String>();
	private AppsFlyerConversionListener conversionListener;
	private AppsFlyerInAppPurchaseValidatorListener validatorListener;

	public static synchronized AppsFlyerLib getInstance()
	{
		if (instance == null)
		{
			instance = new AppsFlyerLib();
		}
		return instance;
	}

	/**
	 * Asking to wait starts a new wait: nothing is sent until setCustomerIdAndTrack.
	 */
	public void waitForCustomerUserId(boolean wait)
	{
		waitForCustomerUserId = wait;
		customerUserId = null;
	}

	public void setCurrencyCode(String currencyCode)
	{
		this.currencyCode = currencyCode;
	}

	public void setAppId(String appId)
	{
		this.appId = appId;
	}

	public void registerConversionListener(Context context, AppsFlyerConversionListener listener)
	{
		conversionListener = listener;
	}

	public void registerValidatorListener(Context context, AppsFlyerInAppPurchaseValidatorListener listener)
	{
		validatorListener = listener;
	}

	public void startTracking(Context context, String devKey)
	{
		this.devKey = devKey;
		trackingHeld = true;
		sendHeld();
	}

	public void setCustomerIdAndTrack(String customerUserId, Context context)
	{
		this.customerUserId = customerUserId;
		sendHeld();
	}

	public void trackEvent(Context context, String eventName, Map<String, Object> eventValues)
	{
		heldEvents.add(eventName + " " + eventValues);
		sendHeld();
	}

	public void validateAndTrackInAppPurchase(Context context, String publicKey, String signature, String purchaseData,
		String price, String currency, Map<String, String> additionalParameters)
	{
		String failure = null;
		// The signature is checked here against the given key, and a listener is called before
		// this method returns; the AppsFlyer SDK sends the purchase to its servers for validation
		// and answers later.
		try
		{
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(purchaseData.getBytes(StandardCharsets.UTF_8));
			if (!verifier.verify(Base64.getDecoder().decode(signature)))
			{
				failure = "Signature does not match the purchase data";
			}
		}
		catch (Exception e)
		{
			failure = "Cannot verify the purchase: " + e;
		}
		if (failure != null)
		{
			Log.d(TAG, "purchase not valid: " + failure);
			if (validatorListener != null) validatorListener.onValidateInAppFailure(failure);
			return;
		}
		Map<String, Object> event = new HashMap<String, Object>(additionalParameters);
		event.put("af_revenue", price);
		event.put("af_currency", currency);
		trackEvent(context, "af_purchase", event);
		if (validatorListener != null) validatorListener.onValidateInApp();
	}

	private boolean waiting()
	{
		return waitForCustomerUserId && customerUserId == null;
	}

	private void sendHeld()
	{
		if (waiting())
		{
			return;
		}
		if (trackingHeld)
		{
			trackingHeld = false;
			Log.d(TAG, "track launch: app " + appId + ", dev key " + devKey + ", customer " + customerUserId + ", currency " + currencyCode);
			reportConversion();
		}
		for (String event : heldEvents)
		{
			Log.d(TAG, "track event: " + event);
		}
		heldEvents.clear();
	}

	private void reportConversion()
	{
		Map<String, Object> conversionData = new HashMap<String, Object>();
		conversionData.put("af_status", "Organic");
		conversionData.put("af_message", "organic install");
		conversionData.put("is_first_launch", String.valueOf(!installReported));
		installReported = true;
		// This runs inside startTracking or setCustomerIdAndTrack, so the listener is called at
		// once on the calling thread, unlike the SDK, which reports conversion data later, once
		// its servers answer.
		if (conversionListener != null) conversionListener.onConversionDataSuccess(conversionData);
	}
}
