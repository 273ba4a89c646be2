/*
 * Reports a task's start, its failure, or the content string it produced.
 */
package com.cymelia.mobileprint;

public interface ContentCallback {
	void onTaskStart();

	void onCallFailed(CallFailure failure);

	void onGetContent(String content);
}
