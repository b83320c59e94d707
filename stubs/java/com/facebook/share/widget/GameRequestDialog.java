// Stand-in for the Facebook SDK (a sign-in service): the game request dialog opens a screen for a
// result, an Intent with the request. RESULT_OK with "request" (its id) sends it; RESULT_CANCELED
// cancels; an "error" extra fails.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;

public class GameRequestDialog
{
	public static final String ACTION_GAME_REQUEST = "com.facebook.share.GAME_REQUEST";
	public static final int REQUEST_CODE = 0xFB02;

	public static final class Result
	{
	}

	private final Activity activity;

	public GameRequestDialog(Activity activity)
	{
		this.activity = activity;
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Result> callback)
	{
		((CallbackManager.Registry) callbackManager).register(REQUEST_CODE, new CallbackManager.ResultHandler()
		{
			@Override
			public void onResult(int resultCode, Intent data)
			{
				String error = data == null ? null : data.getStringExtra("error");
				if (error != null)
				{
					callback.onError(new FacebookException(error));
				}
				else if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra("request") == null)
				{
					callback.onCancel();
				}
				else
				{
					callback.onSuccess(new Result());
				}
			}
		});
	}

	public void show(GameRequestContent content)
	{
		Intent intent = new Intent(ACTION_GAME_REQUEST);
		intent.putExtra("message", content.getMessage());
		intent.putExtra("title", content.getTitle());
		intent.putStringArrayListExtra("to", new ArrayList<String>(content.getRecipients()));
		if (content.getFilters() != null)
		{
			intent.putExtra("filters", content.getFilters().name());
		}
		activity.startActivityForResult(intent, REQUEST_CODE);
	}
}
