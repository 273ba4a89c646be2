/*
 * Plain mutable holder for the details of one print job, with each field reached through a getter,
 * a setter or both. Most setters store their argument as given, with no check or copy; Date fields
 * keep the caller's object, so later changes to that Date show through here. setImageUrl is the
 * one setter with logic: a null URL is replaced by a fixed image URL built into the method, so a
 * missing image still yields a usable address.
 */
package com.cymelia.mobileprint.models.jobs;

import com.valmelix.logger.Logger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.List;

public class JobDetails {
	private String id;
    private String title;
    private String owner;
    private String printer;
    private Date submitted;
    private Date completed;
    private boolean urgent;
    private String format;
    private Date dueDate;
    private String note;
    private boolean paid;
	/**
	 * Job parts as name/value entries; the getter hands out this list itself, so changes made by a
	 * caller show up in this object.
	 */
	private List<NameValuePair> parts;
	private String location;
    private URL imageUrl;
    private boolean duplex;
    private String colorMode;
    private boolean collated;
    private String paperSize;
    private String sides;

    public String getId() {
        return this.id;
    }
    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return this.title;
    }
    public void setTitle(String title) {
        this.title = title;
    }

    public String getOwner() {
        return this.owner;
    }
    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getPrinter() {
        return this.printer;
    }
    public void setPrinter(String printer) {
        this.printer = printer;
    }

    public Date getSubmitted() {
        return this.submitted;
    }
    public void setSubmitted(Date submitted) {
        this.submitted = submitted;
    }

    public Date getCompleted() {
        return this.completed;
    }
    public void setCompleted(Date completed) {
        this.completed = completed;
    }

    public void setUrgent(boolean urgent) {
        this.urgent = urgent;
    }

    public String getFormat() {
        return this.format;
    }
    public void setFormat(String format) {
        this.format = format;
    }

    public Date getDueDate() {
        return this.dueDate;
    }
    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    /**
     * The argument is named description but is stored in the note field.
     */
    public void setNote(String description) {
        this.note = description;
    }
    public void setPaid(boolean paid) {this.paid = paid;}

	public List<NameValuePair> getParts() {
		return this.parts;
	}
	
	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}

    /**
     * The given URL is stored first; only when it is null does the method build the fixed URL
     * below, so a non-null argument is never replaced.
     */
    public void setImageUrl(URL url) {
        this.imageUrl = url;
        if (this.imageUrl == null) {
            try {
                this.imageUrl = new URL("http://upload.wikimedia.org/wikipedia/commons/thumb/f/fe/UPC_A.svg/220px-UPC_A.svg.png");
            } catch (MalformedURLException e) {
                // Reached only if the fixed string fails URL parsing; the field is then left null
                // and the stack trace is logged rather than thrown, so the setter never fails.
                this.imageUrl = null;
                Logger.printStackTrace(e);
            }
        }

    }

    public void setColorMode(String colorMode) {
        this.colorMode = colorMode;
    }
    public String getColorMode() {
        return this.colorMode;
    }
    public void setDuplex(boolean duplex) {
        this.duplex = duplex;
    }

    public void setCollated(boolean collated) {
        this.collated = collated;
    }

    public String getPaperSize() {
        return paperSize;
    }

    public void setPaperSize(String paperSize) {
        this.paperSize = paperSize;
    }

    public String getSides() {
        return sides;
    }

    public void setSides(String sides) {
        this.sides = sides;
    }
}
