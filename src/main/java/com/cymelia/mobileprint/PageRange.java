/*
 * Serializable pair of first and last page numbers. The no-argument constructor leaves both at 0,
 * and the setters store values as given.
 */
package com.cymelia.mobileprint;

import java.io.Serializable;

public class PageRange implements Serializable {
	
	private int pageFrom;
	private int pageTo;
	
	public PageRange() {
	}
	
	public PageRange(int pageFrom, int pageTo) {
		this.pageFrom = pageFrom;
		this.pageTo = pageTo;
	}
	
	public int getPageFrom() {
		return pageFrom;
	}
	
	public void setPageFrom(int pageFrom) {
		this.pageFrom = pageFrom;
	}
	
	public int getPageTo() {
		return pageTo;
	}
	
	public void setPageTo(int pageTo) {
		this.pageTo = pageTo;
	}

}
