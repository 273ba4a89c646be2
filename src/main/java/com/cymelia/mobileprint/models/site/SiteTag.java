package com.cymelia.mobileprint.models.site;

import java.io.Serializable;

/**
 * A value with its label and text attached to a site listing. The value defaults to 0.0.
 */
public class SiteTag implements Serializable {
    private static final long serialVersionUID = -2910492116694475162L;
    
	private double value;
	private String label;
	private String text;
	
	/**
	 * @return the value
	 */
	public double getValue() {
		return value;
	}
	/**
	 * @param value the value to set
	 */
	public void setValue(double value) {
		this.value = value;
	}
	/**
	 * @return the label: the currency of the price
	 */
	public String getLabel() {
		return label;
	}
	/**
	 * @param label the label to set
	 */
	public void setLabel(String label) {
		this.label = label;
	}
	/**
	 * @return the text
	 */
	public String getText() {
		return text;
	}
	/**
	 * @param text the text to set
	 */
	public void setText(String text) {
		this.text = text;
	}
	
	
}
