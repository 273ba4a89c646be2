/*
 * Listener for a job part download: its start, a failure, or the retrieved file.
 */
package com.cymelia.mobileprint;

import com.valmelix.transformer.wrapper.PathWrapper;

public interface JobPartDownloadListener {
	void onTaskStart();

	void onCallFailed(CallFailure failure);

	void onFileRetrieved(PathWrapper file);
}
