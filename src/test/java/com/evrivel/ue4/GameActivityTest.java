/*
 * Starts the app once and checks four things: the application class, that Get returns the new
 * activity, that VGImpl and its facebook member exist, and that the first native call reports the
 * network as reachable.
 */
package com.evrivel.ue4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest
{
	@Test
	public void startCreatesTheApplicationThenTheLauncherActivity() throws Exception
	{
		EngineStandIn.calls.clear();
		GameActivity activity = EngineConsole.start().get();

		assertTrue(RuntimeEnvironment.getApplication() instanceof MultiDexApplicationPush);
		assertEquals(activity, GameActivity.Get());
		assertNotNull(activity.VGImpl);
		assertNotNull(activity.VGImpl.facebook);
		assertEquals("native nativeSetNetworkReachability(true)", EngineStandIn.calls.get(0));
	}
}
