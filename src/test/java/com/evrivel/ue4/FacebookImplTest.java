/*
 * Drives FacebookImpl the way the engine does and reads back the native callbacks recorded by
 * EngineStandIn. Each test clears the SDK's current access token and starts the app. Screens the
 * app opens for a result are answered through the Robolectric shadow. The main looper is then
 * drained and TickAsyncTask called, so completions reach the engine. Cases cover login,
 * auto-login, logout, permission requests, graph requests, invites, token refresh, and app events
 * across pause and resume.
 */
package com.evrivel.ue4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.facebook.AccessToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class FacebookImplTest
{
	private ActivityController<GameActivity> controller;
	private GameActivity activity;
	private FacebookImpl facebook;

	@Before
	public void start() throws Exception
	{
		// The current token is static SDK state, so a token left by an earlier test would let
		// LogIn skip its screen.
		AccessToken.setCurrentAccessToken(null);
		controller = EngineConsole.start();
		activity = controller.get();
		facebook = activity.VGImpl.facebook;
		EngineStandIn.calls.clear();
	}

	/** Answers the screen the app opened, as the person in it would, and lets the engine tick. */
	private Intent answer(int resultCode, String... extras)
	{
		// Extras come as key, value pairs, so "user_id", "42" puts user_id=42 into the answer; an
		// odd count would run past the array at extras[i + 1].
		ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		Intent data = new Intent();
		for (int i = 0; i < extras.length; i += 2)
		{
			data.putExtra(extras[i], extras[i + 1]);
		}
		shadowOf(activity).receiveResult(screen.intent, resultCode, data);
		tick();
		return screen.intent;
	}

	private void tick()
	{
		// Results posted to the main looper run only on idle; TickAsyncTask then lets FacebookImpl
		// report what completed, and lastCall reads the newest recorded call.
		shadowOf(Looper.getMainLooper()).idle();
		facebook.TickAsyncTask();
	}

	private String lastCall()
	{
		return EngineStandIn.calls.get(EngineStandIn.calls.size() - 1);
	}

	private void logIn()
	{
		facebook.LogIn();
		answer(Activity.RESULT_OK, "user_id", "42", "name", "Ann Lee");
		EngineStandIn.calls.clear();
	}

	@Test
	public void logInOpensTheScreenAndReportsThePerson()
	{
		facebook.LogIn();
		Intent screen = answer(Activity.RESULT_OK, "user_id", "42", "name", "Ann Lee");

		// The first login asks for public_profile and user_friends. The callback carries the new
		// token, the user id and name from the answer, and an empty error.
		assertEquals(Arrays.asList("public_profile", "user_friends"), screen.getStringArrayListExtra("permissions"));
		String token = AccessToken.getCurrentAccessToken().getToken();
		assertEquals("native nativeFacebookOnLoginComplete(true, \"" + token + "\", \"42\", \"Ann Lee\", \"\")", lastCall());
	}

	@Test
	public void logInEndsInFailureWhenCancelledOrFailed()
	{
		facebook.LogIn();
		answer(Activity.RESULT_CANCELED);
		assertEquals("native nativeFacebookOnLoginComplete(false, \"\", \"\", \"\", \"Canceled by user\")", lastCall());

		facebook.LogIn();
		// RESULT_OK with an error extra still counts as a failure and leaves no token behind.
		answer(Activity.RESULT_OK, "error", "network down");
		assertTrue(lastCall().startsWith("native nativeFacebookOnLoginComplete(false, \"\", \"\", \"\", \"Error when login/logout: "));
		assertNull(AccessToken.getCurrentAccessToken());
	}

	@Test
	public void cachedTokenSkipsTheScreenAndAutoLoginNeedsIt()
	{
		// Without a cached token, AutoLogin fails at once instead of opening a screen.
		facebook.AutoLogin();
		tick();
		assertEquals("native nativeFacebookOnLoginComplete(false, \"\", \"\", \"\", \"Access Token is null when AutoLogin\")", lastCall());

		logIn();
		facebook.LogIn();
		tick();
		// After one login the token is cached, so LogIn reports success without starting a new
		// screen.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertTrue(lastCall().startsWith("native nativeFacebookOnLoginComplete(true, "));

		facebook.AutoLogin();
		tick();
		assertTrue(lastCall().endsWith(", \"42\", \"Ann Lee\", \"\")"));
	}

	@Test
	public void logOutDropsTheToken()
	{
		logIn();
		facebook.LogOut();
		tick();

		assertEquals("native nativeFacebookOnLogoutComplete(true)", lastCall());
		assertNull(AccessToken.getCurrentAccessToken());
	}

	@Test
	public void permissionsAskOnlyWhatIsNotGranted() throws InterruptedException
	{
		logIn();
		// public_profile is already granted, so no screen opens and success comes at once; the
		// next request opens a screen that asks only for email.
		facebook.RequestReadPermissions(new ArrayList<String>(Arrays.asList("public_profile")));
		tick();
		assertEquals("native nativeFacebookOnRequestReadPermissionsComplete(true)", lastCall());

		facebook.RequestReadPermissions(new ArrayList<String>(Arrays.asList("public_profile", "email")));
		Intent screen = answer(Activity.RESULT_OK);
		assertEquals(Arrays.asList("email"), screen.getStringArrayListExtra("permissions"));
		assertEquals("native nativeFacebookOnRequestReadPermissionsComplete(true)", lastCall());
		assertTrue(AccessToken.getCurrentAccessToken().getPermissions().containsAll(Arrays.asList("email", "user_friends")));

		facebook.RequestPublishPermissions(new ArrayList<String>(Arrays.asList("publish_actions")));
		answer(Activity.RESULT_CANCELED);
		assertEquals("native nativeFacebookOnRequestPublishPermissionsComplete(false)", lastCall());
		// A cancelled publish request reports false and grants nothing.
		assertFalse(AccessToken.getCurrentAccessToken().getPermissions().contains("publish_actions"));

		// The engine asks from its own thread; each screen asks what its own call found missing.
		Thread game = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				facebook.RequestReadPermissions(new ArrayList<String>(Arrays.asList("user_birthday")));
				facebook.RequestPublishPermissions(new ArrayList<String>(Arrays.asList("publish_actions")));
			}
		});
		game.start();
		game.join();
		// Neither screen is answered; idling starts both, and each must carry only the permission
		// its own call asked for, publish_actions or user_birthday.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("publish_actions"), shadowOf(activity).getNextStartedActivityForResult().intent.getStringArrayListExtra("permissions"));
		assertEquals(Arrays.asList("user_birthday"), shadowOf(activity).getNextStartedActivityForResult().intent.getStringArrayListExtra("permissions"));
	}

	@Test
	public void graphRequestsAnswerFromTheGraph()
	{
		facebook.GraphRequest("1", "me", "GET");
		tick();
		// Without a token the request fails with a fixed message and never reaches the graph.
		assertEquals("native nativeFacebookOnGraphRequestComplete(\"1\", \"No Access token to perform graph request!\", false)", lastCall());

		logIn();
		facebook.GraphRequest("2", "me/scores", "POST");
		tick();
		// A POST to me/scores returns an id made of the user id, an underscore and digits; a later
		// GET lists that id under data.
		assertTrue(lastCall().matches("native nativeFacebookOnGraphRequestComplete\\(\"2\", \"\\{\"id\":\"42_\\d+\"\\}\", true\\)"));

		facebook.GraphRequest("3", "me/scores", "GET");
		tick();
		assertTrue(lastCall().matches("native nativeFacebookOnGraphRequestComplete\\(\"3\", \"\\{\"data\":\\[\\{\"id\":\"42_\\d+\"\\}\\]\\}\", true\\)"));

		facebook.GraphRequest("4", "nobody", "GET");
		tick();
		assertTrue(lastCall().startsWith("native nativeFacebookOnGraphRequestComplete(\"4\", \"Unknown path"));
		assertTrue(lastCall().endsWith("false)"));
	}

	@Test
	public void sendInvitesReportsSentCancelledAndFailed()
	{
		// Without a login, invites fail without a screen, with sent and cancelled both false.
		facebook.SendInvites("5", new String[0], "Fight me", "Rematch");
		tick();
		assertEquals("native nativeFacebookOnSendInvitesComplete(\"5\", false, false)", lastCall());

		logIn();
		facebook.SendInvites("6", new String[] {"7", "8"}, "Fight me", "Rematch");
		Intent screen = answer(Activity.RESULT_OK, "request", "900", "to", "7,8");
		// Recipient ids reach the screen as a list, and the message goes in as its own extra.
		assertEquals(Arrays.asList("7", "8"), screen.getStringArrayListExtra("to"));
		assertEquals("Fight me", screen.getStringExtra("message"));
		assertEquals("native nativeFacebookOnSendInvitesComplete(\"6\", true, false)", lastCall());

		facebook.SendInvites("7", new String[0], "Fight me", "Rematch");
		screen = answer(Activity.RESULT_CANCELED);
		// An empty recipient array opens the screen with the APP_NON_USERS filter, and cancelling
		// it reports cancelled as true.
		assertEquals("APP_NON_USERS", screen.getStringExtra("filters"));
		assertEquals("native nativeFacebookOnSendInvitesComplete(\"7\", false, true)", lastCall());

		facebook.SendInvites("8", new String[] {"7"}, "Fight me", "Rematch");
		answer(Activity.RESULT_OK, "error", "blocked");
		assertEquals("native nativeFacebookOnSendInvitesComplete(\"8\", false, false)", lastCall());
	}

	@Test
	public void refreshRenewsAnExpiredToken()
	{
		// Date(0) gives a token that has already expired, so the graph request fails until the
		// refresh.
		AccessToken.setCurrentAccessToken(new AccessToken("old", "42", Arrays.asList("public_profile"), new Date(0)));
		facebook.GraphRequest("9", "me", "GET");
		tick();
		assertTrue(lastCall().endsWith("false)"));

		facebook.RefreshCurrentAccessTokenAsync();
		tick();

		assertFalse(AccessToken.getCurrentAccessToken().isExpired());
		assertEquals("old", AccessToken.getCurrentAccessToken().getToken());
		assertEquals("v2.12", facebook.GetGraphApiVersion());
	}

	@Test
	public void appEventsFollowResumeAndPause()
	{
		ShadowLog.clear();
		// Pause logs deactivateApp and resume logs activateApp, one line each, in that order.
		controller.pause();
		controller.resume();

		assertEquals(2, ShadowLog.getLogsForTag("AppEventsLogger").size());
		assertTrue(ShadowLog.getLogsForTag("AppEventsLogger").get(0).msg.startsWith("deactivateApp"));
		assertTrue(ShadowLog.getLogsForTag("AppEventsLogger").get(1).msg.startsWith("activateApp"));
	}
}
