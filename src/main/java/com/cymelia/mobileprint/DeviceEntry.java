package com.cymelia.mobileprint;

/**
 * A row of the navigation list: icon only is a header, title only an item, neither a divider,
 * both an item with icon. An icon id of 0 means no icon.
 */
public class DeviceEntry {

	private final String title;
	private final int iconResId;

	public DeviceEntry(String title, int iconResId) {
		this.title = title;
		this.iconResId = iconResId;
	}

	public String getTitle() {
		return title;
	}

	public int getIconResId() {
		return iconResId;
	}
}
