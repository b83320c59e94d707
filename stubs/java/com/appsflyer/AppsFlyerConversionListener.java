// Stand-in for the AppsFlyer SDK (ad attribution): receives the install's conversion data.
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener
{
	void onConversionDataSuccess(Map<String, Object> conversionData);

	void onConversionDataFail(String errorMessage);

	void onAppOpenAttribution(Map<String, String> conversionData);

	void onAttributionFailure(String errorMessage);
}
