/*
 * Holds one media size as a label, a display label, an id, a unit code and its length and width in
 * both inches and millimetres, all fixed at construction. MediaEntry is built from the label, the
 * display label and the id, which become its name, display name and media tag. The unit and the
 * dimensions have no getters here.
 */
package com.cymelia.mobileprint;

import java.io.Serializable;

/**
 * One paper size a cloud device offers, in inches and millimetres.
 */
public class MediaSpec implements Serializable {
	private static final long serialVersionUID = 1L;
	private String label;
	private String displayLabel;
	private String id;
	private int unitOfMeasure;
	private double lengthInInches;
	private double widthInInches;
	private double lengthInMillimeters;
	private double widthInMillimeters;

	public MediaSpec(String label, String displayLabel, String id, int unitOfMeasure, double lengthInInches, double widthInInches, double lengthInMillimeters, double widthInMillimeters) {
		this.label = label;
		this.displayLabel = displayLabel;
		this.id = id;
		this.unitOfMeasure = unitOfMeasure;
		this.lengthInInches = lengthInInches;
		this.widthInInches = widthInInches;
		this.lengthInMillimeters = lengthInMillimeters;
		this.widthInMillimeters = widthInMillimeters;
	}

	public String getLabel() {
		return label;
	}

	public String getDisplayLabel() {
		return displayLabel;
	}

	public String getId() {
		return id;
	}
}
