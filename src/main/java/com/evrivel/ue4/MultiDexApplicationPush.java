/*
 * Multidex-enabled Application subclass that logs when it is created. It also offers two lookups
 * of manifest meta-data by key, one for ints and one for strings. Each falls back to -1 or null
 * when the key is missing or the lookup fails.
 */
package com.evrivel.ue4;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

public class MultiDexApplicationPush extends MultiDexApplication
{

		String LOG_TAG = "UE4";
		// Reads an int from the manifest metadata
		public Integer getManifestKeyInt(String key)
		{
			// Get Manifest meta-data value
			Integer MetaData = -1;
			// Returns -1 when the key is absent or any exception occurs, including when the
			// manifest declares no meta-data and metaData is null. A key whose value is not an int
			// gives Bundle's default of 0. A stored -1 is indistinguishable from a missing key.
			try
			{
			    ApplicationInfo ai = getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
			    Bundle aBundle = ai.metaData;
			    if (!aBundle.containsKey(key))
			    {
			    	return -1;
			    }
			    MetaData = aBundle.getInt(key);
			}
			catch (Exception e)
			{
			    MetaData = -1;
			}
			return MetaData;			
		}
		
		public String getManifestKey(String key)
		{
			// Get Manifest meta-data value
			String MetaData = null;
			try
			{
			    ApplicationInfo ai = getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
			    Bundle aBundle = ai.metaData;
			    if (!aBundle.containsKey(key))
			    {
			    	return null;
			    }
			    // Bundle.getString yields null when the value is not a String, such as numeric
			    // meta-data, which matches the missing-key result.
			    MetaData = aBundle.getString(key);
			}
			catch (Exception e)
			{
			    MetaData = null;
			}
			return MetaData;			
		}

		
		@Override
		public void onCreate()
		{

			super.onCreate();
			Log.v(LOG_TAG, " MultiDexApplicationPush onCreate");				
		}
}
