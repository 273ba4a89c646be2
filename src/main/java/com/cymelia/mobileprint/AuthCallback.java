/*
 * Receives the token result, error and completion reported by AuthManager.requestToken.
 */
package com.cymelia.mobileprint;

public interface AuthCallback {
    public void onTokenReceived(AccountInfo result);
    public void onError(ServiceError error);
    public void onComplete();
}
