/*
 * Mutable set of print settings for one named printer. Only the printer name is fixed at
 * construction. Every other option keeps its Java default (null, false or 0.0) until its setter
 * runs. Start time, end time, paper size and comment have setters but no getter here.
 */
package com.cymelia.mobileprint;

import java.util.Date;

public class PrintOptions {

	private String printerName; 
	/** Package-private like duplex: a public-print status reads its confirmation code from it. */
	String paperSize;
	/**
	 * Package-private and without a getter, so only code in this package reads it.
	 */
	boolean duplex;
	boolean collate;
	private Date startTime;
	private Date endTime;
	private boolean grayscale;
	private String media;
	/**
	 * 0.0 until setScale is called, and no range is checked.
	 */
	private double scale;
	private String orientation;
	private Date deadline;
	private String comment;

	public PrintOptions(String printerName) {
		this.printerName = printerName;
	}
	
	public String getPrinterName() {
		return printerName;
	}
	
	public void setPaperSize(String paperSize) {
		this.paperSize = paperSize;
	}

	public void setDuplex(boolean duplex) {
		this.duplex = duplex;
	}
	
	public boolean getCollate() {
		return this.collate;
	}

	public void setCollate(boolean collate) {
		this.collate = collate;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public boolean getGrayscale() {
		return this.grayscale;
	}
	
	public void setGrayscale(boolean grayscale) {
		this.grayscale = grayscale;
	}

	public String getMedia() {
		return media;
	}
	
	public void setMedia(String media) {
		this.media = media;
	}

	public double getScale() {
		return scale;
	}
	
	public void setScale(double scale) {
		this.scale = scale;
	}

	public void setOrientation(String orientation) {
		this.orientation = orientation;
	}

	public void setDeadline(Date deadline) {
		this.deadline = deadline;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getOrientation() {
		return this.orientation;
	}

	public Date getDeadline() {
		return this.deadline;
		
	}

}
