/*
 * Turns a received install-referrer broadcast into a launch of GameActivity. The launch uses the
 * new-task and single-top flags and passes the "referrer" extra along unchanged.
 */
package com.evrivel.ue4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PlayStoreRefInterceptor extends BroadcastReceiver {
	public static final String TAG = PlayStoreRefInterceptor.class.getCanonicalName();

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrerString = intent.getExtras().getString("referrer");
		Intent newIntent = new Intent(context, GameActivity.class);
		newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		newIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		newIntent.putExtra("referrer", referrerString);
		context.startActivity(newIntent);
	}
}
