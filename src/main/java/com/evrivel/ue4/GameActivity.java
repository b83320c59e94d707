/*
 * Hosts the game on Android and hands each lifecycle callback, activity result, saved state and
 * new intent to one VGImplementations object after the base class has handled it. onCreate must
 * run first, because it publishes the instance for the static Get, records the screen size in
 * pixels and builds the spinner and VGImplementations; the other callbacks would reach a null
 * VGImpl without it. Requests made for the engine sit in a concurrent map, so worker threads and
 * the engine can both reach them by index.
 */
package com.evrivel.ue4;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The game's activity. The engine calls its members through JNI by name and is answered through
 * the native methods below.
 */
public class GameActivity extends Activity
{
	public static Logger Log = new Logger("UE4");

	/**
	 * Set in onCreate and never cleared here, so Get returns null before the first creation and
	 * the latest created instance after it.
	 */
	private static GameActivity _activity;

	public VGImplementations VGImpl;

	public SystemSpinner Spinner;

	/**
	 * Requests made for the engine, by index. Worker threads report completion into this map.
	 */
	public Map<Integer, HttpRequestJava> HttpRequestMap = new ConcurrentHashMap<Integer, HttpRequestJava>();

	/**
	 * Pixel size of the default display, read once in onCreate and zero until then.
	 */
	public int GScreenWidth = 0;
	public int GScreenHeight = 0;

	public static GameActivity Get()
	{
		return _activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Assigned before VGImplementations is built, so code reached from its constructor or its
		// onCreate can already use Get.
		_activity = this;

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		GScreenWidth = metrics.widthPixels;
		GScreenHeight = metrics.heightPixels;
		Log.debug("Screen size " + GScreenWidth + "x" + GScreenHeight);

		Spinner = new SystemSpinner(this);

		VGImpl = new VGImplementations(this);
		VGImpl.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		VGImpl.onStart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		VGImpl.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		VGImpl.onPause();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		VGImpl.onStop();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		VGImpl.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Log.debug("onActivityResult " + requestCode + " " + resultCode);
		VGImpl.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		VGImpl.onSaveInstanceState(outState);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Replaces the stored intent, so later getIntent calls see this one and its extras, such
		// as a referrer, instead of the launch intent.
		setIntent(intent);
		VGImpl.onNewIntent(intent);
	}

	/**
	 * Makes a request for the engine and keeps it under its index, where it reports completion.
	 */
	public HttpRequestJava AndroidThunkJava_CreateHttpRequest(int Index)
	{
		HttpRequestJava request = new HttpRequestJava(Index, this);
		// An index already in use is overwritten, so the map holds only the latest request for
		// each index.
		HttpRequestMap.put(Index, request);
		return request;
	}

	public native void nativeSetNetworkReachability(boolean reachable);

	public native void nativeAppsFlyerValidationSuccess(int value, boolean isHardCurrency);

	public native void nativeAppsFlyerValidationFailure();

	public native void nativeFacebookOnLoginComplete(boolean success, String authTicket, String userId, String realName, String error);

	public native void nativeFacebookOnLogoutComplete(boolean success);

	public native void nativeFacebookOnRequestReadPermissionsComplete(boolean success);

	public native void nativeFacebookOnRequestPublishPermissionsComplete(boolean success);

	public native void nativeFacebookOnGraphRequestComplete(String requestId, String result, boolean success);

	public native void nativeFacebookOnSendInvitesComplete(String requestId, boolean success, boolean cancelled);
}
