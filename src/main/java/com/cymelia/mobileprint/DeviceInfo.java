package com.cymelia.mobileprint;

/**
 * Device information.
 */
public class DeviceInfo {

    private String serialNumber;
    private String displayName;
    /**
     * These primitives default to false. setSecure and setFavorite take Boolean and unbox it, so
     * passing null throws NullPointerException.
     */
    private boolean secure;
    /**
     * A wrapper, so the port is null when none was set.
     */
    private Integer port;
    private boolean online;
    private boolean favorite;
    private String location;
    private String ipAddress;
    private String hostname;

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setSecure(Boolean secure) {
        this.secure = secure;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void setFavorite(Boolean favorite) {
        this.favorite = favorite;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public boolean isOnline() {
        return online;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public boolean isSecure() {
        return secure;
    }

    public boolean isFavorite() {
        return favorite;
    }
}
