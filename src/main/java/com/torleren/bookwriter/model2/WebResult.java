package com.torleren.bookwriter.model2;

/**
 * TextResult plus a detail string; after an IO failure, post puts the HTTP status code there.
 */
public final class WebResult extends TextResult
{
	public WebResult(String obj, ErrorCode c, String d)
	{
		super(obj, c);
		detail = d;
		response = obj;
		errorCode = c;
	}

	/** The text and code under the names WebInterface reads. */
	public final String response;
	public final ErrorCode errorCode;
	
	public String detail;
	
	/**
	 * Service URL the request went to; set by webInvoke, read only by error logs.
	 */
	public String host;
}
