/*
 * Serializable bean pairing an integer code with a text value, each read and written through plain
 * getters and setters.
 */
package com.cymelia.mobileprint;

import java.io.Serializable;

public class CodedText implements Serializable {
	public int getCode() {
		return code;
	}
	public void setCode(int code) {
		this.code = code;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}

	private int code;
	private String text;
}
