/*
 * Sends a map of values as a JSON body in an HTTPS POST to a fixed base URL plus a path, and
 * returns the response text with an ErrorCode in a WebResult. webInvoke builds the JSON and
 * records the base URL as host. post makes the request and maps failures to codes, and readStream
 * collects the response body.
 */
package com.torleren.bookwriter.model2;

import android.content.Context;
import android.util.Log;

import com.torleren.bookwriter.tools.BookWriterTools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

public final class WebService
{
	private String baseUrl;

	public WebService(String url)
	{
		baseUrl = url;
	}
	
	public final WebResult webInvoke(Context context, String urlPath, Map kvp)
	{
		JSONObject json = new JSONObject();
	    
		// An entry that JSONObject rejects is logged and left out; the other entries are still
		// sent.
		Set<Map.Entry<String, Object>> set = kvp.entrySet();
	    
		for (Map.Entry<String, Object> entry : set)  {
	        try{
	        	json.put(entry.getKey(), entry.getValue());
	        }catch (JSONException e) {
				BookWriterTools.logExceptionWithDetails(context, "WebService.webInvoke1", "JSONException", e);
			}
	        
	        
	    }
	
		WebResult result = post(context, urlPath, json.toString(), "application/json");
		result.host = baseUrl;
		return result;
	}

	private WebResult post(Context context, String urlPath, String json, String contentType)
	{
		String resultText = "";
		ErrorCode result = ErrorCode.NoError;
		HttpsURLConnection httpConnection = null; 
		PrintWriter stream = null;
		
		try 
		{
			URL url = new URL(baseUrl + urlPath);
			// The cast means baseUrl + urlPath must give an https URL; otherwise the
			// ClassCastException reaches the final catch.
			httpConnection = (HttpsURLConnection)url.openConnection();
			httpConnection.setRequestProperty("Accept","text/html,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;" +
			"q=0.8,image/png,*/*;q=0.5");
			
			if(contentType != null) {
				httpConnection.setRequestProperty("Content-Type", contentType);
			} else {
				httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			}
			httpConnection.setConnectTimeout(60000); // long timeout, but not infinite
			httpConnection.setDoOutput(true);
			httpConnection.setRequestMethod("POST");
			
			// Fixed-length streaming needs the body size in bytes, which is taken from the same
			// string that is printed.
			httpConnection.setFixedLengthStreamingMode(json.getBytes().length);
			stream = new PrintWriter(httpConnection.getOutputStream());
			stream.print(json);
			stream.close();
			
			
			httpConnection.connect();
			  
			int status = httpConnection.getResponseCode();
			 
			// For an error status such as 404, getInputStream throws an IOException, which the
			// IOException catch below handles by putting the status in detail.
			InputStream is = httpConnection.getInputStream();

			resultText = readStream(is);
			  
		} 
		catch (SSLException e) 
		{    
			// SSL failures map to NetworkIssue. This catch and the two socket catches must come
			// before the IOException catch, because all three exception types extend IOException.
			return new WebResult(null, ErrorCode.NetworkIssue,"");
		}
		catch (SocketTimeoutException e) 
		{
			Log.e("Wexley1:", e.toString());
			return new WebResult(null, ErrorCode.Timeout,"");
		}
		catch (SocketException  e) 
		{
			Log.e("Wexley1:", e.toString());
			return new WebResult(null, ErrorCode.NetworkIssue,"");
		}
		catch (IOException  e) 
		{
			Log.e("Wexley1:", e.toString());
			// Reads the response code again so an HTTP error status ends up in detail, for example
			// "404"; if that read also fails, detail is "0".
			int status = 0;
		
			try {
				status = httpConnection.getResponseCode();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return new WebResult(null, ErrorCode.NetworkIssue,String.valueOf(status));
		}
		catch (Exception e) 
		{    
			// Any other failure returns null text but keeps the NoError code.
			resultText = null;
			BookWriterTools.logException(context, "WebService - Invoke", e);
		}
		finally 
		{}
		
		return new WebResult(resultText, result,"");
	}
	
	private static String readStream(InputStream is) 
	{
		BufferedReader reader = null;
		StringBuilder sb = new StringBuilder();
		
		try 
		{
			reader = new BufferedReader(new InputStreamReader(is));
			
			String line;
			
			try 
			{
				// readLine drops line breaks, so a body of "a\nb" comes back as "ab".
				while ((line = reader.readLine()) != null) 
				{
					sb.append(line);
				}
			} 
			catch (IOException e) 
			{
				// On a read error, the lines already appended are kept and returned.
				e.printStackTrace();
			} 
		} 
		finally 
		{
			if (reader != null) 
			{
				try 
				{
					reader.close();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		}
		return sb.toString();
    }
}
