/*
 * Pairs a text result with the ErrorCode describing the outcome; WebResult extends it.
 */
package com.torleren.bookwriter.model2;

public class TextResult
{
	public String text;
	public ErrorCode code;
	
	public TextResult(String obj, ErrorCode c)
	{
		text = obj;
		code = c;
	}
}
