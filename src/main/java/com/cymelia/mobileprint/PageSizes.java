/*
 * Width-height pairs for one page size; landscape swaps portrait's values.
 */
package com.cymelia.mobileprint;

public class PageSizes {
	public final static float[] PORTRAIT_SIZE = new float[] { 612f, 792f };
	public final static float[] LANDSCAPE_SIZE = new float[] { 792f, 612f };
	
}
