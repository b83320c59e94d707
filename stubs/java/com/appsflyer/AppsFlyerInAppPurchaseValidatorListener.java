// Stand-in for the AppsFlyer SDK (ad attribution): receives a purchase validation's outcome.
package com.appsflyer;

public interface AppsFlyerInAppPurchaseValidatorListener
{
	void onValidateInApp();

	void onValidateInAppFailure(String error);
}
