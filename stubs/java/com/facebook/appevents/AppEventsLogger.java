// Stand-in for the Facebook SDK (a sign-in service): app events, here only activation, logged.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger
{
	private static final String TAG = "AppEventsLogger";

	public static void activateApp(Context context)
	{
		Log.d(TAG, "activateApp " + context.getPackageName());
	}

	public static void deactivateApp(Context context)
	{
		Log.d(TAG, "deactivateApp " + context.getPackageName());
	}
}
