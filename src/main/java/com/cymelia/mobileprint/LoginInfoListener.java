/*
 * Task listener that also receives a parsed UserProfile.
 */
package com.cymelia.mobileprint;

public interface LoginInfoListener extends TaskListener2 {
    public void onLoginInfoReceived(UserProfile loginInfo);
}
