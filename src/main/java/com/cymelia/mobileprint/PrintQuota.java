/*
 * Serializable snapshot of a page count and a page limit for the period between a start date and
 * an end date.
 */
package com.cymelia.mobileprint;

import java.io.Serializable;
import java.util.Date;

public class PrintQuota implements Serializable {
	


	private static final long serialVersionUID = 7205194338032073280L;
    /**
     * These are boxed Integers, so they can be null, as they are after the no-argument
     * constructor, and unboxing them then throws.
     */
    private Integer pageCount;
    private Integer pageLimit;
	private Date startDate;
	private Date endDate;
	
	public PrintQuota() {
	}

	public PrintQuota(Integer pageCount, Integer pageLimit, Date startDate, Date endDate) {
		this.pageCount = pageCount;
		this.pageLimit = pageLimit;
		this.startDate = startDate;
		this.endDate = endDate;
	}
	
	public Integer getPageCount() {
		return pageCount;
	}
	
	public Integer getPageLimit() {
		return pageLimit;
	}
	
	public Date getStartDate() {
		return startDate;
	}
	
	public Date getEndDate() {
		return endDate;
	}
	
}
