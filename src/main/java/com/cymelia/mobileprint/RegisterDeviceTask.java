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
 * Facilitates registration with the Google Cloud Messaging service.
 */
public class RegisterDeviceTask extends AsyncTask<Context, Void, Void> {
    
    private static final String logTag = FPReflect.getSimpleName(RegisterDeviceTask.class);

    private PrintItem2 config;
    private String userIdentifier;
    private String deviceId;
    private String authToken;

    /**
     * Initialize a RegisterDeviceTask object.
     * @param config Configuration.
     * @param userIdentifier User identifier.
     * @param deviceId Device identifier (GUID).
     * @param authToken Authorization token.
     */
    public RegisterDeviceTask(PrintItem2 config, String userIdentifier, String deviceId, String
            authToken) {
        this.config = config;
        this.userIdentifier = userIdentifier;
        this.deviceId = deviceId;
        this.authToken = authToken;
    }
    
    @Override
    protected Void doInBackground(Context... contexts) {
        return registerWithGcm(contexts);
    }

    /**
     * Posts a notification registration with the GCM server and the push notification service.
     * @param contexts Must contain exactly one Context instance.
     * @return null
     */
    protected Void registerWithGcm(Context... contexts) {
        // Only the first context is used. An empty array throws ArrayIndexOutOfBoundsException.
        Context context = contexts[0];
        
        // Check if an identifier exists, and if not, seek one from the GCM service.
        String registrationId = PushNotificationManager.getRegistrationId(context);
        // When an ID is already stored, nothing is done, so running the task twice does not
        // re-register.
        if (registrationId == null)
        {
            try {
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                // GCM sender ID
                registrationId = gcm.register("YOUR_GCM_SENDER_ID");
                // The post comes before storing the ID, so an exception here leaves no ID stored
                // and a later call retries. No response or an error status from the server also
                // throws, so no ID is stored in that case either.
                postRegistration(registrationId);

                // Save the identifier for later use.
                PushNotificationManager.storeRegistrationId(context, registrationId);
            }
            catch (Exception ex) {
                // Any failure (GCM, URI or network) is logged and the task ends without storing an
                // ID.
                Logger.e(logTag, "doInBackground:", ex);
            }
        }
        
        return null;
    }

    /**
     * Posts a notification registration.
     * @param registrationId  Identifier returned by the Google Cloud Messaging registration method.
     * @return The wrapped server response.
     * @throws Exception If the request cannot be built, or the server gives no response or an
     * error status.
     */
    private SiteSearchResult postRegistration(String registrationId) throws Exception {
        HttpPost httpPost = buildRegistrationRequest(config.getBaseUrl(), userIdentifier, deviceId, authToken, registrationId);
        ServiceRequest wrapper = new ServiceRequest(this.config);

        // Retry once if no response or a server error is received.
        HttpResponse responseText = wrapper.sendPost(httpPost);
        // Retries exactly once, with the same request object, on a null response or status 500.
        // Other statuses are not retried. StringEntity is repeatable, so the body can be sent
        // again.
        if (responseText == null || responseText.getStatusLine().getStatusCode() == 500) {
            responseText = wrapper.sendPost(httpPost);
        }
        if (responseText == null) {
            throw new Exception("Registration post got no response");
        }
        if (responseText.getStatusLine().getStatusCode() >= 400) {
            throw new Exception("Registration post failed with status "
                    + responseText.getStatusLine().getStatusCode());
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
     * @param notificationToken Identifier returned by the Google Cloud Messaging registration method.
     * @return HTTP/POST request.
     */
    public static HttpPost buildRegistrationRequest(String baseUrl, String userIdentifier,
                                                    String deviceId, String authToken,
                                                    String notificationToken)
            throws Exception {

        String absoluteUrl = String.format("%s%s", baseUrl, "/registerclient");
        URI url = new URI(absoluteUrl);
        HttpPost post = new HttpPost(url);
        // The token travels in the "XrxAuth" header. The content type is set on the entity, not as
        // a request header.
        post.addHeader("XrxAuth", authToken);
        post.setHeader("Accept", ApiRequest.CONTENT_TYPE);

        JSONObject json = new JSONObject();
        // Registration uses capitalized keys, while the unregister body uses lowerCamel keys.
        json.put("UserIdentifier", userIdentifier);
        json.put("Platform", "Android");
        json.put("DeviceId", deviceId);
        json.put("NotificationToken", notificationToken);

        StringEntity content = new StringEntity(json.toString());
        content.setContentType("application/json; charset=utf-8");
        post.setEntity(content);
        return post;
    }
}
