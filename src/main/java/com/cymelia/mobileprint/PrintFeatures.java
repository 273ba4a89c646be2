/*
 * Serializable, read-only description of a print service's feature set: a label, six on/off
 * capabilities and a default copy count. Every setter is private and called only from the
 * constructor, so the values are fixed once the object is built. ServiceEndpoints holds these
 * objects in a map keyed by string.
 */
package com.cymelia.mobileprint;

import java.io.Serializable;

public class PrintFeatures implements Serializable {

	/**
	 * Fixed stream identifier for serialized instances.
	 */
	private static final long serialVersionUID = 3550061581649194631L;
	private String label;
	private boolean colorEnabled = false;
	private boolean duplexEnabled = false;
	private boolean stapleEnabled = false;
	private boolean secureEnabled = false;
	private boolean bindingEnabled = false;
	private boolean punchEnabled = false;
	private int copyCount;
	
	/**
	 * Routes each argument through its private setter; defaultCopies is stored as given with no
	 * range check, so zero or negative counts pass through.
	 */
	public PrintFeatures(String label, boolean hasColor, boolean hasDuplex, boolean hasStaple, boolean hasSecure, boolean hasBinding, boolean hasPunch, int defaultCopies) {
		setLabel(label);
		setColorEnabled(hasColor);
		setDuplexEnabled(hasDuplex);
		setStapleEnabled(hasStaple);
		setSecureEnabled(hasSecure);
		setBindingEnabled(hasBinding);
		setPunchEnabled(hasPunch);
		setCopyCount(defaultCopies);
	}
	
	/**
	 * Private, so the copy count cannot change after construction.
	 */
	private void setCopyCount(int copies) {
		this.copyCount = copies;
	}
	public int getCopyCount() {
		return copyCount;
	}
	
	public String getLabel() {
		return label;
	}
	private void setLabel(String label) {
		this.label = label;
	}

	public boolean isColorEnabled() {
		return colorEnabled;
	}
	private void setColorEnabled(boolean colorEnabled) {
		this.colorEnabled = colorEnabled;
	}

	public boolean isDuplexEnabled() {
		return duplexEnabled;
	}
	private void setDuplexEnabled(boolean duplexEnabled) {
		this.duplexEnabled = duplexEnabled;
	}

	public boolean isStapleEnabled() {
		return stapleEnabled;
	}
	private void setStapleEnabled(boolean stapleEnabled) {
		this.stapleEnabled = stapleEnabled;
	}

	public boolean isSecureEnabled() {
		return secureEnabled;
	}
	private void setSecureEnabled(boolean secureEnabled) {
		this.secureEnabled = secureEnabled;
	}

	public boolean isBindingEnabled() {
		return bindingEnabled;
	}
	private void setBindingEnabled(boolean bindingEnabled) {
		this.bindingEnabled = bindingEnabled;
	}

	public boolean isPunchEnabled() {
		return punchEnabled;
	}
	private void setPunchEnabled(boolean punchEnabled) {
		this.punchEnabled = punchEnabled;
	}

}
