package com.cymelia.mobileprint;

/**
 * The settings of the printing options that are relevant for
 * the UI.
 *
 */
public class FlagSet {
	private boolean enabled;
	private boolean multiple;
	private boolean hidden;
	/**
	 * Both constructors set modified to false and there is no setter, so isModified always returns
	 * false.
	 */
	private boolean modified;
	
	/**
	 * Creates a new object that is enabled, not multiple, not hidden
	 * and not modified.
	 */
	public FlagSet() {
		enabled = true;
		multiple = false;
		hidden = false;
		modified = false;
	}
	
	/**
	 * Creates a new object based on the passed values.
	 * 
	 * @param changeable the enabled flag
	 * @param multi the multiple flag
	 * @param dplex hidden is set when greater than zero
	 */
	public FlagSet(boolean changeable,  boolean multi, int dplex) {
		enabled = changeable;
		multiple = multi;
		// Any positive value hides the option; zero or a negative value leaves it shown. For
		// example, 2 gives true and 0 gives false.
		hidden = (dplex > 0);
		modified = false;
	}

	/**
	 * Creates a new object based on settings.
	 * @param settings look up values from
	 */
	public FlagSet(PrintPreferences settings) {
		// Colour maps to enabled, staple to multiple and duplex to hidden; settings must not be
		// null.
		this(settings.isColorSetting(), settings.isStapleSetting(), settings.getDuplexSetting());
	}
	
	/**
	 * @return the enabled
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * @return the multiple
	 */
	public boolean isMultiple() {
		return multiple;
	}

	/**
	 * @return the hidden
	 */
	public boolean isHidden() {
		return hidden;
	}

	/**
	 * @return the modified
	 */
	public boolean isModified() {
		return modified;
	}

	/**
	 * @param enabled the enabled to set
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * @param hidden the hidden to set
	 */
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	/**
	 * @param multiple the multiple to set
	 */
	public void setMultiple(boolean multiple) {
		this.multiple = multiple;
	}
	
	
}
