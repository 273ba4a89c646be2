/*
 * Callback for a generated preview, or for the failure of that call.
 */
package com.cymelia.mobileprint;

public interface PreviewCallback {
	void onCallFailed(CallFailure failure);

	void generatedPreview(CodedText preview);
}
