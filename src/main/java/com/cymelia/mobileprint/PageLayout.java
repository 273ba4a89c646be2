/*
 * Turns a numeric secure-print support flag into a SecurePrintMode, and carries the passcode
 * length bounds through unchanged.
 */
package com.cymelia.mobileprint;

import java.io.Serializable;

/**
 * Secure-print passcode policy of a device: whether it is offered and the passcode's length limits.
 */
public class PageLayout implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum SecurePrintMode {
		NotSupported, Supported
	}

	private int securePrintSupport;
	private int minLength;
	private int maxLength;

	public PageLayout(int securePrintSupport, int minLength, int maxLength) {
		this.securePrintSupport = securePrintSupport;
		this.minLength = minLength;
		this.maxLength = maxLength;
	}

	public SecurePrintMode getSecurePrintMode() {
		// Any positive value means Supported, and 0 or a negative value means NotSupported; for
		// example, 1 gives Supported and 0 gives NotSupported.
		return securePrintSupport > 0 ? SecurePrintMode.Supported : SecurePrintMode.NotSupported;
	}

	public int getMinLength() {
		return minLength;
	}

	public int getMaxLength() {
		return maxLength;
	}
}
