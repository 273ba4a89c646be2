/*
 * Holds a PIN and a device identifier and renders them as a two-key JSON object.
 */
package com.cymelia.mobileprint;

public class DeviceCredentials {

	private String pin;
	private String deviceId;
	
	public DeviceCredentials(String pin, String deviceId) {
		this.pin = pin;
		this.deviceId = deviceId;
	}
	
	/**
	 * Builds the JSON by string formatting, with DeviceId first; for deviceId D1 and pin 1234 it
	 * yields {"DeviceId": "D1","Pin": "1234"}.
	 */
	public String toJsonString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append(String.format("\"DeviceId\": \"%s\",", deviceId));
		sb.append(String.format("\"Pin\": \"%s\"", pin));
		sb.append("}");
		
		return sb.toString();
	}
	
}
