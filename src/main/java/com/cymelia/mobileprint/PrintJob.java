/*
 * Serializable print job: an id, its owner, creation time, status and the list of PrintItem
 * entries it contains.
 */
package com.cymelia.mobileprint;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class PrintJob implements Serializable {
  private static final long serialVersionUID = 3958075491807276516L;

	private String id;
	/**
	 * List is not itself Serializable, so serializing a job succeeds only when the list assigned
	 * here is a serializable implementation such as ArrayList.
	 */
	private List<PrintItem> items;
	private String owner;
	private Date createdAt;
	private String status;
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public List<PrintItem> getItems() {
		return items;
	}
	
	public void setItems(List<PrintItem> items) {
		this.items = items;
	}
	
	public String getOwner() {
		return owner;
	}
	
	public void setOwner(String owner) {
		this.owner = owner;
	}
	
	public Date getCreatedAt() {
		return createdAt;
	}
	
	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}
	
	public String getStatus() {
		return status;
	}
	
	public void setStatus(String status) {
		this.status = status;
	}

}
