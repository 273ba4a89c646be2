/*
 * Serializable bean describing a device: its name, model, serial number, firmware, network
 * address, host name, port, position, location text, status and profile id. It only stores values,
 * and each getter returns exactly what its setter last set, or the field default when it was never
 * set.
 */
package com.cymelia.mobileprint;

import java.io.Serializable;

public class DeviceDetails implements Serializable {

	/**
	 * Fixed stream identifier, so serialized instances stay readable by this class as long as its
	 * fields remain compatible.
	 */
	private static final long serialVersionUID = -4052327294636443183L;
	private String name;
	private String model;
	private String serialNumber;
	private String firmwareVersion;
	private String ipAddress;
	/**
	 * Latitude and longitude are primitive doubles, so an unset position reads as 0.0, 0.0 rather
	 * than null.
	 */
	private double latitude;
	private double longitude;
	private String hostname;
	private String location;
	private String status;
	private String profileId;
	/**
	 * Primitive int, so an unset port reads as 0.
	 */
	private int port;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getProfileId() {
		return profileId;
	}

	public void setProfileId(String profileId) {
		this.profileId = profileId;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

}
