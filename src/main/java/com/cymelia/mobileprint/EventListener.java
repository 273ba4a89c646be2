package com.cymelia.mobileprint;

/**
 * Listener for tasks that deliver a PrintOptions2 value through onEvent.
 */
public interface EventListener extends TaskListener {
    public void onEvent(PrintOptions2 options);
}
