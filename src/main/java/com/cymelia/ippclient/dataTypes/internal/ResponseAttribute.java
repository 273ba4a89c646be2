package com.cymelia.ippclient.dataTypes.internal;

import java.util.List;

/**
 * One parsed attribute. A 1setOf keeps its values in subItems with value left null; a range reads
 * "lo,hi" and a resolution "XxY".
 */
public class ResponseAttribute
{
	public String key;
	public String value;
	public boolean isCollection;
	public boolean is1SetOf;
	public boolean isRangeOfInt;
	public List<ResponseAttribute> subItems;
}
