/*
 * Requests an auth token through AuthManager and relays the outcome to an AuthenticationListener.
 * On success it first writes the returned account details onto the application's current user.
 * startAuthentication passes the key from SecurityHelper and registers this object as the
 * callback, so onComplete, onTokenReceived and onError arrive here. Each listener call is skipped
 * when no listener was given.
 */
package com.cymelia.mobileprint.manager;

import android.content.Context;

import com.valmelix.logger.Logger;
import com.valmelix.transformer.wrapper.AppStorage;
import com.cymelia.XrxSecurity.SecurityHelper;
import com.cymelia.mobileprint.AccountInfo;
import com.cymelia.mobileprint.AuthCallback;
import com.cymelia.mobileprint.AuthManager;
import com.cymelia.mobileprint.AuthenticationListener;
import com.cymelia.mobileprint.CallFailure;
import com.cymelia.mobileprint.ServiceError;
import com.cymelia.mobileprint.app.MobilePrintApplication;
import com.cymelia.mobileprint.models.user.CloudPrintUser;

public class CloudAuthenticator implements AuthCallback {
    private AuthManager authClient;
    private Context context;
    private AuthenticationListener listener;

    public CloudAuthenticator(Context context, AuthenticationListener listener) {
        this.context = context;
        this.listener = listener;
        authClient = new AuthManager(context, "YOUR_APP_ID");
    }

    public void startAuthentication() {
        SecurityHelper helper = new SecurityHelper(context);
        // The security key is read from a new SecurityHelper on every call; the result arrives
        // later through the AuthCallback methods below.
        authClient.requestToken(helper.getSecurityKey(), this);
    }

    @Override
    public void onComplete() {
        if (listener != null) {
            listener.onAuthenticationStarted();
        }
    }

    @Override
    public void onTokenReceived(AccountInfo userDetails) {
        // Details are stored before the listener hears of success, so a listener that reads the
        // current user already sees the new token and URLs.
        storeAuthDetails(context, userDetails);
        if (listener != null) {
            listener.onAuthenticationSuccessful();
        }
    }


    /**
     * Copies the response into the current user: primary and secondary URL, the returned token as
     * the token id, and the token's expiration. Marking the user as a cloud user switches
     * JobStatusManager to cloud visibility and starts its cloud polling.
     */
    public static void storeAuthDetails(Context context, AccountInfo authResponse) {
        String primaryUrl = authResponse.getPrimaryUrl();
        String secondaryUrl = authResponse.getSecondaryUrl();
        String tokenId = authResponse.getReturnToken();
        long tokenExpiration = authResponse.getTokenExpirationDate();
        // Assumes the application context is a MobilePrintApplication; any other Application type
        // fails this cast with a ClassCastException.
        CloudPrintUser userInfo = ((MobilePrintApplication) AppStorage.getApplicationContext(context)).getUserInfo();
        userInfo.setPrimaryUrl(primaryUrl);
        userInfo.setSecondaryUrl(secondaryUrl);
        userInfo.setTokenId(tokenId);
        userInfo.setTokenExpiration(tokenExpiration);

        Logger.i("DEBUG", "SetCloudUser called from storeAuthenticalDetails");
        // Called last, so the user only switches to cloud mode once the URLs, token and expiration
        // are all in place.
        userInfo.setCloudUser();
    }


    @Override
    public void onError(ServiceError error) {
        if (listener != null) {
            // The service error is wrapped in a CallFailure before it reaches the listener.
            listener.onAuthenticationFailed(new CallFailure(error));
        }
    }
}
