package com.cymelia.mobileprint;

public interface RequestCallback {

	void onTaskStart(JobTaskType type);
	void onTaskFailed(JobTaskType type, ServiceError error);
	void onTaskFinish(JobTaskType type);
	
}
