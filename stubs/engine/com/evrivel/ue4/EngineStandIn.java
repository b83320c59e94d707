// Stand-in for the engine's native side (Unreal Engine 4). Under Robolectric this shadow receives
// each native call of GameActivity, prints it as one line and keeps it for the tests to read.
package com.evrivel.ue4;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(GameActivity.class)
public class EngineStandIn extends ShadowActivity
{
	/** Every native call received, as printed. */
	public static final List<String> calls = new CopyOnWriteArrayList<String>();

	private static void receive(String method, Object... args)
	{
		StringBuilder line = new StringBuilder("native ").append(method).append("(");
		for (int i = 0; i < args.length; i++)
		{
			line.append(i == 0 ? "" : ", ");
			line.append(args[i] instanceof String ? "\"" + args[i] + "\"" : String.valueOf(args[i]));
		}
		line.append(")");
		calls.add(line.toString());
		System.out.println(line);
	}

	@Implementation
	protected void nativeSetNetworkReachability(boolean reachable)
	{
		receive("nativeSetNetworkReachability", reachable);
	}

	@Implementation
	protected void nativeAppsFlyerValidationSuccess(int value, boolean isHardCurrency)
	{
		receive("nativeAppsFlyerValidationSuccess", value, isHardCurrency);
	}

	@Implementation
	protected void nativeAppsFlyerValidationFailure()
	{
		receive("nativeAppsFlyerValidationFailure");
	}

	@Implementation
	protected void nativeFacebookOnLoginComplete(boolean success, String authTicket, String userId, String realName, String error)
	{
		receive("nativeFacebookOnLoginComplete", success, authTicket, userId, realName, error);
	}

	@Implementation
	protected void nativeFacebookOnLogoutComplete(boolean success)
	{
		receive("nativeFacebookOnLogoutComplete", success);
	}

	@Implementation
	protected void nativeFacebookOnRequestReadPermissionsComplete(boolean success)
	{
		receive("nativeFacebookOnRequestReadPermissionsComplete", success);
	}

	@Implementation
	protected void nativeFacebookOnRequestPublishPermissionsComplete(boolean success)
	{
		receive("nativeFacebookOnRequestPublishPermissionsComplete", success);
	}

	@Implementation
	protected void nativeFacebookOnGraphRequestComplete(String requestId, String result, boolean success)
	{
		receive("nativeFacebookOnGraphRequestComplete", requestId, result, success);
	}

	@Implementation
	protected void nativeFacebookOnSendInvitesComplete(String requestId, boolean success, boolean cancelled)
	{
		receive("nativeFacebookOnSendInvitesComplete", requestId, success, cancelled);
	}
}
