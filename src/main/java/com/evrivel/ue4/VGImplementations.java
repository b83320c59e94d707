/*
 * Connects a game activity to Android platform services: it reads settings from the manifest
 * meta-data, creates the GCM helper and, when enabled, the Facebook and Appsflyer helpers in
 * onCreate, then forwards activity lifecycle calls to whichever helpers exist. Network
 * reachability goes to native code at startup, on each connectivity broadcast and on a successful
 * resume. onCreate sets the helper fields and the storage threshold that the lifecycle,
 * space-check and Appsflyer methods read, so it comes first; onDestroy unregisters the receiver
 * that onCreate registers. Other methods report network type, battery level and memory, and store
 * strings in files through Java serialization.
 */
package com.evrivel.ue4;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedList;
import java.util.Queue;

public class VGImplementations {
    public GcmImpl GCM;
    public FacebookImpl facebook;
    private AppsflyerImpl appsflyer;

    /**
     * Static, so each construction replaces it; the low-space dialog's button reaches the activity
     * through the class rather than through an instance.
     */
    static GameActivity gameActivity;
    /**
     * Threshold in whole megabytes, compared against usable external storage; the manifest lookup
     * yields -1 when the key is absent, and any value of zero or less turns the space check off.
     */
    private int MinSpaceRequired;
    /**
     * Rebuilt by every CheckAvailableSpace call that has a positive threshold; onPause dismisses
     * it if it is showing.
     */
    private AlertDialog lowSpaceDialog;
    private BroadcastReceiver networkReachabilityReceiver;

    public static Logger Log = new Logger("VGImpl");

    private Queue<Runnable> gameThreadQueue = new LinkedList<Runnable>();

    /**
     * Checked together with the null test on appsflyer by every Appsflyer forwarder.
     */
    private boolean isAppsflyerEnabled = false;
    /**
     * Set by onPause and cleared only by a resume that finds enough storage.
     */
    private boolean isPaused = false;

    public boolean IsPaused(){
        return isPaused;
    }

    public VGImplementations(GameActivity Activity)
    {
        gameActivity = Activity;
    }

    /**
     * Returns -1 when the key is absent or when any exception occurs; if the app has no meta-data
     * bundle, containsKey throws NullPointerException and the catch returns the default.
     */
    public Integer getManifestKeyInt(String key)
    {
        Integer integer = -1;
        try {
            ApplicationInfo ai = gameActivity.getPackageManager().getApplicationInfo(gameActivity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;

            if(!bundle.containsKey(key))
            {
                Log.debug("No "+ key +" ID found in the manifest");
            }
            else
            {
                integer = bundle.getInt(key);
            }
        } catch (Exception e) {
            Log.debug("Error "+e);
        }
        return integer;
    }

    /**
     * Same lookup as the integer variant, with -1L as the value for a missing key or a failure.
     */
    public Long getManifestKeyLong(String key)
    {
        Long l = -1L;
        try {
            ApplicationInfo ai = gameActivity.getPackageManager().getApplicationInfo(gameActivity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;

            if(!bundle.containsKey(key))
            {
                Log.debug("No "+ key +" ID found in the manifest");
            }
            else
            {
                l = bundle.getLong(key);
            }
        } catch (Exception e) {
            Log.debug("Error "+e);
        }
        return l;
    }

    /**
     * Returns null when the key is missing or the lookup fails; onCreate treats null and empty as
     * "no key".
     */
    public String getManifestKey(String key)
    {
        String result = null;
        try {
            ApplicationInfo ai = gameActivity.getPackageManager().getApplicationInfo(gameActivity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            if(!bundle.containsKey(key))
            {
                Log.debug("No "+ key +" ID found in the manifest");
            }
            else
            {
                result = bundle.getString(key);
            }
        } catch (Exception e) {
            Log.debug("Error "+e);
        }
        return result;
    }


    /**
     * Defaults to false, so a flag left out of the manifest keeps its feature off.
     */
    public boolean getManifestKeyBoolean(String key)
    {
        boolean result = false;
        try {
            ApplicationInfo ai = gameActivity.getPackageManager().getApplicationInfo(gameActivity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            if(!bundle.containsKey(key))
            {
                Log.debug("No "+ key +" ID found in the manifest");
            }
            else
            {
                result = bundle.getBoolean(key);
            }
        } catch (Exception e) {
            Log.debug("Error "+e);
        }
        return result;
    }

    public void onCreate(Bundle savedInstanceState)
    {
        MinSpaceRequired = getManifestKeyInt("com.evrivel.ue4.GameActivity.MinSpaceRequired");

        // GCM is created unconditionally, unlike Facebook and Appsflyer, which depend on manifest
        // flags.
        GCM = new GcmImpl(gameActivity);

        boolean IsFacebookEnabled = getManifestKeyBoolean("com.evrivel.ue4.GameActivity.IsFacebookEnabled");
        if(IsFacebookEnabled)
        {
            facebook = new FacebookImpl(gameActivity, savedInstanceState);
        }

        // Reports reachability once right away, so native code has a value before the first
        // broadcast arrives.
        onReachabilityChanged();
        networkReachabilityReceiver = new BroadcastReceiver() {
            // The broadcast intent is ignored; the current state is queried again instead.
            @Override public void onReceive(Context context, Intent intent) {
                onReachabilityChanged();
            }
        };
        gameActivity.registerReceiver(networkReachabilityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        isAppsflyerEnabled = getManifestKeyBoolean("com.evrivel.ue4.GameActivity.isAppsflyerEnabled");

        if (isAppsflyerEnabled)
        {
            String AppsflyerDevKey = getManifestKey("com.evrivel.ue4.GameActivity.AppsflyerDevKey");
            // Appsflyer needs both the flag and a non-empty dev key; otherwise appsflyer stays
            // null and every forwarder does nothing.
            if (AppsflyerDevKey != null && !AppsflyerDevKey.isEmpty()) {
                appsflyer = new AppsflyerImpl(gameActivity, gameActivity.getPackageName(), AppsflyerDevKey);
            }
        }
    }

    /**
     * Returns true only when usable external storage is below the threshold and the blocking
     * dialog has been scheduled; returns false when the threshold is zero or less or when there is
     * enough space.
     */
    public boolean CheckAvailableSpace()
    {
        if(MinSpaceRequired > 0)
        {
            File external = Environment.getExternalStorageDirectory();
            // Integer division truncates to whole megabytes: 524,287,999 bytes gives 511,999 KB,
            // then 499 MB, which fails a threshold of 500.
            long megAvailable = external.getUsableSpace() / 1024 / 1024;

            Context context = GameActivity.Get();
            // The dialog is built whenever the threshold is positive, even when it will not be
            // shown.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // The only way out of the dialog, since it is not cancelable: the activity finishes
            // and the process exits.
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface lowSpaceDialog, int id) {
                    VGImplementations.gameActivity.finish();
                    System.exit(0);
                }
            });
            builder.setMessage("NOT ENOUGH STORAGE SPACE. FREE UP MORE SPACE AND TRY AGAIN.")
                    .setTitle("NOT ENOUGH SPACE");

            lowSpaceDialog = builder.create();
            lowSpaceDialog.setCancelable(false);

            if(megAvailable < MinSpaceRequired)
            {
                // Posted to the UI thread so callers on other threads can use this method; the
                // isShowing check prevents showing the dialog twice.
                GameActivity.Get().runOnUiThread(new Runnable() {
                    public void run() {
                        if (!lowSpaceDialog.isShowing())
                        {
                            lowSpaceDialog.show();
                        }
                    }
                });
                return true;
            }
        }
        return false;
    }

    public void onStart()
    {
        if(facebook != null) facebook.onStart();
    }

    public void onPause()
    {
        // onResume calls CheckAvailableSpace again, which rebuilds the dialog and shows it if
        // space is still short.
        if(lowSpaceDialog != null && lowSpaceDialog.isShowing())
        {
            lowSpaceDialog.dismiss();
        }

        if(facebook != null) facebook.onPause();

        isPaused = true;
    }

    public void onResume()
    {
        boolean notEnoughSpace = CheckAvailableSpace();
        // When space is short, the rest is skipped: isPaused stays true and notifications,
        // Facebook and reachability are not refreshed.
        if(!notEnoughSpace)
        {
            if(GCM != null) GCM.RemoveNotificationsFromBar();

            if (facebook != null) facebook.onResume();

            isPaused = false;

            onReachabilityChanged();
        }
    }

    public void onStop()
    {
        if(facebook != null) facebook.onStop();
    }

    public void onDestroy()
    {
        if(facebook != null) facebook.onDestroy();

        if(GCM != null) GCM.onDestroy();

        // Pairs with the registration in onCreate.
        gameActivity.unregisterReceiver(networkReachabilityReceiver);
    }

    /**
     * Returns Facebook's result, or false when Facebook is disabled.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(facebook != null) return facebook.onActivityResult(requestCode, resultCode, data);
        return false;
    }

    public void onSaveInstanceState(Bundle outState)
    {
        if(facebook != null) facebook.onSaveInstanceState(outState);
    }

    public void AppsflyerStartSDK(String InUserID) {
        if (appsflyer != null && isAppsflyerEnabled)
            appsflyer.startSDK(InUserID);
    }

    public void AppsflyerOnLevelEvent(String eventName) {
        if (appsflyer != null && isAppsflyerEnabled)
            appsflyer.onLevelEvent(eventName);
    }

    public void AppsflyerOnLevelEventWithSinglePayload(String eventName, String payloadKey, String payloadValue) {
        if (appsflyer != null && isAppsflyerEnabled)
            appsflyer.onLevelEventWithSinglePayload(eventName, payloadKey, payloadValue);
    }

    public void AppsflyerOnPurchaseEvent(String publicKey, String purchaseData, String signature, String price, String currency,int valueToAdd, boolean isHardCurrency) {
        if (appsflyer != null && isAppsflyerEnabled)
            appsflyer.onPurchaseEvent(publicKey, purchaseData, signature, price, currency,valueToAdd,isHardCurrency);
    }

    /**
     * Reports a successful purchase validation to native code, passing along the amount and the
     * currency kind.
     */
    public void AppsflyerValidationSuccess(int value, boolean isHardCurrency )
    {
        gameActivity.nativeAppsFlyerValidationSuccess(value,isHardCurrency);
    }

    public void AppsflyerValidationFailure()
    {
        gameActivity.nativeAppsFlyerValidationFailure();
    }

    /**
     * Returns true for every intent.
     */
    public boolean onNewIntent(Intent intent) {
        boolean referrer = intent.hasExtra("referrer");
        if (referrer)
        {
        }
        return true;
    }

    /**
     * Writes Content as a serialized String object rather than as plain text, so it must be read
     * back with an ObjectInputStream, as LoadPersistentFileString does; any existing content is
     * replaced.
     */
    public void SavePersistentFileWithString(String FilePath, String Content) throws IOException, SecurityException
    {
        ObjectOutputStream oos = null;
        try {
            File file = new File(FilePath);
            File parent = new File(file.getParent());
            if (!parent.exists()) {
                parent.mkdirs();
            }
            if (!file.exists()) {
                file.createNewFile();
            }
            oos = new ObjectOutputStream(new FileOutputStream(file));
            oos.writeObject(Content);
        } finally {
            if (oos != null) {
                // Closing the object stream also closes the file stream beneath it.
                oos.close();
            }
        }
    }

    /**
     * Returns an empty string when the file does not exist; otherwise the stored object is cast to
     * String, which throws ClassCastException if the file holds another type.
     */
    public String LoadPersistentFileString(String FilePath) throws IOException, SecurityException, ClassNotFoundException
    {
        ObjectInputStream ois = null;
        String result = "";
        try
        {
            File file = new File(FilePath);
            if(file.exists())
            {
                ois = new ObjectInputStream(new FileInputStream(file));
                result = (String) ois.readObject();
            }
        } finally {
            if (ois != null) {
                ois.close();
            }
        }
        return result;
    }

    public void onReachabilityChanged() {
        ConnectivityManager cm    = (ConnectivityManager) gameActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo         netInfo = cm.getActiveNetworkInfo();
        // Reachable only when there is an active network and it reports itself connected.
        boolean             reachable = netInfo != null && netInfo.isConnected();

        Log.debug(" onReachabilityChanged "+reachable);
        gameActivity.nativeSetNetworkReachability(reachable);
    }

    public double[] GetCpuUsage(int CoreCount)
    {
        // No measurement is made: the array holds CoreCount + 1 zeros, so 4 cores give five 0.0
        // entries.
        return new double[CoreCount + 1];
    }

    /**
     * Returns -1 when there is no active network, background data is off, or the type is neither
     * Wi-Fi nor mobile; 1000 for Wi-Fi; for mobile, a TelephonyManager network-type code, with
     * some codes folded together.
     */
    public int GetNetworkType()
    {
        int ConnectionId = 0;
        NetworkInfo Info = null;

        try
        {
            ConnectivityManager mConnectivity = (ConnectivityManager)gameActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
            Info = mConnectivity.getActiveNetworkInfo();

            // No network or background data restricted
            if (Info == null || !mConnectivity.getBackgroundDataSetting())
            {
                return -1;
            }
        }
        catch (Exception ex)
        {
            Log.debug("GetNetworkInfo - Connectivity exception: " + ex);
        }

        int netType = Info.getType();
        int netSubtype = Info.getSubtype();

        if (netType == ConnectivityManager.TYPE_WIFI) {
            ConnectionId = 1000;
        }
        else if (netType == ConnectivityManager.TYPE_MOBILE)
        {
            TelephonyManager TelephonyMgr = (TelephonyManager)gameActivity.getSystemService(Context.TELEPHONY_SERVICE);

            if (TelephonyMgr != null)
            {
                try
                {
                    // If this throws, ConnectionId stays 0 (NETWORK_TYPE_UNKNOWN), which the
                    // switch leaves unchanged.
                    ConnectionId = TelephonyMgr.getNetworkType();
                }
                catch (Exception ex)
                {
                    Log.debug("GetNetworkInfo - TelephonyMgr exception: "+ ex);
                }
                finally
                {
                    // Fold some network types into related ones; others pass through unchanged
                    switch (ConnectionId) {

                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                            ConnectionId = TelephonyManager.NETWORK_TYPE_CDMA;
                            break;

                        case TelephonyManager.NETWORK_TYPE_IDEN:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                            ConnectionId = TelephonyManager.NETWORK_TYPE_GPRS;
                            break;

                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                            ConnectionId = TelephonyManager.NETWORK_TYPE_HSUPA;
                            break;

                        default:
                            break;
                    }
                }
            }
        }
        else
        {
            ConnectionId = -1;
        }
        return ConnectionId;
    }

    public double GetBatteryStatus()
    {
        // With a null receiver this only returns the sticky battery broadcast with its current
        // extras; nothing stays registered.
        Intent batteryIntent = gameActivity.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Missing extras or a zero scale give 0.0, which also avoids dividing by zero.
        if(level == -1 || scale == -1 || scale == 0)
        {
            return 0.0;
        }

        // Percentage of full charge: level 45 on scale 50 gives 0.9 times 100, which is 90.0.
        return ((double)level / scale) * 100.0f;
    }

    public long[] GetMemoryStats()
    {
        // Index 0 holds total memory and index 1 holds used memory, both in megabytes.
        long[] Result = new long[2];
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();

        ActivityManager activityManager = (ActivityManager)gameActivity.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(memInfo);

        Result[0] = memInfo.totalMem / 1048576L;
        // Used memory is total minus available: 4,294,967,296 total and 1,073,741,824 available
        // give 4096 and 3072.
        Result[1] = (memInfo.totalMem - memInfo.availMem) / 1048576L;

        return Result;
    }
}
