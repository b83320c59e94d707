/*
 * Clears every notification this app has posted, through the notification service of the activity
 * passed in.
 */
package com.evrivel.ue4;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Push notification helper: clears the app's notifications from the bar.
 */
public class GcmImpl
{
	private GameActivity mActivity;

	public GcmImpl(GameActivity InActivity)
	{
		mActivity = InActivity;
	}

	public void RemoveNotificationsFromBar()
	{
		NotificationManager notificationManager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}

	public void onDestroy()
	{
		// After this, RemoveNotificationsFromBar has no activity to use, so it belongs before
		// onDestroy.
		mActivity = null;
	}
}
