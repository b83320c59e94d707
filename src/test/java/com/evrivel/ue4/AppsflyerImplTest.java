/*
 * Checks the attribution calls of VGImplementations through their log lines and the native calls
 * recorded by EngineStandIn. Each test starts the app and then drives start, level and purchase
 * events. Purchases are validated against a fresh RSA key pair, so a signature either matches the
 * purchase data or, when made over altered data, does not. A second test blanks the dev key in the
 * manifest metadata before start and shows that every call then does nothing.
 */
package com.evrivel.ue4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import org.apache.commons.codec.binary.Base64;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppsflyerImplTest
{
	private static final String PURCHASE = "{\"orderId\":\"GPA.1\",\"productId\":\"gems_100\"}";

	private KeyPair keys;

	@Before
	public void makeKeys() throws Exception
	{
		// A new 2048-bit pair is made for each test, and its public half travels with each
		// purchase, so no fixed key is needed.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		keys = generator.generateKeyPair();
		// Both records are shared statics, so they are emptied to keep one test's calls and logs
		// out of the next.
		EngineStandIn.calls.clear();
		ShadowLog.clear();
	}

	private String sign(String data) throws Exception
	{
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update(data.getBytes(StandardCharsets.UTF_8));
		return Base64.encodeBase64String(signer.sign());
	}

	private void purchase(VGImplementations vg, String signature)
	{
		// Passes the public key and purchase data Base64-encoded, with price, currency, an amount
		// of 100 and true, which success reports back as (100, true).
		vg.AppsflyerOnPurchaseEvent(Base64.encodeBase64String(keys.getPublic().getEncoded()),
			Base64.encodeBase64String(PURCHASE.getBytes(StandardCharsets.UTF_8)), signature, "1.99", "USD", 100, true);
	}

	private static List<String> logs(String tag)
	{
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
		{
			lines.add(item.msg);
		}
		return lines;
	}

	@Test
	public void tracksOnceTheUserIsKnownAndValidatesPurchases() throws Exception
	{
		VGImplementations vg = EngineConsole.start().get().VGImpl;
		vg.AppsflyerOnLevelEvent("level_1");
		// An event sent before AppsflyerStartSDK logs nothing yet; the next asserts show it being
		// tracked right after the launch line.
		assertTrue(logs("AppsFlyer").isEmpty());

		vg.AppsflyerStartSDK("player-7");
		assertTrue(logs("AppsFlyer").get(0).startsWith("track launch: app com.talbedor.realboxing2, dev key rb2DevKey, customer player-7"));
		assertEquals("track event: level_1 {}", logs("AppsFlyer").get(1));
		assertTrue(logs("UE4").contains("AppsFlyer  attribute: af_status = Organic"));

		vg.AppsflyerOnLevelEventWithSinglePayload("level_2", "score", "99");
		assertEquals("track event: level_2 {score=99}", logs("AppsFlyer").get(2));

		purchase(vg, sign(PURCHASE));
		assertEquals("native nativeAppsFlyerValidationSuccess(100, true)", EngineStandIn.calls.get(EngineStandIn.calls.size() - 1));

		// Signing the data with one trailing space gives a valid signature for other bytes, so
		// validation fails.
		purchase(vg, sign(PURCHASE + " "));
		assertEquals("native nativeAppsFlyerValidationFailure()", EngineStandIn.calls.get(EngineStandIn.calls.size() - 1));
	}

	@Test
	public void withoutADevKeyEachCallDoesNothing() throws Exception
	{
		PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
		shadowOf(packages).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
			.applicationInfo.metaData.putString("com.evrivel.ue4.GameActivity.AppsflyerDevKey", "");
		VGImplementations vg = EngineConsole.start().get().VGImpl;
		// Start itself records a reachability call, so the list is emptied before the calls under
		// test.
		EngineStandIn.calls.clear();

		vg.AppsflyerStartSDK("player-7");
		vg.AppsflyerOnLevelEvent("level_1");
		purchase(vg, sign(PURCHASE));

		assertTrue(logs("AppsFlyer").isEmpty());
		assertTrue(EngineStandIn.calls.isEmpty());
	}
}
