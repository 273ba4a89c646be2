package com.cymelia.mobileprint;

import java.util.List;

/**
 * Collection of devices.
 */
public class DeviceGroup {

    private String name;
    private String id;
    private List<DeviceInfo> devices;

    public String getName() {
        return name;
    }

    /**
     * Stored by reference. getDevices returns null until this is called.
     */
    public void setDevices(List<DeviceInfo> devices) {
        this.devices = devices;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<DeviceInfo> getDevices() {
        return devices;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
