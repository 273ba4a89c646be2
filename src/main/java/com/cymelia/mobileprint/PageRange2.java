/*
 * Holds a page range as from and to strings, which PrintJobOptions copies into FromPage and ToPage
 * entries.
 */
package com.cymelia.mobileprint;

public class PageRange2 {

	private String fromPage;
	private String toPage;
	public String getFromPage() {
		return fromPage;
	}
	public void setFromPage(String fromPage) {
		this.fromPage = fromPage;
	}
	public String getToPage() {
		return toPage;
	}
	public void setToPage(String toPage) {
		this.toPage = toPage;
	}
	
}
