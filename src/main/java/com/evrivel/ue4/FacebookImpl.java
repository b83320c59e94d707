/*
 * Connects a game's native side to the Facebook Android SDK for login, logout, permission
 * requests, Graph API calls and game-request invites. Public methods are called by the game; SDK
 * work is posted to the UI thread with runOnUiThread. SDK results never reach native code
 * directly: each outcome is wrapped in a Runnable and added to gameThreadQueue. The game must call
 * TickAsyncTask regularly to run those Runnables, so the nativeFacebook callbacks run on whatever
 * thread ticks. All login and dialog callbacks are registered on the one callbackManager, so the
 * activity must forward onActivityResult here for them to fire.
 */
package com.evrivel.ue4;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

public class FacebookImpl
{

	private GameActivity mActivity;
	private Bundle mSavedInstanceState;
	/**
	 * Static, so it applies to every instance; when false, DebugLog writes nothing.
	 */
	private static boolean debugLogEnabled = true;

	/**
	 * Shared by LogIn, both permission requests and SendInvites; it only receives results through
	 * onActivityResult.
	 */
	private CallbackManager callbackManager;
	/**
	 * A concurrent queue because the UI thread and SDK callbacks add to it while the game thread
	 * drains it in TickAsyncTask.
	 */
	private Queue<Runnable> gameThreadQueue;

	/**
	 * Null until CompleteLogin first gets a token, and replaced by a new object on each
	 * completion; realName is filled only when the Graph name request succeeds.
	 */
	private UserAccount userAccount = null;
	public class UserAccount
	{
		public String realName;
		public String userId;
		public String authTicket;
	}

	private static final String[] INITIAL_PERMISSION_ARRAY = new String[]{"public_profile", "user_friends"};
	/**
	 * Permissions asked for by an interactive LogIn; RequestReadPermissions and
	 * RequestPublishPermissions take their own lists.
	 */
	private final ArrayList<String> initialPermissionList = new ArrayList<String>(Arrays.asList(INITIAL_PERMISSION_ARRAY));
	/**
	 * Output of CheckPermissions; each check replaces it with a new list instead of clearing the
	 * old one.
	 */
	private ArrayList<String> permissionsToRequest = new ArrayList<String>();

	/**
	 * sdkInitialize runs before CallbackManager.Factory.create and before any other SDK call in
	 * this class.
	 */
	FacebookImpl(GameActivity InActivity, Bundle savedInstanceState)
	{
		mActivity = InActivity;
		mSavedInstanceState = savedInstanceState;
		gameThreadQueue = new ConcurrentLinkedQueue<Runnable>();

		FacebookSdk.sdkInitialize(mActivity.getApplicationContext());
		callbackManager = CallbackManager.Factory.create();
		DebugLog("Initialized!");
	}

	/**
	 * Returns whether callbackManager handled the result; login, permission and invite callbacks
	 * fire only through this path.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		DebugLog("onActivityResult");
		return callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	public void onSaveInstanceState(Bundle outState)
	{
		mSavedInstanceState = outState;
	}

	public void onStart()
	{
	}

	public void onResume()
	{
		// Matched by deactivateApp in onPause, so app-event logging follows the activity's
		// foreground time.
		DebugLog("onResume activateApp");
		AppEventsLogger.activateApp(mActivity);
	}

	public void onPause()
	{
		DebugLog("onPause deactivateApp");
		AppEventsLogger.deactivateApp(mActivity);
	}

	public void onStop()
	{
	}

	public void onDestroy()
	{
	}

	/**
	 * Every message gets the same prefix so this class's lines can be filtered in the log.
	 */
	private void DebugLog(final String txt)
	{
		if (debugLogEnabled && mActivity != null)
		{
			GameActivity.Log.debug("[FACEBOOK_IMPL] " + txt);
		}
	}

	// Runs all callbacks queued for the game thread
	public void TickAsyncTask()
	{
		// isEmpty is checked again after each run, so Runnables added while draining run in the
		// same tick. Checking then polling relies on this loop being the only code here that
		// removes items.
		while (!gameThreadQueue.isEmpty())
		{
			gameThreadQueue.poll().run();
		};
	}

	/**
	 * Posts the refresh and returns at once; no completion delegate is queued, and the catch only
	 * sees failures to post the Runnable.
	 */
	public void RefreshCurrentAccessTokenAsync()
	{
		DebugLog("RefreshCurrentAccessTokenAsync()");

		try
		{
			mActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					AccessToken.refreshCurrentAccessTokenAsync();
				}
			});
		}
		catch (Exception e)
		{
			DebugLog("Failed to refresh current access token: " + e);
		}
	}

	public String GetGraphApiVersion()
	{
		return FacebookSdk.getGraphApiVersion();
	}

	/**
	 * A stored, unexpired token completes login without any UI; otherwise the Facebook login flow
	 * starts and its outcome comes back through callbackManager.
	 */
	public void LogIn()
	{
		DebugLog("LogIn()");

		// A token that exists but has expired is treated like no token and leads to interactive
		// login.
		if (AccessToken.getCurrentAccessToken() != null && !AccessToken.getCurrentAccessToken().isExpired())
		{
			DebugLog("Access Token exists. Running login completion.");
			CompleteLogin(AccessToken.getCurrentAccessToken());
		}
		else
		{
			DebugLog("Logging in via LoginManager.");
			try
			{
				mActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						LoginManager.getInstance().registerCallback(callbackManager,
							new FacebookCallback<LoginResult>()
							{
								@Override
								public void onSuccess(LoginResult loginResult)
								{
									DebugLog("onLogin onSuccess");
									// Making the new token current lets AutoLogin, GraphRequest,
									// SendInvites and the permission checks see it later.
									AccessToken.setCurrentAccessToken(loginResult.getAccessToken());
									CompleteLogin(loginResult.getAccessToken());
								}

								@Override
								public void onCancel()
								{
									DebugLog("onCancel onSuccess");
									// On failure the ticket, id and name are passed as empty
									// strings and only the error text carries information.
									LaunchOnLoginCompleteDelegate(false, "", "", "", "Canceled by user");
								}

								@Override
								public void onError(FacebookException exception)
								{
									DebugLog("onError onSuccess");
									LaunchOnLoginCompleteDelegate(false, "", "", "", "Error when login/logout: " + exception);
								}
							});
					}
				});
				// Requests the permissions in initialPermissionList.
				LoginManager.getInstance().logInWithReadPermissions(mActivity, initialPermissionList);
			}
			catch (Exception e)
			{
				DebugLog("LogIn Exception: " + e);
				LaunchOnLoginCompleteDelegate(false, "", "", "", "Failed to run LogIn");
			}
		}
	}

	/**
	 * Never shows UI: with no valid token it reports failure at once instead of falling back to
	 * LogIn.
	 */
	public void AutoLogin()
	{
		DebugLog("AutoLogin()");
		if (AccessToken.getCurrentAccessToken() != null && !AccessToken.getCurrentAccessToken().isExpired())
		{
			DebugLog("Access Token exists. Running login completion.");
			CompleteLogin(AccessToken.getCurrentAccessToken());
		}
		else
		{
			LaunchOnLoginCompleteDelegate(false, "", "", "", "Access Token is null when AutoLogin");
			DebugLog("No Access Token for AutoLogin!");
		}
	}

	/**
	 * With a token, the success delegate is queued only after logOut has run on the UI thread.
	 * With no token there is nothing to clear, so it reports success.
	 */
	public void LogOut()
	{
		DebugLog("LogOut()");
		if (AccessToken.getCurrentAccessToken() != null)
		{
			try
			{
				mActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						LoginManager.getInstance().logOut();
						LaunchOnLogoutCompleteDelegate(true);
					}
				});
			}
			catch (Exception e)
			{
				DebugLog("LogOut Exception: " + e);
				LaunchOnLogoutCompleteDelegate(false);
			}
		}
		else
		{
			DebugLog("No AccessToken available. No need to logout.");
			LaunchOnLogoutCompleteDelegate(true);
		}
	}

	/**
	 * Logs out without queuing any delegate, so native code learns nothing from this call itself.
	 */
	private void SilentLogOut()
	{
		try
		{
			mActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					LoginManager.getInstance().logOut();
				}
			});
		}
		catch (Exception e)
		{
			DebugLog("LogOut Exception: " + e);
		}
	}

	/**
	 * Queues the logout on the game queue instead of posting it directly. CompleteLogin queues its
	 * failure delegate first, so FIFO order makes native code receive the failure before the
	 * logout is posted.
	 */
	private void SilentLogOutOnMainThread()
	{
		gameThreadQueue.add(new Runnable()
		{
			@Override
			public void run()
			{
				SilentLogOut();
			}
		});
	}

	/**
	 * Token and user id are stored right away, but success is reported only after the Graph "me"
	 * request returns the name. A failed name lookup is reported as a failed login and ends the
	 * session.
	 */
	private void CompleteLogin(final AccessToken accessToken)
	{
		DebugLog("CompleteLogin()");
		if (accessToken != null)
		{
			userAccount = new UserAccount();
			userAccount.authTicket = accessToken.getToken();
			userAccount.userId = accessToken.getUserId();

			// Request user name
			try
			{
				mActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						GraphRequest request = GraphRequest.newMeRequest(
							accessToken,
							new GraphRequest.GraphJSONObjectCallback()
							{
								@Override
								public void onCompleted(JSONObject object, GraphResponse response)
								{
									if (response.getError() == null)
									{
										DebugLog("Response OK");
										// optString gives an empty string when the response has no
										// "name" field, and login still counts as successful.
										userAccount.realName = object.optString("name");
										LaunchOnLoginCompleteDelegate(true, userAccount.authTicket, userAccount.userId, userAccount.realName, "");
									}
									else
									{
										DebugLog("Response failed:");
										DebugLog("getErrorMessage: " + response.getError().getErrorMessage());
										DebugLog("getErrorUserMessage: " + response.getError().getErrorUserMessage());
										DebugLog("getErrorRecoveryMessage: " + response.getError().getErrorRecoveryMessage());
										LaunchOnLoginCompleteDelegate(false, "", "", "", "Can't obtain user name. Response failed: " + response.getError().getErrorMessage() + " . Logging out!");
										// Runs after the failure delegate is queued, so the
										// session is dropped as part of the same failed attempt.
										SilentLogOutOnMainThread();
									}
								}
							});
						request.executeAsync();
					}
				});

			}
			catch (Exception e)
			{
				DebugLog("Exception while CompleteLogin Graph request: " + e);
			}
		}
		else
		{
			DebugLog("CRITICAL! For some reason Access Token is null!");
			LaunchOnLoginCompleteDelegate(false, "", "", "", "Access Token is null when Login");
		}
	}

	/**
	 * Parameters are final so the anonymous Runnable can capture them. The native call waits for
	 * the next TickAsyncTask, not the SDK callback thread.
	 */
	private void LaunchOnLoginCompleteDelegate(final boolean success, final String authTicket, final String userId, final String realName, final String error)
	{
		gameThreadQueue.add(new Runnable()
		{
			@Override
			public void run()
			{
				mActivity.nativeFacebookOnLoginComplete(success, authTicket, userId, realName, error);
			}
		});
	}

	private void LaunchOnLogoutCompleteDelegate(final boolean success)
	{
		gameThreadQueue.add(new Runnable()
		{
			@Override
			public void run()
			{
				mActivity.nativeFacebookOnLogoutComplete(success);
			}
		});
	}

	/**
	 * Keeps the requested permissions the current token lacks, in request order. Example: granted
	 * {public_profile, user_friends}, requested [user_friends, email] gives [email]. With no token
	 * the result stays empty, so both request methods report success without asking.
	 */
	private void CheckPermissions(ArrayList<String> permissions)
	{
		DebugLog("CheckPermissions");
		permissionsToRequest = new ArrayList<String>();
		if (AccessToken.getCurrentAccessToken() != null)
		{
			Set<String> currentPermissions = AccessToken.getCurrentAccessToken().getPermissions();
			for (String cp : currentPermissions)
			{
				DebugLog("currentPermission: " + cp);
			}
			for (String permission : permissions)
			{
				if (!currentPermissions.contains(permission))
				{
					permissionsToRequest.add(permission);
				}
			}
		}
	}

	public void RequestReadPermissions(ArrayList<String> permissions)
	{
		DebugLog("RequestReadPermissions");
		for (String p : permissions)
		{
			DebugLog("Requesting: " + p);
		}
		CheckPermissions(permissions);

		// An empty list means every permission is already granted, or there is no token. Success
		// is then queued without any UI.
		if (!permissionsToRequest.isEmpty())
		{
			DebugLog("RequestReadPermissions found permissions to request");
			// Copied to a final local because the Runnable runs later on the UI thread, and the
			// next CheckPermissions call replaces the field.
			final ArrayList<String> toRequest = permissionsToRequest;
			try
			{
				mActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						LoginManager.getInstance().registerCallback(callbackManager,
							new FacebookCallback<LoginResult>()
							{
								@Override
								public void onSuccess(LoginResult loginResult)
								{
									DebugLog("onLogin onSuccess NEW_READ_PERMISSION");
									LaunchOnRequestReadPermissionsCompleteDelegate(true);
								}

								@Override
								public void onCancel()
								{
									DebugLog("onLogin onCancel NEW_READ_PERMISSION");
									LaunchOnRequestReadPermissionsCompleteDelegate(false);
								}

								@Override
								public void onError(FacebookException exception)
								{
									DebugLog("onLogin onError NEW_READ_PERMISSION");
									LaunchOnRequestReadPermissionsCompleteDelegate(false);
								}
							});
						// The list from this call's check, even if another check ran before this runnable.
						LoginManager.getInstance().logInWithReadPermissions(mActivity, toRequest);
					}
				});
			}
			catch (Exception e)
			{
				DebugLog("Requesting Read Permissions Exception: " + e);
			}
		}
		else
		{
			DebugLog("RequestReadPermissions no new permissions needed");
			LaunchOnRequestReadPermissionsCompleteDelegate(true);
		}
	}

	/**
	 * Mirrors RequestReadPermissions, but asks with logInWithPublishPermissions and reports
	 * through the publish delegate.
	 */
	public void RequestPublishPermissions(ArrayList<String> permissions)
	{
		DebugLog("RequestPublishPermissions");
		for (String p : permissions)
		{
			DebugLog("Requesting: " + p);
		}
		CheckPermissions(permissions);

		if (!permissionsToRequest.isEmpty())
		{
			DebugLog("RequestPublishPermissions found permissions to request");
			// Same snapshot as in RequestReadPermissions, for the same reason.
			final ArrayList<String> toRequest = permissionsToRequest;
			try
			{
				mActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						LoginManager.getInstance().registerCallback(callbackManager,
							new FacebookCallback<LoginResult>()
							{
								@Override
								public void onSuccess(LoginResult loginResult)
								{
									DebugLog("onLogin onSuccess NEW_PUBLISH_PERMISSION");
									LaunchOnRequestPublishPermissionsCompleteDelegate(true);
								}

								@Override
								public void onCancel()
								{
									DebugLog("onLogin onCancel NEW_PUBLISH_PERMISSION");
									LaunchOnRequestPublishPermissionsCompleteDelegate(false);
								}

								@Override
								public void onError(FacebookException exception)
								{
									DebugLog("onLogin onError NEW_PUBLISH_PERMISSION");
									LaunchOnRequestPublishPermissionsCompleteDelegate(false);
								}
							});
						LoginManager.getInstance().logInWithPublishPermissions(mActivity, toRequest);
					}
				});
			}
			catch (Exception e)
			{
				DebugLog("Requesting Publish Perissions Exception: " + e);
			}
		}
		else
		{
			DebugLog("RequestPublishPermissions no new permissions needed");
			LaunchOnRequestPublishPermissionsCompleteDelegate(true);
		}
	}

	private void LaunchOnRequestReadPermissionsCompleteDelegate(final boolean success)
	{
		gameThreadQueue.add(new Runnable()
		{
			@Override
			public void run()
			{
				mActivity.nativeFacebookOnRequestReadPermissionsComplete(success);
			}
		});
	}

	private void LaunchOnRequestPublishPermissionsCompleteDelegate(final boolean success)
	{
		gameThreadQueue.add(new Runnable()
		{
			@Override
			public void run()
			{
				mActivity.nativeFacebookOnRequestPublishPermissionsComplete(success);
			}
		});
	}

	/**
	 * requestId is only passed back to native code so it can match the reply to its call.
	 * httpMethod must be the exact name of an HttpMethod constant, such as "GET" or "POST",
	 * because HttpMethod.valueOf parses it.
	 */
	public void GraphRequest(final String requestId, final String graphPath, final String httpMethod)
	{
		if (AccessToken.getCurrentAccessToken() != null)
		{
			try
			{
				mActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// The null parameter Bundle means no extra query or body parameters are
						// sent; any must already be in graphPath.
						GraphRequest request = new GraphRequest(
							AccessToken.getCurrentAccessToken(),
							graphPath,
							null,
							HttpMethod.valueOf(httpMethod),
							new GraphRequest.Callback()
							{
								@Override
								public void onCompleted(GraphResponse response)
								{
									DebugLog("FacebookGraphRequest completed with response");

									if (response.getError() == null)
									{
										DebugLog("Response OK");
										// On success the result string is the response JSON text;
										// on error the same slot holds the error message, and the
										// boolean tells which it is.
										JSONObject responseJson = response.getJSONObject();
										String responseJsonString = responseJson.toString();
										DebugLog("responseJsonString = " + responseJsonString);
										LaunchOnGraphRequestCompleteDelegate(requestId, responseJsonString, true);
									}
									else
									{
										LaunchOnGraphRequestCompleteDelegate(requestId, response.getError().getErrorMessage(), false);
										DebugLog("Response with error: " + response.getError().getErrorMessage());
									}
								}
							});
						request.executeAsync();
					}
				});
			}
			catch (Exception e)
			{
				DebugLog("Exception while FacebookGraphRequest: " + e);
			}
		}
		else
		{
			DebugLog("No Access token to perform graph request!");
			LaunchOnGraphRequestCompleteDelegate(requestId, "No Access token to perform graph request!", false);
		}
	}

	private void LaunchOnGraphRequestCompleteDelegate(final String requestId, final String result, final boolean success)
	{
		gameThreadQueue.add(new Runnable()
		{
			@Override
			public void run()
			{
				mActivity.nativeFacebookOnGraphRequestComplete(requestId, result, success);
			}
		});
	}

	/**
	 * Unlike the other requests, the dialog is built and shown on the calling thread, not posted
	 * to the UI thread. The reply carries (success, cancelled): success gives (true, false),
	 * cancel gives (false, true), and errors or no token give (false, false).
	 */
	public void SendInvites(final String requestId, final String[] recipients, final String message, final String title)
	{
		if (AccessToken.getCurrentAccessToken() != null)
		{
			GameRequestDialog gameRequestDialog = new GameRequestDialog(mActivity);
			// Registered before show, so the dialog's result reaches this callback through
			// callbackManager and onActivityResult.
			gameRequestDialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>()
			{
				@Override
				public void onSuccess(GameRequestDialog.Result result)
				{
					LaunchOnSendInvitesCompleteDelegate(requestId, true, false);
				}

				@Override
				public void onCancel()
				{
					LaunchOnSendInvitesCompleteDelegate(requestId, false, true);
				}

				@Override
				public void onError(FacebookException error)
				{
					LaunchOnSendInvitesCompleteDelegate(requestId, false, false);
				}
			});

			GameRequestContent.Builder builder = new GameRequestContent.Builder();
			builder.setMessage(message)
				.setTitle(title);

			// An empty recipients array sets the APP_NON_USERS filter instead, so the dialog
			// offers people who do not use the app.
			if (recipients.length > 0)
			{
				builder.setRecipients(Arrays.asList(recipients));
			}
			else
			{
				builder.setFilters(GameRequestContent.Filters.APP_NON_USERS);
			}

			GameRequestContent gameRequestContent = builder.build();
			gameRequestDialog.show(gameRequestContent);
		}
		else
		{
			DebugLog("No Access token to perform send invites!");
			LaunchOnSendInvitesCompleteDelegate(requestId, false, false);
		}
	}

	/**
	 * Queued like the other delegates, so native code sees the invite result only on a later
	 * TickAsyncTask.
	 */
	private void LaunchOnSendInvitesCompleteDelegate(final String requestId, final boolean success, final boolean cancelled)
	{
		gameThreadQueue.add(new Runnable()
		{
			@Override
			public void run()
			{
				mActivity.nativeFacebookOnSendInvitesComplete(requestId, success, cancelled);
			}
		});
	}
}
