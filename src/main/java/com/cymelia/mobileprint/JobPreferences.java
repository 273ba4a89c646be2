/*
 * Public-field holder for color, duplex and staple choices, built by PrintJob2.setJobPreferences.
 */
package com.cymelia.mobileprint;

public class JobPreferences {

	public boolean colorSetting;
	public int duplexSetting;
	public boolean stapleSetting;
	
	public JobPreferences(boolean color, int duplex, boolean staple) {
		colorSetting = color;
		duplexSetting = duplex;
		stapleSetting = staple;
	}
	
}
