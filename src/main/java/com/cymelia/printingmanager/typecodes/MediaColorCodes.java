/*
 * Twelve string constants hold lowercase color keywords, with no-color standing for no color at
 * all; code elsewhere compares received values against these with equals, since strings from
 * outside are separate objects.
 */
package com.cymelia.printingmanager.typecodes;

/**
 * Media color keyword values
 */
public class MediaColorCodes {

	public final static String MEDIA_COLOR_NO_COLOR = "no-color";
	public final static String MEDIA_COLOR_BLUE = "blue";
	public final static String MEDIA_COLOR_BUFF = "buff";
	public final static String MEDIA_COLOR_GOLDENROD = "goldenrod";
	public final static String MEDIA_COLOR_GRAY = "gray";
	public final static String MEDIA_COLOR_GREEN = "green";
	public final static String MEDIA_COLOR_ORANGE = "orange";
	public final static String MEDIA_COLOR_PINK = "pink";
	public final static String MEDIA_COLOR_RED = "red";
	public final static String MEDIA_COLOR_WHITE = "white";
	public final static String MEDIA_COLOR_YELLOW = "yellow";
	public final static String MEDIA_COLOR_IVORY = "ivory";

}
