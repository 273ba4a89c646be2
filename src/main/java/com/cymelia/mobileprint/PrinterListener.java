/*
 * Delivers a printer's service details and its supported MIME types.
 */
package com.cymelia.mobileprint;

public interface PrinterListener extends ResultCallback {
	void onPrinterReceived(PrinterInfo printer);

	void onMimeTypesReceived(MimeTypeInfo mimeTypes);
}
