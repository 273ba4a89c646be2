/*
 * Serializes a page index and a page size to JSON, always preceded by an empty Page array.
 */
package com.cymelia.mobileprint;

import java.util.Locale;

public class PageListRequest {

	private Integer pageIndex;
	private Integer pageSize;
	
	public PageListRequest(Integer pageIndex, Integer pageSize) {
		super();
		this.pageIndex = pageIndex;
		this.pageSize = pageSize;
	}

	/**
	 * For index 0 and size 20 the result is {"Page": [],"PageIndex":0,"PageSize":20}.
	 */
	public String toJsonString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		{
			sb.append("\"Page\": [],");
			sb.append(String.format(Locale.US, "\"PageIndex\":%d,", pageIndex));
			sb.append(String.format(Locale.US, "\"PageSize\":%d", pageSize));
		}
		sb.append("}");
		
		return sb.toString();
	}	
	
}
