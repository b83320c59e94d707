// Stand-in for the Facebook SDK (a sign-in service): login opens a screen for a result, an Intent
// with the asked permissions. Its answer, RESULT_OK with "user_id" and "name" (the current person
// when no user_id is given), logs that person in with the permissions granted so far plus those
// asked; RESULT_CANCELED cancels; an "error" extra fails.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class LoginManager
{
	public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
	public static final int REQUEST_CODE = 0xFB01;

	private static LoginManager instance;

	private ArrayList<String> askedPermissions = new ArrayList<String>();

	public static synchronized LoginManager getInstance()
	{
		if (instance == null)
		{
			instance = new LoginManager();
		}
		return instance;
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback)
	{
		((CallbackManager.Registry) callbackManager).register(REQUEST_CODE, new CallbackManager.ResultHandler()
		{
			@Override
			public void onResult(int resultCode, Intent data)
			{
				onLoginResult(resultCode, data, callback);
			}
		});
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions)
	{
		logIn(activity, permissions, false);
	}

	public void logInWithPublishPermissions(Activity activity, Collection<String> permissions)
	{
		logIn(activity, permissions, true);
	}

	/**
	 * Only the token is cleared here; the SDK's logout also clears the current profile.
	 */
	public void logOut()
	{
		AccessToken.setCurrentAccessToken(null);
	}

	private void logIn(Activity activity, Collection<String> permissions, boolean publish)
	{
		askedPermissions = new ArrayList<String>(permissions);
		Intent intent = new Intent(ACTION_LOGIN);
		intent.putStringArrayListExtra("permissions", askedPermissions);
		intent.putExtra("publish", publish);
		activity.startActivityForResult(intent, REQUEST_CODE);
	}

	private void onLoginResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback)
	{
		if (data == null)
		{
			data = new Intent();
		}
		String error = data.getStringExtra("error");
		if (error != null)
		{
			callback.onError(new FacebookException(error));
			return;
		}
		if (resultCode != Activity.RESULT_OK)
		{
			callback.onCancel();
			return;
		}
		AccessToken current = AccessToken.getCurrentAccessToken();
		String userId = data.getStringExtra("user_id");
		if (userId == null && current != null)
		{
			userId = current.getUserId();
		}
		if (userId == null)
		{
			callback.onError(new FacebookException("Login answered without a user"));
			return;
		}
		// Every asked permission is granted here; in the SDK the person may decline some, and
		// those are left out of the token.
		Set<String> granted = new HashSet<String>(askedPermissions);
		if (current != null && current.getUserId().equals(userId))
		{
			granted.addAll(current.getPermissions());
		}
		GraphRequest.putPerson(userId, data.getStringExtra("name"));
		AccessToken token = new AccessToken(UUID.randomUUID().toString().replace("-", ""), userId, granted,
			new Date(System.currentTimeMillis() + AccessToken.LIFETIME_MILLIS));
		AccessToken.setCurrentAccessToken(token);
		Log.d("LoginManager", "logged in " + userId + " with " + granted);
		callback.onSuccess(new LoginResult(token));
	}
}
