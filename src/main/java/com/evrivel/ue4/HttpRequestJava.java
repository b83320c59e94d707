/*
 * Runs one HTTP request over an HttpURLConnection on a worker thread and reports completion to the
 * host activity's HttpRequestMap, keyed by Index. SetURL must come first because it opens the
 * connection. SetVerb, SetHeader, SetContent and SetContentAsString do nothing until that
 * connection exists. ProcessRequest then starts either the POST thread (send body, then read) or
 * the download thread (read only). Each thread reads the whole response into ContentBuffer,
 * disconnects, and flags the map entry as ready with a success value. The getters read the
 * connection and buffers afterwards, and Dispose signals the worker to stop and drops every
 * reference.
 */
package com.evrivel.ue4;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HttpRequestJava
{
	/**
	 * The activity passed to this request's constructor; Dispose clears it for this request only.
	 */
	public GameActivity ApplicationContext = null;
	
	/**
	 * Written from the worker thread through ProcessRequestComplete, which sets them on the map
	 * entry for Index rather than directly on this object.
	 */
	public boolean isReady;
	public boolean success;
	
	/**
	 * Key into ApplicationContext.HttpRequestMap. It stays -1 only if the constructor is bypassed.
	 */
	int Index = -1;
	
	URL CurrentURL = null;
	HttpURLConnection URLConnection = null;
	
	ByteBuffer ContentBuffer = null;
	ByteBuffer PostContentBuffer = null;
	
	
	BufferedInputStream InputStream = null;
	BufferedOutputStream OutputStream = null;
	
	boolean bIsPOST = false;
	private Thread WorkerThread = null;
	private HttpContentDownloadThread ContentDownloadThread = null;
	private HttpContentPostThread ContentPostThread = null;
	private boolean DebugLogEnabled = false;

    public HttpRequestJava(int InIndex, GameActivity InApplicationActivity)
    {
        isReady = false;
        success = false;

    	Index = InIndex;
    	ApplicationContext = InApplicationActivity;
    	DebugLog("New request");
    }
        
    /**
     * Marks completion on whatever object the activity's map holds under Index. If there is no
     * entry, nothing is marked. After Dispose, ApplicationContext is null, so the lookup throws;
     * the catch swallows it and the request is never flagged.
     */
    private void ProcessRequestComplete(int Index, boolean Success)
    {
    	try
    	{
			if (ApplicationContext.HttpRequestMap.get(Index) != null)
			{
				ApplicationContext.HttpRequestMap.get(Index).isReady = true;	
				ApplicationContext.HttpRequestMap.get(Index).success = Success;						
			}	
    	}
    	catch(java.lang.Exception E)
    	{
    		DebugLog("Exception at ProcessRequestComplete");
		}
    }
    
	/**
	 * The flag starts false and nothing in this class changes it, so by default nothing is logged.
	 */
	private void DebugLog(String text) 
    {
    	if (DebugLogEnabled && ApplicationContext != null) 
    	{
    		ApplicationContext.Log.debug("[HTTP_IMPL] " + text);
		}
	}
	
	public String GetHeader(String InHeaderName)
	{
		if (URLConnection != null)
		{
			return URLConnection.getHeaderField(InHeaderName);
			
		}		
		return null;
		
	}
	
	/**
	 * Returns header names only, never their values. With no connection it returns an empty array
	 * rather than null.
	 */
	public String[] GetHeaders()
	{
		List<String> HeaderList = new ArrayList<String>(); 
		
		if (URLConnection != null)
		{
			DebugLog("Trying to get headers");
			
			Map<String, List<String>> Headerfields = URLConnection.getHeaderFields();
			
			for (String key: Headerfields.keySet())
			{
				HeaderList.add(key);
			}
		}
		
		return HeaderList.toArray(new String[0]);
		
	}
	
	/**
	 * Splits the query on "&", then each pair on "=", and returns the first matching value, not
	 * URL-decoded. Pairs with fewer than two parts, such as "flag" or "k=", are skipped. Example:
	 * for query "a=1&b=2=3", asking for "b" yields ["b","2","3"] and returns "2".
	 */
	public String GetURLParameter(String InParameterName)
	{
		if (CurrentURL != null)
		{
			String StrQuery = CurrentURL.getQuery();
			if (StrQuery == null) return null;
			String[] Parameters = StrQuery.split("&"); 
			
			for (String Param: Parameters)
			{
				String[] TempParameters = Param.split("=");

				if (TempParameters.length >= 2)
				{
					String ParamKey = TempParameters[0];
					String ParamVal = TempParameters[1];
					
					if (ParamKey.equals(InParameterName))
					{
						return ParamVal;
					}
				}
			}
		}
		
		return null;
		
	}
	
	public String GetContentType()
	{
		if (URLConnection != null)
		{
			return URLConnection.getContentType();
			
		}
		
		return null;
		
	}

	/**
	 * Returns -1 both when no connection exists and when the connection reports an unknown length.
	 */
	public int GetContentLength()
	{
		if (URLConnection != null)
		{
			return URLConnection.getContentLength();
		}
		
		return -1;
		
	}
		
	public String GetURL()
	{
		if (CurrentURL != null)
		{
			return CurrentURL.toString();
		}
		
		return null;
		
	}

	/**
	 * Returns ContentBuffer's backing array itself, so changes made by the caller show through.
	 * While a worker is reading, ContentBuffer is a zero-capacity buffer, so this returns an empty
	 * array until the body is stored.
	 */
	public byte[] GetContent()
    {
    	if (ContentBuffer != null)
    	{
    		return ContentBuffer.array();
    	}
    	
		return null;
		
    }

	public String GetVerb()
	{
		if (URLConnection != null)
		{
			return URLConnection.getRequestMethod();
		}
		
		return null;
		
	}
	
	public int GetResponseCode()
	{
		if (URLConnection != null)
		{
			try
			{
				return URLConnection.getResponseCode();
			}
			catch(IOException E)
			{
				DebugLog("Failed GetResponseCode by IOException");
			}
		}
		
		return -1;
		
	}
	
    public String GetContentAsString()
    {
    	String StrContent = null;
    	
    	if (ContentBuffer != null)
    	{
    		byte[] ContentBytes = ContentBuffer.array();    		
    		// Decodes with the platform default charset; any charset in the Content-Type header is
    		// ignored.
    		StrContent = new String(ContentBytes);
    	}
    	
		return StrContent;
		
    }

	/**
	 * Has effect only after SetURL. Only "POST", in any letter case, turns on output and routes
	 * ProcessRequest to the POST thread; every other verb downloads with output off.
	 */
	public void SetVerb(String InVerb)
	{
		if (URLConnection != null)
		{
			try {
				
				URLConnection.setRequestMethod(InVerb);
				
				if (InVerb.equalsIgnoreCase("POST"))
				{
					bIsPOST = true;
					URLConnection.setDoOutput(true);
				}
				else
				{
					bIsPOST = false;
					URLConnection.setDoOutput(false);
				}
				
			} catch (ProtocolException E) {
				
				DebugLog("Failed SetVerb by IOException");
			}
		}
		
	}

	/**
	 * Each call opens a fresh connection and replaces the previous one, with 10-second connect and
	 * read timeouts. Failures are only logged. If no connection was ever made, ProcessRequest
	 * later returns false.
	 */
	public void SetURL(String InURL)
	{
		try 
		{
			CurrentURL = new URL(InURL);
			URLConnection = (HttpURLConnection) CurrentURL.openConnection();
			URLConnection.setConnectTimeout(10*1000);
			URLConnection.setReadTimeout(10*1000);
			URLConnection.setDoInput(true);
			
		} catch (MalformedURLException E) {
			
			DebugLog("Failed SetURL by MalformedURLException");
			
		} catch (IOException E) {
			
			DebugLog("Failed SetURL by IOException");
			
		} catch (IllegalArgumentException E) {
			
			DebugLog("Failed SetURL by IllegalArgumentException");
			
		} catch (UnsupportedOperationException E) {
			
			DebugLog("Failed SetURL by UnsupportedOperationException");
			
		}
		
	}
	

	/**
	 * ByteBuffer.wrap shares the caller's array, so editing it before the send changes the body.
	 * Fixed-length streaming sets Content-Length to the byte count and has to happen before the
	 * connection is made. A null payload, or no connection, is ignored.
	 */
	public void SetContent(byte[] InContentPayload)
    {
		if (InContentPayload!=null && URLConnection != null)
		{
			PostContentBuffer = ByteBuffer.wrap(InContentPayload);		
			URLConnection.setFixedLengthStreamingMode(PostContentBuffer.array().length);
		}		
    }
	
    public void SetContentAsString(String InContentString)
    {		
    	
    	
		if (InContentString!=null && URLConnection != null)
		{			
			// getBytes uses the platform charset, and the length passed on is the byte count, not
			// the character count. For example, "é" under UTF-8 is 2 bytes.
			PostContentBuffer = ByteBuffer.wrap(InContentString.getBytes());
			URLConnection.setFixedLengthStreamingMode(PostContentBuffer.array().length);			
		}
    }
	
	public void SetHeader(String InHeaderName, String InHeaderValue)
	{
		if (URLConnection != null)
		{
			URLConnection.setRequestProperty(InHeaderName, InHeaderValue);
		}
		
	}
	
	/**
	 * A true result means only that the worker thread started. The outcome arrives later through
	 * isReady and success on the map entry.
	 */
	public boolean ProcessRequest()
	{
		boolean bProcessRequest = true;
		
		if (CurrentURL != null && URLConnection != null)
		{
			
			// This is a JVM-wide system property, so keep-alive is turned off for every
			// HttpURLConnection in the process, not just this one.
			System.setProperty("http.keepAlive","false");
			
    		try
    		{
    			if (bIsPOST)
    			{
    				ContentPostThread = new HttpContentPostThread();
    				WorkerThread = new Thread(ContentPostThread, "HttpContentPostThread");
    				WorkerThread.start(); 
    			}
    			else
    			{
    				ContentDownloadThread = new HttpContentDownloadThread();
    				WorkerThread = new Thread(ContentDownloadThread, "HttpContentDownloadThread");
    				WorkerThread.start(); 
    			}	
    		}
    		catch(java.lang.Exception E)
    		{
    			DebugLog("ProcessRequest Exc");
    			bProcessRequest = false;
    		}
					
		}
		
		else
		{
			DebugLog("ProcessRequest failed!");
			bProcessRequest = false;
		}
		
		return bProcessRequest;		
	}
		
    /**
     * Drains the stream one byte at a time, appending each byte as a char, then closes it and logs
     * the text. The stream cannot be read again afterwards.
     */
    private void PrintStream(InputStream is, int size) 
    {	
    	
    	try 
    	{
    		StringBuilder isBuilder = new StringBuilder(size);
    		for (;;) 
    		{
    		  int rsz = is.read();
    		  if (rsz == -1)
    			break;
    		  isBuilder.append((char)rsz);
    		}

    		String isVal = isBuilder.toString();
    		is.close();
            
    		DebugLog("Got string from stream");
    		DebugLog("VAL: " + isVal);

    	} 
    	
    	catch (IOException e) 
    	{
    		DebugLog("Something wrong with getting straam to string");
    	}
    	
    }
	
	 // Sends the POST body and reads the response on a worker thread
    public class HttpContentPostThread implements Runnable 
    {
    	/**
    	 * Set from the thread calling Dispose and checked only after each read returns, so a read
    	 * blocked on the network is not cut short by it.
    	 */
    	private volatile Boolean bStop = false;
    	
    	public void StopThread()
    	{
    		bStop = true;
    	}
    	
    	/**
    	 * The body is written and the output stream closed before getResponseCode, because the
    	 * response can only be read after the request body is complete.
    	 */
    	public void run() 
    	{    		

    		try 
    		{

    			// Chunk buffer of 256 KiB (262144 bytes), allocated fresh on each run.
    			byte[] Buffer = new byte[1024 * 256];

    			try
    			{
    				
    				URLConnection.connect();
						
					OutputStream = new BufferedOutputStream(URLConnection.getOutputStream());
					
					if (OutputStream != null) 
					{
						if (PostContentBuffer != null)
						{
							OutputStream.write(PostContentBuffer.array(), 0, PostContentBuffer.array().length);
							OutputStream.flush();
						}
						
						OutputStream.close();
						
						int LenghtOfContent = 0;
						
						int ResponseCode = URLConnection.getResponseCode();
					
						// Any code whose decimal text starts with "2" uses the normal stream; for
						// example, 204 does and -1 does not. Everything else reads the error
						// stream.
						if (Integer.toString(ResponseCode).startsWith("2")) 
						{
							InputStream = new BufferedInputStream(URLConnection.getInputStream());
						} 
			            else
			            {
			            	InputStream = new BufferedInputStream(URLConnection.getErrorStream());
			            }
							
						ByteArrayOutputStream ReadStreamBuffer = new ByteArrayOutputStream();
							
						// LenghtOfContent is still 0 here, so readers polling during the transfer
						// see an empty buffer rather than stale data.
						ContentBuffer = ByteBuffer.allocate(LenghtOfContent);  						
					

						for (;;) 
						{						
							int Count = InputStream.read(Buffer);
							
							// Stopping keeps the bytes already read; the response is not drained
							// further.
							if (Count == -1 || bStop == true)
							{
								break;
							}
								
							ReadStreamBuffer.write(Buffer, 0, Count);
							
							LenghtOfContent += Count;
						}
							
						ContentBuffer = ByteBuffer.wrap(ReadStreamBuffer.toByteArray());
    					
						InputStream.close();
							
						if (URLConnection != null)
						{
							URLConnection.disconnect();
						}
						
						// A stopped transfer still stores its partial body but is reported as a
						// failure.
						if (bStop == true)
						{
							DebugLog("StopThread is called!");
							
							ProcessRequestComplete(Index, false);

							return;
						}
						
						ProcessRequestComplete(Index, true);
							
						return;
					
					}
						
					else
					{
						DebugLog("ProcessRequest OutputStream is null!");
					}
						
				} 
    				
				catch (IOException E) 
				{
    					
					DebugLog("Failed ProcessRequest by IOException ");

					if (URLConnection != null)
					{
						URLConnection.disconnect();
					}
						
					ProcessRequestComplete(Index, false);
				}

    		}
    			
    		catch(java.lang.Exception E)
    		{		
    			DebugLog("HttpContentDownloadThread run - except");
    				
    			if (URLConnection != null)
    			{
    				URLConnection.disconnect();
    			}
    				
    			ProcessRequestComplete(Index, false);
    		}
    		
    	}
    }
	
	
    
    // Reads the response on a worker thread
    public class HttpContentDownloadThread implements Runnable 
    {
    	private volatile Boolean bStop = false;
    	
    	public void StopThread()
    	{
    		bStop = true;
    	}
    	
    	/**
    	 * Same sequence as the POST thread, minus the body upload. connect() is followed by
    	 * getResponseCode, which waits for the response headers.
    	 */
    	public void run() 
    	{    		

		    try   
    		{
    			byte[] Buffer = new byte[1024 * 256];
    			
    			try
    			{
    				DebugLog("URLConnection.connect");
    				URLConnection.connect();				
   					
   					int LenghtOfContent = 0;
   						
   					int ResponseCode = URLConnection.getResponseCode();
					
			        if (Integer.toString(ResponseCode).startsWith("2")) 
			        {
			        	InputStream = new BufferedInputStream(URLConnection.getInputStream());
			        } 
			        else 
			        {
			        	// getErrorStream can return null when the server sent no body. The read
			        	// then throws, and the outer catch reports failure.
			        	InputStream = new BufferedInputStream(URLConnection.getErrorStream());
			        }
						
			        ByteArrayOutputStream ReadStreamBuffer = new ByteArrayOutputStream();
						
			        ContentBuffer = ByteBuffer.allocate(LenghtOfContent);  						
					
					for (;;) 
					{
						int Count = InputStream.read(Buffer);
							
						if (Count == -1 || bStop == true)
						{
							break;
						}
							
				        ReadStreamBuffer.write(Buffer, 0, Count);
			            
				        LenghtOfContent += Count;
					}
						
			        ContentBuffer = ByteBuffer.wrap(ReadStreamBuffer.toByteArray());
						
			        InputStream.close();
						
					if (URLConnection != null)
					{
						URLConnection.disconnect();
					}
						
					if (bStop == true)
					{
						DebugLog("StopThread is called!");
							
						ProcessRequestComplete(Index, false);

						return;
					}
					
					ProcessRequestComplete(Index, true);
							
					return;
					
   				}
    				
    			catch (IOException E) 
    			{
    				DebugLog("Failed ProcessRequest by IOException ");
    				
    				if (URLConnection != null)
    				{
    					URLConnection.disconnect();
    				}
    				
    				ProcessRequestComplete(Index, false);
    			}
    			
    		}
    		
    		catch(java.lang.Exception E)
    		{
    			DebugLog("HttpContentDownloadThread run: exc");
    			
    			if (URLConnection != null)
    			{
    				URLConnection.disconnect();
    			}
    				
    			ProcessRequestComplete(Index, false);
    		}
    		
    	}
    }
    	
	
	/**
	 * ApplicationContext is cleared first, so a worker that finishes afterwards can no longer mark
	 * its map entry. Dispose does not wait for the worker; it only raises the stop flag and
	 * interrupts it.
	 */
	public void Dispose()
    {
		
		ApplicationContext = null;
		
		if (WorkerThread != null)
    	{
			if (ContentPostThread != null)
			{
				ContentPostThread.StopThread();
			}
			
			if (ContentDownloadThread != null)
			{
				ContentDownloadThread.StopThread();
			}
			
			WorkerThread.interrupt();
    	}
		
		CurrentURL = null;
		URLConnection = null;
		
		ContentBuffer = null;
		PostContentBuffer = null;
		
		
		InputStream = null;
		OutputStream = null;
		
		ContentPostThread = null;
		ContentDownloadThread = null;
		WorkerThread = null;
		
		DebugLog("HTTPRequestJava disposing");

	}

}
