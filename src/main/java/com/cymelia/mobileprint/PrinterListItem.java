/*
 * Serializable ListItem entry for a printer, built with an address and a DeviceInfo2 and filled in
 * through setters. The interface getters return these fields: getBaseUrl the address,
 * getSecondaryUrl the display name, getAuthToken the subtitle, getProxySettings the device,
 * isLoggingEnabled the selection flag and getAppId the search terms.
 */
package com.cymelia.mobileprint;

import java.io.Serializable;

public class PrinterListItem implements ListItem, Serializable {

	private static final long serialVersionUID = 3650189097689187981L;
	private String displayName;
	private String address;
	private DeviceInfo2 device;
	private String subtitle;

	private boolean selected = false;
	/**
	 * Starts empty rather than null, so getAppId returns an empty string until setSearchTerms is
	 * called.
	 */
	private String searchTerms = "";
	public PrinterListItem(String address, DeviceInfo2 device) {
		this.address = address;
		this.device = device;
	}
	@Override
	public String getBaseUrl() {
		return address;
	}
	@Override
	public String getSecondaryUrl() {
		return displayName;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	@Override
	public String getAuthToken() {
		return subtitle;
	}
	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
	@Override
	public DeviceInfo2 getProxySettings() {
		return device;
	}
	@Override
	public boolean isLoggingEnabled() {
		return selected;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	@Override
	public String getAppId() {
		return searchTerms;
	}
	public void setSearchTerms(String searchTerms) {
		this.searchTerms = searchTerms;
	}
}
