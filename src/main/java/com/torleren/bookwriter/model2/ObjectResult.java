/*
 * Pairs an untyped result value with the ErrorCode describing the outcome.
 */
package com.torleren.bookwriter.model2;

public final class ObjectResult
{
	public Object value;
	public ErrorCode code;
	
	public ObjectResult(Object obj, ErrorCode c)
	{
		value = obj;
		code = c;
	}
}
