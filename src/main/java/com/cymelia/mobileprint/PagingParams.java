/*
 * Serializes only a page index and a page size into a flat JSON object.
 */
package com.cymelia.mobileprint;

import java.util.Locale;

public class PagingParams {

	private Integer pageIndex;
	private Integer pageSize;
	
	public PagingParams(Integer pageIndex, Integer pageSize) {
		super();
		this.pageIndex = pageIndex;
		this.pageSize = pageSize;
	}
	
	public String toJsonString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		{
			// For index 1 and size 50 this yields {"PageIndex":1,"PageSize":50}; Locale.US keeps
			// the digits ASCII whatever the default locale.
			sb.append(String.format(Locale.US, "\"PageIndex\":%d,", pageIndex));
			sb.append(String.format(Locale.US, "\"PageSize\":%d", pageSize));
		}
		sb.append("}");
		
		return sb.toString();
	}
	
}
