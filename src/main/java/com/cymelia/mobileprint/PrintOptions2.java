/*
 * Serializable set of print job choices: a title, copy and page counts, sides, a color mode and a
 * keyword list.
 */
package com.cymelia.mobileprint;

import java.io.Serializable;
import java.util.List;

public class PrintOptions2 implements Serializable {
  private static final long serialVersionUID = 8036912368240162695L;

	private String title;
	/**
	 * The ints default to 0 until set, and the setters store any value without range checks.
	 */
	private int copies;
	private int pageCount;
	private int sides;
	private int colorMode;
	/**
	 * Serializes only when the assigned List implementation is serializable.
	 */
	private List<String> keywords;
	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public int getCopies() {
		return copies;
	}
	public void setCopies(int copies) {
		this.copies = copies;
	}
	public int getPageCount() {
		return pageCount;
	}
	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}
	public int getSides() {
		return sides;
	}
	public void setSides(int sides) {
		this.sides = sides;
	}
	public int getColorMode() {
		return colorMode;
	}
	public void setColorMode(int color) {
		this.colorMode = color;
	}
	public List<String> getKeywords() {
		return keywords;
	}
	public void setKeywords(List<String> keywords) {
		this.keywords = keywords;
	}
	
}
