/*
 * Result callback that adds no methods of its own to ResultCallback.
 */
package com.cymelia.mobileprint;

public interface PreviewImageCallback extends ResultCallback {
}
