/*
 * Task listener that AuthManager implements to receive the parsed AccountInfo.
 */
package com.cymelia.mobileprint;

public interface AuthListener extends TaskListener2 {
    public void onTokenReceived(AccountInfo accountInfo);
}
