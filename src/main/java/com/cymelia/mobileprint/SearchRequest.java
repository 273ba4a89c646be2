/*
 * Mutable pair of a page index and a query string, both routed through setters in the constructor.
 */
package com.cymelia.mobileprint;

public class SearchRequest {

	private String query = "";
	private int pageIndex = 0;
	
	/**
	 * The constructor's arguments replace the field defaults, so a null query passed here is
	 * stored as null.
	 */
	public SearchRequest(int pageIndex, String query) {
		setPageIndex(pageIndex);
		setQuery(query);
	}
	
	public String getQuery() {
		return query;
	}
	
	public void setQuery(String query) {
		this.query = query;
	}
	
	public int getPageIndex() {
		return pageIndex;
	}
	
	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

}
