package com.cymelia.discoverymanager.datatypes;

import java.io.Serializable;

/**
 * Which devices discovery reports: those of the given vendor.
 */
public class PrinterSelectionFilter implements Serializable
{
	public enum DeviceVendor { Xerox }

	public DeviceVendor mVendor;

	public PrinterSelectionFilter(DeviceVendor vendor)
	{
		mVendor = vendor;
	}
}
