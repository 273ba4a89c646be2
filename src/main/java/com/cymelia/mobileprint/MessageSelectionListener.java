package com.cymelia.mobileprint;

import com.cymelia.mobileprint.email.EmailMessage;

/**
 * A message row was checked; null when the check was cleared.
 */
public interface MessageSelectionListener {
	void onMessageSelected(EmailMessage message);
}
