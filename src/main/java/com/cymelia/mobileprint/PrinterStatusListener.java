/*
 * Delivers a printer status code and message, plus the shared task callbacks.
 */
package com.cymelia.mobileprint;

public interface PrinterStatusListener extends ResultCallback {
	void onPrinterStatus(int status, String message);
}
