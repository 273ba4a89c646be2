/*
 * Runs the auth-token request and relays its outcome. requestToken reads the stored user id and
 * base URL and starts GetAuthTokenTask with this object as its listener. The task's callbacks
 * arrive here, where a token result updates SecurityHelper before reaching the caller's
 * AuthCallback.
 */
package com.cymelia.mobileprint;

import android.content.Context;

import java.util.Calendar;
import java.util.TimeZone;

import com.cymelia.XrxSecurity.SecurityHelper;

public class AuthManager implements AuthListener{

    private SecurityHelper xrxSecurity;
    private AuthCallback callback;

    public AuthManager(Context context, String application) {
        this.xrxSecurity = new SecurityHelper(context);
        // Sets the app id shared by every ApiRequest, so the most recently constructed manager's
        // value applies.
        ApiRequest.appId = application;
    }

    // True once the expiration lies 15 minutes or less in the future.
    public static boolean isTokenExpired(long expiration){
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("utc"));
        Calendar exp = Calendar.getInstance(TimeZone.getTimeZone("utc"));
        exp.setTimeInMillis(expiration);
        // For example, an expiration at 12:00 gives a threshold of 11:45, so the token counts as
        // expired from 11:45 on.
        exp.add(Calendar.MINUTE, -15);
        return now.getTimeInMillis() >= exp.getTimeInMillis();
    }

    public void requestToken(String value, AuthCallback callback){
        // Only one callback is held; a second call replaces it before the first task reports.
        this.callback = callback;
        final String userId = xrxSecurity.getUserId();
        final String baseUrl = xrxSecurity.getBaseUrl();
        // Without a stored user id or base URL, no task starts and the error is reported
        // synchronously.
        if(userId==null || baseUrl ==null) {
            callback.onError(new ServiceError(401, "", ""));
        }
        else {
            new GetAuthTokenTask(xrxSecurity.getClientInfo(), baseUrl, userId, this).execute(new Void[0]);
        }
    }

    @Override
    public void onTaskStateChanged(PendingRequest state){
        switch(state){
            case GetAuthTokenTask:
                if(callback!=null) callback.onComplete();
                break;
            default:
                break;
        }
    }

    @Override
    public void onTaskFailed(PendingRequest state, ServiceError error){
        if(callback!=null) callback.onError(error);
    }

    @Override
    public void onTokenReceived(AccountInfo accountInfo){
        xrxSecurity.setVerified(accountInfo.getStoragePermitted().booleanValue());
        // When storage is not permitted, the stored user id and token are cleared. The account
        // info is still saved and forwarded.
        if(!accountInfo.getStoragePermitted()){
            xrxSecurity.setUserId(null);
            xrxSecurity.setAuthToken(null);
        }
        xrxSecurity.setAccountInfo(accountInfo);
        if(callback!=null) callback.onTokenReceived(accountInfo);
    }
    
}
