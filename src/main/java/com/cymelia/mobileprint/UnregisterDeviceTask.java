package com.cymelia.mobileprint;

import android.content.Context;
import android.os.AsyncTask;

import com.valmelix.FPReflect;
import com.valmelix.logger.Logger;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * Facilitates unregistering from the Google Cloud Messaging service and the push notification service.
 */
public class UnregisterDeviceTask extends AsyncTask<Context, Void, Void> {
    
    private static final String logTag = FPReflect.getSimpleName(UnregisterDeviceTask.class);

    private PrintItem2 config;
    private String userIdentifier;
    private String deviceId;
    private String authToken;

    /**
     * Initialize an UnregisterDeviceTask object.
     * @param config Configuration.
     * @param userIdentifier User identifier.
     * @param deviceId Device identifier (GUID).
     * @param authToken Authorization token.
     */
    public UnregisterDeviceTask(PrintItem2 config, String userIdentifier, String deviceId, String
            authToken) {
        this.config = config;
        this.userIdentifier = userIdentifier;
        this.deviceId = deviceId;
        this.authToken = authToken;
    }

    @Override
    protected Void doInBackground(Context... contexts) {
        return unregisterWithGcm(contexts);
    }

    /**
     * Deletes the notification registration with the GCM server and the push notification
     * service.
     * @param contexts Must contain exactly one Context instance.
     * @return null
     */
    protected Void unregisterWithGcm(Context... contexts) {
        // Only the first context is used. An empty array throws ArrayIndexOutOfBoundsException.
        Context context = contexts[0];
    	
        // Unregister the registration ID from the server.
        try {
            // The local ID is cleared before any network call. Even if the server or GCM step
            // fails, the device counts as unregistered locally, and registerWithServer will
            // register it again.
            PushNotificationManager.storeRegistrationId(context, null);
            // If this throws, gcm.unregister is skipped, but the local ID is already gone.
            postUnregistration();
            
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
            gcm.unregister();
        }
        catch (Exception ex) {
            Logger.e(logTag, "doInBackground:", ex);
        }
        
        return null;
    }

    /**
     * Posts an unregister request.
     * @return The wrapped server response.
     * @throws Exception If the request cannot be built.
     */
    protected SiteSearchResult postUnregistration() throws Exception {
        HttpPost httpPost = buildUnregistrationRequest(config.getBaseUrl(), userIdentifier, deviceId, authToken);
        ServiceRequest wrapper = new ServiceRequest(this.config);

        // Retry once if no response or a server error is received.
        HttpResponse responseText = wrapper.sendPost(httpPost);
        // Retries exactly once, with the same request object, on a null response or status 500.
        // Other statuses are not retried.
        if (responseText == null || responseText.getStatusLine().getStatusCode() == 500) {
            responseText = wrapper.sendPost(httpPost);
        }

        return JsonHttpHelper.wrapResponse(responseText);
    }

    /**
     * Builds an HTTP/POST request.
     *
     * @param baseUrl Base URL.
     * @param userIdentifier User identifier.
     * @param deviceId Device identifier (GUID).
     * @param authToken Authorization token.
     * @return HTTP/POST request.
     */
    private static HttpPost buildUnregistrationRequest(String baseUrl, String userIdentifier, String
            deviceId, String authToken) throws Exception {
        String absoluteUrl = String.format("%s%s", baseUrl, "/unregisterclient");
        URI url = new URI(absoluteUrl);
        HttpPost post = new HttpPost(url);
        post.addHeader("XrxAuth", authToken);
        post.setHeader("Accept", ApiRequest.CONTENT_TYPE);

        JSONObject json = new JSONObject();
        // Lower-camel keys with no platform or notification token, unlike the registration body.
        json.put("userIdentifier", userIdentifier);
        json.put("deviceId", deviceId);

        StringEntity content = new StringEntity(json.toString());
        content.setContentType("application/json; charset=utf-8");
        post.setEntity(content);
        return post;
    }
}
