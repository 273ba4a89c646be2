/*
 * Mutable description of one input parameter in a form. It holds label, placeholder and
 * description text, a dictionary name and value pair, readonly, required, secure, visible and
 * multiline flags, and a keyboard type code. UiParameterSet fills it from JSON and later reads the
 * name and value back as Key and Value pairs.
 */
package com.cymelia.mobileprint;

public class UiParameter {
    
	private String description;
	private String dictionaryName;
	/**
	 * Sent as the Value in the accounting output; empty when the source JSON has no value or holds
	 * null.
	 */
	private String dictionaryValue;
	private boolean readonly;
	private boolean required;
	private boolean secure;
	/**
	 * UiParameterSet uses this flag to place the parameter in its group's visible or hidden list.
	 */
	private boolean visible;
	private boolean multiline;
	/**
	 * Copied unchanged from the KeyboardType number, and 0 when that key is absent.
	 */
	private int keyboardType;
	private String label;
	private String placeHolder;
    
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}

	public String getDictionaryName() {
		return dictionaryName;
	}
	public void setDictionaryName(String dictionaryName) {
		this.dictionaryName = dictionaryName;
	}

	public String getDictionaryValue() {
		return dictionaryValue;
	}
	public void setDictionaryValue(String dictionaryValue) {
		this.dictionaryValue = dictionaryValue;
	}

	public void setReadonly(boolean readonly) {
		this.readonly = readonly;
	}

	public boolean isRequired() {
		return required;
	}
	public void setRequired(boolean required) {
		this.required = required;
	}

	public boolean isSecure() {
		return secure;
	}
	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	public boolean isVisible() {
		return visible;
	}
	public void setVisible(boolean visibile) {
		this.visible = visibile;
	}

	public void setMultiline(boolean multiline) {
		this.multiline = multiline;
	}

	public int getKeyboardType() {
		return keyboardType;
	}
	public void setKeyboardType(int keyboardType) {
		this.keyboardType = keyboardType;
	}

	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}

	public String getPlaceHolder() {
		return placeHolder;
	}
	public void setPlaceHolder(String placeHolder) {
		this.placeHolder = placeHolder;
	}
}
