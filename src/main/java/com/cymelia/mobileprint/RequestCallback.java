package com.cymelia.mobileprint;

public interface RequestCallback {

	void onSuccess(JobTaskType type);
	/**
	 * A success that still carries a ServiceError for the caller to inspect.
	 */
	void onSuccess(JobTaskType type, ServiceError error);
	void onError(JobTaskType type);
	
}
