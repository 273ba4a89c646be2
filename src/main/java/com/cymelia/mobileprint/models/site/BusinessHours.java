package com.cymelia.mobileprint.models.site;

import com.cymelia.mobileprint.R;

import java.io.Serializable;
import java.util.Date;

/**
 * Opening hours and date range of a site. Every field may be null.
 */
public class BusinessHours implements Serializable {

    private static final long serialVersionUID = 8661008999117712173L;
	private Integer startHour;
	private Integer endHour;
	private Date startDate;
	private Date endDate;
	/**
	 * @return the startHour
	 */
	public Integer getStartHour() {
		return startHour;
	}
	/**
	 * @param startHour the startHour to set
	 */
	public void setStartHour(Integer startHour) {
		this.startHour = startHour;
	}
	/**
	 * @return the endHour
	 */
	public Integer getEndHour() {
		return endHour;
	}
	/**
	 * @param endHour the endHour to set
	 */
	public void setEndHour(Integer endHour) {
		this.endHour = endHour;
	}
	/**
	 * @return the startDate
	 */
	public Date getStartDate() {
		return startDate;
	}
	/**
	 * @param startDate the startDate to set
	 */
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}
	/**
	 * @return the endDate
	 */
	public Date getEndDate() {
		return endDate;
	}
	/**
	 * @param endDate the endDate to set
	 */
	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
	
	/**
	 * 1 is Monday through 6 is Saturday. Any other value, including 0 and 7, maps to Sunday.
	 */
	public int getDayNameResource(int startDay){
		int dayName;
		
		switch(startDay){
		case 1:
			dayName = R.string.SDE_MONDAY;
			break;
		case 2:
			dayName = R.string.SDE_TUESDAY;
			break;
		case 3:
			dayName = R.string.SDE_WEDNESDAY;
			break;
		case 4:
			dayName = R.string.SDE_THURSDAY;
			break;
		case 5:
			dayName = R.string.SDE_FRIDAY;
			break;
		case 6:
			dayName = R.string.SDE_SATURDAY;
			break;
		default:
			dayName = R.string.SDE_SUNDAY;
			break;
		}
		
		return dayName;
	}
	
}
