/*
 * Serializable description of a print job: title, author, subject, a printable flag, creation
 * date, owner and a list of DocumentInfo items. Creation date and owner can be set but not read
 * here. The items list is stored and returned as given, so callers share it.
 */
package com.cymelia.mobileprint;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class PrintJobInfo implements Serializable {
    private static final long serialVersionUID = 5211330456778267841L;
    
    private String title;
    private String author;
    private String subject;
    private boolean printable;
    private Date createdDate;
    /**
     * Null until setItems is called.
     */
    private List<DocumentInfo> items;
	private String owner; 
    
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

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public boolean isPrintable() {
		return printable;
	}

	public void setPrintable(boolean printable) {
		this.printable = printable;
	}

	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

	public List<DocumentInfo> getItems() {
		return items;
	}

	public void setItems(List<DocumentInfo> items) {
		this.items = items;
	}

	public void setOwner(String poolJobOwner) {
		owner = poolJobOwner;
	}

    
    
}
