/*
 * Tests HttpRequestJava against a local JDK HttpServer on a free loopback port, which echoes the
 * verb, the X-Game header and the body as plain text. Requests are made through GameActivity, so
 * they sit in its map. ProcessRequest sends in the background, and the tests poll the map entry's
 * isReady flag before reading success and the response getters. Cases cover a GET, a POST that
 * gets a 404, a refused connection, an unparsable URL, and one request disposed while another
 * runs.
 */
package com.evrivel.ue4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestJavaTest
{
	private HttpServer server;
	private String base;
	private GameActivity activity;

	/** Answers with the verb, the X-Game header and the body it got; /missing answers 404, /slow after 300 ms. */
	@Before
	public void start() throws Exception
	{
		// Port 0 lets the system pick a free port, which is read back for base; a backlog of 0
		// leaves the queue length to the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				if (exchange.getRequestURI().getPath().equals("/slow"))
				{
					try
					{
						Thread.sleep(300);
					}
					catch (InterruptedException e)
					{
						// Wrapped because handle may only throw IOException.
						throw new IOException(e);
					}
				}
				byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Game") + " "
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().add("Content-Type", "text/plain");
				// Only /missing gets 404, and the body is still written, so error responses carry
				// content too.
				exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		activity = EngineConsole.start().get();
	}

	@After
	public void stop()
	{
		server.stop(0);
	}

	private HttpRequestJava send(int index, String url, String verb, String body) throws InterruptedException
	{
		HttpRequestJava request = activity.AndroidThunkJava_CreateHttpRequest(index);
		request.SetURL(url);
		request.SetVerb(verb);
		request.SetHeader("X-Game", "rb2");
		request.SetContentAsString(body);
		// True only means the request was sent off; its outcome arrives later through isReady and
		// success.
		assertTrue(request.ProcessRequest());
		awaitReady(index);
		return request;
	}

	private void awaitReady(int index) throws InterruptedException
	{
		// Polls up to 500 times at 10 ms, about five seconds, before the final assert fails.
		for (int i = 0; i < 500 && !activity.HttpRequestMap.get(index).isReady; i++)
		{
			Thread.sleep(10);
		}
		assertTrue(activity.HttpRequestMap.get(index).isReady);
	}

	@Test
	public void getReadsTheResponse() throws Exception
	{
		HttpRequestJava request = send(1, base + "/scores?player=7&season=2", "GET", null);

		assertTrue(activity.HttpRequestMap.get(1).success);
		assertEquals(200, request.GetResponseCode());
		// A GET has no body, so the echo is "GET rb2 " with a trailing space: 8 bytes, matching
		// GetContentLength.
		assertEquals("GET rb2 ", request.GetContentAsString());
		assertArrayEquals("GET rb2 ".getBytes(StandardCharsets.UTF_8), request.GetContent());
		assertEquals("text/plain", request.GetContentType());
		assertEquals("text/plain", request.GetHeader("Content-Type"));
		// The JDK server writes header names with only the first letter in upper case, so the list
		// holds Content-type while GetHeader still finds Content-Type.
		assertTrue(Arrays.asList(request.GetHeaders()).contains("Content-type"));
		assertEquals(8, request.GetContentLength());
		assertEquals("GET", request.GetVerb());
		assertEquals(base + "/scores?player=7&season=2", request.GetURL());
		assertEquals("2", request.GetURLParameter("season"));
		assertNull(request.GetURLParameter("round"));

		request.Dispose();
		// Dispose clears the URL and the content, so those getters return null afterwards.
		assertNull(request.GetURL());
		assertNull(request.GetContent());
	}

	@Test
	public void postSendsTheBodyAndErrorBodiesAreStillRead() throws Exception
	{
		HttpRequestJava request = send(2, base + "/missing", "POST", "{\"wins\":3}");

		assertTrue(activity.HttpRequestMap.get(2).success);
		assertEquals(404, request.GetResponseCode());
		assertEquals("POST rb2 {\"wins\":3}", request.GetContentAsString());
	}

	@Test
	public void refusedConnectionFailsAndNoUrlIsNotSent() throws Exception
	{
		int port;
		// Binding port 0 and then closing the socket yields a port nothing listens on, so the
		// connection is refused.
		try (ServerSocket closed = new ServerSocket(0))
		{
			port = closed.getLocalPort();
		}
		send(3, "http://127.0.0.1:" + port + "/", "GET", null);
		assertFalse(activity.HttpRequestMap.get(3).success);

		HttpRequestJava malformed = activity.AndroidThunkJava_CreateHttpRequest(4);
		malformed.SetURL("not a url");
		malformed.SetContentAsString("{}");
		// A URL that cannot be parsed fails before sending, so ProcessRequest returns false.
		assertFalse(malformed.ProcessRequest());
	}

	@Test
	public void disposingOneRequestLeavesTheOthersRunning() throws Exception
	{
		HttpRequestJava slow = activity.AndroidThunkJava_CreateHttpRequest(6);
		slow.SetURL(base + "/slow");
		assertTrue(slow.ProcessRequest());
		// Disposing request 7 while /slow holds request 6 for 300 ms must not stop request 6 from
		// finishing.
		activity.AndroidThunkJava_CreateHttpRequest(7).Dispose();

		awaitReady(6);
		assertTrue(activity.HttpRequestMap.get(6).success);
	}
}
