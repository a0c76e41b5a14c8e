/*
 * Pairs a typed list of items with the ErrorCode of the call that produced them.
 */
package com.torleren.bookwriter.model2;

import java.util.ArrayList;

public final class ListResult<T>
{
	public ArrayList<T> items;
	public ErrorCode code;
	
	public ListResult(ArrayList<T> obj, ErrorCode c)
	{
		items = obj;
		code = c;
	}
}
