/*
 * Unit of the range given with position searches for sites and printers.
 */
package com.cymelia.mobileprint;

public enum DistanceUnit {
	KILOMETERS, MILES
}
