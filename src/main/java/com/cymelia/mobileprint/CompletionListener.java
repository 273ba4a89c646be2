/*
 * Task callback that adds onComplete, a signal that carries no result value.
 */
package com.cymelia.mobileprint;

public interface CompletionListener extends TaskListener {
    public void onComplete();
}
