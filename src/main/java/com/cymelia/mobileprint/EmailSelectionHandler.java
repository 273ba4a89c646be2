package com.cymelia.mobileprint;

import com.chilkatsoft.CkEmail;
import com.cymelia.mobileprint.email.EmailMessage;

/**
 * A message was opened: its list entry and its downloaded content.
 */
public interface EmailSelectionHandler {
	void emailSelected(EmailMessage emailMessage, CkEmail email);
}
