/*
 * Describes one entry with a dictionary name and value, a label, a placeholder and a description,
 * plus required, secure and visible flags and an optional keyboard type; it is plain data with no
 * validation.
 */
package com.cymelia.mobileprint;

/**
 * Device information.
 */
public class DeviceInfo {

    private String description;
    private String dictionaryName;
    /**
     * These primitives default to false. setRequired and setVisible take Boolean and unbox it, so
     * passing null throws NullPointerException.
     */
    private boolean required;
    /**
     * A wrapper, so the keyboardType is null when none was set.
     */
    private Integer keyboardType;
    /**
     * setSecure takes a primitive boolean, so unlike setRequired and setVisible it cannot be
     * handed null.
     */
    private boolean secure;
    private boolean visible;
    private String dictionaryValue;
    private String label;
    private String placeHolder;

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDictionaryName() {
        return dictionaryName;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }

    /**
     * Accepts null, which leaves no keyboard type recorded.
     */
    public void setKeyboardType(Integer keyboardType) {
        this.keyboardType = keyboardType;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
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

    /**
     * isSecure, isRequired and isVisible return false for any flag that was never set.
     */
    public boolean isSecure() {
        return secure;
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

    public boolean isRequired() {
        return required;
    }

    public boolean isVisible() {
        return visible;
    }
}
