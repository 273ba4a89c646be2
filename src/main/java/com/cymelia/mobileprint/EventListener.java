package com.cymelia.mobileprint;

import com.cymelia.mobileprint.email.EmailServerInfo;

/**
 * Listener for tasks that deliver an EmailServerInfo value through onEvent.
 */
public interface EventListener extends TaskListener {
    public void onEvent(EmailServerInfo options);
}
