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
	}
	
	public String detail;
}
