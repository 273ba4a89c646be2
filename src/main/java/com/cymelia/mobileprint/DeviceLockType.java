package com.cymelia.mobileprint;

/**
 * How a device can be unlocked, by the number the server sends; NA when not supported or unknown.
 */
public enum DeviceLockType {
	NA, PIN;

	public static DeviceLockType fromValue(int value) {
		DeviceLockType[] types = values();
		return value >= 0 && value < types.length ? types[value] : NA;
	}
}
