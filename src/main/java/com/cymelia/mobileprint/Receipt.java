/*
 * Serializable receipt record: identifiers, type and status strings, currency and amount, printed
 * and due dates, a paid flag, a reference and notes, each read and written through plain
 * accessors.
 */
package com.cymelia.mobileprint;

import java.io.Serializable;
import java.util.Date;

public class Receipt implements Serializable {
	private static final long serialVersionUID = 3607998728060406061L;
	private String id;
	private String code;
	private String type;
	private String status;
	/**
	 * This is separate from notes below; note has only a setter, so its value cannot be read
	 * through this class.
	 */
	private String note;
	private String currency;
	private Date printedDate;
	/**
	 * Boxed Boolean, so paid can be null as well as true or false; check for null before unboxing.
	 */
	private Boolean paid;
	private Date dueDate;
	private String reference;
	/**
	 * Stored as a double with the currency held separately; it is 0.0 until set.
	 */
	private double amount;
	private String notes;

	public String getId() {
		return id;
	}
	
	public void setId(String value) {
		id = value;
	}
	
	public String getCode() {
		return code;
	}
	
	public void setCode(String value) {
		code = value;
	}
	
	public String getType() {
		return type;
	}
	
	public void setType(String value) {
		type = value;
	}
	
	public String getStatus() {
		return status;
	}
	
	public void setStatus(String value) {
		status = value;
	}
	
	public void setNote(String value) {
		note = value;
	}
	
	public String getCurrency() {
		return currency;
	}
	
	public void setCurrency(String value) {
		currency = value;
	}
	
	public Date getPrintedDate() {
		return printedDate;
	}
	
	public void setPrintedDate(Date value) {
		printedDate = value;
	}
	
	public Boolean getPaid() {
		return paid;
	}
	
	public void setPaid(Boolean value) {
		paid = value;
	}
	
	public Date getDueDate() {
		return dueDate;
	}
	
	public void setDueDate(Date value) {
		dueDate = value;
	}
	
	public String getReference() {
		return reference;
	}
	
	public void setReference(String value) {
		reference = value;
	}
	
	
	public double getAmount() {
		return amount;
	}
	
	public void setAmount(double value) {
		amount = value;
	}
	
	public String getNotes() {
		return notes;
	}
	
	public void setNotes(String value) {
		notes = value;
	}

}
