package com.cymelia.mobileprint;

import com.cymelia.mobileprint.email.EmailServerInfo;

/**
 * Receives the mail server defaults the cloud holds for the user's company.
 */
public interface EmailResultCallback extends ResultCallback {
	void emailServerInfoRetrieved(EmailServerInfo emailServerInfo);
}
