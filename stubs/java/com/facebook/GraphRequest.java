// Stand-in for the Facebook SDK (a sign-in service): Graph requests answered from a small in-memory
// graph. "me" is the token's person; a POST stores its parameters as a new object under the path
// and answers its id; a GET answers a stored object, or the list stored under a path.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class GraphRequest
{
	public interface Callback
	{
		void onCompleted(GraphResponse response);
	}

	public interface GraphJSONObjectCallback
	{
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private static final Map<String, JSONObject> objects = new HashMap<String, JSONObject>();
	private static final Map<String, JSONArray> lists = new HashMap<String, JSONArray>();
	private static int lastId = 0;

	private final AccessToken accessToken;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod httpMethod;
	private final Callback callback;

	public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback)
	{
		this.accessToken = accessToken;
		this.graphPath = graphPath;
		this.parameters = parameters == null ? new Bundle() : parameters;
		this.httpMethod = httpMethod;
		this.callback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback)
	{
		return new GraphRequest(accessToken, "me", null, HttpMethod.GET, new Callback()
		{
			@Override
			public void onCompleted(GraphResponse response)
			{
				callback.onCompleted(response.getJSONObject(), response);
			}
		});
	}

	/**
	 * Records the person a login names, so that "me" answers them.
	 */
	public static synchronized void putPerson(String userId, String name)
	{
		JSONObject person = objects.get(userId);
		try
		{
			if (person == null)
			{
				person = new JSONObject().put("id", userId);
				objects.put(userId, person);
			}
			if (name != null)
			{
				person.put("name", name);
			}
		}
		catch (JSONException e)
		{
			throw new FacebookException(e.toString());
		}
	}

	/**
	 * Answers on the main thread, as the SDK does after its network call.
	 */
	public void executeAsync()
	{
		final GraphResponse response = execute();
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				callback.onCompleted(response);
			}
		});
	}

	private GraphResponse execute()
	{
		if (accessToken == null || accessToken.isExpired())
		{
			return error("An active access token must be used to query information.", "Log in again.");
		}
		String path = graphPath.replaceAll("^/+|/+$", "");
		if (path.equals("me") || path.startsWith("me/"))
		{
			path = accessToken.getUserId() + path.substring(2);
		}
		try
		{
			synchronized (GraphRequest.class)
			{
				if (httpMethod == HttpMethod.POST)
				{
					String id = accessToken.getUserId() + "_" + (++lastId);
					JSONObject object = new JSONObject().put("id", id);
					for (String key : parameters.keySet())
					{
						object.put(key, String.valueOf(parameters.get(key)));
					}
					objects.put(id, object);
					if (!lists.containsKey(path))
					{
						lists.put(path, new JSONArray());
					}
					lists.get(path).put(object);
					return new GraphResponse(new JSONObject().put("id", id), null);
				}
				if (objects.containsKey(path))
				{
					return new GraphResponse(new JSONObject(objects.get(path).toString()), null);
				}
				if (lists.containsKey(path))
				{
					return new GraphResponse(new JSONObject().put("data", new JSONArray(lists.get(path).toString())), null);
				}
			}
		}
		catch (JSONException e)
		{
			return error(e.toString(), null);
		}
		return error("Unknown path components: /" + graphPath, null);
	}

	private static GraphResponse error(String message, String recovery)
	{
		return new GraphResponse(null, new FacebookRequestError(message, "Something went wrong.", recovery));
	}
}
