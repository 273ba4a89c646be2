/*
 * Task callback that adds onDone, a signal that carries no result value.
 */
package com.cymelia.mobileprint;

public interface DoneListener extends TaskListener {
    public void onDone();
}
