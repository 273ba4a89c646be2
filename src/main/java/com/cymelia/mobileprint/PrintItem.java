/*
 * Serializable record of one print job item: title, author, MIME type, description, who changed
 * it, status, creation and update times, and an optional ErrorDetail.
 */
package com.cymelia.mobileprint;

import java.io.Serializable;
import java.util.Date;

public class PrintItem implements Serializable {
  /**
   * Fixed so that serialized items stay compatible when the class is recompiled with unchanged
   * fields.
   */
  private static final long serialVersionUID = 2475481534600981403L;

	private String key;
	private String title;
	private String author;
	private String mimeType;
	private String description;
	/**
	 * Date is Serializable, so both timestamps serialize as part of the item.
	 */
	private Date createdAt;
	private String modifiedBy;
	private String status;
	private Date updatedAt;
	/**
	 * Serialized along with the item, which works because ErrorDetail is Serializable too; null
	 * until setDetail is called.
	 */
	private ErrorDetail detail;
	
	public void setKey(String key) {
		this.key = key;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getAuthor() {
		return author;
	}
	
	public void setAuthor(String author) {
		this.author = author;
	}
	
	public String getMimeType() {
		return mimeType;
	}
	
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}
	
	public void setModifiedBy(String modifiedBy) {
		this.modifiedBy = modifiedBy;
	}
	
	public void setStatus(String status) {
		this.status = status;
	}
	
	public Date getUpdatedAt() {
		return updatedAt;
	}
	
	public void setUpdatedAt(Date updatedAt) {
		this.updatedAt = updatedAt;
	}
	
	public ErrorDetail getDetail() {
		return detail;
	}
	
	public void setDetail(ErrorDetail detail) {
		this.detail = detail;
	}
}
