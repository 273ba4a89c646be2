/*
 * Mutable list item that holds a name, label, hint, value type, extra text and code. The ListItem
 * accessors return these fields, while isLoggingEnabled and getAppId return constants.
 */
package com.cymelia.mobileprint;

/**
 * A list item identified by its name, with a label, hint and value type.
 * <br>*/
public class PrintItem2 implements ListItem {
    private static final long serialVersionUID = -3425098931569942869L;
    private String name, label, hint, extraText;
    private DeviceInfo2 valueType;
    private int code;
    public PrintItem2(String name){
        // A new item starts with no hint and a label equal to its name, so new PrintItem2("A4")
        // has the label "A4".
        hint = null;
        this.name = name;
        label = name;
    }

    /**
     * Creates a copy with the same name, label, hint and value type
     *
     * @return the copy
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Copies through the constructor rather than super.clone, so no CloneNotSupportedException
        // is thrown here. extraText and code are not carried over and stay null and 0, and the
        // value type is the same object instance in both items.
        PrintItem2 clone = new PrintItem2(getBaseUrl());
        clone.setLabel(getSecondaryUrl());
        clone.setHint(getAuthToken());
        clone.setValueType(getProxySettings());
        return clone;
    }

    @Override
    public String getBaseUrl() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getSecondaryUrl() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public DeviceInfo2 getProxySettings() {
        return valueType;
    }

    public void setValueType(DeviceInfo2 valueType) {
        this.valueType = valueType;
    }

    @Override
    public String getAuthToken() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    @Override
    public boolean isLoggingEnabled() {
        return false;
    }

    @Override
    public String getAppId() {
        return "";
    }

    public String getExtraText() {
        return extraText;
    }

    public void setExtraText(String text) {
        extraText = text;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
