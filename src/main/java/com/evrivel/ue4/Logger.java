package com.evrivel.ue4;

import android.util.Log;

/**
 * Writes debug lines to Android's log under one tag.
 */
public class Logger
{
	private String mTag;

	public Logger(String Tag)
	{
		mTag = Tag;
	}

	public void debug(String Message)
	{
		Log.d(mTag, Message);
	}
}
