/*
 * Reports an error to the server's LogError web method from whatever thread runs it. The endpoint
 * is BookWriterTools.serverUrl followed by webservice.asmx/, and the Function and Error parameters
 * are also written to the Android log under the function name. Exceptions, including network
 * failures, are swallowed so reporting does not itself throw.
 */
package com.torleren.bookwriter.tools;

import android.content.Context;
import android.util.Log;

import com.torleren.bookwriter.model2.WebResult;
import com.torleren.bookwriter.model2.WebService;

import java.util.HashMap;
import java.util.Map;

final class ErrorLogRunnable implements Runnable {
	private final String function;
	private final String error;
	private final Context context;

	ErrorLogRunnable(String function, String error, Context context) {
		super();
		this.function=function;
		this.error=error;
		this.context=context;
	}
	
	@Override
	public final void run() {
		try {
			WebService ws=new WebService(new StringBuilder(String.valueOf(BookWriterTools.serverUrl)).append("webservice.asmx/").toString());
			Map<String, String> params=new HashMap<String, String>();
			params.put("Function",function);
			params.put("Error",error);
			Log.e(function,error);
			WebResult result=ws.webInvoke(context,"LogError",params);
			// A detail message in the reply is only logged locally.
			if (result.detail!=null)
				Log.e("Error",result.detail);
		} catch(Exception e) {}
	}
}
