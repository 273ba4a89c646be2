/*
 * Holds a named, labelled rectangle as x, y, width and height floats, all set by the constructor.
 */
package com.cymelia.mobileprint;

public class Region {
	String name;
	String label;
	float x, y, width, height;
	public Region(String name, String label, float x, float y, float width, float height) {
		this.name = name;
		this.label = label;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
