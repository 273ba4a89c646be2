package com.cymelia.mobileprint;

import com.cymelia.mobileprint.email.EmailMessage;

import java.util.List;

/**
 * Receives the messages of a folder.
 */
public interface EmailListListener extends AsyncTaskCallback {
	void emailMessagesRetrieved(List<EmailMessage> emailMessages);
}
