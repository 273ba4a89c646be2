/*
 * Groups a list of DeviceInfo entries under a description and a note; UserProfile holds a list of
 * these groups, and nothing here validates or copies the data.
 */
package com.cymelia.mobileprint;

import java.util.List;

/**
 * Collection of devices.
 */
public class DeviceGroup {

    private String description;
    private String note;
    private List<DeviceInfo> params;

    public String getDescription() {
        return description;
    }

    /**
     * Stored by reference. getParams returns null until this is called.
     */
    public void setParams(List<DeviceInfo> params) {
        this.params = params;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<DeviceInfo> getParams() {
        return params;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getNote() {
        return note;
    }
}
