/*
 * Callback delivering an AccountInfo with DeviceInfo2 settings, or a cancellation.
 */
package com.cymelia.mobileprint;

public interface SessionCallback {
    public void onSessionReady(AccountInfo accountInfo, DeviceInfo2 deviceInfo);
    public void onCancel();
}
