// Stand-in for the Facebook SDK (a sign-in service): initialisation and the Graph API version.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk
{
	private static final String GRAPH_API_VERSION = "v2.12";

	public static void sdkInitialize(Context context)
	{
		Log.d("FacebookSdk", "initialized for " + context.getPackageName());
	}

	public static String getGraphApiVersion()
	{
		return GRAPH_API_VERSION;
	}
}
