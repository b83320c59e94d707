// Stand-in for the Facebook SDK (a sign-in service): the Graph request methods.
package com.facebook;

public enum HttpMethod
{
	GET,
	POST
}
