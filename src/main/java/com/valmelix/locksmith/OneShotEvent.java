package com.valmelix.locksmith;

/**
 * Simple event that may be signaled once.
 */
public class OneShotEvent {

  // Guarded by this
  private boolean waiting = false;
  private boolean signaled = false;

  /**
   * Returns true at once if already signaled. A timeout of 0 waits with no limit, following
   * Object.wait. After a timeout or interrupt, the current signaled state is returned and the
   * interrupt status stays cleared.
   */
  public boolean await(final int timeoutMs) {
    boolean success = true;
    synchronized (this) {
      if (!signaled) {
        waiting = true;
        try {
          wait((long) timeoutMs);
          waiting = false;
        } catch (final InterruptedException ex) {
          waiting = false;
        }
        success = signaled;
      }
    }
    return success;
  }

  /**
   * Waits without a timeout for the event to be signaled.
   * @return Whether the event was signaled.
   */
  public boolean await() {
    return await(0);
  }

  public void signal() {
    synchronized (this) {
      if (!signaled) {
        signaled = true;
        // waiting lets reset() refuse to run while a thread is blocked in await().
        if (waiting) {
          notifyAll();
        }
      }
    }
  }

  /**
   * Throws if a thread is currently waiting; otherwise the event can be signaled again.
   */
  public void reset() {
    synchronized (this) {
      if (waiting) {
        throw new IllegalStateException("reset called while waiting for an event");
      }
      signaled = false;
    }
  }

}
