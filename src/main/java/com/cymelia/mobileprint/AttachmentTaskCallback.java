package com.cymelia.mobileprint;

import java.util.List;

/**
 * Files written by an AttachmentTask: the printable ones, and those of types that cannot be
 * printed.
 */
public interface AttachmentTaskCallback extends ResultCallback {
	void onAttachmentsReady(List<String> files);

	void onAttachmentsSkipped(List<String> files);
}
