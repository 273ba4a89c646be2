/*
 * Serializable summary of a site: its id, name, a timestamp and a free-text note, exposed through
 * plain getters and setters.
 */
package com.cymelia.mobileprint;

import java.io.Serializable;
import java.util.Date;

public class SiteInfo implements Serializable {
  private static final long serialVersionUID = 4499506809807074668L;

	private String id;
	private String name;
	/**
	 * Serialized with the rest; null until setTimestamp is called.
	 */
	private Date timestamp;
	private String note;
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public Date getTimestamp() {
		return timestamp;
	}
	
	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}
	
	public String getNote() {
		return note;
	}
	
	public void setNote(String note) {
		this.note = note;
	}

}
