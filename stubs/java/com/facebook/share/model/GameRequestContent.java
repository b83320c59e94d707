// Stand-in for the Facebook SDK (a sign-in service): what a game request dialog asks.
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.List;

public final class GameRequestContent
{
	/**
	 * Only APP_NON_USERS exists here; the SDK's Filters also has APP_USERS.
	 */
	public enum Filters
	{
		APP_NON_USERS
	}

	private final String message;
	private final String title;
	private final List<String> recipients;
	private final Filters filters;

	private GameRequestContent(Builder builder)
	{
		message = builder.message;
		title = builder.title;
		recipients = builder.recipients;
		filters = builder.filters;
	}

	public String getMessage()
	{
		return message;
	}

	public String getTitle()
	{
		return title;
	}

	public List<String> getRecipients()
	{
		return recipients;
	}

	public Filters getFilters()
	{
		return filters;
	}

	public static class Builder
	{
		private String message;
		private String title;
		private List<String> recipients = new ArrayList<String>();
		private Filters filters;

		public Builder setMessage(String message)
		{
			this.message = message;
			return this;
		}

		public Builder setTitle(String title)
		{
			this.title = title;
			return this;
		}

		public Builder setRecipients(List<String> recipients)
		{
			this.recipients = new ArrayList<String>(recipients);
			return this;
		}

		public Builder setFilters(Filters filters)
		{
			this.filters = filters;
			return this;
		}

		public GameRequestContent build()
		{
			return new GameRequestContent(this);
		}
	}
}
