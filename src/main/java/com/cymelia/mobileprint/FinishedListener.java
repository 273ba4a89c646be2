/*
 * Task callback that adds onFinished, a signal that carries no result value.
 */
package com.cymelia.mobileprint;

public interface FinishedListener extends TaskListener {
    public void onFinished();
}
