/*
 * Exercises VGImplementations on a started app. It covers the manifest metadata getters, the
 * low-space check on resume, clearing notifications, reachability broadcasts, network type,
 * battery, memory and CPU figures, persistent strings and the install referrer. System services
 * are faked through Robolectric shadows before each call. Native calls are read from
 * EngineStandIn, whose list is cleared in setup because it is shared between tests.
 */
package com.evrivel.ue4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VGImplementationsTest
{
	/**
	 * Prefix shared by the metadata keys read in these tests.
	 */
	private static final String KEY = "com.evrivel.ue4.GameActivity.";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ActivityController<GameActivity> controller;
	private GameActivity activity;
	private VGImplementations vg;

	@Before
	public void start() throws Exception
	{
		EngineStandIn.calls.clear();
		controller = EngineConsole.start();
		activity = controller.get();
		vg = activity.VGImpl;
	}

	private ConnectivityManager connectivity()
	{
		return (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	private static NetworkInfo network(int type, int subtype)
	{
		// Builds a connected, available network of the given type for the shadow connectivity
		// manager.
		return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED);
	}

	@Test
	public void manifestKeysReadMetaDataAndMissingKeysGiveDefaults()
	{
		assertEquals(Integer.valueOf(200), vg.getManifestKeyInt(KEY + "MinSpaceRequired"));
		assertEquals("rb2DevKey", vg.getManifestKey(KEY + "AppsflyerDevKey"));
		assertTrue(vg.getManifestKeyBoolean(KEY + "IsFacebookEnabled"));
		// Missing keys fall back to -1 for numbers, null for strings and false for booleans, and
		// the application object reads the same values.
		assertEquals(Integer.valueOf(-1), vg.getManifestKeyInt(KEY + "Missing"));
		assertEquals(Long.valueOf(-1), vg.getManifestKeyLong(KEY + "Missing"));
		assertNull(vg.getManifestKey(KEY + "Missing"));
		assertFalse(vg.getManifestKeyBoolean(KEY + "Missing"));

		MultiDexApplicationPush app = (MultiDexApplicationPush) activity.getApplication();
		assertEquals(Integer.valueOf(200), app.getManifestKeyInt(KEY + "MinSpaceRequired"));
		assertEquals("rb2DevKey", app.getManifestKey(KEY + "AppsflyerDevKey"));
		assertEquals(Integer.valueOf(-1), app.getManifestKeyInt(KEY + "Missing"));
		assertNull(app.getManifestKey(KEY + "Missing"));
	}

	@Test
	public void tooLittleSpaceShowsTheDialogAndSkipsTheRestOfResume()
	{
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Pausing first makes the resume below run the space check again.
		controller.pause();
		// A storage that is not there has no usable space.
		ShadowEnvironment.setExternalStorageDirectory(new File(folder.getRoot(), "absent").toPath());
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// A posted notification and cleared logs let the asserts prove that resume stopped before
		// clearing notifications, calling native code or logging app events.
		notifications.notify(1, new Notification());
		EngineStandIn.calls.clear();
		ShadowLog.clear();

		controller.resume();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The dialog cannot be cancelled, and IsPaused stays true because resume returned early.
		assertFalse(shadowOf(dialog).isCancelable());
		assertEquals("NOT ENOUGH SPACE", shadowOf(dialog).getTitle().toString());
		assertTrue(EngineStandIn.calls.isEmpty());
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
		assertTrue(ShadowLog.getLogsForTag("AppEventsLogger").isEmpty());
		assertTrue(vg.IsPaused());

		controller.pause();
		// The next pause dismisses the dialog.
		assertFalse(dialog.isShowing());
	}

	@Test
	public void resumeClearsNotificationsFromTheBar()
	{
		controller.pause();
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		notifications.notify(1, new Notification());

		controller.resume();

		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}

	@Test
	public void eachConnectivityBroadcastSendsReachability()
	{
		EngineStandIn.calls.clear();
		// Each connectivity broadcast sends exactly one reachability call: false with no active
		// network, true with Wi-Fi.
		shadowOf(connectivity()).setActiveNetworkInfo(null);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(connectivity()).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, 0));
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("[native nativeSetNetworkReachability(false), native nativeSetNetworkReachability(true)]",
			EngineStandIn.calls.toString());
	}

	@Test
	public void networkTypeFoldsMobileTypes()
	{
		// Reading the mobile network type needs this permission.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);

		shadowOf(connectivity()).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, 0));
		// Wi-Fi reports 1000. Mobile types are folded, raw 7 to 4, EDGE to 1 and HSPAP to 9, while
		// LTE passes through unchanged.
		assertEquals(1000, vg.GetNetworkType());

		shadowOf(connectivity()).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, 0));
		shadowOf(telephony).setNetworkType(7);
		assertEquals(4, vg.GetNetworkType());
		shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
		assertEquals(1, vg.GetNetworkType());
		shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_HSPAP);
		assertEquals(9, vg.GetNetworkType());
		shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		assertEquals(TelephonyManager.NETWORK_TYPE_LTE, vg.GetNetworkType());

		shadowOf(connectivity()).setActiveNetworkInfo(network(ConnectivityManager.TYPE_ETHERNET, 0));
		// Ethernet and no network both give -1.
		assertEquals(-1, vg.GetNetworkType());

		shadowOf(connectivity()).setActiveNetworkInfo(null);
		assertEquals(-1, vg.GetNetworkType());
	}

	@Test
	public void batteryIsAPercentOfTheStickyBroadcast()
	{
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		activity.sendStickyBroadcast(battery);
		// With no level or scale extras the status is 0; with level 45 of scale 50 it is 45 / 50 *
		// 100 = 90.
		assertEquals(0.0, vg.GetBatteryStatus(), 0.0);

		activity.sendStickyBroadcast(battery.putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
		assertEquals(90.0, vg.GetBatteryStatus(), 1e-9);
	}

	@Test
	public void memoryStatsAreTotalAndUsedMegabytes()
	{
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.totalMem = 4294967296L;
		memory.availMem = 1073741824L;
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);

		// Bytes become megabytes: 4294967296 / 1048576 = 4096 total, and (4294967296 - 1073741824)
		// / 1048576 = 3072 used.
		assertArrayEquals(new long[] {4096, 3072}, vg.GetMemoryStats());
		// For an argument of 4 the result holds five values, all zero here.
		assertArrayEquals(new double[] {0, 0, 0, 0, 0}, vg.GetCpuUsage(4), 0.0);
	}

	@Test
	public void persistentStringIsSavedIntoNewFoldersAndLoadedBack() throws Exception
	{
		String path = new File(folder.getRoot(), "save/slot/profile.dat").getPath();
		// A file that does not exist loads as an empty string.
		assertEquals("", vg.LoadPersistentFileString(path));

		// The save and slot folders do not exist yet, so saving must create them.
		vg.SavePersistentFileWithString(path, "{\"wins\":3}");

		assertEquals("{\"wins\":3}", vg.LoadPersistentFileString(path));
	}

	@Test
	public void installReferrerStartsTheGameWhichTakesItAsANewIntent()
	{
		Intent referral = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ads");
		// The referrer broadcast goes to the application, which starts GameActivity with the
		// referrer extra.
		activity.getApplication().sendBroadcast(referral);
		shadowOf(Looper.getMainLooper()).idle();

		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("utm_source=ads", started.getStringExtra("referrer"));

		// Delivered as a new intent, it replaces the activity's intent through setIntent.
		controller.newIntent(started);
		assertEquals("utm_source=ads", activity.getIntent().getStringExtra("referrer"));
	}
}
