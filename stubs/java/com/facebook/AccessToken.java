// Stand-in for the Facebook SDK (a sign-in service): the logged-in person's token, kept in memory.
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken
{
	/** How long an issued or refreshed token lives. */
	public static final long LIFETIME_MILLIS = 60L * 24 * 60 * 60 * 1000;

	private static AccessToken currentAccessToken;

	private final String token;
	private final String userId;
	private final Set<String> permissions;
	private final Date expires;

	public AccessToken(String token, String userId, Collection<String> permissions, Date expires)
	{
		this.token = token;
		this.userId = userId;
		this.permissions = Collections.unmodifiableSet(new HashSet<String>(permissions));
		this.expires = expires;
	}

	public static AccessToken getCurrentAccessToken()
	{
		return currentAccessToken;
	}

	public static void setCurrentAccessToken(AccessToken accessToken)
	{
		currentAccessToken = accessToken;
	}

	/**
	 * Re-issues the current token, if any, with a later expiry.
	 */
	public static void refreshCurrentAccessTokenAsync()
	{
		AccessToken current = currentAccessToken;
		if (current != null)
		{
			setCurrentAccessToken(new AccessToken(current.token, current.userId, current.permissions,
				new Date(System.currentTimeMillis() + LIFETIME_MILLIS)));
		}
	}

	public String getToken()
	{
		return token;
	}

	public String getUserId()
	{
		return userId;
	}

	public Set<String> getPermissions()
	{
		return permissions;
	}

	public boolean isExpired()
	{
		return new Date().after(expires);
	}
}
