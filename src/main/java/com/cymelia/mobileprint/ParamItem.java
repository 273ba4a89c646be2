/*
 * Copies the fields of a UiParameter at construction and lets only the value change afterwards.
 * toUiParameter builds a fresh UiParameter from that copy, so an edited value can be sent back
 * without touching the source object.
 */
package com.cymelia.mobileprint;

import java.io.Serializable;

/**
 * Editable copy of one accounting parameter of a UiParamGroup; its value is the parameter's
 * dictionary value.
 */
public class ParamItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String description;
	private final String dictionaryName;
	/**
	 * The only mutable field; it starts as the parameter's dictionary value and changes through
	 * setValue.
	 */
	private String value;
	private final boolean required;
	private final boolean masked;
	private final boolean visible;
	private final int keyboardType;
	private final String label;
	private final String hint;

	public ParamItem(UiParameter param) {
		description = param.getDescription();
		dictionaryName = param.getDictionaryName();
		value = param.getDictionaryValue();
		required = param.isRequired();
		// The parameter's secure flag is stored as masked, and its placeholder is stored as hint.
		masked = param.isSecure();
		visible = param.isVisible();
		keyboardType = param.getKeyboardType();
		label = param.getLabel();
		hint = param.getPlaceHolder();
	}

	public UiParameter toUiParameter() {
		// A new object is built on each call, and every field is written back, with value carrying
		// any edit.
		UiParameter param = new UiParameter();
		param.setDescription(description);
		param.setDictionaryName(dictionaryName);
		param.setDictionaryValue(value);
		param.setRequired(required);
		param.setSecure(masked);
		param.setVisible(visible);
		param.setKeyboardType(keyboardType);
		param.setLabel(label);
		param.setPlaceHolder(hint);
		return param;
	}

	public String getLabel() {
		return label;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getHint() {
		return hint;
	}

	public boolean isMasked() {
		return masked;
	}

	public boolean isRequired() {
		return required;
	}

	public boolean isVisible() {
		return visible;
	}
}
